/*
 * Holds one row of a feed, where each constructor fills a different subset of fields and leaves
 * the rest null or 0. A reader must therefore know which constructor built an item before relying
 * on a getter. An item can carry a Facebook NativeAd, a list of Article, a list of Tag, or child
 * FeedItems, so rows can be nested. There are no setters, so apart from the public viewType the
 * fields are fixed after construction.
 */
package in.torririx.yagi.h0;

import com.facebook.ads.NativeAd;

import java.util.ArrayList;

public class FeedItem {
    private String caption;
    private String header;
    private String title;
    private String subtitle;
    /**
     * Tags, child items and articles are held by reference, so getters hand back the same
     * ArrayList given to the constructor and changes made through either side show in both.
     */
    private ArrayList<Tag> tags;
    private ArrayList<FeedItem> children;
    private String body;
    private String footer;
    private String link;
    private ArrayList<ItemDetails> details;
    private int count;
    private String label;
    private String icon;
    private String cta;
    /**
     * Only the first constructor sets this field. The String type arguments of the NativeAd and
     * Article constructors are separate and are not stored here, so getType() returns 0 for those
     * items.
     */
    private int type;
    private String extra;
    private NativeAd nativeAd;
    /**
     * viewType is public with no getter, and every constructor except the first sets it.
     */
    public int viewType;
    private ArrayList<Article> articles;

    /**
     * Stores count, caption, body, footer, cta, subtitle, icon, link, type and extra. viewType
     * stays 0.
     */
    public FeedItem(int count, String caption, String body, String footer, String cta, String subtitle, String icon, String link, String name, int type, String extra, String description, int rank, int priority, Long timestamp, int votes, int weight) {
        this.count = count;
        this.caption = caption;
        this.body = body;
        this.footer = footer;
        this.cta = cta;
        this.subtitle = subtitle;
        this.icon = icon;
        this.link = link;
        this.type = type;
        this.extra = extra;
    }

    /**
     * Stores viewType, header, subtitle, link and label.
     */
    public FeedItem(int viewType, String header, String subtitle, String link, String name, String description, String label, String source, String url) {
        this.viewType = viewType;
        this.header = header;
        this.subtitle = subtitle;
        this.link = link;
        this.label = label;
    }

    /**
     * Stores viewType and nativeAd, while every text field and list stays null.
     */
    public FeedItem(int viewType, NativeAd nativeAd, String type) {
        this.viewType = viewType;
        this.nativeAd = nativeAd;
    }

    /**
     * Stores viewType and the article list, and the type string is ignored.
     */
    public FeedItem(int viewType, ArrayList<Article> articles, String type) {
        this.viewType = viewType;
        this.articles = articles;
    }

    /**
     * Stores viewType, subtitle and tags. getCta() returns null for items built here.
     */
    public FeedItem(int viewType, String subtitle, ArrayList<Tag> tags, String cta) {
        this.viewType = viewType;
        this.subtitle = subtitle;
        this.tags = tags;
    }

    /**
     * Stores viewType and the child items, letting one FeedItem hold a nested row of other
     * FeedItems.
     */
    public FeedItem(int viewType, ArrayList<FeedItem> children) {
        this.viewType = viewType;
        this.children = children;
    }

    public String getBody() {
        return body;
    }

    public int getType() {
        return type;
    }

    public String getExtra() {
        return extra;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public ArrayList<Article> getArticles() {
        return articles;
    }

    public String getCaption() {
        return caption;
    }

    public String getIcon() {
        return icon;
    }

    public ArrayList<ItemDetails> getDetails() {
        return details;
    }

    public String getHeader() {
        return header;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public ArrayList<Tag> getTags() {
        return tags;
    }

    public ArrayList<FeedItem> getChildren() {
        return children;
    }

    public String getLink() {
        return link;
    }

    public String getFooter() {
        return footer;
    }

    public String getLabel() {
        return label;
    }

    public int getCount() {
        return count;
    }

    public String getCta() {
        return cta;
    }

}
