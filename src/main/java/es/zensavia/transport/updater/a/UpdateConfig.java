package es.zensavia.transport.updater.a;

import java.io.File;
import java.io.Serializable;
import java.net.URL;

/**
 * The configuration holder for the updater.
 */
public final class UpdateConfig implements Serializable {
    /**
     * The update prefix.
     */
    private String prefix = fm.b("");

    /**
     * The update suffix.
     */
    private String suffix = fm.b("");

    /**
     * The update check interval. Default value: 3600.
     */
    private int checkInterval = 3600;

    /**
     * True for a quiet process.
     */
    private boolean quiet = false;

    /**
     * True for restart after a successful update.
     */
    private boolean restart;

    /**
     * Default update URL.
     */
    private URL homeUrl;

    /**
     * The connection timeout. Default value: 60.
     */
    private int connectTimeout = 60;

    /**
     * The read timeout. Default value: 30.
     */
    private int readTimeout = 30;

    /**
     * The poll delay. Default value: 1000.
     */
    private int pollDelay = 1000;

    /**
     * The local working dir.
     */
    private File workDir;

    /**
     * The local dir for the downloaded jar.
     */
    private File downloadDir;

    /**
     * The system working dir.
     */
    private File dataFile;

    /**
     * The cache dir.
     */
    private File cacheFile;

    /**
     * The output dir.
     */
    private File outputFile;

    /**
     * The backup version of the application jar file.
     */
    private File backupFile;

    /**
     * The temporal version of the application jar file.
     */
    private File tempFile;

    /**
     * The lock file for a single running instance.
     */
    private File lockFile;

    /**
     * The mirror URL.
     */
    private URL mirrorUrl;

    /**
     * The update message, if any.
     */
    private String message;

    /**
     * The user name.
     */
    private String user;

    /**
     * The java folder name.
     */
    private String name;

    /**
     * The application jar name.
     */
    private String jarName;

    /**
     * The title of the update window.
     */
    private String title;

    /**
     * The proxy server[s], if any.
     */
    private String proxy;

    /**
     * True if the update was previously checked.
     */
    private boolean checked = false;

    /**
     * True if an update is available.
     */
    private boolean available = false;

    /**
     * Unused flag.
     */
    private boolean enabled = false;

    /**
     * True if user output is needed.
     */
    private boolean notify = true;

    /**
     * Sets whether user output is needed.
     */
    public void setNotify(final boolean notify) {
        this.notify = notify;
    }

    /**
     * True if user output is needed.
     */
    public boolean isNotify() {
        return notify;
    }

    /**
     * The poll delay.
     */
    public int getPollDelay() {
        return pollDelay;
    }

    /**
     * The poll delay.
     */
    public void setPollDelay(final int pollDelay) {
        this.pollDelay = pollDelay;
    }

    /**
     * The check interval.
     */
    public void setCheckInterval(final int checkInterval) {
        this.checkInterval = checkInterval;
    }

    /**
     * The check interval.
     */
    public int getCheckInterval() {
        return checkInterval;
    }

