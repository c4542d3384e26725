/*
 * A mutable bean filled at launch. The decrypted launchers build it from the request and set
 * finStoreConfig from their FinStore, and AppletToolManager reads its version fields when it
 * records events. Several answers are worked out from stored fields rather than kept as flags:
 * projectType tells game from offline web, md5 and requestType mark asset and local-interface
 * applets, and the store name marks local-store applets. toFinApplet copies the fields into the
 * database entity. StartParams holds where the applet opens, and deepCopy lets the same params be
 * reused without sharing the referrer JSON.
 */
package com.syvonix.lib.applet.client;

import android.content.Context;

import com.google.gson.JsonObject;
import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.model.DebugInfo;
import com.syvonix.lib.applet.rest.model.FrameworkInfo;
import com.syvonix.lib.applet.rest.model.Package;
import com.syvonix.lib.applet.rest.model.PackageConfig;
import com.syvonix.lib.applet.rest.model.WechatLoginInfo;

import java.util.List;
import java.util.Map;

/**
 * Everything known about one applet launch: the request that started it and the store's answer.
 * It goes to the applet screen as Gson JSON.
 */
public class FinAppInfo {

    /**
     * projectType codes of the kinds this class tells apart.
     */
    private static final int PROJECT_TYPE_GAME = 1;
    /**
     * Only these two codes are tested; any other projectType, including the default 0, makes both
     * isGame and isOfflineWeb false.
     */
    private static final int PROJECT_TYPE_OFFLINE_WEB = 2;

    /**
     * md5 given to applets started from the host's assets.
     */
    private static final String LOCAL_ASSETS_APPLET_MD5 = "localAssetsApplets";

    /**
     * requestType of applets whose info comes from the host's local interface handler.
     */
    private static final String REQUEST_TYPE_LOCAL_INTERFACE = "LOCAL_INTERFACE";

    /**
     * A code-id request may leave this blank; DecryptedCodeIdAppletLauncher then fills it with
     * codeId before launch, so code-id applets run under their code id.
     */
    private String appId;
    private String codeId;
    /**
     * getAppTypeText turns this into a label; it matches trial, temporary, remoteDebug, review and
     * development exactly, and any other value, release included, gets an empty label.
     */
    private String appType;
    /**
     * Goes to the event recorder in AppletToolManager.reportInternalEvent and into the stored
     * entity, next to appVersion.
     */
    private int sequence;
    private int from;
    /**
     * The exact value "LOCAL_INTERFACE" makes isLocalInterfaceApplet true; any other value, or
     * null, makes it false.
     */
    private String requestType;
    /**
     * The launchers set this from the store that approved the launch. toFinApplet takes its api
     * server from here, and isOfflineApplet reads its store name.
     */
    private FinStoreConfig finStoreConfig;
    private String appPath;
    private String appVersion;
    private FrameworkInfo frameworkInfo;
    private String frameworkVersion;
    /**
     * Besides holding the package checksum, this field marks asset applets: the exact text
     * "localAssetsApplets" here makes isLocalAssetsApplet true.
     */
    private String md5;
    private String appTitle;
    private String appAvatar;
    private String appDescription;
    private String coreDescription;
    private String appThumbnail;
    private String appVersionDescription;
    private String userId;
    private int developerStatus;
    /**
     * Read through both isGrayVersion and getGrayVersion, and stored on the entity as
     * inGrayRelease.
     */
    private boolean grayVersion;
    private String groupId;
    private String groupName;
    private String info;
    private String createdBy;
    private long createdTime;
    private List<Package> packages;
    private WechatLoginInfo wechatLoginInfo;
    private List<String> appTag;
    private int privacySettingType;
    private int projectType;
    /**
     * isLazyLoading reads this; when it is null, lazy loading is off.
     */
    private PackageConfig packageConfig;
    private String ftpkgUrl;
    private String ftpkgSha256;
    private String preFetchUrl;
    private String backgroundFetchUrl;
    private String cryptInfo;
    private String customAppAvatar;
    private String customAppTitle;
    /**
     * Boxed, so besides true and false it can also be null.
     */
    private Boolean enableAccessibility;
    private String appJson;
    private Map<String, Object> extraData;
    private DebugInfo debugInfo;
    /**
     * Carries the opening page, query, scene and referrer for this launch; toFinApplet leaves it
     * out, so it is not kept on the stored entity.
     */
    private StartParams startParams;
    private String fromAppId;
    private long startTime;
    private long launchTime;
    private boolean forceUpdate;
    private boolean fromManager;
    /**
     * Whether a component host may also load a plain applet.
     */
    private boolean _componentAllowLoadApplet;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCodeId() {
        return codeId;
    }

