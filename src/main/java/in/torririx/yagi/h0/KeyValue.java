package in.torririx.yagi.h0;

/**
 * Holder for a key, value and note. Values given to the name, id, type, title, status and
 * timestamp setters cannot be read back.
 */
public class KeyValue {
    private String key;
    private String value;
    private String note;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getNote() {
        return note;
    }

    public void setName(String name) {
        // value is not kept
    }

    public void setId(int id) {
        // value is not kept
    }

    public void setType(int type) {
        // value is not kept
    }

    public void setTitle(String title) {
        // value is not kept
    }

    public void setStatus(int status) {
        // value is not kept
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTimestamp(Long timestamp) {
        // value is not kept
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setNote(String note) {
        this.note = note;
    }

}
