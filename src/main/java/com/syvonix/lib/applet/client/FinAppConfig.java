package com.syvonix.lib.applet.client;

import com.syvonix.lib.applet.sdk.api.IInitConfigVerifyHandler;
import com.syvonix.lib.applet.sdk.api.ILocalInterfaceAppletHandler;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The SDK configuration given to FinAppClient.init and made with {@link Builder}. Handler
 * instances and classes are transient, as Gson cannot write them.
 */
public class FinAppConfig {

    /**
     * How the applet debug switch (the setEnableDebug API) is governed by the host.
     */
    public enum AppletDebugMode {
        appletDebugModeEnable,
        appletDebugModeForbidden,
        appletDebugModeForbiddenRelease
    }

    private List<FinStoreConfig> finStoreConfigs;
    private UIConfig uiConfig;
    private Locale locale;
    /**
     * Applets are refused on devices below this API level; 0 lets every device through.
     */
    private int minAndroidSdkVersion;
    private transient IInitConfigVerifyHandler initConfigVerifyHandler;
    private String finkey;
    /**
     * The word used for "applet" in the SDK's texts; null keeps the default.
     */
    private String appletText;
    private String userId;
    private String memberUserId;
    private String phone;
    private String channel;
    private String productIdentification;
    private boolean debugMode;
    private AppletDebugMode appletDebugMode;
    private boolean disableTbs;
    private boolean useLocalTbsCore;
    private String tbsCoreUrl;
    /**
     * Credentials of the store config made for local applets.
     */
    private String sdkKey;
    private String sdkSecret;
    private String apiPrefix = "/api/v1/mop/";
    private String sdkFingerprint;
    /**
     * Page count limit handed to the applet's JS as __pageCountLimit.
     */
    private int pageCountLimit;
    private Map<String, String> header;
    private boolean ignoreWebviewCertAuth;
    /**
     * 0 asks for each scope as usual; 2 refuses scopes the applet does not describe.
     */
    private int authDescStrategy;
    private boolean appletAutoAuthorize;
    private transient Class<? extends ILocalInterfaceAppletHandler> localInterfaceAppletHandlerClass;
    private String scopeStatusChangeHandlerClass;
    private String netWorkRequestHandlerClass;
    private String netWorkConfigHandlerClass;
    private String getUserProfileHandlerClass;
    private String watermarkFactoryClass;
    private String appletXComponentHandlerClass;
    /**
     * Class name of the host's ScopeDialogCustomHandler for the scope authorisation dialog.
     */
    private String scopeDialogCustomHandlerClass;
    /**
     * Class name of the host's ICustomEventHandler, which answers the events the applet leaves to
     * the host (WebRTC views, the map in use).
     */
    private String customEventHandlerClass;

    private FinAppConfig(Builder builder) {
        this.finStoreConfigs = builder.finStoreConfigs;
        this.uiConfig = builder.uiConfig;
        if (uiConfig != null && uiConfig.loadingLayoutCls != null) {
            uiConfig.loadingLayoutClsName = uiConfig.loadingLayoutCls.getName();
        }
        this.locale = builder.locale;
    }

    public List<FinStoreConfig> getFinStoreConfigs() {
        return finStoreConfigs;
    }

    public UIConfig getUiConfig() {
        return uiConfig;
    }

    public Locale getLocale() {
        return locale;
    }

    public int getMinAndroidSdkVersion() {
        return minAndroidSdkVersion;
    }

    public IInitConfigVerifyHandler getInitConfigVerifyHandler() {
        return initConfigVerifyHandler;
    }

    public String getFinkey() {
        return finkey;
    }

    public String getAppletText() {
        return appletText;
    }

    public String getUserId() {
        return userId;
    }

    public String getMemberUserId() {
        return memberUserId;
    }

    public String getPhone() {
        return phone;
    }

    public String getChannel() {
        return channel;
    }

