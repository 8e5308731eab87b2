package in.torririx.yagi.h0;

/**
 * Small metadata record. code and name are public fields.
 */
public class Meta {
    public int code;
    public String name;
    private String agreement;
    private String description;
    private int id;
    private int followState;
    private String level;
    private String title;

    /**
     * iconCode and followers are not stored, and name stays null for objects built here.
     */
    public Meta(int code, int id, String iconCode, String title, String description, String level, int followers, int followState, String agreement) {
        this.code = code;
        this.id = id;
        this.title = title;
        this.description = description;
        this.level = level;
        this.followState = followState;
        this.agreement = agreement;
    }

    /**
     * The name argument is stored in name, so getName() returns it while getAgreement() and the
     * other getters return null or 0.
     */
    public Meta(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getAgreement() {
        return agreement;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public int getFollowState() {
        return followState;
    }

    public String getLevel() {
        return level;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

}
