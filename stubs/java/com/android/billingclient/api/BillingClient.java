// Stand-in for Play Billing 3's BillingClient: no store is reachable here, so it answers as for
// a user who has paid nothing. startConnection succeeds (OK), queryPurchases finds no purchase,
// querySkuDetailsAsync answers a SkuDetails for each asked product id, and a purchase flow ends
// without a purchase: launchBillingFlow returns OK and the PurchasesUpdatedListener then hears
// USER_CANCELED with null purchases. Answers to listeners are posted on the main thread.
// Only a test's own call to setOwnedPurchasesForTest gives it owned or pending purchases.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    /** What queryPurchases finds; empty unless a test set it. */
    private static List<Purchase> ownedPurchases = Collections.emptyList();

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * For tests only (no app code calls it): the purchases that queryPurchases finds from now on,
     * for every BillingClient. An empty list (or null) goes back to none.
     */
    public static void setOwnedPurchasesForTest(List<Purchase> purchases) {
        ownedPurchases = purchases == null ? Collections.emptyList() : new ArrayList<>(purchases);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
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

    /**
     * skuType and readiness are ignored here: INAPP and SUBS get the same list, even before
     * startConnection. Play Billing lists each type separately and answers SERVICE_DISCONNECTED
     * when it is not ready.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK),
                new ArrayList<>(ownedPurchases));
    }

    /**
     * Details come back for any product id, whatever the type; Play Billing leaves out ids it does
     * not know.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku));
        }
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(
                new BillingResult(BillingResponseCode.OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        mainHandler.post(() -> listener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener responseListener) {
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(
                new BillingResult(BillingResponseCode.OK)));
    }

    public static final class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even without a listener or a call to enablePendingPurchases; Play Billing's build
         * throws in either case.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
