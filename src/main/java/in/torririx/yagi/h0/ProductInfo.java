/*
 * Mutable holder for one downloaded file's name, download id, location, MIME type, size, source
 * url and update time, read and written through getter and setter pairs.
 */
package in.torririx.yagi.h0;

/**
 * fileName and mimeType are Strings while downloadId and fileSize are ints.
 */
public class ProductInfo {
    private String fileName;
    private int downloadId;
    private String location;
    private String mimeType;
    /**
     * As an int, the largest size it can hold is 2,147,483,647, so larger values must be narrowed
     * before they are passed to setFileSize.
     */
    private int fileSize;
    private String url;
    /**
     * A Long that stays null until setUpdated is called.
     */
    private Long updated;

    public String getFileName() {
        return fileName;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public String getLocation() {
        return location;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getFileSize() {
        return fileSize;
    }

    public String getUrl() {
        return url;
    }

    public Long getUpdated() {
        return updated;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setId(int id) {
        // value is not kept
    }

    public void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Accepts a status for callers that pass one, but no getter returns it.
     */
    public void setStatus(int status) {
        // value is not kept
    }

    public void setUpdated(Long updated) {
        this.updated = updated;
    }

}
