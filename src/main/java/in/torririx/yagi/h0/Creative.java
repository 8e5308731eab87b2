package in.torririx.yagi.h0;

/**
 * Holder for one history entry. The int fields default to 0 and time to null, so a 0 ghostMode,
 * id, window or status looks the same as an unset one.
 */
public class Creative {
    private String title;
    private String url;
    private int ghostMode;
    private String favicon;
    private int id;
    private int window;
    private int status;
    private Long time;

    public String getFavicon() {
        return favicon;
    }

    public int getGhostMode() {
        return ghostMode;
    }

    public int getId() {
        return id;
    }

    public int getWindow() {
        return window;
    }

    public int getStatus() {
        return status;
    }

    public Long getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setFavicon(String favicon) {
        this.favicon = favicon;
    }

    public void setGhostMode(int ghostMode) {
        this.ghostMode = ghostMode;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setWindow(int window) {
        this.window = window;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
