package com.privebex.sdk.net;

import static com.privebex.sdk.net.StandInBackend.APP_ID;
import static com.privebex.sdk.net.StandInBackend.APP_SECRET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GameCenterClientTest {
    private static StandInServer server;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = StandInServer.start(0, APP_ID, APP_SECRET, StandInBackend.EVENT_KEY);
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    private static GameCenterClient client(String appSecret) {
        // Only the app secret varies, so the wrong-secret case reaches the same server and app id.
        return new GameCenterClient(StandInBackend.config(server.port(), APP_ID, appSecret), new HttpTransport(5000));
    }

    @Test
    public void signedLoginOpensSessionForGameData() {
        GameCenterClient client = client(APP_SECRET);
        // The nonce inside the token matches the n1 passed beside it.
        ApiResponse login = client.loginWithGoogle(StandInBackend.jwt(
                "{\"sub\":\"g-100\",\"email\":\"ann@test\",\"name\":\"Ann\",\"nonce\":\"n1\"}"), "n1", "", true, "en");
        assertTrue(login.message, login.ok);
        assertTrue(login.data.optBoolean("is_new_user"));
        assertEquals("Ann", login.data.optString("display_name"));

        // Later calls need the token from the login reply; without it they fail as UNAUTHORIZED,
        // as the next test shows.
        client.updateSessionJwt(login.data.optString("token"));
        assertTrue(client.saveGameData("player_data", "{\"lv\":3}").ok);
        assertEquals("{\"lv\":3}", client.loadGameData("player_data").data.optString("value"));
        // A key that was never saved gets a 404, reported as CLOUD_LOAD_UNCERTAIN rather than as
        // an empty value.
        ApiResponse unknown = client.loadGameData("never_saved");
        assertEquals("CLOUD_LOAD_UNCERTAIN", unknown.errorCode);
        assertEquals(404, unknown.httpStatus);
    }

    @Test
    public void missingOrExpiredSessionFailsLocallyAndWrongSecretGets401() {
        GameCenterClient client = client(APP_SECRET);
        ApiResponse noSession = client.createOrder("coins_100", "consumable");
        assertEquals("UNAUTHORIZED", noSession.errorCode);
        assertEquals(-1, noSession.httpStatus);
        // exp is in seconds and set 5 seconds in the past, so the load is refused as UNAUTHORIZED
        // with status -1, just like having no session.
        client.updateSessionJwt(StandInBackend.jwt("{\"sub\":\"u1\",\"exp\":" + (System.currentTimeMillis() / 1000L - 5) + "}"));
        ApiResponse expired = client.loadGameData("player_data");
        assertEquals("UNAUTHORIZED", expired.errorCode);
        assertEquals(-1, expired.httpStatus);

        ApiResponse wrongSecret = client("wrong-secret").loginWithGoogle(
                StandInBackend.jwt("{\"sub\":\"g-101\"}"), "", "", true, "en");
        assertFalse(wrongSecret.ok);
        assertEquals(401, wrongSecret.httpStatus);
        // The 401 is mapped to NETWORK_ERROR, yet it is reported as not retryable.
        assertEquals("NETWORK_ERROR", wrongSecret.errorCode);
        assertFalse(wrongSecret.retryable());
    }
}
