/*
 * Serves as the app's settings screen: it loads the saved toggles and ringtone URIs from the
 * general preferences file, builds the switches and buttons from them, and starts the screen
 * on/off sound service when it is enabled. A chain of asynchronous calls then runs: billing setup,
 * the product details query, the purchase query (which stores the premium flag), initAds, the
 * consent lookup, and finally a banner loaded after the container is laid out. Switch clicks write
 * preferences and start or stop the service. The ringtone buttons open the system picker through
 * two launchers whose callbacks store the picked URI. The lifecycle callbacks pause, resume,
 * refresh or release the banner, the billing connection and, when not persistent, the service.
 */
package com.belrorio.screenonoffsound;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belrorio.screenonoffsound.util.AdsHelper;
import com.belrorio.screenonoffsound.util.Constants;
import com.belrorio.screenonoffsound.util.Globals;
import com.belrorio.screenonoffsound.util.Processor;
import com.belrorio.screenonoffsound.util.SoundHelper;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener, BillingDynamics, ActivityDynamics, View.OnClickListener {
    public static final String TAG = "MainActivity";
    private Activity activity;
    private Resources res;
    private BillingClient mBillingClient;
    /**
     * Set to true only when setup finishes with OK and back to false on disconnect;
     * executeBillingRequest reads it to choose between running a request now and reconnecting
     * first.
     */
    private boolean mIsBillingServiceConnected;
    /**
     * Holds the current banner, or null before the first loadBanner and after refreshAd removes it
     * for a premium user; onPause, refreshAd and releaseResources all check it for null.
     */
    private AdView mAdView;
    private FrameLayout adContainerView;
    /**
     * Kept in a field because loading is asynchronous and the listener's onConsentFormLoaded must
     * reach the same instance to show it.
     */
    private ConsentForm consentForm;

    private Toolbar tTopBar;
    private Switch sServiceEnabled;
    private Switch sPersistentService;
    private View vAdvanced;
    private Switch sSoundOnEnabled;
    private Button bSoundOn;
    private Switch sSoundOffEnabled;
    private Button bSoundOff;

    /**
     * These initial values are overwritten from preferences in onCreate, except servicePersistent;
     * after that each field mirrors its switch or button and is what onClick and the ringtone
     * callbacks update.
     */
    private boolean serviceEnabled = true;
    private boolean servicePersistent = true;
    private boolean soundOnEnabled = true;
    private String ringtoneOnPath = "";
    private boolean soundOffEnabled = false;
    private String ringtoneOffPath = "";

    int colorAccent;
    int colorDisabled;
    int colorDefault;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before any findViewById, including those in initViews and
        // initAds, or the lookups return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        activity = this;
        res = getResources();

        // Every setting is read from the same general preferences file, and the Constants default
        // applies when a key has never been saved.
        serviceEnabled = Globals.loadBooleanPreferences(Constants.SERVICE_ENABLED_XML_KEY, Constants.GENERAL_XML_FILENAME, activity, Constants.SERVICE_ENABLED_DEFAULT);
        // Forced to true on each creation rather than loaded, so releaseResources stops the
        // service only if the user unchecks the persistent switch during this instance.
        servicePersistent = true;
        soundOnEnabled = Globals.loadBooleanPreferences(Constants.SOUND_ON_ENABLED_XML_KEY, Constants.GENERAL_XML_FILENAME, activity, Constants.SOUND_ON_ENABLED_DEFAULT);
        ringtoneOnPath = Globals.loadStringPreferences(Constants.RINGTONE_ON_PATH_XML_KEY, Constants.GENERAL_XML_FILENAME, activity, Constants.RINGTONE_ON_PATH_DEFAULT);
        soundOffEnabled = Globals.loadBooleanPreferences(Constants.SOUND_OFF_ENABLED_XML_KEY, Constants.GENERAL_XML_FILENAME, activity, Constants.SOUND_OFF_ENABLED_DEFAULT);
        ringtoneOffPath = Globals.loadStringPreferences(Constants.RINGTONE_OFF_PATH_XML_KEY, Constants.GENERAL_XML_FILENAME, activity, Constants.RINGTONE_OFF_PATH_DEFAULT);

        colorAccent = res.getColor(R.color.colorAccent);
        colorDisabled = res.getColor(R.color.grey_400);
        colorDefault = res.getColor(R.color.black);

        // Runs only after all fields are loaded, because it sets each switch's checked state and
        // each button's ringtone name from them.
        initViews();

        // Starting here means opening the screen is enough to bring the service up whenever the
        // saved setting says it is enabled.
        if (serviceEnabled) {
            //start service
            Processor.startSOService(this);
        }

        // Billing comes last because its callback chain ends in initAds, which looks up the ad
        // container view and so needs the layout already set.
        initBillingClient();
    }

    @Override
    public void initBillingClient() {
        // The client reports purchase changes to this activity through onPurchasesUpdated;
        // enablePendingPurchases is part of the builder setup the Play Billing Library expects
        // before build.
        mBillingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // On a successful connection this runnable starts the products, then purchases, then ads
        // sequence.
        Runnable executeOnSuccess = new Runnable() {
            @Override
            public void run() {
                //execute code on success
                Log.d(TAG, "Setup successful. Querying inventory.");
                getBillingProducts(); //get available products from app store
            }
        };
        startBillingConnection(executeOnSuccess);
    }

    @Override
    public void startBillingConnection(Runnable executeOnSuccess) {
        // startConnection returns at once; the listener fires later, so nothing after this call
        // may assume the client is ready.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                int billingResponseCode = billingResult.getResponseCode();
                // Any response other than OK leaves the flag false and skips the runnable, so the
                // products and purchases chain, and the initAds call it leads to, never run from
                // this attempt.
                if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
                    mIsBillingServiceConnected = true;
                    // The null check lets a caller reconnect without passing any follow-up work.
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag; the next executeBillingRequest notices it and reconnects
                // before running its request.
                mIsBillingServiceConnected = false;
            }
        });
    }

    @Override
    public void executeBillingRequest(Runnable executeOnSuccess) {
        // For example, if the service dropped after setup, the flag is false and the request is
        // deferred into startConnection, running only once setup reports OK again.
        if (mIsBillingServiceConnected) {
            executeOnSuccess.run();
        } else {
            startBillingConnection(executeOnSuccess);
        }
    }

    @Override
    public void getBillingProducts() {
        // Only one in-app product id is queried; queryPurchases checks purchases against the same
        // id string.
        List<String> skuList = new ArrayList<>();
        skuList.add("com.belrorio.screenonoffsound.inapp.premium");
        querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList); //get details for this product
    }

    @Override
    public void querySkuDetailsAsync(String itemType, List<String> skuList) {
        Runnable executeOnSuccess = new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                // The details list itself is not read here; a successful response with a non-null
                // list is only the signal to go on to queryPurchases.
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                // Process the result.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                    queryPurchases(itemType);
                                }
                            }
                        });
            }
        };
        executeBillingRequest(executeOnSuccess);
    }

    @Override
    public void queryPurchases(String itemType) {
        Runnable executeOnSuccess = new Runnable() {
            @Override
            public void run() {
                // The premium flag is cleared before querying, so it ends up true only if the
                // query returns a purchased entry for the product; a refunded or absent purchase
                // leaves it false.
                Globals.savePreferences("com.belrorio.screenonoffsound.inapp.premium", false, "inapp", activity); //reset premium user status
                mBillingClient.queryPurchasesAsync(itemType,
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                                // On a non-OK response the loop is skipped and the flag keeps the
                                // false value just written.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    for (Purchase purchase : purchaseList) {
                                        ArrayList<String> skuList = purchase.getSkus();
                                        int purchaseState = purchase.getPurchaseState();
                                        // Only the PURCHASED state sets the flag; a pending
                                        // purchase for the product is saved as false.
                                        if (skuList.contains("com.belrorio.screenonoffsound.inapp.premium")) {
                                            boolean isPremiumUser = false;
                                            if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                                                isPremiumUser = true;
                                            }
                                            // If several purchases contain the product, each one
                                            // overwrites the flag, so the last one in the list
                                            // decides it.
                                            Globals.savePreferences("com.belrorio.screenonoffsound.inapp.premium", isPremiumUser, "inapp", activity);
                                        } else if (skuList.contains("android.test.purchased")) {
                                        }
                                    }
                                }

                                // initAds runs whatever the response code, and only after the flag
                                // has been written, so its premium check sees this query's result.
                                initAds();
                            }
                        });
            }
        };
        executeBillingRequest(executeOnSuccess);
    }

    @Override
    public void initiatePurchaseFlow(String skuId) {
    }

    @Override
    public void handlePurchase(Purchase purchase) {
    }

    @Override
    public void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {
    }

    @Override
    public void consumePurchase(String purchaseToken) {
    }

    @Override
    public void endBillingConnection() {
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    }

    public void getConsentStatus() {
        String[] publisherIds = {"pub-0000000000000000"};
        // Asks the consent SDK for the user's current status; the listener decides how ads start,
        // or whether the consent form is shown first.
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // The location flag is saved so that onCreateOptionsMenu, which reads it back
                // through Globals, can decide whether to show the change-consent item.
                boolean isEEA = ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown();
                Globals.savePreferences(Constants.IS_EEA_OR_UNKNOWN_XML_KEY, isEEA, Constants.GENERAL_XML_FILENAME, activity);
                // invalidateOptionsMenu makes the system call onCreateOptionsMenu again, so the
                // menu reflects the location flag saved on the line above.
                invalidateOptionsMenu(); //update the menu to show the change consent menu item if needed
                if (!isEEA) {
                    initAds(true); //outside the EEA personalized ads are requested
                } else {
                    // Inside the EEA, or when the location is unknown, the stored choice is used
                    // as is, and only an unknown status leads to the consent form.
                    switch (consentStatus) {
                        case PERSONALIZED:
                            //init with request for personalized ads
                            initAds(true);
                            break;
                        case NON_PERSONALIZED:
                            //init with request for non personalized ads
                            initAds(false);
                            break;
                        default: //UNKNOWN
                            displayConsentForm();
                    }
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Log.e(TAG, "Error updating consent info: " + errorDescription);
                // When the update fails, the status last saved through AdsHelper is used instead
                // of asking again.
                initDefaultAdsConfiguration();
            }
        });
    }

    public void displayConsentForm() {
        // If the URL cannot be parsed, privacyUrl stays null and is passed to the form builder as
        // such.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://appsupport.example/p/privacy-policy-general.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // The form offers personalized, non-personalized and ad-free choices; load() below is
        // asynchronous and showing happens in onConsentFormLoaded.
        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        //consent form loaded successfully
                        try {
                            // Any exception from show() is caught, and the banner falls back to
                            // non-personalized ads so it still loads.
                            consentForm.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            //fall back to non personalized ads
                            initAds(false);
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Choosing ad-free opens the premium screen while still loading a
                        // non-personalized banner, so the screen is not left without ads if the
                        // user does not buy.
                        if (userPrefersAdFree) {
                            //execute code to show premium screen
                            startPremiumActivity(res.getString(R.string.go_premium_be_happy), res.getString(R.string.go_premium));
                            initAds(false);
                        } else {
                            // The choice is saved through AdsHelper so that
                            // initDefaultAdsConfiguration can reuse it when a later consent update
                            // fails.
                            boolean personalizedAds = AdsHelper.isPersonalizedAds(consentStatus);
                            AdsHelper.setConsentStatus(activity, personalizedAds);
                            //initialize ad mobile sdk and load ad
                            initAds(personalizedAds);
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // No initAds call follows a load error, so no banner appears through this
                        // path.
                        Log.e(TAG, "Error loading consent form: " + errorDescription);
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
        consentForm.load();
    }

    public void initDefaultAdsConfiguration() {
        // Falls back to the consent status saved earlier; an UNKNOWN status is treated as
        // non-personalized rather than showing the form.
        ConsentStatus consentStatus = AdsHelper.getConsentStatus(activity);
        boolean personalizedAds = AdsHelper.isPersonalizedAds(consentStatus);
        if (consentStatus.equals(ConsentStatus.UNKNOWN)) {
            initAds(false);
        } else {
            initAds(personalizedAds);
        }
    }

    public void initAds() {
        // Premium users get no consent lookup and no banner; this is the entry point the billing
        // chain calls once the flag is stored.
        if (Globals.isPremiumUser(activity)) {
            return;
        }

        getConsentStatus();
    }

    public void initAds(boolean initPersonalizedAds) {
        try {
            // The SDK is initialized on each call and the completion callback does nothing, so the
            // banner request does not wait for initialization to finish.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
            adContainerView = findViewById(R.id.ad_view_container);
            // The container is made visible before the banner is added, since refreshAd may have
            // set it to GONE for a premium user.
            adContainerView.setVisibility(View.VISIBLE); //show ad container

            // Since we're loading the banner based on the adContainerView size, we need to wait until this
            // view is laid out before we can get the width.
            adContainerView.post(new Runnable() {
                @Override
                public void run() {
                    // The posted runnable passes the personalization choice on unchanged to the
                    // banner request.
                    loadBanner(initPersonalizedAds);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh banner, sized from the current screen width, and requests an ad with the
     * given personalization choice.
     */
    private void loadBanner(boolean initPersonalizedAds) {
        // Create the banner view. A banner from an earlier initAds is destroyed first.
        if (mAdView != null) {
            mAdView.destroy();
        }
        mAdView = new AdView(this);
        mAdView.setAdUnitId(res.getString(R.string.ads_main_banner_id));
        // Clearing the container before adding keeps exactly one banner in it when initAds runs
        // more than once, for example after the consent form is reopened.
        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);
        // Determine the screen width (less decorations) to use for the ad width.
        AdSize adSize = getAdSize();
        // Set the adSize for the AdView.
        mAdView.setAdSize(adSize);
        // Start loading the ad.
        mAdView.loadAd(AdsHelper.getAdRequest(initPersonalizedAds));
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        // getMetrics fills outMetrics with the display's pixel width and density.
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to density-independent width, with truncation; for example 1080 px at
        // density 2.625 gives 411.43, stored as 411 dp.
        int adWidth = (int) (widthPixels / density);

        // Anchored adaptive banner sized for the current orientation width.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Removes the banner for premium users, otherwise resumes it.
     */
    public void refreshAd() {
        // Called from onResume, so returning from the premium screen after a purchase removes the
        // banner without restarting the activity.
        try {
            // With no banner yet, for instance while the billing chain is still running, nothing
            // is done here.
            if (mAdView != null) {
                if (Globals.isPremiumUser(activity)) {
                    //remove any loaded add
                    mAdView.destroy();
                    mAdView = null;
                    adContainerView.removeAllViews();
                    adContainerView.setVisibility(View.GONE); //hide ad container
                } else {
                    // Undoes the pause done in onPause for non-premium users.
                    mAdView.resume();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handle clicks on switches and buttons
     */
    @Override
    public void onClick(View v) {
        // Every switch and both ringtone buttons share this one listener, and the view id picks
        // the branch.
        final int id = v.getId();
        if (id == R.id.sServiceEnabled) {
            // For a Switch, the checked state is already toggled by the time this listener runs,
            // so isChecked returns the new value.
            serviceEnabled = sServiceEnabled.isChecked();
            Globals.savePreferences(Constants.SERVICE_ENABLED_XML_KEY, serviceEnabled, Constants.GENERAL_XML_FILENAME, activity);
            if (serviceEnabled) {
                //start service
                Processor.startSOService(activity);
            } else {
                //stop service
                Processor.stopSOService(activity);
            }
            // The advanced section is hidden whenever the service is off, so the sound settings
            // are shown only while it runs.
            refreshViews();
        } else if (id == R.id.sPersistentService) {
            // This value is not saved; it only decides, in releaseResources, whether this instance
            // stops the service when destroyed.
            servicePersistent = sPersistentService.isChecked();
        } else if (id == R.id.sSoundOnEnabled) {
            soundOnEnabled = sSoundOnEnabled.isChecked();
            Globals.savePreferences(Constants.SOUND_ON_ENABLED_XML_KEY, soundOnEnabled, Constants.GENERAL_XML_FILENAME, activity);
        } else if (id == R.id.bSoundOn) {
            // The current URI preselects the picker entry, and the launcher passed decides which
            // field receives the result.
            startRingtoneIntent(ringtoneOnPath, openRingtoneOnStartForResult);
        } else if (id == R.id.sSoundOffEnabled) {
            soundOffEnabled = sSoundOffEnabled.isChecked();
            Globals.savePreferences(Constants.SOUND_OFF_ENABLED_XML_KEY, soundOffEnabled, Constants.GENERAL_XML_FILENAME, activity);
        } else if (id == R.id.bSoundOff) {
            startRingtoneIntent(ringtoneOffPath, openRingtoneOffStartForResult);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the service, the billing connection and the banner once the activity is
        // destroyed.
        releaseResources();
    }

    private void initViews() {
        sServiceEnabled = findViewById(R.id.sServiceEnabled);
        sServiceEnabled.setChecked(serviceEnabled);
        // Listeners are set on the views only after their checked state, so setting the state does
        // not run onClick.
        sServiceEnabled.setOnClickListener(this);
        sPersistentService = findViewById(R.id.sPersistentService);
        sPersistentService.setChecked(servicePersistent);
        sPersistentService.setOnClickListener(this);
        vAdvanced = findViewById(R.id.vAdvanced);
        sSoundOnEnabled = findViewById(R.id.sSoundOnEnabled);
        sSoundOnEnabled.setChecked(soundOnEnabled);
        sSoundOnEnabled.setOnClickListener(this);
        bSoundOn = findViewById(R.id.bSoundOn);
        // The button shows the ringtone's display name, not the stored URI string.
        bSoundOn.setText(SoundHelper.getRingtoneName(ringtoneOnPath, activity));
        bSoundOn.setOnClickListener(this);
        sSoundOffEnabled = findViewById(R.id.sSoundOffEnabled);
        sSoundOffEnabled.setChecked(soundOffEnabled);
        sSoundOffEnabled.setOnClickListener(this);
        bSoundOff = findViewById(R.id.bSoundOff);
        bSoundOff.setText(SoundHelper.getRingtoneName(ringtoneOffPath, activity));
        bSoundOff.setOnClickListener(this);

        // Applies the initial visibility of the advanced section from the loaded serviceEnabled
        // value.
        refreshViews();
    }

    private void refreshViews() {
        // GONE rather than INVISIBLE, so the hidden section also takes no space in the layout.
        vAdvanced.setVisibility(serviceEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Registered in a field initializer, which runs while the activity is constructed and so
     * before it starts, the point by which the Activity Result API needs launchers registered.
     */
    ActivityResultLauncher<Intent> openRingtoneOnStartForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A cancelled picker returns a result code other than OK, and the saved
                    // ringtone stays unchanged.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        // A null picked URI keeps the previous ringtone and shows an error toast
                        // instead of saving.
                        Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                        if (pickedUri != null) {
                            // The URI is kept as a string, both in the field and in preferences,
                            // and is converted back by SoundHelper when needed.
                            ringtoneOnPath = pickedUri.toString();
                            Globals.savePreferences(Constants.RINGTONE_ON_PATH_XML_KEY, ringtoneOnPath, Constants.GENERAL_XML_FILENAME, activity, Constants.RINGTONE_ON_PATH_DEFAULT);
                            bSoundOn.setText(SoundHelper.getRingtoneName(ringtoneOnPath, activity));
                        } else {
                            Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

    /**
     * Same flow as the screen-on launcher, but it updates the screen-off field, preference key and
     * button.
     */
    ActivityResultLauncher<Intent> openRingtoneOffStartForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                        if (pickedUri != null) {
                            ringtoneOffPath = pickedUri.toString();
                            Globals.savePreferences(Constants.RINGTONE_OFF_PATH_XML_KEY, ringtoneOffPath, Constants.GENERAL_XML_FILENAME, activity, Constants.RINGTONE_OFF_PATH_DEFAULT);
                            bSoundOff.setText(SoundHelper.getRingtoneName(ringtoneOffPath, activity));
                        } else {
                            Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

    /**
     * Opens the system ringtone picker limited to notification sounds, with the current sound
     * preselected, and routes the result to the launcher the caller passes.
     */
    public void startRingtoneIntent(String ringtonePath, ActivityResultLauncher<Intent> openStartForResult) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Ringtone");
        // The stored path string is turned back into a URI so the picker can mark the current
        // choice.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, SoundHelper.getRingtoneUri(ringtonePath));
        openStartForResult.launch(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, and this is where a newly bought premium status
        // takes the banner away.
        refreshAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated fresh each time, so invalidateOptionsMenu after a consent update
        // re-reads both saved flags below.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem item = menu.findItem(R.id.goPremium);
        MenuItem itemConsent = menu.findItem(R.id.changeConsent);
        boolean isPremiumUser = Globals.isPremiumUser(this);
        boolean isEEA = Globals.isRequestLocationInEeaOrUnknown(this);
        // The premium item stays in the menu either way; only its title changes to show the
        // status.
        item.setTitle(isPremiumUser ? R.string.premium_user : R.string.go_premium);
        // Changing consent is offered only when the location is in the EEA or unknown and the user
        // is not premium, since premium users get no ads.
        itemConsent.setVisible(isEEA && !isPremiumUser);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The bundle is only filled and used by the help branch.
        Bundle bundle = new Bundle();
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.privacyPolicy) {
            // Links that need the network check connectivity first and stop with a toast when
            // offline; share skips this check.
            if (!Globals.isConnected(activity)) {
                String msg = Globals.getStringFromResources(R.string.not_online, activity);
                Globals.showToastMessage(msg, activity);
                return false;
            }
            Globals.startExternalActivity("https://appsupport.example/p/privacy-policy-general.html", Intent.ACTION_VIEW, activity);
        } else if (id == R.id.changeConsent) {
            // Reopens the consent form so the user can change an earlier choice; its close handler
            // reloads the banner.
            displayConsentForm();
        } else if (id == R.id.help) {
            bundle.putString("HELP_TITLE", res.getString(R.string.app_name));
            bundle.putString("HELP_DETAIL", res.getString(R.string.app_help_info));
            bundle.putString("HELP_TROUBLESHOOTING_LINK", "https://appsupport.example/p/troubleshooting-general.html");
            bundle.putString("HELP_TUTORIALS_PLAYLIST_LINK", "https://youtube.com/playlist?list=PLAYLIST_ID");
            // Help text and links travel as bundle extras under the keys set above.
            Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, HelpActivity.class);
        } else if (id == R.id.goPremium) {
            startPremiumActivity(res.getString(R.string.go_premium_be_happy), res.getString(R.string.go_premium));
        } else if (id == R.id.rate) {
            if (!Globals.isConnected(activity)) {
                String msg = Globals.getStringFromResources(R.string.not_online, activity);
                Globals.showToastMessage(msg, activity);
                return false;
            }
            Globals.startExternalActivity(Constants.PLAY_STORE_APP_LINK, Intent.ACTION_VIEW, activity);
        } else if (id == R.id.share) {
            Globals.startExternalActivity(Constants.WEB_APP_LINK, activity);
        } else if (id == R.id.moreApps) {
            if (!Globals.isConnected(activity)) {
                String msg = Globals.getStringFromResources(R.string.not_online, activity);
                Globals.showToastMessage(msg, activity);
                return false;
            }
            Globals.startExternalActivity("https://play.google.com/store/apps/dev?id=DEVELOPER_ID", Intent.ACTION_VIEW, activity);
        } else if (id == R.id.emailSupport) {
            //start email intent
            if (!Globals.isConnected(activity)) {
                String msg = Globals.getStringFromResources(R.string.not_online, activity);
                Globals.showToastMessage(msg, activity);
                return false;
            }
            // The email goes to the support address with a subject built by Globals and an empty
            // body.
            Globals.startEmailActivity(activity, new String[]{"support@appsupport.example"}, Globals.getSupportEmailSubject(activity), "");
        }
        return false;
    }

    /**
     * Opens the premium screen with the given title and message as bundle extras; used by the menu
     * and by the consent form's ad-free choice.
     */
    public void startPremiumActivity(String title, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("PREMIUM_TITLE", title);
        bundle.putString("PREMIUM_MESSAGE", message);
        Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the banner while the activity is hidden; refreshAd resumes it, or removes it for
        // premium users, in onResume.
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    @Override
    public void releaseResources() {
        // The service is stopped only when the persistent switch was unchecked during this
        // instance, since servicePersistent starts as true.
        if (!servicePersistent) {
            Processor.stopSOService(this);
        }
        // endBillingConnection ends and drops the client only if it is ready, so a client still
        // connecting is left as it is.
        endBillingConnection();
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    private void showDialogConfirmation(final Runnable runnable, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (runnable != null) runnable.run();
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
