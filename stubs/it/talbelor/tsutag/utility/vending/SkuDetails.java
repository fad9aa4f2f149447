// Stand-in for Google Play in-app billing, which can't be had here: a product's details.
package it.talbelor.tsutag.utility.vending;

public class SkuDetails {
    private final String sku;
    private final String title;
    private final String price;

    public SkuDetails(String sku, String title, String price) {
        this.sku = sku;
        this.title = title;
        this.price = price;
    }

    public String getSku() { return sku; }
    public String getTitle() { return title; }
    public String getPrice() { return price; }
}
