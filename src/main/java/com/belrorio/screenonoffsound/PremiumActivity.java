/*
 * Shows the premium upgrade screen and drives a one-time in-app purchase through the Play Billing
 * client. onCreate binds the views, reads the optional title and message extras, draws the screen
 * from the stored premium flag, and then connects billing. A successful connection queries the
 * premium SKU's price, and that response then queries existing purchases, rewrites the stored flag
 * and redraws the screen. Tapping the premium panel starts the purchase flow, and its results come
 * back through onPurchasesUpdated into handlePurchase. Most billing calls go through
 * executeBillingRequest, which reconnects first when the connection flag is false, and the
 * connection is ended in onDestroy.
 */
package com.belrorio.screenonoffsound;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belrorio.screenonoffsound.util.Globals;

import java.util.ArrayList;
import java.util.List;

public class PremiumActivity extends Activity implements PurchasesUpdatedListener, BillingDynamics,
        View.OnClickListener, ActivityDynamics {
    public static final String TAG = "PremiumActivity";
    private Activity activity;
    private BillingClient mBillingClient;
    /**
     * Holds the SKU details from the last successful query. initiatePurchaseFlow treats null or
     * empty as "not loaded yet" and re-initialises billing instead of launching a purchase.
     */
    private List<SkuDetails> mSkuDetailsList;
    /**
     * Set to true only after setup returns OK, and to false on disconnect. executeBillingRequest
     * reads it to decide whether to run a request now or reconnect first.
     */
    private boolean mIsBillingServiceConnected;

    View vPremium;
    TextView tPremiumTitle;
    TextView tPremiumDetail;
    TextView tPremiumMessage;
    ImageView iPremiumHeader;
    ImageView iPremiumControl;
    TextView tPremiumControlTitle;
    TextView tPremiumControlDetail;
    TextView tPremiumControlMessage;
    TextView tPremiumControlAction;

    /**
     * Filled from the PREMIUM_TITLE and PREMIUM_MESSAGE extras and left null when the intent has
     * no extras. refreshViews shows them only in the non-premium state, because the message view
     * is hidden for premium users.
     */
    String premiumTitle;
    String premiumMessage;

    Resources res;

    private AcknowledgePurchaseResponseListener mAcknowledgePurchaseResponseListener =
            new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_premium);

        activity = this;
        res = getResources();

        // Views must be bound before refreshViews and before querySkuDetailsAsync writes the
        // loading text, so initViews runs first.
        initViews();

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                premiumTitle = bundle.getString("PREMIUM_TITLE", "");
                premiumMessage = bundle.getString("PREMIUM_MESSAGE", "");
            }
        }

        // The screen is drawn at once from the stored flag. Later billing responses redraw it
        // after the flag has been rewritten.
        refreshViews(Globals.isPremiumUser(activity));

        initBillingClient();
    }

    @Override
    public void initBillingClient() {
        // This activity is the purchases listener, so purchase results arrive in
        // onPurchasesUpdated. Each call builds a new client and assigns it to mBillingClient,
        // including calls from initiatePurchaseFlow.
        mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().
                setListener(this).build();
        startBillingConnection(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Setup successful. Querying inventory.");
                getBillingProducts();
            }
        });
    }

    @Override
    public void startBillingConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());

                // A non-OK setup code leaves the flag as it was and does not run executeOnSuccess,
                // so the queued request is dropped rather than retried here.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsBillingServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsBillingServiceConnected = false;
            }
        });
    }

    @Override
    public void executeBillingRequest(Runnable runnable) {

        // The stored flag decides, not BillingClient.isReady. When it is false, the runnable is
        // handed to a new connection and runs only if that setup succeeds.
        if (mIsBillingServiceConnected) {
            runnable.run();
        }
        else {
            startBillingConnection(runnable);
        }
    }

    @Override
    public void getBillingProducts(){

        List<String> skuList = new ArrayList<>();
        // Only the single premium SKU is requested, as an in-app (non-subscription) product.
        skuList.add("com.belrorio.screenonoffsound.inapp.premium");

        String skuType = BillingClient.SkuType.INAPP;

        querySkuDetailsAsync(skuType, skuList);
    }

    @Override
    public void querySkuDetailsAsync(@BillingClient.SkuType final String itemType,
                                     final List<String> skuList) {

        // The action label shows the loading text until the response replaces it with the price or
        // with the error text.
        tPremiumControlAction.setText(res.getString(R.string.loading));

        executeBillingRequest(new Runnable() {
            @Override
            public void run() {

                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                             List<SkuDetails> skuDetailsList) {
                                // Process the result.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                        && skuDetailsList != null) {

                                    // This stored list is what initiatePurchaseFlow searches
                                    // later. Only the premium SKU's price is written to the action
                                    // label.
                                    mSkuDetailsList = skuDetailsList;
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        String sku = skuDetails.getSku();
                                        String price = skuDetails.getPrice();
                                        if ("com.belrorio.screenonoffsound.inapp.premium".equals(sku)) {
                                            tPremiumControlAction.setText(price);
                                        }
                                        else if ("android.test.purchased".equals(sku)) {
                                        }
                                    }

                                    // Purchases are queried only after a successful SKU query, so
                                    // the price is already on screen when the ownership state is
                                    // redrawn.
                                    queryPurchases(itemType);
                                }
                                else {
                                    tPremiumControlAction.setText(res.getString(R.string.error));
                                }
                            }
                        });
            }
        });
    }

    @Override
    public void queryPurchases(@BillingClient.SkuType final String itemType) {

        executeBillingRequest(new Runnable() {
            @Override
            public void run() {

                // The flag is cleared before the query, so it becomes true again only when a
                // returned purchase holding the premium SKU is in PURCHASED state. For example, a
                // pending purchase writes false, and a non-OK response leaves the flag false.
                Globals.savePreferences("com.belrorio.screenonoffsound.inapp.premium", false,
                        BillingClient.SkuType.INAPP, activity);

                mBillingClient.queryPurchasesAsync(itemType, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (Purchase purchase : list) {

                                ArrayList<String> skus = purchase.getSkus();
                                int purchaseState = purchase.getPurchaseState();

                                if (skus.contains("com.belrorio.screenonoffsound.inapp.premium")) {

                                    boolean isPremium = purchaseState == Purchase.PurchaseState.PURCHASED ? true : false;

                                    Globals.savePreferences("com.belrorio.screenonoffsound.inapp.premium", isPremium,
                                            BillingClient.SkuType.INAPP, activity);
                                }
                                else if (skus.contains("android.test.purchased")) {
                                }
                            }
                        }

                        // Runs for OK and non-OK responses alike and redraws from the flag as it
                        // was just rewritten.
                        refreshViews(Globals.isPremiumUser(activity));
                    }
                });
            }
        });
    }

    @Override
    public void initiatePurchaseFlow(String sku) {

        // Before SKU details have loaded, a tap reconnects billing, which reloads the details,
        // when Globals.isConnected reports true; otherwise it shows a connection-error toast. In
        // both cases the user has to tap again to buy.
        if (mSkuDetailsList == null || mSkuDetailsList.isEmpty()) {
            if (Globals.isConnected(activity)) {
                initBillingClient();
            }
            else {
                Globals.showToastMessage(res.getString(R.string.init_billing_client_connection_error), activity);
            }

            return;
        }

        executeBillingRequest(new Runnable() {
            @Override
            public void run() {

                // Picks the first loaded SKU details whose id equals the requested sku.
                SkuDetails skuDetails = null;
                for (SkuDetails onSkuDetails : mSkuDetailsList) {
                    if (sku.equals(onSkuDetails.getSku())) {
                        skuDetails = onSkuDetails;
                        break;
                    }
                }

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();

                // The outcome of the flow is delivered later to onPurchasesUpdated. The response
                // code returned here is read but not used.
                BillingResult billingResult = mBillingClient.launchBillingFlow(activity, billingFlowParams);
                int responseCode = billingResult.getResponseCode();
            }
        });
    }

    @Override
    public void handlePurchase(Purchase purchase) {

        int purchaseState = purchase.getPurchaseState();
        // Only purchases in PURCHASED state change anything; purchases in any other state are
        // passed over here.
        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Acknowledgement is requested only when the purchase is not yet acknowledged. The
            // stored flag, the redraw and the thank-you toast follow without waiting for its
            // result.
            if (!purchase.isAcknowledged()) {
                acknowledgePurchase(purchase.getPurchaseToken(), mAcknowledgePurchaseResponseListener);
            }

            ArrayList<String> skus = purchase.getSkus();

            if (skus.contains("com.belrorio.screenonoffsound.inapp.premium")) {
                Globals.savePreferences("com.belrorio.screenonoffsound.inapp.premium", true,
                        BillingClient.SkuType.INAPP, activity);
            }
            else if (skus.contains("android.test.purchased")) {
            }

            refreshViews(Globals.isPremiumUser(activity));

            Globals.showToastMessage(res.getString(R.string.inapp_thanks), activity);
        }
    }

    @Override
    public void consumePurchase(final String purchaseToken) {

        executeBillingRequest(new Runnable() {
            @Override
            public void run() {

                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();

                // No listener is passed, so the result of the consume call is not observed.
                mBillingClient.consumeAsync(consumeParams, null);
            }
        });
    }

    @Override
    public void acknowledgePurchase(final String purchaseToken,
                                    final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {

        executeBillingRequest(new Runnable() {
            @Override
            public void run() {

                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        });
    }

    @Override
    public void endBillingConnection() {

        // The client is ended and cleared only when isReady is true; otherwise the reference is
        // kept.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        int responseCode = billingResult.getResponseCode();

        // A non-OK code, such as a cancelled or failed flow, or a null list leaves the state
        // unchanged.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

    private void initViews() {
        iPremiumHeader = findViewById(R.id.iPremiumHeader);
        tPremiumTitle = findViewById(R.id.tPremiumTitle);
        tPremiumDetail = findViewById(R.id.tPremiumDetail);
        tPremiumMessage = findViewById(R.id.tPremiumMessage);

        vPremium = findViewById(R.id.vPremium);
        vPremium.setOnClickListener(this);

        iPremiumControl = findViewById(R.id.iPremiumControl);
        tPremiumControlTitle = findViewById(R.id.tPremiumControlTitle);
        tPremiumControlDetail = findViewById(R.id.tPremiumControlDetail);
        tPremiumControlMessage = findViewById(R.id.tPremiumControlMessage);
        tPremiumControlAction = findViewById(R.id.tPremiumControlAction);
    }

    private void refreshViews(boolean isPremium) {

        // getImageResource resolves the icon by name in mipmap. The first name is used for premium
        // users and the second for everyone else.
        iPremiumHeader.setImageResource(getImageResource(activity, isPremium,
                "ic_verified_user_black_48dp", "ic_lock_black_48dp"));

        if (isPremium) {
            tPremiumTitle.setText(res.getString(R.string.premium_user));
            tPremiumDetail.setText(res.getString(R.string.premium_benefits));
        }
        else {
            tPremiumTitle.setText(premiumTitle);

            // The #APP_NAME# and #PREMIUM_BENEFITS# placeholders in the template are replaced with
            // the app name and the benefits text.
            String title = res.getString(R.string.go_premium_detail);
            title = title.replace("#APP_NAME#", res.getString(R.string.app_name));
            title = title.replace("#PREMIUM_BENEFITS#", res.getString(R.string.premium_benefits));

            tPremiumDetail.setText(title);
        }

        tPremiumMessage.setText(premiumMessage);
        tPremiumMessage.setVisibility(isPremium ? View.GONE : View.VISIBLE);

        vPremium.setBackgroundResource(getBackgroundResource(activity, isPremium,
                "green_500_standard_drawable", "blue_500_standard_drawable"));

        iPremiumControl.setImageResource(getImageResource(activity, isPremium,
                "ic_check_circle_white_18dp", "ic_verified_user_white_18dp"));

        if (isPremium) {
            tPremiumControlMessage.setText(res.getString(R.string.thank_you_premium_upgrade));
            tPremiumControlDetail.setText(res.getString(R.string.unlimited_access_premium_features));
        }
        else {
            tPremiumControlMessage.setText(res.getString(R.string.go_premium_one_purchase_detail));
            tPremiumControlDetail.setText(res.getString(R.string.go_premium_one_purchase_note));
        }

        tPremiumControlTitle.setVisibility(isPremium ? View.GONE : View.VISIBLE);
        tPremiumControlAction.setVisibility(isPremium ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // releaseResources ends the billing connection through endBillingConnection.
        releaseResources();
    }

    @Override
    public void onClick(View v) {

        // Only the premium panel registers this listener. Premium users get a toast instead of a
        // second purchase flow.
        if (v.getId() == R.id.vPremium) {

            if (!Globals.isPremiumUser(activity)) {
                initiatePurchaseFlow("com.belrorio.screenonoffsound.inapp.premium");
            }
            else {
                String message = Globals.getStringFromResources(R.string.you_are_already_a_premium_user, activity);
                Globals.showToastMessage(message, activity);
            }
        }
    }

    @Override
    public void releaseResources() {
        endBillingConnection();
    }

    /**
     * Resolves a drawable by name with getIdentifier, which returns 0 when no resource has that
     * name. Any exception also yields 0.
     */
    public int getBackgroundResource(Context context, boolean isPremiumUser, String premium, String standard) {

        int resId;
        try {
            String icon = isPremiumUser ? premium : standard;
            resId = res.getIdentifier(icon, "drawable", context.getPackageName());
        } catch(Exception e) {
            e.printStackTrace();
            resId = 0;
        }

        return resId;
    }

    /**
     * Performs the same lookup as getBackgroundResource, but searches the mipmap resource type.
     */
    public int getImageResource(Context context, boolean isPremiumUser, String premium, String standard) {

        int resId;
        try {
            String icon = isPremiumUser ? premium : standard;
            resId = res.getIdentifier(icon, "mipmap", context.getPackageName());
        } catch(Exception e) {
            e.printStackTrace();
            resId = 0;
        }

        return resId;
    }
}
