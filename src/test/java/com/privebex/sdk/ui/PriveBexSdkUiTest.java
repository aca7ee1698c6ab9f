package com.privebex.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.privebex.sdk.PriveBexSdkUiDelegate;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The built-in UI as the SDK installs it on an Activity, fed events through UiCoordinator. */
@RunWith(RobolectricTestRunner.class)
public class PriveBexSdkUiTest {
    private static final String DOCS = "{\"policySetId\":\"p1\",\"requireCheckbox\":true,\"documents\":["
            + "{\"type\":\"terms_of_service\",\"title\":\"Terms v1\",\"raw_text\":\"t\"},"
            + "{\"type\":\"privacy_policy\",\"title\":\"Privacy v1\",\"raw_text\":\"p\"}]}";

    private Activity activity;
    private UiCoordinator coordinator;
    private PriveBexSdkUiRoot root;

    @Before
    public void setUp() throws Exception {
        PriveBexSdkUi.uninstall();
        PriveBexSdkUi.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PriveBexSdkUi.attach(activity);
        // install() hands this same delegate to the facade, which cannot compile yet.
        Constructor<PriveBexSdkUi> constructor = PriveBexSdkUi.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        final PriveBexSdkUiDelegate delegate = constructor.newInstance();
        coordinator = new UiCoordinator(() -> delegate);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof PriveBexSdkUiRoot) root = (PriveBexSdkUiRoot) decor.getChildAt(i);
        }
    }

    @After
    public void tearDown() {
        PriveBexSdkUi.uninstall();
        StringsOverride.load(activity, "");
    }

    @Test
    public void termsGateNeedsTheBoxBeforeSignInLinksOpenTheirDocumentAndBusyDisablesSignIn() {
        event("TermsRequired", "{\"documentsJson\":" + JSONObject.quote(DOCS) + ",\"requiresCheckbox\":true,"
                + "\"userActionRequired\":true,\"policySetId\":\"p1\"}");
        LoginOverlay login = root.loginOverlay();
        assertEquals(View.VISIBLE, login.getVisibility());
        CheckBox box = (CheckBox) find(login, activity.getString(R.string.chsdk_login_agree));
        assertEquals(View.VISIBLE, box.getVisibility());
        assertFalse(box.isChecked());

        View signIn = find(login, activity.getString(R.string.chsdk_login_button));
        signIn.performClick();
        assertEquals(View.VISIBLE, root.floatingTipLayer().getVisibility());
        assertNotNull(find(root.floatingTipLayer(), activity.getString(R.string.chsdk_terms_required_hint)));
        assertFalse(PriveBexSdkUi.currentTermsAccepted());
        box.setChecked(true);
        signIn.performClick();
        assertTrue(PriveBexSdkUi.currentTermsAccepted());

        find(login, activity.getString(R.string.chsdk_privacy_link)).performClick();
        assertEquals(View.VISIBLE, root.termsDialogLayer().getVisibility());
        assertNotNull(find(root.termsDialogLayer(), "Privacy v1"));
        root.termsDialogLayer().hide();
        find(login, activity.getString(R.string.chsdk_terms_link)).performClick();
        assertNotNull(find(root.termsDialogLayer(), "Terms v1"));

        event("BootstrapProgress", "{\"stage\":\"authenticating\",\"statusKey\":\"authenticating\",\"progress\":55}");
        assertEquals(View.GONE, login.getVisibility());
        assertFalse(signIn.isEnabled());
    }

    @Test
    public void blockedPayloadShowsMappedErrorAndRetryShowsProgress() {
        event("BootstrapBlocked", "{\"ok\":false,\"errorCode\":\"AUTH_NETWORK\",\"retryable\":true}");
        BootstrapErrorPanel panel = root.bootstrapErrorPanel();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertNotNull(find(panel, activity.getString(R.string.chsdk_error_network_title)));

        find(panel, activity.getString(R.string.chsdk_retry)).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, root.loadingOverlay().getVisibility());
    }

    @Test
    public void overrideAssetTextWinsOverTheResource() throws Exception {
        StringsOverride.load(withAsset("o.json", "{\"chsdk_error_network_title\":\"Offline!\"}"), "o.json");
        event("BootstrapBlocked", "{\"ok\":false,\"errorCode\":\"AUTH_NETWORK\",\"retryable\":true}");
        BootstrapErrorPanel panel = root.bootstrapErrorPanel();
        assertNotNull(find(panel, "Offline!"));
        assertNotNull(find(panel, activity.getString(R.string.chsdk_error_network_tip)));
    }

    private void event(String type, String payload) {
        coordinator.onEvent(type, payload);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A context whose assets hold one file, packed the way aapt -A packs assets. */
    private Context withAsset(String name, String text) throws Exception {
        File apk = File.createTempFile("assets", ".zip");
        apk.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/" + name));
            out.write(text.getBytes("UTF-8"));
            out.closeEntry();
        }
        final AssetManager assets = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        return new ContextWrapper(activity) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }
}
