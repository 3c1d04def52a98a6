/*
 * Wraps one Google Analytics Tracker behind a lazily created shared instance and sends
 * screen-view, timing, event, exception and social hits through it. getInstance builds the tracker
 * from PROPERTY_ID on the first call and returns the same object afterwards. Five of the six send
 * methods first set the screen name on the shared tracker and then send. All send methods are
 * synchronized on the instance, so one thread's screen name is not swapped in before another
 * thread's hit goes out.
 */
package com.calteto.reps;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MBGoogleAnalyticsManager
{
	private static final String TAG = "MBGoogleAnalyticsManager";
	private static MBGoogleAnalyticsManager instance = null;
	/**
	 * Read only in the constructor; assigning it later does not change the tracker already built.
	 */
	public String PROPERTY_ID="UA-XXXXXXXX-X";	
	private Tracker dataTracker;
	// Context
	private Context context;

	/*
	 * Constructor Context to be the surrounding context Used by Google Analytics
	 */
	private MBGoogleAnalyticsManager(Context ctxt)
	{
		context = ctxt;		
		// initialize the tracker		
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
		dataTracker = analytics.newTracker(PROPERTY_ID);			
		
	}

	public static MBGoogleAnalyticsManager getInstance(Context ctxt)
	{
		// Only the first call's context is used; later calls ignore their argument and return the
		// existing instance.
		if (instance == null)
		{
			System.out.println("MBGoogleAnalyticsManager new instance is created");
			instance = new MBGoogleAnalyticsManager(ctxt);
			
		} else
		{
			System.out.println("MBGoogleAnalyticsManager instance is already avaiable");
		}
		return instance;
	}

	// ///////////////////////////////////////////////////////////////
	// sendScreenView method
	// ///////////////////////////////////////////////////////////////
	public synchronized void sendGoogleAnalyticsScreenView(String sScreenName)
	{
			dataTracker.setScreenName(sScreenName);
			// The screen name set just before is what this screen-view hit is reported under.
			dataTracker.send(new HitBuilders.AppViewBuilder().build());		
		
	}

	// ///////////////////////////////////////////////////////////////
	// sendTiming method
	// ///////////////////////////////////////////////////////////////
	public synchronized void sendGoogleAnalyticsTiming(String sScreenName, String sTimingCategory,
			long lTimingInterval,
			
			String sTimingName, String sTimingLabel)
	{
			dataTracker.setScreenName(sScreenName);
			// The interval goes in as the timing value, with sTimingName as its variable and
			// sTimingLabel as its label.
			dataTracker.send(new HitBuilders.TimingBuilder()
					.setCategory(sTimingCategory)
					.setValue(lTimingInterval)
					.setVariable(sTimingName)
					.setLabel(sTimingLabel)
					.build());	
			
	}

	// ///////////////////////////////////////////////////////////////
	// sendEvent Method()
	// ///////////////////////////////////////////////////////////////
	public synchronized void sendGoogleAnalyticsHitEvents(String sScreenName,
			String sEventCategory, String sEventAction, String sEventLabel)
	{
		dataTracker.setScreenName(sScreenName);
		dataTracker.send(new HitBuilders.EventBuilder()
				.setCategory(sEventCategory)
				.setAction(sEventAction)
				.setLabel(sEventLabel)
				.build());
		
		System.out.println("Hit Label: "+sEventLabel);
	}

	// ///////////////////////////////////////////////////////////////
	// sendException Method()
	// ///////////////////////////////////////////////////////////////
	public synchronized void sendGoogleAnalyticsException(String sScreenName,
			String mExceptionMethodName, String mExceptionLocation,
			boolean mExceptionFatal)
	{
		dataTracker.setScreenName(sScreenName);
		// The description joins the two strings with a colon: method "save" and location "42" give
		// "save:42".
		dataTracker.send(new HitBuilders.ExceptionBuilder()
			.setDescription(
					mExceptionMethodName + ":" + mExceptionLocation)
					.setFatal(mExceptionFatal)
					.build());
	}

	// ///////////////////////////////////////////////////////////////
	// sendSocialEvent with targets Method()
	// ///////////////////////////////////////////////////////////////
	public synchronized void sendGoogleAnalyticsSocialInteractionWithTarget(String sScreenName,
			String SocialNetworkName, String SocialAction,
			String SocialTarget)
	{
		dataTracker.setScreenName(sScreenName);
		dataTracker.send(new HitBuilders.SocialBuilder()
			.setNetwork(SocialNetworkName)
			.setAction(SocialAction)
			.setTarget(SocialTarget)
			.build());
		
		System.out.println("Target: "+SocialTarget);
	}

	// ///////////////////////////////////////////////////////////////
	// sendSocialEvent with-OUT targets Method()
	// ///////////////////////////////////////////////////////////////
	public synchronized void sendGoogleAnalyticsSocialInteraction(
			String SocialNetworkName, String SocialAction)
	{
		// Sets no screen name, so the hit carries whichever name the last other send method left
		// on the shared tracker.
		dataTracker.send(new HitBuilders.SocialBuilder()
				.setNetwork(SocialNetworkName)
				.setAction(SocialAction)
				.build());
		
	}

}
