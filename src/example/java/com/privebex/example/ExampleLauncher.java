/*
 * Drives the example game from a terminal: main runs the play test through JUnit so the
 * Robolectric runner provides Android, and a background thread feeds standard input into a queue.
 * The test thread owns the main looper, so the loop alternates 50 ms of main-thread work with a
 * wait of up to 50 ms for a command. The run method turns each command into a bridge call, and its
 * reply is printed. Exit, or the end of input, stops the loop and tears the activity down.
 */
package com.privebex.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.StandInPlayStore;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the example game activity under Robolectric, the Android host on these machines, and turns
 * lines on standard input into the bridge calls a game makes. Not a test: surefire does not pick
 * up this class name.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    private static final String HELP = "commands: accept | login | buy <productId> | price <productId> | "
            + "finish <transactionKey> | redeem <code> | save | track <name> <json> | flush | status | "
            + "signout | exit";

    /**
     * The process exits with 0 only when the run had no failures, after each failure's stack trace
     * is printed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleLauncher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // readLine blocks, so input is read off the loop's thread. When input ends or reading
        // fails, exit is queued, so the loop still stops.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
            } catch (Exception ignored) {
            }
            lines.add("exit");
        });
        // As a daemon, this thread does not keep the JVM running while it is still blocked on
        // input.
        reader.setDaemon(true);
        reader.start();

        // What the store console holds for this game; purchases stay unpaid (the stand-in's default).
        StandInPlayStore.addProduct("gems_100", 990_000L, "USD");
        StandInPlayStore.addProduct("remove_ads", 2_990_000L, "USD");
        // setup moves the activity through create, start and resume, so onCreate has already
        // called bootstrap by the time the first command is read.
        ActivityController<ExampleGameActivity> controller = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        ExampleGameActivity game = controller.get();
        System.out.println(HELP);
        while (true) {
            // The main looper runs on this thread: let posted work and timers advance with real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null || line.isEmpty()) continue;
            if (line.equals("exit")) break;
            System.out.println("> " + line + " -> " + run(game, line));
        }
        controller.pause().stop().destroy();
    }

    private static Object run(ExampleGameActivity game, String line) {
        // A limit of 3 keeps the rest of the line whole: track level_up {"a": 1} splits into
        // track, level_up and {"a": 1}, so JSON with spaces survives. A missing argument becomes
        // the empty string.
        String[] words = line.split("\\s+", 3);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "accept": game.bridge.acceptLegalDocuments(); return "ok";
            case "login": game.bridge.loginInteractive(); return "ok";
            // The purchase outcome arrives later as events printed by the activity's listener;
            // this reply only shows whether payments are usable right now.
            case "buy": game.bridge.startPurchase(arg); return "canUsePayments=" + game.bridge.canUsePayments();
            case "price": return game.bridge.getLocalizedProductPrice(arg);
            case "finish": game.bridge.finishPurchase(arg, true); return "ok";
            case "redeem": game.bridge.redeemCode(arg); return "ok";
            case "save": game.bridge.saveCloudNow("manual"); return "ok";
            case "track": game.bridge.trackEvent(arg, words.length > 2 ? words[2] : "{}"); return "ok";
            case "flush": game.bridge.flushTelemetry(); return "ok";
            case "status": return "signedIn=" + game.bridge.isSignedIn() + " userId=" + game.bridge.getUserId()
                    + " name=" + game.bridge.getDisplayName() + " cloud=" + game.bridge.getCachedRemoteSnapshot();
            case "signout": return game.bridge.signOut();
            default: return HELP;
        }
    }
}
