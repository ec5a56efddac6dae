// Part of the Play billing stand-in: see BillingClient.java.
package com.android.billingclient.api;

import java.util.ArrayList;

public class Purchase {

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final ArrayList<String> skus;
    private final int purchaseState;
    private final String purchaseToken;
    private final boolean acknowledged;

    /**
     * Takes its fields directly, where Play Billing's Purchase is parsed from the purchase JSON
     * and its signature.
     */
    public Purchase(ArrayList<String> skus, int purchaseState, String purchaseToken, boolean acknowledged) {
        this.skus = skus;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
    }

    public ArrayList<String> getSkus() {
        return skus;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
