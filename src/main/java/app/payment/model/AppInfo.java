package app.payment.model;

/**
 * The app's package and version, sent with every new session.
 */
public class AppInfo {
    public String packageName;
    public String versionName;
    /**
     * SessionRequestFactory sends a null name or version as "".
     */
    public long versionCode;

    public AppInfo(String packageName, String versionName, long versionCode) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.versionCode = versionCode;
    }
}
