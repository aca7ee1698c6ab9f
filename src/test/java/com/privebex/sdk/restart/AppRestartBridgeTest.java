/*
 * Checks AppRestartBridge.restartApp. It returns false for a null activity and for an Activity
 * built plainly by Robolectric, and schedules nothing. With the launcher activity it returns true,
 * starts RestartTrampolineActivity with the host's class name as an extra, marks a restart as
 * scheduled and finishes the host.
 */
package com.privebex.sdk.restart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppRestartBridgeTest {

    @Test
    public void restartPathStartsTrampolineOnceAndRefusesWithoutHost() {
        assertFalse(AppRestartBridge.restartApp(null));
        assertFalse(AppRestartBridge.restartApp(Robolectric.buildActivity(Activity.class).setup().get()));
        assertFalse(AppRestartBridge.isRestartScheduled());

        // The helper builds the kind of host activity that restartApp accepts.
        Activity activity = com.solroria.restart.AppRestartBridgeTest.launcherActivity();
        assertTrue(AppRestartBridge.restartApp(activity));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RestartTrampolineActivity.class.getName(), started.getComponent().getClassName());
        // The extra carries Activity's class name, the class of the host passed in.
        assertEquals(Activity.class.getName(), started.getStringExtra(RestartTrampolineActivity.EXTRA_ACTIVITY_NAME));
        assertTrue(AppRestartBridge.isRestartScheduled());
        assertTrue(activity.isFinishing());
    }
}