    public String getProductIdentification() {
        return productIdentification;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public AppletDebugMode getAppletDebugMode() {
        return appletDebugMode;
    }

    public boolean isDisableTbs() {
        return disableTbs;
    }

    public boolean isUseLocalTbsCore() {
        return useLocalTbsCore;
    }

    public String getTbsCoreUrl() {
        return tbsCoreUrl;
    }

    public String getSdkKey() {
        return sdkKey;
    }

    public String getSdkSecret() {
        return sdkSecret;
    }

    public String getApiPrefix() {
        return apiPrefix;
    }

    public String getSdkFingerprint() {
        return sdkFingerprint;
    }

    /**
     * True when the UI config asks for the floating window.
     */
    public boolean isFloatMode() {
        return uiConfig != null && uiConfig.floatWindowConfig != null && uiConfig.floatWindowConfig.floatMode;
    }

    public int getPageCountLimit() {
        return pageCountLimit;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public boolean isIgnoreWebviewCertAuth() {
        return ignoreWebviewCertAuth;
    }

    public int getAuthDescStrategy() {
        return authDescStrategy;
    }

    public boolean isAppletAutoAuthorize() {
        return appletAutoAuthorize;
    }

    public Class<? extends ILocalInterfaceAppletHandler> getLocalInterfaceAppletHandlerClass() {
        return localInterfaceAppletHandlerClass;
    }

    public String getScopeStatusChangeHandlerClass() {
        return scopeStatusChangeHandlerClass;
    }

    public String getNetWorkRequestHandlerClass() {
        return netWorkRequestHandlerClass;
    }

    public String getNetWorkConfigHandlerClass() {
        return netWorkConfigHandlerClass;
    }

    /**
     * Class name of the handler behind the getUserProfile API.
     */
    public String getGetUserProfileHandlerClass() {
        return getUserProfileHandlerClass;
    }

    public String getWatermarkFactoryClass() {
        return watermarkFactoryClass;
    }

    public String getAppletXComponentHandlerClass() {
        return appletXComponentHandlerClass;
    }

    public String getScopeDialogCustomHandlerClass() {
        return scopeDialogCustomHandlerClass;
    }

    public String getCustomEventHandlerClass() {
        return customEventHandlerClass;
    }

    public static class Builder {
        private List<FinStoreConfig> finStoreConfigs;
        private UIConfig uiConfig = new UIConfig();
        private Locale locale;

        public Builder setFinStoreConfigs(List<FinStoreConfig> finStoreConfigs) {
            this.finStoreConfigs = finStoreConfigs;
            return this;
        }

        public Builder setUiConfig(UIConfig uiConfig) {
            this.uiConfig = uiConfig;
            return this;
        }

        public Builder setLocale(Locale locale) {
            this.locale = locale;
            return this;
        }

        public FinAppConfig build() {
            return new FinAppConfig(this);
        }
    }

    /**
     * Look of the SDK's screens. Fields are set directly by the host.
     */
    public static class UIConfig {
        public boolean hideTransitionCloseButton;
        /**
         * The loading page class shown while an applet starts. Transient because Gson cannot
         * write a Class.
         */
        public transient Class<?> loadingLayoutCls;
        /**
         * The name of loadingLayoutCls, which the config's JSON carries to the applet screen.
         */
        private String loadingLayoutClsName;
        public FloatWindowConfig floatWindowConfig;
        /**
         * Requested orientation of the SDK's own pages; -3 means not configured.
         */
        public int commonUISupportOrientation = -3;
        /**
         * 0 light, 1 dark, 2 follow the system.
         */
        public int themeStyle;
        public boolean hideLandscapeStatusBar = true;
        public boolean hideFavoriteMenu;

        /**
         * The loading page class: the one set here, else the one named in the config's JSON; null
         * when none is set or the named class is not there.
         */
        public Class<?> getLoadingLayoutClass() {
            if (loadingLayoutCls == null && loadingLayoutClsName != null) {
                try {
                    loadingLayoutCls = Class.forName(loadingLayoutClsName);
                } catch (ClassNotFoundException e) {
                    return null;
                }
            }
            return loadingLayoutCls;
        }

        public boolean isHideTransitionCloseButton() {
            return hideTransitionCloseButton;
        }

        public FloatWindowConfig getFloatWindowConfig() {
            return floatWindowConfig;
        }

        public boolean isHideLandscapeStatusBar() {
            return hideLandscapeStatusBar;
        }

        public boolean isHideFavoriteMenu() {
            return hideFavoriteMenu;
        }
    }

    /**
     * Position and size, in pixels, of the applet window in float mode.
     */
    public static class FloatWindowConfig {
        public boolean floatMode;
        public int x;
        public int y;
        public int width;
        public int height;
    }

    /**
     * The host's implementations of the native views an applet page may show, by tag
     * ("live-player", "live-pusher", "camera") to class name.
     */
    private Map<String, String> customComponents;

    public Map<String, String> getCustomComponents() {
        return customComponents;
    }
}
