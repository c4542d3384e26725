/*
 * Holds one applet record as plain fields with getters and setters, plus a few derived answers.
 * projectType decides component, applet and offline-web status, and requestType decides whether
 * the record came from the local interface. The store name is computed from apiUrl on every call
 * rather than stored. toFinAppInfo copies the launch-relevant fields into a new FinAppInfo,
 * renaming several of them, and leaves some local bookkeeping behind. Setting frameworkInfo also
 * overwrites frameworkVersion, so the value in force depends on which setter ran last.
 */
package com.syvonix.lib.applet.db.entity;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.rest.model.FrameworkInfo;
import com.syvonix.lib.applet.rest.model.Package;
import com.syvonix.lib.applet.rest.model.PackageConfig;
import com.syvonix.lib.applet.rest.model.WechatLoginInfo;
import com.syvonix.lib.applet.utils.MD5Utils;

import java.util.List;
import java.util.Map;

/**
 * An applet as the SDK stores it: the store's info of one version and type, with where it came
 * from, where its package lies and when it was last used. Stored as Gson JSON in the applet cache
 * and in offline applet archives.
 */
public class FinApplet {

    /**
     * projectType of component projects, which only a component host opens; the other codes
     * (0 applet, 1 game, 2 offline web) are all opened as applets.
     */
    private static final int PROJECT_TYPE_COMPONENT = 3;
    /**
     * Only isOfflineWeb compares against this code. Offline web records still count as applets,
     * because isApplet looks at the component code alone.
     */
    private static final int PROJECT_TYPE_OFFLINE_WEB = 2;

    /**
     * requestType of applets whose info comes from the host's local interface handler.
     */
    private static final String REQUEST_TYPE_LOCAL_INTERFACE = "LOCAL_INTERFACE";

    /**
     * The applet id.
     */
    private String id;
    /**
     * Copied unchanged into FinAppInfo.codeId by toFinAppInfo.
     */
    private String codeId;
    private String name;
    private String icon;
    private String description;
    private String coreDescription;
    private String thumbnail;
    private String version;
    private String versionDescription;
    /**
     * A plain int, so Gson leaves it at 0 when stored JSON lacks it.
     */
    private int sequence;
    /**
     * The applet type value (release, trial, ...), see FinAppletType.
     */
    private String appletType;
    /**
     * Carried into FinAppInfo as grayVersion.
     */
    private boolean inGrayRelease;
    private String groupId;
    private String groupName;
    /**
     * User id of the applet's developer.
     */
    private String developer;
    private int developerStatus;
    /**
     * toFinAppInfo has a local variable named info that hides this field, which is why it reads
     * this.info there.
     */
    private String info;
    private String createdBy;
    private long createdTime;
    /**
     * Carried into FinAppInfo as md5.
     */
    private String fileMd5;
    /**
     * Download link of the applet's package (zip).
     */
    private String url;
    private String ftpkgUrl;
    private String ftpkgSha256;
    private List<Package> packages;
    private WechatLoginInfo wechatLoginInfo;
    private List<String> appTag;
    private int privacySettingType;
    /**
     * Any value other than 3, including codes not listed, makes isComponent false and isApplet
     * true.
     */
    private int projectType;
    private PackageConfig packageConfig;
    private String preFetchUrl;
    private String backgroundFetchUrl;
    /**
     * Whether the applet's group has domain certificates to fetch.
     */
    private boolean needCrt;
    /**
     * The api server of the store the applet came from.
     */
    private String apiUrl;
    /**
     * How the applet's info was obtained (LOCAL_INTERFACE for the host's handler).
     */
    private String requestType;
    /**
     * Handed to FinAppInfo as the same map reference this object holds.
     */
    private Map<String, Object> extraData;
    /**
     * The store's hashcode of this answer, sent back with the next info request.
     */
    private String hashcode;
    /**
     * Local path of the downloaded package.
     */
    private String path;
    /**
     * Replaced by the framework info's version whenever setFrameworkInfo receives a non-null info,
     * whatever setFrameworkVersion stored before.
     */
    private String frameworkVersion;
    private FrameworkInfo frameworkInfo;
    /**
     * Together with numberUsed, url, apiUrl, needCrt and hashcode, this is not carried into
     * FinAppInfo by toFinAppInfo.
     */
    private long timeLastUsed;
    /**
     * How many times the user has opened the applet; above 0 it counts as used.
     */
    private int numberUsed;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCodeId() {
        return codeId;
    }

