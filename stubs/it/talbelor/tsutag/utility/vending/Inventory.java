// Stand-in for Google Play in-app billing, which can't be had here: the products a query found.
package it.talbelor.tsutag.utility.vending;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> skus = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) { return skus.get(sku); }
}
