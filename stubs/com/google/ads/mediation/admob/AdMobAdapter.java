// Part of the Google Mobile Ads stand-in: see AdView.java. It names the network whose extras an AdRequest carries.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
