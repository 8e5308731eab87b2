/*
 * A holder for one settings row whose fields are set only by the constructor; code and value are
 * read through getters.
 */
package in.torririx.yagi.utils;

/**
 * One row of the system settings table: a setting's code, its value and its status.
 */
public class PrefEntry {
    private final String code;
    private final String value;
    private final int status;

    public PrefEntry(String code, String value, int status) {
        this.code = code;
        this.value = value;
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }
}
