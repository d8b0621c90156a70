/*
 * Holds the details of one available update, read from the service response. The setters are
 * package-private, so only code in app.update fills it, while the getters are public for callers.
 */
package app.update;

import java.util.Date;

public class UpdateInfo {
    /**
     * These defaults remain for any field the parser does not set: empty strings, zero version and
     * size, and a null date.
     */
    String description = "";
    String downloadUrl = "";
    String appId = "";
    String appName = "";
    /**
     * Stays null when release_date could not be parsed.
     */
    Date releaseDate = null;
    int versionCode = 0;
    String versionName = "";
    /**
     * Stays 0 when the response has no usable file_size.
     */
    long fileSize = 0;

    public String getDescription() {
        return description;
    }
    public String getDownloadUrl() {
        return downloadUrl;
    }
    public long getFileSize() { return fileSize; }
    public String getAppId() {
        return appId;
    }
    public Date getReleaseDate() { return releaseDate; }
    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName ;
    }
    void setDescription(String description) {
        this.description = description;
    }
    void setDownloadUrl(String url) {
        this.downloadUrl = url;
    }
    void setFileSize(long size) {this.fileSize = size;}
    void setAppId(String appId) {this.appId = appId; }
    void setAppName(String app) {
        this.appName = app;
    }
    void setReleaseDate(Date date) {releaseDate = date;}
    void setVersionCode(int code) {
        this.versionCode = code;
    }
    void setVersionName(String name){versionName = name;}
}
