/*
 * Small label with text, color, icon and url, built either all at once or empty and then filled
 * through setters.
 */
package in.torririx.yagi.h0;

public class Tag {
    private String text;
    private String color;
    private String icon;
    private String url;
    private int weight;

    /**
     * Sets the four String fields, while weight is not a parameter and stays 0.
     */
    public Tag(String text, String color, String icon, String url) {
        this.text = text;
        this.color = color;
        this.icon = icon;
        this.url = url;
    }

    /**
     * Leaves every String field null and weight at 0.
     */
    public Tag() {

    }

    public String getText() {
        return text;
    }

    public int getWeight() {
        return weight;
    }

    public String getUrl() {
        return url;
    }

    public String getColor() {
        return color;
    }

    public String getIcon() {
        return icon;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setId(int id) {
        // value is not kept
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

}
