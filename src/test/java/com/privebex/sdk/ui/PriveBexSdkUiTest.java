/*
 * Drives the built-in UI on the host Activity through a bridge and backend inherited from
 * SdkTestBase, along with its activity, server, events, config and await helpers. It covers the
 * terms gate, a later sign-in, the blocked-start error panel and the animations. Views are found
 * by their text, and the UI root is the PriveBexSdkUiRoot child of the decor view. The main looper
 * is stepped or idled by hand, so each check runs at a known point between posted tasks.
 */
package com.privebex.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.privebex.sdk.SdkTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The built-in UI as the bridge installs it on the host Activity, driven by the SDK's own events. */
public class PriveBexSdkUiTest extends SdkTestBase {

    @After
    public void tearDown() {
        PriveBexSdkUi.uninstall();
        // Reloads strings without an asset, so the override from the blocked-start test does not
        // carry into other tests.
        StringsOverride.load(activity, "");
    }

    @Test
    public void termsGateNeedsTheBoxThenAcceptsTermsBeforeSignInAndLinksOpenTheirDocument() throws Exception {
        bridge.initialize(activity, config(""));
        bridge.bootstrap();
        awaitEvent("TermsRequired");
        idle();
        LoginOverlay login = root().loginOverlay();
        assertEquals(View.VISIBLE, login.getVisibility());
        CheckBox box = (CheckBox) find(login, activity.getString(R.string.chsdk_login_agree));
        assertEquals(View.VISIBLE, box.getVisibility());
        assertFalse(box.isChecked());

        View signIn = find(login, activity.getString(R.string.chsdk_login_button));
        // Signing in with the box unticked must show the hint and emit neither TermsAccepted nor a
        // signing-in state.
        signIn.performClick();
        idle();
        assertTrue(find(root().floatingTipLayer(), activity.getString(R.string.chsdk_terms_required_hint)).isShown());
        assertNull(lastPayload("TermsAccepted"));
        assertFalse(signingIn());

        // Each link opens the dialog on its own document, so the dialog is hidden between the two
        // clicks.
        find(login, activity.getString(R.string.chsdk_privacy_link)).performClick();
        assertEquals(View.VISIBLE, root().termsDialogLayer().getVisibility());
        assertNotNull(find(root().termsDialogLayer(), "Privacy Policy"));
        root().termsDialogLayer().hide();
        find(login, activity.getString(R.string.chsdk_terms_link)).performClick();
        assertNotNull(find(root().termsDialogLayer(), "Terms of Service"));

        box.setChecked(true);
        signIn.performClick();
        // Step the looper only until the authenticating progress reaches the page, before sign-in answers.
        for (int i = 0; i < 50 && login.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The login overlay hides and the button is disabled as soon as progress shows, before
        // sign-in answers.
        assertEquals(View.GONE, login.getVisibility());
        assertFalse(signIn.isEnabled());
        await(this::signingIn);
        // accepted holds the latest TermsAccepted index. Every signing-in event must come after
        // it, so the terms go out before sign-in starts.
        int accepted = -1;
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i)[0].equals("TermsAccepted")) accepted = i;
            if (events.get(i)[1].contains("interactive_signing_in")) assertTrue(accepted >= 0 && accepted < i);
        }
        awaitEvent("BootstrapReady");
    }

    @Test
    public void signInPageOfALaterStartCallsLogin() throws Exception {
        startToReady(true);
        bridge.signOut();
        events.clear();
        // A fresh bridge on the same activity starts again after sign-out, with its events
        // cleared.
        newBridge();
        bridge.initialize(activity, config(""));
        bridge.bootstrap();
        // Waits for the interactive_required login state before looking for the sign-in page.
        await(() -> events.stream().anyMatch(e -> e[1].contains("\"interactive_required\"")));
        idle();
        LoginOverlay login = root().loginOverlay();
        assertEquals(View.VISIBLE, login.getVisibility());
        // The terms were accepted on the first start: the box shows them ticked.
        assertTrue(((CheckBox) find(login, activity.getString(R.string.chsdk_login_agree))).isChecked());

        // A click alone is enough here because the box is already ticked.
        find(login, activity.getString(R.string.chsdk_login_button)).performClick();
        await(this::signingIn);
        awaitEvent("BootstrapReady");
        assertTrue(bridge.isSignedIn());
    }

    @Test
    public void blockedStartShowsMappedErrorWithOverrideTextAndRetryStartsANewRound() throws Exception {
        // The override asset gives the legal error title as "Offline!", and the panel must show
        // that text.
        StringsOverride.load(withAsset("o.json", "{\"chsdk_error_legal_title\":\"Offline!\"}"), "o.json");
        // Pointing the base URL at port 1, where nothing is expected to listen, makes the legal
        // load fail and blocks bootstrap.
        bridge.initialize(activity, config("").replace("localhost:" + server.port(), "localhost:1"));
        bridge.bootstrap();
        assertEquals("LEGAL_LOAD_FAILED", awaitEvent("BootstrapBlocked").getString("errorCode"));
        idle();
        BootstrapErrorPanel panel = root().bootstrapErrorPanel();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertNotNull(find(panel, "Offline!"));
        assertNotNull(find(panel, activity.getString(R.string.chsdk_error_legal_tip)));

        // Cleared, so the wait below sees only events from the new round.
        events.clear();
        // Retry hides the panel at once, shows the loading overlay, and starts a new round from
        // config_validating.
        find(panel, activity.getString(R.string.chsdk_retry)).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, root().loadingOverlay().getVisibility());
        await(() -> events.stream().anyMatch(e -> e[1].contains("\"stage\":\"config_validating\"")));
    }

    @Test
    public void statusPulseRunsOnlyWhileItsWindowIsShown() {
        ConnectivityStatusBeacon beacon = new ConnectivityStatusBeacon(activity, new PanelMetrics(activity));
        beacon.setStatus("up");
        // Attached while the test window is still hidden from the window manager.
        activity.setContentView(beacon);
        setWindowShown(true);
        // pulseAnimator is read by reflection: it exists while the window is shown and is null
        // once the window is hidden.
        assertNotNull(ReflectionHelpers.getField(beacon, "pulseAnimator"));
        setWindowShown(false);
        assertNull(ReflectionHelpers.getField(beacon, "pulseAnimator"));
    }

    @Test
    public void loadingRingTurnsOnlyWhileShownAndAtOneSpeed() {
        PriveBexSdkUi.attach(activity);
        PriveBexSdkUiRoot root = root();
        // The orb is reached by child index inside the loading overlay, so this line depends on
        // that view layout.
        View orb = ((ViewGroup) ((ViewGroup) root.loadingOverlay().getChildAt(1)).getChildAt(0)).getChildAt(0);
        // The host goes to the background and back while the overlay is hidden: the ring stays still.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Hiding and showing the decor while the overlay is hidden must not start the ring.
        decor.setVisibility(View.INVISIBLE);
        decor.setVisibility(View.VISIBLE);
        assertEquals(0f, spinAfter(orb), 0f);
        // Shown, and then mounted again while shown: one ticker, 8 degrees per 16 ms frame.
        root.loadingOverlay().showProgress("{}");
        // 160 ms is ten 16 ms frames at 8 degrees each, so 80 degrees.
        assertEquals(80f, spinAfter(orb), 0f);
        decor.removeView(root);
        decor.addView(root);
        // Removing and re-adding the root while it is shown still gives 80 and not 160, so the
        // remount did not leave a second ticker.
        assertEquals(80f, spinAfter(orb), 0f);
    }

    private boolean signingIn() {
        // True once any LoginStateChanged payload mentions interactive_signing_in.
        return events.stream().anyMatch(e -> e[0].equals("LoginStateChanged") && e[1].contains("interactive_signing_in"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The window manager shows or hides the host window, as when the app comes back or goes to the background. */
    private void setWindowShown(boolean shown) {
        // The decor view's parent is the window's root object, and its handleAppVisibility is
        // called by reflection. The 50 ms of looper time that follows lets the change take effect.
        Object window = activity.getWindow().getDecorView().getParent();
        ReflectionHelpers.callInstanceMethod(window, "handleAppVisibility", ClassParameter.from(boolean.class, shown));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Degrees the loading ring turns in 160 ms. */
    private static float spinAfter(View orb) {
        idle();
        float before = ReflectionHelpers.getField(orb, "rotation");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(160));
        // Adding 360 before the modulo keeps the result in 0..360 when the rotation wraps. For
        // example, 350 to 70 gives (70-350+360)%360 = 80.
        return ((float) ReflectionHelpers.getField(orb, "rotation") - before + 360f) % 360f;
    }

    /**
     * Returns null when the UI is not attached to the decor view.
     */
    private PriveBexSdkUiRoot root() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof PriveBexSdkUiRoot) return (PriveBexSdkUiRoot) decor.getChildAt(i);
        }
        return null;
    }

    /** A context whose assets hold one file, packed the way aapt -A packs assets. */
    private Context withAsset(String name, String text) throws Exception {
        File apk = File.createTempFile("assets", ".zip");
        // The temp zip is deleted when the JVM exits.
        apk.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/" + name));
            out.write(text.getBytes("UTF-8"));
            out.closeEntry();
        }
        // The AssetManager constructor and addAssetPath are called by reflection, pointing a new
        // AssetManager at the temp zip.
        final AssetManager assets = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        // Only getAssets is overridden; everything else still comes from the activity.
        return new ContextWrapper(activity) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }
}
