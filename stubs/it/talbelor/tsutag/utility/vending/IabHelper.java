// Stand-in for Google Play in-app billing, which can't be had here: it opens no purchase screen and answers unpaid.
package it.talbelor.tsutag.utility.vending;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    // Only tests set this to true, to stand for a paid purchase.
    public static boolean paid = false;

    private static final Map<String, SkuDetails> PRODUCTS = new LinkedHashMap<>();
    static {
        PRODUCTS.put("tts3d", new SkuDetails("tts3d", "TsuTag sponsor 3D", "€2.99"));
        PRODUCTS.put("tts2d", new SkuDetails("tts2d", "TsuTag sponsor 2D", "€1.99"));
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(true, "Setup successful."));
    }

    /**
     * Answers at once on the caller's thread and drops unknown SKUs; the Play billing helper
     * queries on a background thread.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        for (String sku : moreSkus)
            if (PRODUCTS.containsKey(sku))
                inventory.skus.put(sku, PRODUCTS.get(sku));
        listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        if (paid)
            listener.onIabPurchaseFinished(new IabResult(true, "Success"), new Purchase(sku));
        else
            listener.onIabPurchaseFinished(new IabResult(false, "Not paid"), null);
    }

    /**
     * Always false here; the Play billing helper returns true for the request code of its own
     * purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
