// Stand-in for the support library's FragmentActivity: carries the custom non-configuration
// instance through the framework's retained instance.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Returned unwrapped here; the support library wraps it with fragment state.
        return onRetainCustomNonConfigurationInstance();
    }
}