    public void setCodeId(String codeId) {
        this.codeId = codeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCoreDescription() {
        return coreDescription;
    }

    public void setCoreDescription(String coreDescription) {
        this.coreDescription = coreDescription;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersionDescription() {
        return versionDescription;
    }

    public void setVersionDescription(String versionDescription) {
        this.versionDescription = versionDescription;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getAppletType() {
        return appletType;
    }

    public void setAppletType(String appletType) {
        this.appletType = appletType;
    }

    /**
     * Named with get rather than is, unlike isNeedCrt, so bean-style callers look for
     * getInGrayRelease.
     */
    public boolean getInGrayRelease() {
        return inGrayRelease;
    }

    public void setInGrayRelease(boolean inGrayRelease) {
        this.inGrayRelease = inGrayRelease;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getDeveloper() {
        return developer;
    }

    public void setDeveloper(String developer) {
        this.developer = developer;
    }

    public int getDeveloperStatus() {
        return developerStatus;
    }

    public void setDeveloperStatus(int developerStatus) {
        this.developerStatus = developerStatus;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFtpkgUrl() {
        return ftpkgUrl;
    }

    public void setFtpkgUrl(String ftpkgUrl) {
        this.ftpkgUrl = ftpkgUrl;
    }

    public String getFtpkgSha256() {
        return ftpkgSha256;
    }

    public void setFtpkgSha256(String ftpkgSha256) {
        this.ftpkgSha256 = ftpkgSha256;
    }

    public List<Package> getPackages() {
        return packages;
    }

    public void setPackages(List<Package> packages) {
        this.packages = packages;
    }

    public WechatLoginInfo getWechatLoginInfo() {
        return wechatLoginInfo;
    }

    public void setWechatLoginInfo(WechatLoginInfo wechatLoginInfo) {
        this.wechatLoginInfo = wechatLoginInfo;
    }

    public List<String> getAppTag() {
        return appTag;
    }

    public void setAppTag(List<String> appTag) {
        this.appTag = appTag;
    }

    public int getPrivacySettingType() {
        return privacySettingType;
    }

    public void setPrivacySettingType(int privacySettingType) {
        this.privacySettingType = privacySettingType;
    }

    public int getProjectType() {
        return projectType;
    }

    public void setProjectType(int projectType) {
        this.projectType = projectType;
    }

    public PackageConfig getPackageConfig() {
        return packageConfig;
    }

    public void setPackageConfig(PackageConfig packageConfig) {
        this.packageConfig = packageConfig;
    }

    public String getPreFetchUrl() {
        return preFetchUrl;
    }

    public void setPreFetchUrl(String preFetchUrl) {
        this.preFetchUrl = preFetchUrl;
    }

    public String getBackgroundFetchUrl() {
        return backgroundFetchUrl;
    }

    public void setBackgroundFetchUrl(String backgroundFetchUrl) {
        this.backgroundFetchUrl = backgroundFetchUrl;
    }

    public boolean isNeedCrt() {
        return needCrt;
    }

    public void setNeedCrt(boolean needCrt) {
        this.needCrt = needCrt;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public Map<String, Object> getExtraData() {
        return extraData;
    }

    public void setExtraData(Map<String, Object> extraData) {
        this.extraData = extraData;
    }

    public String getHashcode() {
        return hashcode;
    }

    public void setHashcode(String hashcode) {
        this.hashcode = hashcode;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFrameworkVersion() {
        return frameworkVersion;
    }

    public void setFrameworkVersion(String frameworkVersion) {
        this.frameworkVersion = frameworkVersion;
    }

    public FrameworkInfo getFrameworkInfo() {
        return frameworkInfo;
    }

    /**
     * Also records the info's version as the applet's framework version.
     */
    public void setFrameworkInfo(FrameworkInfo frameworkInfo) {
        // Setting a null info clears frameworkInfo but leaves frameworkVersion as it was.
        this.frameworkInfo = frameworkInfo;
        if (frameworkInfo != null) {
            // After this call the two fields agree, until setFrameworkVersion is called again.
            this.frameworkVersion = frameworkInfo.getVersion();
        }
    }

    public long getTimeLastUsed() {
        return timeLastUsed;
    }

    public void setTimeLastUsed(long timeLastUsed) {
        this.timeLastUsed = timeLastUsed;
    }

    public int getNumberUsed() {
        return numberUsed;
    }

    public void setNumberUsed(int numberUsed) {
        this.numberUsed = numberUsed;
    }

    public boolean isComponent() {
        // Only projectType 3 is a component. Codes 0, 1 and 2, and any unknown code, are not.
        return projectType == PROJECT_TYPE_COMPONENT;
    }

    public boolean isApplet() {
        // The exact complement of isComponent, so offline web (2) and games (1) answer true as
        // well.
        return !isComponent();
    }

    public boolean isOfflineWeb() {
        // Independent of isApplet: a record with code 2 answers true to both.
        return projectType == PROJECT_TYPE_OFFLINE_WEB;
    }

    public boolean isLocalInterfaceApplet() {
        // The constant is on the left, so a null requestType returns false instead of throwing.
        return REQUEST_TYPE_LOCAL_INTERFACE.equals(requestType);
    }

    /**
     * The name of the store the applet came from: the md5 of its api server, as
     * FinStoreConfig.getStoreName() gives it; null when the server is not known.
     */
    public String getFinStoreName() {
        // Hashes the whole apiUrl string as given, so two urls that differ only by a trailing
        // slash give different store names. A null apiUrl returns null without hashing.
        return apiUrl == null ? null : MD5Utils.getMD5String(apiUrl);
    }

    /**
     * The launch info of this applet; the caller sets the store config and the start params.
     */
    public FinAppInfo toFinAppInfo() {
        // A new object on each call; setters called on it later do not change this record's
        // fields.
        FinAppInfo info = new FinAppInfo();
        info.setAppId(id);
        info.setCodeId(codeId);
        info.setAppType(appletType);
        info.setRequestType(requestType);
        // The developer's user id becomes FinAppInfo's userId.
        info.setUserId(developer);
        info.setDeveloperStatus(developerStatus);
        // icon, description and name are renamed here to appAvatar, appDescription and appTitle.
        info.setAppAvatar(icon);
        info.setAppDescription(description);
        info.setCoreDescription(coreDescription);
        info.setAppTitle(name);
        info.setAppThumbnail(thumbnail);
        info.setAppVersion(version);
        info.setAppVersionDescription(versionDescription);
        // sequence keeps its name; version and versionDescription above become appVersion and
        // appVersionDescription.
        info.setSequence(sequence);
        info.setGrayVersion(inGrayRelease);
        info.setGroupId(groupId);
        info.setGroupName(groupName);
        // this.info is the field; the bare info on this line is the FinAppInfo being built.
        info.setInfo(this.info);
        info.setCreatedBy(createdBy);
        info.setCreatedTime(createdTime);
        info.setMd5(fileMd5);
        // The package's local path goes into appPath, and fileMd5 on the line before goes into
        // md5.
        info.setAppPath(path);
        info.setPackages(packages);
        info.setWechatLoginInfo(wechatLoginInfo);
        info.setAppTag(appTag);
        info.setPrivacySettingType(privacySettingType);
        info.setProjectType(projectType);
        info.setPackageConfig(packageConfig);
        // The package link carried over is ftpkgUrl with its sha256; the url field is not copied.
        info.setFtpkgUrl(ftpkgUrl);
        info.setFtpkgSha256(ftpkgSha256);
        info.setPreFetchUrl(preFetchUrl);
        info.setBackgroundFetchUrl(backgroundFetchUrl);
        // Both are copied as stored. They agree whenever setFrameworkInfo ran after the last
        // setFrameworkVersion with a non-null info.
        info.setFrameworkVersion(frameworkVersion);
        info.setFrameworkInfo(frameworkInfo);
        info.setExtraData(extraData);
        return info;
    }
}
