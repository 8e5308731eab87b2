package in.torririx.yagi.h0;

/**
 * Small metadata record. code and name are public fields.
 */
public class Meta {
    public int code;
    public String name;
    private String key;
    private String author;
    private int level;
    private int size;
    private String kind;
    private String title;

    /**
     * label and count are not stored, and name stays null for objects built here.
     */
    public Meta(int code, int level, String label, String title, String author, String kind, int count, int size, String key) {
        this.code = code;
        this.level = level;
        this.title = title;
        this.author = author;
        this.kind = kind;
        this.size = size;
        this.key = key;
    }

    /**
     * The key argument is stored in name, not key, so getKey() returns null and getName() returns
     * the argument.
     */
    public Meta(int code, String key) {
        this.code = code;
        this.name = key;
    }

    public String getKey() {
        return key;
    }

    public String getAuthor() {
        return author;
    }

    public int getLevel() {
        return level;
    }

    public int getSize() {
        return size;
    }

    public String getKind() {
        return kind;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

}
