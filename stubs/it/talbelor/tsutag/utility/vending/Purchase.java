// Stand-in for Google Play in-app billing, which can't be had here: a purchase of one product.
package it.talbelor.tsutag.utility.vending;

public class Purchase {
    private final String sku;

    public Purchase(String sku) { this.sku = sku; }

    public String getSku() { return sku; }
}
