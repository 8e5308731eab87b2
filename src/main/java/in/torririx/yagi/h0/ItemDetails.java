package in.torririx.yagi.h0;

/**
 * Holder for one entry of a FeedItem's details list. Only name, icon, rank, label and description
 * can be read back.
 */
public class ItemDetails {
    private String name;
    private String icon;
    private int rank;
    private String label;
    private String description;

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public int getRank() {
        return rank;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setId(int id) {
        // value is not kept
    }

    public void setTimestamp(Long timestamp) {
        // value is not kept
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
