// Stand-in for Play Billing 3's SkuDetails: no store is reachable here, so the billing stand-in
// makes one for each product id it is asked about, carrying only that id.
package com.android.billingclient.api;

public final class SkuDetails {

    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
