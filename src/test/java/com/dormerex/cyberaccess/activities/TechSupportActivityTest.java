/*
 * Checks that pressing copy and then email in TechSupportActivity starts exactly one activity: a
 * chooser wrapping an ACTION_SEND intent.
 */
package com.dormerex.cyberaccess.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dormerex.common.should_not_need_edit.I18N;
import com.dormerex.cyberaccess.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TechSupportActivityTest {

    @Test
    public void theEmailButtonOpensOneShareScreen() {
        // I18N is given the app's resources before the activity is built.
        I18N.init(RuntimeEnvironment.getApplication().getResources());
        TechSupportActivity activity = Robolectric.buildActivity(TechSupportActivity.class).setup().get();
        activity.findViewById(R.id.btnCopy).performClick();
        activity.findViewById(R.id.btnEmail).performClick();

        ShadowActivity shadow = shadowOf(activity);
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, share.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());
        // A second started activity would mean the email button opened two share screens.
        assertNull(shadow.getNextStartedActivity());
    }
}
