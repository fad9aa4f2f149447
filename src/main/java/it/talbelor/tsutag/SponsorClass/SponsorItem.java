/*
 * Public data holder for one sponsor entry, with two texts, a url and an image, all set by the
 * constructor.
 */
package it.talbelor.tsutag.SponsorClass;

import android.graphics.drawable.Drawable;

/**
 * An item representing a sponsor.
 */
public class SponsorItem {
    public String mainText;
    public String smallText;
    public String url;
    public Drawable image;

    public SponsorItem(String mainText, String smallText, String url, Drawable image) {
        this.mainText = mainText;
        this.smallText = smallText;
        this.url = url;
        this.image = image;
    }
}
