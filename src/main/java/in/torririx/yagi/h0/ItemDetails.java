package in.torririx.yagi.h0;

/**
 * Holder for one entry of a FeedItem's details list. Only tag, icon, bookmarkId, title and url
 * can be read back.
 */
public class ItemDetails {
    private String tag;
    private String icon;
    private int bookmarkId;
    private String title;
    private String url;

    public String getTag() {
        return tag;
    }

    public String getIcon() {
        return icon;
    }

    public int getBookmarkId() {
        return bookmarkId;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setBookmarkId(int bookmarkId) {
        this.bookmarkId = bookmarkId;
    }

    public void setId(int id) {
        // value is not kept
    }

    public void setTimestamp(Long timestamp) {
        // value is not kept
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
