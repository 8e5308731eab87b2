/*
 * Mutable record of one native ad slot: a position kept in the public slotId, text such as
 * caption, headline, cta and brand, and int metrics such as rating, weight, rank and click, view
 * and impression counts. Four constructors fill growing subsets of the fields. Setters cover
 * description, rating, brand, the counts, expiry and placement, and placement and the view and
 * impression counts can be set only through setters.
 */
package in.torririx.yagi.h0;

import com.facebook.ads.NativeAd;

public class NativeSlot {
    /**
     * Holds the position argument of each constructor except the no-arg one, where it stays 0.
     */
    public int slotId;
    private NativeAd nativeAd;
    private String placement;
    private String caption;
    private String headline;
    private String footer;
    private String sponsor;
    private String cta;
    private String subtitle;
    private String badge;
    private int impressionCount;
    private int priority;
    private String description;
    private int weight;
    private int rating;
    private int rank;
    /**
     * A Long, so null means no expiry was given, and only the full constructor and setExpiry write
     * it.
     */
    private Long expiry;

    private String brand;
    /**
     * viewCount and clickCount start at 0, and nothing here increments them, so callers write new
     * totals through the setters.
     */
    private int viewCount;
    private int clickCount;

    public NativeSlot(){

    }

    /**
     * Stores only the position, and type is not kept.
     */
    public NativeSlot(int position, int type) {
        this.slotId = position;
    }

    /**
     * Stores position, rating, description and brand; note that the argument order puts rating
     * before description.
     */
    public NativeSlot(int position, int rating, String description, String brand) {
        this.slotId = position;
        this.description = description;
        this.rating = rating;
        this.brand = brand;
    }

    /**
     * Takes eighteen positional arguments, ten of them Strings and seven ints. label and count are
     * accepted but not stored, and position goes into slotId. Swapping two arguments of the same
     * type still compiles and stores each value in the other's field.
     */
    public NativeSlot(int position, int clickCount, String caption, String headline, String footer, String sponsor, String cta, String subtitle, String badge, String description, int rating, String brand, String label, int count, int weight, Long expiry, int priority, int rank) {
        this.slotId = position;
        this.clickCount = clickCount;
        this.caption = caption;
        this.headline = headline;
        this.footer = footer;
        this.sponsor = sponsor;
        this.cta = cta;
        this.subtitle = subtitle;
        this.badge = badge;
        this.description = description;
        this.rating = rating;
        this.brand = brand;
        this.weight = weight;
        this.expiry = expiry;
        this.priority = priority;
        this.rank = rank;
    }

    public void setClickCount(int clickCount) {
        this.clickCount = clickCount;
    }

    public String getHeadline() {
        return headline;
    }

    public String getDescription() {
        return description;
    }

    public int getRating() {
        return rating;
    }

    public String getBrand() {
        return brand;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public int getPriority() {
        return priority;
    }

    public int getViewCount() {
        return viewCount;
    }

    public int getImpressionCount() {
        return impressionCount;
    }

    public int getRank() {
        return rank;
    }

    public int getWeight() {
        return weight;
    }

    public String getCaption() {
        return caption;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Long getExpiry() {
        return expiry;
    }

    public String getCta() {
        return cta;
    }

    public String getBadge() {
        return badge;
    }

    public String getFooter() {
        return footer;
    }

    public String getPlacement() {
        return placement;
    }

    public int getClickCount() {
        return clickCount;
    }

    public String getSponsor() {
        return sponsor;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public void setImpressionCount(int impressionCount) {
        this.impressionCount = impressionCount;
    }

    public void setExpiry(Long expiry) {
        this.expiry = expiry;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

}
