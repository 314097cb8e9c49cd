// Stand-in for the support library's AppCompatActivity: the framework's action bar serves as the
// support one.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Accepts any theme; the support library throws unless it is a Theme.AppCompat one.
 */
public class AppCompatActivity extends FragmentActivity {
}
