// Part of the Google Mobile Ads stand-in: see AdView.java.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
