package com.privebex.sdk.legal;

import static com.privebex.sdk.net.StandInBackend.APP_ID;
import static com.privebex.sdk.net.StandInBackend.APP_SECRET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.direct.DirectBusinessGateway;
import com.privebex.sdk.direct.DirectSessionStore;
import com.privebex.sdk.net.StandInBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LegalRepositoryTest {

    @Test
    public void loadsBundleFromBackendAndReportsRejection() throws Exception {
        // Port 0 lets the server pick a free port, which is read back through port().
        StandInServer server = StandInServer.start(0, APP_ID, APP_SECRET, StandInBackend.EVENT_KEY);
        try {
            Object[] ok = load(server.port(), APP_ID);
            LegalBundle bundle = (LegalBundle) ok[0];
            // Success is reported with an empty error code rather than null, and that non-null
            // value is what ends the polling loop in load.
            assertEquals("", ok[1]);
            assertEquals("standin-legal-2026-01", bundle.policySetId);
            assertTrue(bundle.requireCheckbox);
            assertEquals(2, bundle.documentCount());
            assertEquals("terms_of_service", bundle.documents.getJSONObject(0).getString("type"));
            assertTrue(bundle.documents.getJSONObject(1).getJSONArray("blocks").length() > 0);

            // An app id the server was not started with is refused: no bundle, SERVER_REJECTED,
            // and not retryable.
            Object[] rejected = load(server.port(), "other-app");
            assertNull(rejected[0]);
            assertEquals("SERVER_REJECTED", rejected[1]);
            assertFalse((Boolean) rejected[2]);
        } finally {
            server.stop();
        }
    }

    /** Loads through the direct gateway; returns {bundle, errorCode, retryable} once delivered on the main thread. */
    private static Object[] load(int port, String appId) throws InterruptedException {
        // Each call builds a fresh gateway and session store over the application's preferences.
        DirectBusinessGateway gateway = new DirectBusinessGateway(StandInBackend.config(port, appId, APP_SECRET),
                new DirectSessionStore(new SdkPreferences(RuntimeEnvironment.getApplication())));
        Object[] out = new Object[3];
        new LegalRepository(gateway).load("en", (bundle, errorCode, retryable, httpStatus) -> {
            out[0] = bundle;
            out[1] = errorCode;
            out[2] = retryable;
        });
        // Polls up to 500 times at 10 ms each, about 5 seconds, and drains the main looper each
        // time. out[1] stays null until the callback runs, so a load that never answers returns
        // all nulls.
        for (int i = 0; i < 500 && out[1] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return out;
    }
}
