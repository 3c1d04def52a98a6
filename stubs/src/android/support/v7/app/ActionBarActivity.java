package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's ActionBarActivity: the framework Activity.
 */
public class ActionBarActivity extends Activity {
}