    /**
     * The connection timeout.
     */
    public void setConnectTimeout(final int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * The connection timeout.
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * The read timeout.
     */
    public void setReadTimeout(final int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * The read timeout.
     */
    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * The download work dir.
     */
    public File getDownloadDir() {
        return downloadDir;
    }

    /**
     * The download work dir.
     */
    public void setDownloadDir(final File downloadDir) {
        this.downloadDir = downloadDir;
    }

    /**
     * The work dir.
     */
    public File getWorkDir() {
        return workDir;
    }

    /**
     * The work dir.
     */
    public void setWorkDir(final File workDir) {
        this.workDir = workDir;
    }

    /**
     * Returns the update message.
     *
     * @return the update message.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets the update message.
     *
     * @param message The update message.
     */
    public void setMessage(final String message) {
        this.message = message;
    }

    /**
     * Returns true if the update was checked.
     *
     * @return true if the update check was performed.
     */
    public boolean hasChecked() {
        if (checked) return true;
        return false;
    }

    /**
     * The update base url.
     */
    public URL getHomeUrl() {
        return homeUrl;
    }

    /**
     * The update base url.
     */
    public void setHomeUrl(final URL homeUrl) {
        this.homeUrl = homeUrl;
    }

    /**
     * The application jar name.
     */
    public String getJarName() {
        return jarName;
    }

    /**
     * The application jar name.
     */
    public void setJarName(final String jarName) {
        this.jarName = jarName;
    }

    /**
     * The title of the update window.
     */
    public String getTitle() {
        return title;
    }

    /**
     * The title of the update window.
     */
    public void setTitle(final String title) {
        this.title = title;
    }

    /**
     * True for a quiet process.
     */
    public boolean isQuiet() {
        return quiet;
    }

    /**
     * Sets whether the process is quiet.
     */
    public void setQuiet(final boolean quiet) {
        this.quiet = quiet;
    }

    /**
     * True for restart after a successful update.
     */
    public boolean isRestart() {
        return restart;
    }

    /**
     * Sets whether to restart after a successful update.
     */
    public void setRestart(final boolean restart) {
        this.restart = restart;
    }

    /**
     * The prefix the language properties use.
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * The prefix the language properties use.
     */
    public void setPrefix(final String prefix) {
        this.prefix = prefix;
    }

    /**
     * The suffix the language properties use.
     */
    public String getSuffix() {
        return suffix;
    }

    /**
     * The suffix the language properties use.
     */
    public void setSuffix(final String suffix) {
        this.suffix = suffix;
    }

    /**
     * True if the update was checked.
     */
    public boolean isChecked() {
        return checked;
    }

    /**
     * Sets whether the update was checked.
     */
    public void setChecked(final boolean checked) {
        this.checked = checked;
    }

    /**
     * True if an update is available.
     */
    public boolean isAvailable() {
        return available;
    }

    /**
     * Sets whether an update is available.
     */
    public void setAvailable(final boolean available) {
        this.available = available;
    }

    /**
     * The mirror server URL.
     */
    public URL getMirrorUrl() {
        return mirrorUrl;
    }

    /**
     * The temporal jar file.
     */
    public File getTempFile() {
        return tempFile;
    }

    /**
     * The backup jar file.
     */
    public File getBackupFile() {
        return backupFile;
    }

    /**
     * The cache dir.
     */
    public File getCacheFile() {
        return cacheFile;
    }

    /**
     * The output dir.
     */
    public File getOutputFile() {
        return outputFile;
    }

    /**
     * The mirror server URL.
     */
    public void setMirrorUrl(final URL mirrorUrl) {
        this.mirrorUrl = mirrorUrl;
    }

    /**
     * The temporal jar file.
     */
    public void setTempFile(final File tempFile) {
        this.tempFile = tempFile;
    }

    /**
     * The backup jar file.
     */
    public void setBackupFile(final File backupFile) {
        this.backupFile = backupFile;
    }

    /**
     * The cache dir.
     */
    public void setCacheFile(final File cacheFile) {
        this.cacheFile = cacheFile;
    }

    /**
     * The output dir.
     */
    public void setOutputFile(final File outputFile) {
        this.outputFile = outputFile;
    }

    /**
     * True if the update was checked or is available.
     */
    public boolean isCheckedOrAvailable() {
        if (checked || available) return true;
        return false;
    }

    /**
     * The system working dir.
     */
    public File getDataFile() {
        return dataFile;
    }

    /**
     * The system working dir.
     */
    public void setDataFile(final File dataFile) {
        this.dataFile = dataFile;
    }

    /**
     * The lock file (unique instance).
     */
    public File getLockFile() {
        return lockFile;
    }

    /**
     * The lock file (unique instance).
     */
    public void setLockFile(final File lockFile) {
        this.lockFile = lockFile;
    }

    /**
     * The java folder name.
     */
    public String getName() {
        return name;
    }

    /**
     * The java folder name.
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * The user name.
     */
    public String getUser() {
        return user;
    }

    /**
     * The user name.
     */
    public void setUser(final String user) {
        this.user = user;
    }

    /**
     * The string representing the proxy[s].
     */
    public String getProxy() {
        return proxy;
    }

    /**
     * The string representing the proxy[s].
     */
    public void setProxy(final String proxy) {
        this.proxy = proxy;
    }
}
