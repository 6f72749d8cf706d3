/*
 * Stand-in for the ezy.boost.update library (not served): what the server says of the newest version.
 */
package ezy.boost.update;

/**
 * Only five fields here; the library's class also has flags for forced or silent updates and an
 * md5 for the package.
 */
public class UpdateInfo {
    public boolean hasUpdate;
    public int versionCode;
    public String versionName;
    public String updateContent;
    public String url;
}
