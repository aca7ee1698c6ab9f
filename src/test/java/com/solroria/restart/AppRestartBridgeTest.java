/*
 * Tests the restart path under Robolectric in two halves. AppRestartBridge.restartApp must start
 * RestartTrampolineActivity with the launcher's package and class names as extras, and must finish
 * the calling activity. The trampoline must later relaunch that component with a task-clearing
 * flag and then finish. Failure cases are a null activity, an activity whose package has no
 * launcher entry, and a trampoline started without extras. The success path relies on
 * launcherActivity running first, because only that helper registers the MAIN/LAUNCHER filter.
 */
package com.solroria.restart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppRestartBridgeTest {

    /** Registers the host activity as the package's launcher, as a game's manifest does. */
    public static Activity launcherActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ComponentName component = new ComponentName(activity, Activity.class);
        // Without this MAIN/LAUNCHER filter the package has no launch component, which is exactly
        // the state that restartWithoutActivityOrLaunchIntentFails checks.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
        return activity;
    }

    @Test
    public void restartStartsTrampolineWithTheLaunchComponent() {
        Activity activity = launcherActivity();

        assertTrue(AppRestartBridge.restartApp(activity));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RestartTrampolineActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(activity.getPackageName(), started.getStringExtra(RestartTrampolineActivity.EXTRA_PACKAGE_NAME));
        // The expected class is Activity, because launcherActivity registered Activity.class as
        // the launcher component.
        assertEquals(Activity.class.getName(), started.getStringExtra(RestartTrampolineActivity.EXTRA_ACTIVITY_NAME));
        assertTrue(activity.isFinishing());
        // The process exit is posted 120 ms later; the looper is not idled past it here.
    }

    @Test
    public void restartWithoutActivityOrLaunchIntentFails() {
        assertFalse(AppRestartBridge.restartApp(null));
        Activity noLauncher = Robolectric.buildActivity(Activity.class).setup().get();
        // This activity comes from buildActivity alone, with no launcher filter registered, so
        // restartApp finds nothing to relaunch and must start no activity.
        assertFalse(AppRestartBridge.restartApp(noLauncher));
        assertNull(shadowOf(noLauncher).getNextStartedActivity());
    }

    @Test
    public void trampolineRelaunchesTheComponentAndCloses() {
        // The test reads only the recorded intent, so these names need not belong to any
        // registered activity.
        Intent intent = new Intent()
                .putExtra(RestartTrampolineActivity.EXTRA_PACKAGE_NAME, "com.privebex.sdk.ui")
                .putExtra(RestartTrampolineActivity.EXTRA_ACTIVITY_NAME, "com.game.MainActivity");
        ActivityController<RestartTrampolineActivity> controller =
                Robolectric.buildActivity(RestartTrampolineActivity.class, intent).create();
        RestartTrampolineActivity trampoline = controller.get();
        // Nothing is started during create, so the relaunch must be posted for later rather than
        // done inline.
        assertNull(shadowOf(trampoline).getNextStartedActivity());

        // Idling 300 ms lets the delayed relaunch run, so the test holds only while that delay is
        // at most 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        Intent relaunch = shadowOf(trampoline).getNextStartedActivity();
        assertEquals(new ComponentName("com.privebex.sdk.ui", "com.game.MainActivity"), relaunch.getComponent());
        // Only the CLEAR_TASK bit is tested, so other flags may be set too.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(trampoline.isFinishing());
    }

    @Test
    public void trampolineWithoutExtrasClosesAtOnce() {
        RestartTrampolineActivity trampoline = Robolectric.buildActivity(RestartTrampolineActivity.class).create().get();
        // The looper is idled before asserting, so any posted relaunch would be recorded and make
        // the null check fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(trampoline.isFinishing());
        assertNull(shadowOf(trampoline).getNextStartedActivity());
    }
}
