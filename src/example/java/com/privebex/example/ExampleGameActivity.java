package com.privebex.example;

import android.app.Activity;
import android.os.Bundle;

import com.privebex.sdk.core.AssetReader;
import com.privebex.sdk.unity.PriveBexSdkUnityBridge;

/**
 * Plays the Unity game's player activity: creates the bridge, prints every SDK event as the
 * game's C# side would receive it, installs the built-in UI, initializes with the shipped config
 * and forwards the lifecycle.
 */
public class ExampleGameActivity extends Activity {
    /**
     * Public so the launcher can drive the bridge directly, the way the game's C# side calls into
     * it.
     */
    public final PriveBexSdkUnityBridge bridge = new PriveBexSdkUnityBridge();
    /** The game's own state, saved to and merged from the cloud. */
    private String state = "{\"coins\":100,\"level\":1,\"unlocked\":{\"forest\":true}}";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The event sink is attached first, so events emitted while the later steps run are
        // printed too.
        bridge.attachUnity((eventName, payload) -> System.out.println("[event] " + eventName + " " + payload));
        bridge.installBuiltinUi();
        bridge.initialize(this, AssetReader.read(this, "config/privebex_config.json"));
        bridge.setSnapshotProvider(new PriveBexSdkUnityBridge.UnitySnapshotProvider() {
            @Override public String buildSnapshot() { return state; }
            @Override public void applySnapshot(String payload) {
                state = payload;
                System.out.println("[game] state " + state);
            }
            // The example keeps one snapshot format, so an older payload is returned unchanged.
            @Override public String migrateSnapshot(String payload) { return payload; }
        });
        // Called last: the snapshot provider must be set before the startup round reaches cloud
        // sync.
        bridge.bootstrap();
    }

    @Override protected void onResume() { super.onResume(); bridge.onHostResume(); }
    /**
     * The SDK hears of pause, stop and destroy before the activity's own handling, and of resume
     * after it.
     */
    @Override protected void onPause() { bridge.onHostPause(); super.onPause(); }
    @Override protected void onStop() { bridge.onHostStop(); super.onStop(); }
    @Override protected void onDestroy() { bridge.onHostDestroy(); super.onDestroy(); }
}
