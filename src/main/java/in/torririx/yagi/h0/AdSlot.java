/*
 * Mutable holder for one ad slot's title, subtitle, code, url, caption, priority and timestamp.
 * Each field is read and written through a plain getter and setter pair, and nothing is validated
 * or derived.
 */
package in.torririx.yagi.h0;

public class AdSlot {
    private String title;
    private String subtitle;
    private String code;
    private String url;
    private int priority;
    private String caption;
    /**
     * A Long rather than a long, so it stays null until setTimestamp is called, while priority
     * starts at 0.
     */
    private Long timestamp;

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getCode() {
        return code;
    }

    public String getUrl() {
        return url;
    }

    public int getPriority() {
        return priority;
    }

    public String getCaption() {
        return caption;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Any int is accepted, negatives included, and a priority that was never set reads as 0.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setId(int id) {
        // value is not kept
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

}
