// Stand-in for the store's billing service (stubs/): it answers unpaid. It owns nothing until a
// test calls own(); a buy intent opens the store's purchase screen, which only the store can answer.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
    private final Context context;
    private final ArrayList<String> ownedSkus = new ArrayList<>();
    private final ArrayList<String> purchaseData = new ArrayList<>();

    public InAppBillingStandIn(Context context) {
        this.context = context;
    }

    /** For tests only: records a purchase of sku as the store would report it. */
    public void own(String sku) {
        ownedSkus.add(sku);
        purchaseData.add("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}");
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedSkus));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchaseData));
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchase = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending")
                .putExtra("sku", sku);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }
}
