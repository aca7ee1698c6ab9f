/*
 * Checks EventDispatcher delivery, using RedeemManager's input checks as the source of events. The
 * manager is built with null for every collaborator except the dispatcher. Two bad codes are
 * redeemed on a worker thread. The recording listener must see nothing until the main looper runs,
 * and then both RedeemResult events in order, even though a listener ahead of it throws and a
 * removed listener is left out.
 */
package com.privebex.sdk.redeem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privebex.sdk.PriveBexSdkListener;
import com.privebex.sdk.core.EventDispatcher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Events a manager emits reach every listener on the main thread, in order, past a throwing one. */
@RunWith(RobolectricTestRunner.class)
public class RedeemEventDeliveryTest {

    @Test
    public void eventsFromAWorkerReachListenersOnMainThreadPastAThrowingOne() throws Exception {
        EventDispatcher dispatcher = new EventDispatcher();
        final List<String> seen = new ArrayList<>();
        PriveBexSdkListener thrower = new PriveBexSdkListener() {
            @Override public void onEvent(String name, String payload) { throw new IllegalStateException("boom"); }
        };
        PriveBexSdkListener recorder = new PriveBexSdkListener() {
            @Override public void onEvent(String name, String payload) {
                // Fails if an event is delivered off the main thread.
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                seen.add(name + " " + payload);
            }
        };
        PriveBexSdkListener removed = new PriveBexSdkListener() {
            @Override public void onEvent(String name, String payload) { seen.add("removed " + name); }
        };
        dispatcher.addListener(thrower);
        dispatcher.addListener(recorder);
        dispatcher.addListener(removed);
        // Removed before any event is sent, so "removed" must never show up in seen.
        dispatcher.removeListener(removed);

        final RedeemManager redeem = new RedeemManager(null, dispatcher, null, null, null);
        Thread worker = new Thread(new Runnable() {
            @Override public void run() {
                // Whitespace only, reported as EMPTY_INPUT with the message "empty code".
                redeem.redeemCode("  ");
                // 129 NUL characters, each replaced by 'x', make a 129-character code, reported as
                // "code too long".
                redeem.redeemCode(new String(new char[129]).replace('\0', 'x'));
            }
        });
        worker.start();
        worker.join();
        // join has returned, so both events were emitted, yet none were delivered: delivery waits
        // on the main looper.
        assertTrue(seen.isEmpty());

        // Draining the looper delivers both events. The thrower runs first for each, and its
        // exception does not stop the recorder.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, seen.size());
        JSONObject first = new JSONObject(seen.get(0).substring("RedeemResult ".length()));
        assertEquals("EMPTY_INPUT", first.getString("errorCode"));
        assertEquals("empty code", first.getString("message"));
        assertTrue(seen.get(1).startsWith("RedeemResult ") && seen.get(1).contains("code too long"));
    }
}
