// Part of the Play billing stand-in: see BillingClient.java.
package com.android.billingclient.api;

public class BillingResult {

    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
