/*
 * Runs ScreenTest's inherited tests under Robolectric, with screen() returning Audio427052.
 */
package com.mivorio.dev763603.app856348;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio427052Test extends ScreenTest {
    @Override
    Class<? extends Activity> screen() {
        return Audio427052.class;
    }
}