    public void setCodeId(String codeId) {
        this.codeId = codeId;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public FinStoreConfig getFinStoreConfig() {
        return finStoreConfig;
    }

    public void setFinStoreConfig(FinStoreConfig finStoreConfig) {
        this.finStoreConfig = finStoreConfig;
    }

    public String getAppPath() {
        return appPath;
    }

    public void setAppPath(String appPath) {
        this.appPath = appPath;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public FrameworkInfo getFrameworkInfo() {
        return frameworkInfo;
    }

    public void setFrameworkInfo(FrameworkInfo frameworkInfo) {
        this.frameworkInfo = frameworkInfo;
    }

    public String getFrameworkVersion() {
        return frameworkVersion;
    }

    public void setFrameworkVersion(String frameworkVersion) {
        this.frameworkVersion = frameworkVersion;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }

    public String getAppAvatar() {
        return appAvatar;
    }

    public void setAppAvatar(String appAvatar) {
        this.appAvatar = appAvatar;
    }

    public String getAppDescription() {
        return appDescription;
    }

    public void setAppDescription(String appDescription) {
        this.appDescription = appDescription;
    }

    public String getCoreDescription() {
        return coreDescription;
    }

    public void setCoreDescription(String coreDescription) {
        this.coreDescription = coreDescription;
    }

    public String getAppThumbnail() {
        return appThumbnail;
    }

    public void setAppThumbnail(String appThumbnail) {
        this.appThumbnail = appThumbnail;
    }

    public String getAppVersionDescription() {
        return appVersionDescription;
    }

    public void setAppVersionDescription(String appVersionDescription) {
        this.appVersionDescription = appVersionDescription;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getDeveloperStatus() {
        return developerStatus;
    }

    public void setDeveloperStatus(int developerStatus) {
        this.developerStatus = developerStatus;
    }

    /**
     * This and getGrayVersion both return grayVersion, so either name gives the same value; the
     * Kotlin code in AppletToolManager reads it as isGrayVersion.
     */
    public boolean isGrayVersion() {
        return grayVersion;
    }

    public boolean getGrayVersion() {
        return grayVersion;
    }

    public void setGrayVersion(boolean grayVersion) {
        this.grayVersion = grayVersion;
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

    public String getCryptInfo() {
        return cryptInfo;
    }

    public void setCryptInfo(String cryptInfo) {
        this.cryptInfo = cryptInfo;
    }

    public String getCustomAppAvatar() {
        return customAppAvatar;
    }

    public void setCustomAppAvatar(String customAppAvatar) {
        this.customAppAvatar = customAppAvatar;
    }

    public String getCustomAppTitle() {
        return customAppTitle;
    }

    public void setCustomAppTitle(String customAppTitle) {
        this.customAppTitle = customAppTitle;
    }

    public Boolean getEnableAccessibility() {
        return enableAccessibility;
    }

    public void setEnableAccessibility(Boolean enableAccessibility) {
        this.enableAccessibility = enableAccessibility;
    }

    /**
     * Text of the applet's app.json.
     */
    public String getAppJson() {
        return appJson;
    }

    public void setAppJson(String appJson) {
        this.appJson = appJson;
    }

    public Map<String, Object> getExtraData() {
        return extraData;
    }

    public void setExtraData(Map<String, Object> extraData) {
        this.extraData = extraData;
    }

    public DebugInfo getDebugInfo() {
        return debugInfo;
    }

    public void setDebugInfo(DebugInfo debugInfo) {
        this.debugInfo = debugInfo;
    }

    public StartParams getStartParams() {
        return startParams;
    }

    public void setStartParams(StartParams startParams) {
        this.startParams = startParams;
    }

    /**
     * The applet that opened this one with navigateToMiniProgram, until it is navigated back to.
     */
    public String getFromAppId() {
        return fromAppId;
    }

    public void setFromAppId(String fromAppId) {
        this.fromAppId = fromAppId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getLaunchTime() {
        return launchTime;
    }

    public void setLaunchTime(long launchTime) {
        this.launchTime = launchTime;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public boolean isFromManager() {
        return fromManager;
    }

    public void setFromManager(boolean fromManager) {
        this.fromManager = fromManager;
    }

    public boolean get_componentAllowLoadApplet() {
        return _componentAllowLoadApplet;
    }

    public void set_componentAllowLoadApplet(boolean componentAllowLoadApplet) {
        this._componentAllowLoadApplet = componentAllowLoadApplet;
    }

    /**
     * With projectType 1 this is true; with 2 isOfflineWeb is true instead; with 0 both are false.
     */
    public boolean isGame() {
        return projectType == PROJECT_TYPE_GAME;
    }

    public boolean isOfflineWeb() {
        return projectType == PROJECT_TYPE_OFFLINE_WEB;
    }

    /**
     * Taken from the package config; false when it does not say.
     */
    public boolean isLazyLoading() {
        return packageConfig != null && Boolean.TRUE.equals(packageConfig.isLazyLoading());
    }

    public boolean isLocalInterfaceApplet() {
        // The constant is on the left of equals, so a null requestType gives false and does not
        // throw.
        return REQUEST_TYPE_LOCAL_INTERFACE.equals(requestType);
    }

    public boolean isLocalAssetsApplet() {
        // The constant is on the left here too, so a null md5 gives false; the match is
        // case-sensitive.
        return LOCAL_ASSETS_APPLET_MD5.equals(md5);
    }

    /**
     * Applets that come from no store server: those from local files (the local store) and those
     * from the host's assets.
     */
    public boolean isOfflineApplet() {
        // The asset check runs first, so an applet whose md5 is "localAssetsApplets" counts as
        // offline whatever its store. Otherwise it needs a store config whose name equals
        // LOCAL_FIN_STORE_NAME_MD5; with a null store config and any other md5 the answer is
        // false.
        return isLocalAssetsApplet() || (finStoreConfig != null
                && FinStoreConfig.LOCAL_FIN_STORE_NAME_MD5.equals(finStoreConfig.getStoreName()));
    }

    /**
     * The stored form of this applet, with the api server of its store config.
     */
    public FinApplet toFinApplet() {
        // Several fields are stored under other names: userId becomes developer, appAvatar icon,
        // appTitle name, md5 fileMd5, appPath path and grayVersion inGrayRelease. Launch-only
        // state is not set on the entity: from, fromAppId, startParams, debugInfo, appJson,
        // cryptInfo, the custom title and avatar, and the start and launch times.
        FinApplet applet = new FinApplet();
        applet.setId(appId);
        applet.setCodeId(codeId);
        applet.setAppletType(appType);
        applet.setRequestType(requestType);
        applet.setDeveloper(userId);
        applet.setDeveloperStatus(developerStatus);
        applet.setIcon(appAvatar);
        applet.setDescription(appDescription);
        applet.setCoreDescription(coreDescription);
        applet.setName(appTitle);
        applet.setThumbnail(appThumbnail);
        applet.setVersion(appVersion);
        applet.setVersionDescription(appVersionDescription);
        applet.setSequence(sequence);
        applet.setInGrayRelease(grayVersion);
        applet.setGroupId(groupId);
        applet.setGroupName(groupName);
        applet.setInfo(info);
        applet.setCreatedBy(createdBy);
        applet.setCreatedTime(createdTime);
        applet.setFileMd5(md5);
        applet.setPath(appPath);
        applet.setPackages(packages);
        applet.setWechatLoginInfo(wechatLoginInfo);
        applet.setAppTag(appTag);
        applet.setPrivacySettingType(privacySettingType);
        applet.setProjectType(projectType);
        applet.setPackageConfig(packageConfig);
        applet.setFtpkgUrl(ftpkgUrl);
        applet.setFtpkgSha256(ftpkgSha256);
        applet.setPreFetchUrl(preFetchUrl);
        applet.setBackgroundFetchUrl(backgroundFetchUrl);
        applet.setFrameworkVersion(frameworkVersion);
        applet.setFrameworkInfo(frameworkInfo);
        applet.setExtraData(extraData);
        // With no store config, setApiUrl is not called at all.
        if (finStoreConfig != null) {
            applet.setApiUrl(finStoreConfig.getApiServer());
        }
        return applet;
    }

    /**
     * The label of appType shown to the user, or an empty text for release and unknown types.
     */
    public String getAppTypeText(Context context) {
        // This check must come before the switch, because a Java switch on a null String throws
        // NullPointerException; a null appType gives an empty label here instead.
        if (appType == null) {
            return "";
        }
        // The cases compare exact text, so "Review" or "remote_debug" would reach the default and
        // give an empty label.
        switch (appType) {
            case "trial":
                return context.getString(R.string.fin_applet_app_type_trial);
            case "temporary":
                return context.getString(R.string.fin_applet_app_type_temporary);
            case "remoteDebug":
                return context.getString(R.string.fin_applet_app_type_remote_debug);
            case "review":
                return context.getString(R.string.fin_applet_app_type_review);
            case "development":
                return context.getString(R.string.fin_applet_app_type_development);
            default:
                return "";
        }
    }

    /**
     * Where and how the applet is opened: the page, its query, the scene and who referred it.
     */
    public static class StartParams {
        public String pageURL;
        public String launchParams;
        public String scene;
        /**
         * A Gson JsonObject, which is why deepCopy can copy it through JsonObject.deepCopy.
         */
        public JsonObject referrerInfo;
        /**
         * How many shares deep this launch is.
         */
        public int shareDepth;

        /**
         * shareDepth is not a constructor argument, so every new StartParams starts at depth 0
         * until it is set.
         */
        public StartParams(String pageURL, String launchParams, String scene, JsonObject referrerInfo) {
            this.pageURL = pageURL;
            this.launchParams = launchParams;
            this.scene = scene;
            this.referrerInfo = referrerInfo;
        }

        public StartParams deepCopy() {
            // The referrer is copied deeply, so changes to the copy's referrerInfo leave the
            // original untouched. The string fields are shared as they are, since Java strings
            // cannot change; a null referrer stays null.
            StartParams copy = new StartParams(pageURL, launchParams, scene,
                    referrerInfo == null ? null : referrerInfo.deepCopy());
            // Without this line the copy would go back to depth 0, because the constructor does
            // not take shareDepth.
            copy.shareDepth = shareDepth;
            return copy;
        }
    }
}
