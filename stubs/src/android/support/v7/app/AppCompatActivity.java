package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's AppCompatActivity, which no Maven registry serves as a jar:
 * the framework Activity, whose own action bar holds the menu.
 */
public class AppCompatActivity extends Activity {
}
