package com.syvonix.lib.applet.cache;

import android.content.Context;

import com.syvonix.lib.applet.utils.AppUtils;
import com.syvonix.lib.applet.utils.FileUtils;
import com.syvonix.lib.applet.utils.MD5Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The store manager: owns the encrypted file caches of the SDK (applets, used applets, privacy
 * settings, applet ext info, domain certificates, report events, background fetch data), one
 * instance of each per key. There is one manager per memory-cache setting in a process.
 */
public class DomainCrtDatabase {

    private static volatile DomainCrtDatabase cachedInstance;
    private static volatile DomainCrtDatabase uncachedInstance;

    private final Context context;
    private final boolean useCache;

    private final AppletCache appletCache;
    private final UsedAppletStore usedAppletStore;
    private final PrivacySettingCache privacySettingStore;
    private final ExtInfoCache appletExtInfoStore;

    private final Map<String, DomainCrtCache> domainCrtCaches = new HashMap<>();
    private final Map<String, ReportEventCache> reportEventCaches = new HashMap<>();
    private final Map<String, BackgroundFetchCache> backgroundFetchCaches = new HashMap<>();

    private DomainCrtDatabase(Context context, boolean useCache) {
        this.context = context;
        this.useCache = useCache;
        appletCache = new AppletCache(context, useCache);
        usedAppletStore = new UsedAppletStore(context);
        privacySettingStore = new PrivacySettingCache(context);
        appletExtInfoStore = new ExtInfoCache(context, useCache);
    }

    public static DomainCrtDatabase getInstance(Context context) {
        return getInstance(context, true);
    }

    /**
     * @param useCache whether the caches keep what they read in memory as well as on disk
     */
    public static DomainCrtDatabase getInstance(Context context, boolean useCache) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (DomainCrtDatabase.class) {
            if (useCache) {
                if (cachedInstance == null) {
                    cachedInstance = new DomainCrtDatabase(app, true);
                }
                return cachedInstance;
            }
            if (uncachedInstance == null) {
                uncachedInstance = new DomainCrtDatabase(app, false);
            }
            return uncachedInstance;
        }
    }

    /**
     * Deletes one kind of per-applet store ("backgroundfetch", "requestcache") of an applet on
     * one api server, for every user.
     */
    public static void clearCache(Context context, String kind, String apiUrl, String appId) {
        File dir = new File(context.getFilesDir(),
                "/" + AppUtils.INSTANCE.getDirName() + "/store/" + kind + "/" + appletDirectory(apiUrl, appId));
        FileUtils.INSTANCE.deleteFileOrDirectory(dir.getAbsolutePath());
    }

    private static String appletDirectory(String apiUrl, String appId) {
        return MD5Utils.getMD5String(apiUrl == null ? "" : apiUrl) + "/" + appId;
    }

    public AppletCache getAppletCache() {
        return appletCache;
    }

    public UsedAppletStore getUsedAppletStore() {
        return usedAppletStore;
    }

    public PrivacySettingCache getPrivacySettingStore() {
        return privacySettingStore;
    }

    public ExtInfoCache getAppletExtInfoStore() {
        return appletExtInfoStore;
    }

    /**
     * The domain certificates stored for one applet.
     */
    public synchronized DomainCrtCache getCache(String appId) {
        DomainCrtCache cache = domainCrtCaches.get(appId);
        if (cache == null) {
            cache = new DomainCrtCache(context, appId);
            domainCrtCaches.put(appId, cache);
        }
        return cache;
    }

    /**
     * Background fetch data of one applet for one user on one api server.
     */
    public synchronized BackgroundFetchCache getCache(String apiUrl, String appId, String userId) {
        String directory = appletDirectory(apiUrl, appId) + "/"
                + MD5Utils.getMD5String(userId == null ? "" : userId);
        BackgroundFetchCache cache = backgroundFetchCaches.get(directory);
        if (cache == null) {
            cache = new BackgroundFetchCache(directory, context, useCache);
            backgroundFetchCaches.put(directory, cache);
        }
        return cache;
    }

    /**
     * The report events waiting to be uploaded to one api server.
     */
    public synchronized ReportEventCache getReportEventCache(String apiServer) {
        ReportEventCache cache = reportEventCaches.get(apiServer);
        if (cache == null) {
            cache = new ReportEventCache(context, apiServer);
            reportEventCaches.put(apiServer, cache);
        }
        return cache;
    }
}
