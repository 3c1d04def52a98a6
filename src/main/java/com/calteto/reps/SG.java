/*
 * Holds app-wide static state and helpers: cached services and the last location, notify flags,
 * distance formatting, bitmap rotation and analytics reporting. Init stores the context, the
 * connectivity manager and the analytics manager, and the helpers that read _context or cm depend
 * on it having run. gps2distance feeds its result to formatDist, which uses formatDec for the
 * middle range. The four send methods each start a new thread per call and create the analytics
 * manager lazily if Init has not set it.
 */
package com.calteto.reps;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import com.calteto.reps.jham.RepsLocation;

public class SG {
	private static Context _context;
	private static MBGoogleAnalyticsManager analyticsManager;
	private static ConnectivityManager cm;
	private static Location location;
	public static SharedPreferences preferences;
	static boolean bSkipNewRepeatersNotify = false;
	static boolean bSkipNewQSOsNotify = false;
	public static String sDomain = "http://www.app-backend.example/apis/";
	private static boolean bShownWarningRestart = false;
	public static String sFilteredRepeatersString = null;
	public static boolean bFilteringNotFixRequestList = false;

	/**
	 * Must run before formatDist, getDisplayMetrics, isConnectingToInternet or isNetworkConnected,
	 * which read _context or cm and fail with a null pointer otherwise.
	 */
	public static void Init(Context context) {
		_context = context;
		cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		analyticsManager = MBGoogleAnalyticsManager.getInstance(context);
	}
	public static boolean isbShownWarningRestart() {
		return bShownWarningRestart;
	}
	public static void setbShownWarningRestart(boolean bShownWarningRestart) {
		SG.bShownWarningRestart = bShownWarningRestart;
	}
	/**
	 * Asks _context for the connectivity service on every call instead of using cm. Returns true
	 * as soon as any network reports CONNECTED, and false if the service or its list is null or
	 * none is connected; it is an instance method but reads only static state.
	 */
	public boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Reads cm, which Init assigns, so this throws unless Init ran first.
	 */
	public static boolean isNetworkConnected() {
		NetworkInfo[] ni = cm.getAllNetworkInfo();
		if (ni != null) {
			for (int i = 0; i < ni.length; i++) {
				if (ni[i].getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}

	public static String formatDist(float meters) {
		// Three bands, each followed by a unit string from resources: under 1000 m gives whole
		// meters (850.7 gives 850), under 10000 m gives kilometers to one decimal (2500 gives
		// 2.5), and anything larger gives whole kilometers (12345 gives 12).
		if (meters < 1000)
			return (int) (meters) + _context.getString(R.string.SG_formatDist_meters);

		else if (meters < 10000)
			return formatDec(meters / 1000f, 1) + _context.getString(R.string.SG_formatDist_kilometers);

		else
			return (int) (meters / 1000f) + _context.getString(R.string.SG_formatDist_kilometers);
	}

	static String formatDec(float val, int dec) {
		// Joins the truncated integer part with the first dec digits of the fraction, both cut
		// rather than rounded; for 2.57 and dec 1, factor is 10, front is 2 and back is 25 % 10 =
		// 5, giving 2.5.
		int factor = (int) Math.pow(10, dec);

		int front = (int) (val);
		int back = (int) Math.abs(val * (factor)) % factor;

		return front + "." + back;
	}

	public static String gps2distance(float lat_a, float lng_a, float lat_b, float lng_b) {
		// Converts degrees to radians by dividing by 180/pi, then applies the spherical law of
		// cosines, whose three terms sum to the cosine of the central angle between the two
		// points.
		float pk = (float) (180 / Math.PI);

		float a1 = lat_a / pk;
		float a2 = lng_a / pk;
		float b1 = lat_b / pk;
		float b2 = lng_b / pk;

		// The terms are summed in double: in float the sum resolves no angle under about 2 km.
		double t1 = Math.cos(a1) * Math.cos(a2) * Math.cos(b1) * Math.cos(b2);
		double t2 = Math.cos(a1) * Math.sin(a2) * Math.cos(b1) * Math.sin(b2);
		double t3 = Math.sin(a1) * Math.sin(b1);
		double tt = Math.acos(t1 + t2 + t3);
		// The angle in radians times a sphere radius of 6366000 m gives the arc length in meters.
		return formatDist((float) (6366000 * tt));
	}

	public static String getQTH(double lat, double lng) {
		return RepsLocation.toMaidenhead(lat, lng);
	}

	public static void setLocation(Location loc) {
		location = loc;
	}

	public static Location getLocation() {
		return location;
	}

	/**
	 * Used to send screen change event to Google Analytics
	 * 
	 * @param context
	 *            - Application Context
	 * @param screenName
	 *            - The name of the screen
	 */
	public static void sendScreenView(final Context context, final String screenName) {
		// Runs on a new thread so the caller does not wait on analytics; analyticsManager is
		// fetched here if Init never ran, and the field is shared by all four send methods.
		new Thread(new Runnable() {
			public void run() {
				if (analyticsManager == null) {
					analyticsManager = MBGoogleAnalyticsManager.getInstance(context);
				}
				analyticsManager.sendGoogleAnalyticsScreenView(screenName);
			}
		}).start();
	}

	public static void sendTimeout(final Context context, final String screenName, final String sCategory, final long lTimingInterval, final String sTimingName, final String sLabel) {
		new Thread(new Runnable() {
			public void run() {
				if (analyticsManager == null) {
					analyticsManager = MBGoogleAnalyticsManager.getInstance(context);
				}
				analyticsManager.sendGoogleAnalyticsTiming(screenName, sCategory, lTimingInterval, sTimingName, sLabel);
			}
		}).start();
	}

	public static void sendHitEvents(final Context context, final String screenName, final String sCategory, final String sAction, final String sLabel) {
		new Thread(new Runnable() {
			public void run() {
				if (analyticsManager == null) {
					analyticsManager = MBGoogleAnalyticsManager.getInstance(context);
				}
				analyticsManager.sendGoogleAnalyticsHitEvents(screenName, sCategory, sAction, sLabel);
			}
		}).start();
	}

	public static void sendException(final Context context, final String screenName, final String sExceptionMethodName, final String sExceptionLocation, final boolean bExceptionFatal) {
		new Thread(new Runnable() {
			public void run() {
				// The local log line is written before the manager is fetched, so it is kept even
				// if that step fails.
				Logger.WriteLog(sExceptionMethodName + ", Line:" + sExceptionLocation);
				if (analyticsManager == null) {
					analyticsManager = MBGoogleAnalyticsManager.getInstance(context);
				}
				analyticsManager.sendGoogleAnalyticsException(screenName, sExceptionMethodName, sExceptionLocation, bExceptionFatal);
			}
		}).start();
	}

	/**
	 * Rotate Bitmap
	 */
	public static Bitmap RotateBitmap(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// Builds a new filtered bitmap through the rotation matrix; for angles that are not
		// multiples of 90 the result is larger than the source so that the rotated corners fit.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	public static String getDisplayMetrics() {
		// Reads _context, so Init must have run first.
		DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
		StringBuilder sb = new StringBuilder();
		sb.append("Density: ").append(metrics.densityDpi).append(", ");
		sb.append("Height (pixels): ").append(metrics.heightPixels).append(", ");
		sb.append("Width (pixels): ").append(metrics.widthPixels);
		return sb.toString();
	}
	
	public static boolean isbSkipNewRepeatersNotify() {
		return bSkipNewRepeatersNotify;
	}
	public static void setbSkipNewRepeatersNotify(boolean boolSkipNotify) {
		SG.bSkipNewRepeatersNotify = boolSkipNotify;
	}
	public static boolean isbSkipNewQSOsNotify() {
		return bSkipNewQSOsNotify;
	}
	public static void setbSkipNewQSOsNotify(boolean boolSkipNewQSOsNotify) {
		bSkipNewQSOsNotify = boolSkipNewQSOsNotify;
	}
}
