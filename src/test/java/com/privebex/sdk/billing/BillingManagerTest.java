/*
 * Tests BillingManager against StandInPlayStore, whose products, prices and payment outcome each
 * test sets up. One listener records readiness, observed purchase lists and finalize results as
 * strings. Query callbacks append to answers, joining the error with a count or token, so a
 * success shows as the bare number or token. Store answers arrive on the main looper, so idle()
 * follows each call; a manager that never connected answers at once.
 */
package com.privebex.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInPlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private final List<String> ready = new ArrayList<>();
    private final List<List<Purchase>> observed = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();
    private final List<String> answers = new ArrayList<>();

    private BillingManager newManager() {
        BillingManager billing = new BillingManager(RuntimeEnvironment.getApplication());
        billing.addListener(new BillingManager.Listener() {
            // Success is recorded as just "true", so nothing follows the flag when billing is
            // available.
            @Override public void onBillingReady(boolean available, String errorCode) {
                ready.add(available + errorCode);
            }

            @Override public void onPurchasesObserved(List<Purchase> purchases) {
                observed.add(purchases);
            }

            // Recorded as token, consume flag, response code and success, in that order.
            @Override public void onPurchaseOperationResult(String token, boolean consume, int code, boolean ok) {
                operations.add(token + "," + consume + "," + code + "," + ok);
            }
        });
        return billing;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unconnectedBillingAnswersUnavailableAtOnce() {
        // initialize is never called, so the manager stays unconnected for every call below.
        BillingManager billing = newManager();
        assertFalse(billing.isReady());
        billing.queryProducts(Collections.singletonList("gems_100"), (details, error) -> answers.add(error + details.size()));
        billing.queryPurchases((purchases, error) -> answers.add(error + purchases.size()));
        billing.finalizePurchase("token-1", true);
        assertEquals(Arrays.asList("BILLING_UNAVAILABLE0", "BILLING_UNAVAILABLE0"), answers);
        // finalizePurchase also answers at once through the listener, with code -1 and failure.
        assertEquals(Collections.singletonList("token-1,true,-1,false"), operations);
    }

    @Test
    public void purchaseEndsCanceledUnlessPaidAndSettlesOnce() {
        StandInPlayStore.reset();
        StandInPlayStore.addProduct("gems_100", 990_000L, "USD");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingManager billing = newManager();
        // initialize connects to the store and reports readiness through onBillingReady once the
        // looper runs.
        billing.initialize();
        idle();
        assertTrue(billing.isReady());
        assertEquals(Collections.singletonList("true"), ready);

        billing.queryProducts(Arrays.asList("gems_100", "not_in_store"), (details, error) -> answers.add(error + details.size()));
        idle();
        // The unknown product is left out of the answer: one detail for two ids, and no error.
        assertEquals(Collections.singletonList("1"), answers);
        assertNull(billing.findDetails("not_in_store"));
        // A later answer replaces the cached details of the same product.
        StandInPlayStore.addProduct("gems_100", 1_990_000L, "USD");
        billing.queryProducts(Collections.singletonList("gems_100"), (details, error) -> { });
        idle();
        ProductDetails details = billing.findDetails("gems_100");
        assertEquals("$1.99", details.getOneTimePurchaseOfferDetails().getFormattedPrice());

        // Unpaid by default: the flow ends as a cancel, reported as an empty list.
        assertEquals(0, billing.launchPurchase(activity, details, null, "order-1"));
        idle();
        assertEquals(Collections.singletonList(Collections.emptyList()), observed);

        // Only the next flow completes as paid.
        StandInPlayStore.payNextPurchase();
        assertEquals(0, billing.launchPurchase(activity, details, null, "order-2"));
        idle();
        Purchase purchase = observed.get(1).get(0);
        assertEquals(Purchase.PurchaseState.PURCHASED, purchase.getPurchaseState());
        assertEquals(Collections.singletonList("gems_100"), purchase.getProducts());
        String token = purchase.getPurchaseToken();
        billing.queryPurchases((purchases, error) -> answers.add(error + purchases.get(0).getPurchaseToken()));
        idle();
        assertEquals(token, answers.get(1));

        // Finalizing without consuming succeeds with code 0; the consume that follows on the same
        // token fails with code 8, so a token settles once.
        billing.finalizePurchase(token, false);
        idle();
        billing.finalizePurchase(token, true);
        idle();
        assertEquals(Arrays.asList(token + ",false,0,true", token + ",true,8,false"), operations);
        // After that, the query finds no owned purchase.
        billing.queryPurchases((purchases, error) -> answers.add(error + purchases.size()));
        idle();
        assertEquals("0", answers.get(2));
    }
}
