/*
 * Stand-in for Google Play's billing client. The real one only talks to the Play Store's billing
 * service, which cannot run here, so this plays the store's part plainly. It answers on the main
 * thread after the call has returned: the connection is set up (OK); product details come from
 * catalogue.properties beside this file, or SERVICE_UNAVAILABLE when the device has no network;
 * it answers unpaid: no purchases are held, and the purchase flow ends in BILLING_UNAVAILABLE with
 * no purchases; acknowledging and consuming answer OK.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class BillingClient {

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
    }

    private static final String TAG = "BillingClient";

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Does nothing here, while Play Billing's build throws unless this was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even with no listener set, where Play Billing's build throws for a missing
         * purchases listener.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Reads the catalogue afresh on each call and silently leaves out any sku whose entry is
     * missing, lacks a price or has another type, so "subs 1.99" is skipped for an inapp query.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!isOnline()) {
            mainHandler.post(() -> responseListener.onSkuDetailsResponse(
                    new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE), null));
            return;
        }
        Properties catalogue = new Properties();
        try (Reader reader = new InputStreamReader(
                BillingClient.class.getResourceAsStream("catalogue.properties"), StandardCharsets.UTF_8)) {
            catalogue.load(reader);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            // Each entry reads "type price".
            String[] entry = catalogue.getProperty(sku, "").split(" ", 2);
            if (entry.length == 2 && entry[0].equals(params.type)) {
                details.add(new SkuDetails(sku, entry[1]));
            }
        }
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(
                new BillingResult(BillingResponseCode.OK), new ArrayList<>()));
    }

    /**
     * The activity and params go unused and no purchase screen opens; the listener then gets a
     * null purchases list.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
        mainHandler.post(() -> listener.onPurchasesUpdated(result, null));
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        mainHandler.post(() -> {
            Log.i(TAG, "Purchase acknowledged: " + params.purchaseToken);
            responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        mainHandler.post(() -> {
            Log.i(TAG, "Purchase consumed: " + params.purchaseToken);
            if (responseListener != null) {
                responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken);
            }
        });
    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
