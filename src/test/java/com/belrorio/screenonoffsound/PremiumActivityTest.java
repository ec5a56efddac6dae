/*
 * Robolectric tests of the premium screen's billing paths: price loading, a purchase that arrives
 * as PURCHASED or PENDING, and being offline. deliverPurchase calls the activity's
 * onPurchasesUpdated directly with an OK result and one premium purchase, then drains the main
 * looper so the steps that follow the callback run. MainActivityTest reuses it to make the user
 * premium while the main screen is paused. Premium status is checked through
 * Globals.isPremiumUser, which reads the flag these paths write.
 */
package com.belrorio.screenonoffsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.belrorio.screenonoffsound.util.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Delivers a premium purchase the way the store does.
     */
    static void deliverPurchase(PremiumActivity activity, int purchaseState) {
        // The one SKU matches the premium key that isPremiumUser reads, so a PURCHASED delivery
        // can set the flag.
        ArrayList<String> skus = new ArrayList<>(Collections.singletonList("com.belrorio.screenonoffsound.inapp.premium"));
        activity.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(new Purchase(skus, purchaseState, "token-1", false)));
        // Without this idle the acknowledgement, saved flag and thank-you toast would not have run
        // yet.
        Host.idle();
    }

    private String price(PremiumActivity activity) {
        return ((TextView) activity.findViewById(R.id.tPremiumControlAction)).getText().toString();
    }

    @Test
    public void showsLoadingThenThePriceAndATapStaysUnpaid() {
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class).create().get();
        // runOneTask runs only the first queued task, so the "Loading..." state can be seen before
        // the price answer arrives; Host.idle then runs the rest.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("Loading...", price(activity));
        Host.idle();
        assertEquals("€1.99", price(activity));

        // A tap starts the purchase flow, but no purchase is delivered, so the flag stays false
        // and the price text stays.
        activity.findViewById(R.id.vPremium).performClick();
        Host.idle();

        assertFalse(Globals.isPremiumUser(app));
        assertEquals("€1.99", price(activity));
    }

    @Test
    public void aPurchasedPurchaseIsAcknowledgedSavedAndThanked() {
        PremiumActivity activity = Host.open(PremiumActivity.class);

        deliverPurchase(activity, Purchase.PurchaseState.PURCHASED);

        assertTrue(Globals.isPremiumUser(app));
        // The first BillingClient log line ends with the purchase token, which shows that
        // acknowledgement used the delivered purchase's token.
        assertTrue(ShadowLog.getLogsForTag("BillingClient").get(0).msg.endsWith("token-1"));
        assertEquals("Premium user", ((TextView) activity.findViewById(R.id.tPremiumTitle)).getText().toString());
        assertEquals(app.getString(R.string.inapp_thanks), ShadowToast.getTextOfLatestToast());

        // Once premium, a tap shows the already-premium toast rather than starting a purchase.
        activity.findViewById(R.id.vPremium).performClick();
        assertEquals(app.getString(R.string.you_are_already_a_premium_user), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPendingPurchaseDoesNotMakeTheUserPremium() {
        deliverPurchase(Host.open(PremiumActivity.class), Purchase.PurchaseState.PENDING);
        // A PENDING purchase neither saves the flag nor counts as premium.
        assertFalse(Globals.isPremiumUser(app));
    }

    @Test
    public void offlineThePriceReadsErrorAndATapSaysSo() {
        Host.goOffline();
        PremiumActivity activity = Host.open(PremiumActivity.class);
        // Offline, the billing setup fails, so the price reads "Error" and a tap shows the
        // connection error toast instead of a purchase flow.
        assertEquals("Error", price(activity));

        activity.findViewById(R.id.vPremium).performClick();
        assertEquals(app.getString(R.string.init_billing_client_connection_error), ShadowToast.getTextOfLatestToast());
    }
}
