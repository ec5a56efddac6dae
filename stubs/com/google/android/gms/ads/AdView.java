/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry here serves and
 * which is not rebuilt: no network, no real ads. Once loadAd is called, this view shows a plain
 * placeholder banner at the size set: a solid box with the word Ad, and what the request asked
 * for when it asked for non-personalized ads (AdMob's "npa" = "1").
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;

public class AdView extends TextView {

    private AdSize adSize;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    // No ad is fetched, so the unit id is not needed.
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void loadAd(AdRequest adRequest) {
        setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82));
        setTextColor(Color.BLACK);
        Bundle extras = adRequest.getNetworkExtrasBundle(AdMobAdapter.class);
        boolean nonPersonalized = extras != null && "1".equals(extras.getString("npa"));
        setText(nonPersonalized ? "Ad (non-personalized)" : "Ad");
    }

    // The placeholder has nothing running to pause or resume.
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        setBackground(null);
        setText(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize != null) {
            float density = getResources().getDisplayMetrics().density;
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (adSize.getWidth() * density), MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (adSize.getHeight() * density), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
