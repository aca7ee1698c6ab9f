/*
 * Drives the SDK through the bridge from SdkTestBase and checks the events sent back to the game.
 * A rejected config fails initialization both by exception and by event. A first start needs the
 * terms and an interactive login, while a later start on the same device signs in silently.
 */
package com.privebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;

public class PriveBexSdkTest extends SdkTestBase {

    @Test
    public void badConfigFailsInitWithConfigInvalid() throws Exception {
        // A config holding only the web client ID lacks the game center and telemetry blocks that
        // config() adds, so initialization must reject it.
        try {
            bridge.initialize(activity, "{\"googleWebClientId\":\"x\"}");
            fail("init must throw");
        } catch (SdkInitException expected) {
            assertEquals(SdkErrorCodes.CONFIG_INVALID, expected.getErrorCode());
        }
        // The failure is reported twice: thrown to the caller and also sent as an init result
        // event.
        JSONObject result = awaitEvent(SdkEvents.ON_INIT_RESULT);
        assertFalse(result.getBoolean("ok"));
        assertEquals(SdkErrorCodes.CONFIG_INVALID, result.getString("errorCode"));
        assertFalse(PriveBexSdk.isInitialized());
    }

    @Test
    public void firstStartAsksTermsAndLoginThenNextStartSignsInSilently() throws Exception {
        bridge.initialize(activity, config(""));
        bridge.bootstrap();
        JSONObject terms = awaitEvent(SdkEvents.TERMS_REQUIRED);
        assertTrue(terms.getBoolean("userActionRequired"));
        assertFalse(bridge.isSignedIn());

        // Login before the terms are accepted is refused: the SDK answers with terms_required
        // again and never reaches BootstrapReady.
        bridge.loginInteractive();
        await(() -> events.stream().anyMatch(e -> e[1].contains("\"terms_required\"")));
        assertNull(lastPayload(SdkEvents.BOOTSTRAP_READY));

        bridge.acceptLegalDocuments();
        awaitEvent(SdkEvents.TERMS_ACCEPTED);
        assertTrue(PriveBexSdk.hasAcceptedCurrentTerms());
        bridge.loginInteractive();
        JSONObject ready = awaitEvent(SdkEvents.BOOTSTRAP_READY);
        assertTrue(ready.getBoolean("isNewUser"));
        assertTrue(bridge.isSignedIn());
        assertEquals(ready.getString("userId"), bridge.getUserId());
        assertEquals("Device Player", bridge.getDisplayName());

        // The game restarts: the session and the consent are remembered.
        PriveBexSdk.shutdown();
        // Clearing the log lets the lastPayload checks below see only the events of the second
        // start.
        events.clear();
        newBridge();
        bridge.initialize(activity, config(""));
        bridge.bootstrap();
        JSONObject again = awaitEvent(SdkEvents.BOOTSTRAP_READY);
        assertEquals(ready.getString("userId"), again.getString("userId"));
        // The consent was stored on the first start, so the second start neither asks for it nor
        // records an acceptance again.
        assertNull(lastPayload(SdkEvents.TERMS_ACCEPTED));
        assertTrue(events.stream().anyMatch(e -> e[1].contains("silent_signing_in")));
    }
}
