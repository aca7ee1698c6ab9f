/*
 * Exercises GoogleIdClient on its own. Silent sign-in succeeds only after an interactive one and
 * until the credential state is cleared, while a cancel or a missing activity ends a request
 * without a token. Each answer is appended to results as token, nonce and outcome, with a null
 * outcome on success. Answers arrive on the main looper, so each request is followed by idle().
 */
package com.privebex.sdk.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.privebex.sdk.config.DirectSdkConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleIdClientTest {
    private static final String WEB_CLIENT_ID = "1234-web.apps.googleusercontent.com";

    private final List<String[]> results = new ArrayList<>();
    /**
     * Answers are kept in arrival order; last() reads the newest.
     */
    private final GoogleIdClient.Callback record = (idToken, nonce, outcome) -> results.add(new String[] {idToken, nonce, outcome});

    private static GoogleIdClient client(Activity activity) {
        // The web client ID is the value later checked against the token's audience claim.
        DirectSdkConfig config = new DirectSdkConfig(WEB_CLIENT_ID, "save", null, null, 10, "en", false, false,
                0, 0L, 0, 0L, false, "INFO", null, false, null, null, false, null, null, 0, 0, 0, 0L, 0,
                null, null, null);
        // Runnable::run does background work on the calling thread; the supplier gives the
        // activity used for sign-in.
        return new GoogleIdClient(RuntimeEnvironment.getApplication(), config, Runnable::run, () -> activity);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String[] last() {
        return results.get(results.size() - 1);
    }

    @Test
    public void silentSignInWorksOnlyAfterAnInteractiveOneUntilCleared() throws Exception {
        GoogleIdClient client = client(Robolectric.buildActivity(Activity.class).setup().get());
        client.clearCredentialState();
        client.signInSilently(record);
        idle();
        // Even with no credential a nonce is generated and reported alongside the outcome.
        assertArrayEquals(new String[] {null, last()[1], GoogleIdClient.OUTCOME_NO_CREDENTIAL}, last());
        assertNotNull(last()[1]);

        client.signInInteractively(record);
        idle();
        assertNull(last()[2]);
        // The token is for this game's web client and carries the nonce reported with it.
        JSONObject claims = new JSONObject(new String(
                Base64.getUrlDecoder().decode(last()[0].split("\\.")[1]), StandardCharsets.UTF_8));
        assertEquals(WEB_CLIENT_ID, claims.getString("aud"));
        assertEquals(last()[1], claims.getString("nonce"));

        String firstNonce = last()[1];
        client.signInSilently(record);
        idle();
        assertNotNull(last()[0]);
        // Each request reports a fresh nonce, so two sign-ins never share one.
        assertNotEquals(firstNonce, last()[1]);

        client.clearCredentialState();
        client.signInSilently(record);
        idle();
        assertEquals(GoogleIdClient.OUTCOME_NO_CREDENTIAL, last()[2]);
    }

    @Test
    public void cancelAndMissingActivityEndWithoutToken() {
        GoogleIdClient client = client(Robolectric.buildActivity(Activity.class).setup().get());
        client.signInInteractively(record);
        client.cancelPending();
        idle();
        assertArrayEquals(new String[] {null, last()[1], GoogleIdClient.OUTCOME_CANCELED}, last());

        // Without a foreground activity the request fails, still answered later on the main looper.
        client(null).signInSilently(record);
        // The failure is not delivered synchronously: results still holds only the cancel until
        // the looper runs.
        assertEquals(1, results.size());
        idle();
        assertEquals(GoogleIdClient.OUTCOME_FAILED, last()[2]);
    }
}
