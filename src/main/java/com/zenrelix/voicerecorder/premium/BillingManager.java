/*
 * Tracks whether the user owns the one-time "premium" in-app product through the Play Billing
 * library, held in a lazily created process-wide instance. The premium flag starts from
 * MainAppData's stored flag. When init connects with queryOnConnect set, it is refreshed from
 * owned purchases while the product details load. Purchases made through launchPurchaseFlow arrive
 * in onPurchasesUpdated, which acknowledges them and reports each to the ads API's in-app event
 * tracking. State changes are persisted and broadcast by setPremium. init must run before any
 * query or purchase flow, because it creates billingClient.
 */
package com.zenrelix.voicerecorder.premium;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.calldorado.ads.adsapi.AdsAPI;
import com.zenrelix.voicerecorder.App;
import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.util.Consts;
import com.zenrelix.voicerecorder.util.Crashlytics;
import com.zenrelix.voicerecorder.util.LogConfig;
import com.zenrelix.voicerecorder.util.MainAppData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Static and shared. It stays null until a details query returns a non-empty list, and until
     * then launchPurchaseFlow launches nothing.
     */
    private static SkuDetails skuDetails;
    private static BillingManager instance;
    private BillingClient billingClient;
    private boolean premium = false;
    /**
     * Set when setup reports BILLING_UNAVAILABLE. It makes launchPurchaseFlow show a toast and
     * makes endConnection skip the client.
     */
    private boolean billingUnavailable = false;
    private final Context context;

    /**
     * Holds the application context, so the long-lived instance keeps no Activity. Loading the
     * stored flag lets isPremium answer before Play responds.
     */
    private BillingManager() {

        context = App.getInstance().getApplicationContext();
        premium = MainAppData.getInstance().isStoredFlag();
    }


    /**
     * Formatted price for analytics, or "unknown" while the details have not loaded.
     */
    private String getSkuPrice(String skuId){
        SkuDetails details = getSkuDetails(skuId);
        if(details != null){
            return details.getPrice();
        }else{
            return "unknown";
        }
    }


    public static BillingManager getInstance() {

        if (instance == null) {
            instance = new BillingManager();
        }

        return instance;
    }

    /**
     * Recomputes premium from owned INAPP purchases. It becomes true if any purchase is PURCHASED,
     * false for an empty list, and is left as it was when the result is not OK. Every returned
     * purchase also goes through handlePurchase. setPremium runs only on an actual change,
     * avoiding repeated broadcasts.
     */
    private void queryPurchases() {

        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                (result, list) -> {

                    boolean newPremiumState = premium;

                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        if (list != null && list.size() > 0) {

                            // A list holding only a PENDING purchase therefore ends as not
                            // premium.
                            newPremiumState = false;

                            for (Purchase purchase : list) {
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    newPremiumState = true;
                                }
                                handlePurchase(purchase);
                            }

                            if (newPremiumState && LogConfig.verboseEnabled) {
                                Log.d("BillingManager", "Found Purchase, user is Premium");
                            }

                        } else {

                            newPremiumState = false;

                            if (LogConfig.verboseEnabled) {
                                Log.d("BillingManager", "Purchase History is empty, user is NOT Premium");
                            }
                        }
                    }


                    if (LogConfig.verboseEnabled) {
                        String msg = "User is " + (newPremiumState ? "PREMIUM" : "NOT PREMIUM");
                        Log.d("BillingManager", msg);
                    }

                    if (premium != newPremiumState) {
                        premium = newPremiumState;
                        setPremium(premium);
                    }
                });
    }


    /**
     * Acknowledges purchases that are PURCHASED but not yet acknowledged, as Play Billing expects.
     * Pending purchases are skipped until a later query or update shows them as PURCHASED.
     */
    private void handlePurchase(Purchase purchase) {

        if (LogConfig.verboseEnabled) {
            Log.d("BillingManager", "handlePurchase - Purchase state: " + purchase.getPurchaseState());
        }

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            if (LogConfig.verboseEnabled) {
                Log.d("BillingManager", "handlePurchase - Purchase acknowledged: " + purchase.isAcknowledged());
            }

            if (!purchase.isAcknowledged()) {

                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams, result -> {
                    // The callback only logs. Premium state was already set by the caller.
                    if ((result.getResponseCode() == BillingClient.BillingResponseCode.OK) ||
                            (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)) {

                        if (LogConfig.verboseEnabled) {
                            Log.d("BillingManager", "handlePurchase - purchaseComplete() call");
                        }
                    }
                });
            }
        }
    }


    /**
     * Static bridges that the connection listener in init uses to reach this instance.
     */
    static void querySkuDetailsFor(BillingManager bm) {
        bm.querySkuDetails();
    }

    static void setBillingUnavailable(BillingManager bm, boolean unavailable) {
        bm.billingUnavailable = unavailable;
    }

    static void queryPurchasesFor(BillingManager bm) {
        bm.queryPurchases();
    }



    public void init(Context context, final boolean queryOnConnect) {

        // Builds a new client on each call with this object as the purchase listener. Calling init
        // again replaces the previous client reference.
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();


        if (LogConfig.verboseEnabled) {
            Log.d("BillingManager", "Starting init...");
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {

                if (LogConfig.verboseEnabled) {
                    Log.d("BillingManager", "Error Disconnected from Play...");
                }
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    if (LogConfig.verboseEnabled) {
                        Log.d("BillingManager", "Connected to Play...");
                    }

                    // Both queries are asynchronous, so purchase state and product details may
                    // arrive in either order.
                    if (queryOnConnect) {

                        queryPurchasesFor(BillingManager.this);

                        querySkuDetailsFor(BillingManager.this);
                    }

                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {

                    setBillingUnavailable(BillingManager.this, true);
                }
            }
        });
    }

    /**
     * Does nothing before init or when billing is unavailable. Exceptions from closing are
     * reported to Crashlytics instead of being thrown.
     */
    public void endConnection() {

        if (billingClient != null && !billingUnavailable) {

            try {
                billingClient.endConnection();
            } catch (Exception e) {
                Crashlytics.recordException(e);
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List purchases) {

        if (LogConfig.verboseEnabled) {
            Log.d("BillingManager", "onPurchasesUpdated, response: " + result.getResponseCode());
        }

        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            if (purchases != null && purchases.size() > 0) {

                boolean purchased = false;
                for (Object objPurchase : purchases) {
                    if (((Purchase) objPurchase).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        purchased = true;
                        break;
                    }
                }

                if (purchased) {
                    if (LogConfig.verboseEnabled) {
                        Log.d("BillingManager", "Success, setting to Premium");
                    }
                    premium = true;
                    setPremium(true);
                }

                for (Object objPurchase : purchases) {

                    Purchase purchase = (Purchase) objPurchase;
                    handlePurchase(purchase);
                    try {
                        HashMap<String, Object> event = new HashMap<>(4);
                        String skuId = "premium";
                        // Falls back to "premium" when the purchase lists no product id.
                        if(purchase.getSkus().size() > 0){
                            skuId = purchase.getSkus().get(0);
                        }
                        event.put("sku", skuId);
                        event.put("zone", "sub_lifetime");
                        event.put("purchase_token", purchase.getPurchaseToken());
                        event.put("currencyCode ", getSkuPrice(skuId));
                        AdsAPI.trackInAppEvent("app_iap", event);
                    } catch (Throwable e) {
                        Crashlytics.recordException(e);
                    }
                }
            }
        }
    }

    /**
     * Only "premium" maps to the cached details. Null or any other id returns null.
     */
    public SkuDetails getSkuDetails(String productId) {

        if (LogConfig.verboseEnabled) {
            Log.d("BillingManager", "getSkuDetails - sku: " + productId);
        }

        if (productId == null) {

            return null;

        } else if (productId.equals("premium")) {

            return skuDetails;

        } else {

            return null;
        }
    }

    public boolean isPremium() {
        return premium;
    }

    /**
     * Persists the flag, then notifies in-process listeners.
     */
    public void setPremium(boolean premium) {

        MainAppData.getInstance().setStoredFlag(premium);

        broadcastPaymentStatusChange();
    }

    private void broadcastPaymentStatusChange() {

        // Receivers registered with LocalBroadcastManager for Consts.purchaseAction get
        // payment_status_change = 1. The broadcast stays within this process.
        Intent i = new Intent(Consts.purchaseAction);
        i.putExtra("payment_status_change", 1);
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
        bm.sendBroadcast(i);
    }


    /**
     * Keeps the first entry, since only "premium" is requested. The result code is not checked,
     * and a null or empty list leaves the previous details in place.
     */
    private static void onSkuDetailsResponse(BillingResult result, List list) {

        if (list != null && !list.isEmpty()) {

            if (LogConfig.verboseEnabled) {
                Log.d("BillingManager", "Sku list: " + list.toString());
            }

            skuDetails = (SkuDetails) list.get(0);
        }
    }


    private void querySkuDetails() {

        List<String> skuList = new ArrayList<>();
        skuList.add("premium");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), (result, list) -> onSkuDetailsResponse(result, list));
    }


    /**
     * Shows a toast when billing is unavailable. Otherwise it launches the Play purchase screen
     * only once the details have loaded, and does nothing before that. The outcome is delivered to
     * onPurchasesUpdated.
     */
    public void launchPurchaseFlow(Activity activity) {

        if (billingUnavailable) {

            Toast.makeText(activity, activity.getString(R.string.sorry_cannot_connect_play_label), Toast.LENGTH_LONG).show();

        } else {

            if (LogConfig.verboseEnabled) {
                Log.d("BillingManager", "Starting payment...");
            }

            if (skuDetails != null) {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                billingClient.launchBillingFlow(activity, flowParams);
            }
        }
    }
}
