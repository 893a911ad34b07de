/*
 * Loads plugin APKs from disk into a process-wide cache. loadPlugin reads the archive's package
 * info and purges LayoutInflater's cached view constructors for that package. It then returns a
 * cached PluginPackage, or builds a new one from a DexClassLoader, an AssetManager pointed at the
 * APK, and Resources sharing the host's display settings. Entries are keyed by package name plus
 * theme code, so one APK loaded under two theme codes gets two independent class loaders and
 * resource sets.
 */
package com.dravidor.player.module;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PluginManager {

    private static PluginManager instance;

    private Context context;

    private String dexDir;

    /**
     * Native library search path handed to every DexClassLoader. It is a private directory created
     * at construction.
     */
    private String pluginDir = null;

    private final HashMap<String, PluginPackage> plugins = new HashMap<String, PluginPackage>();

    private PluginManager(Context context) {

        // Only the application context is kept, so the singleton never holds on to an Activity
        // passed by a caller.
        this.context = context.getApplicationContext();
        pluginDir = this.context.getDir("pluginlib", Context.MODE_PRIVATE).getAbsolutePath();
    }

    public static PluginManager getInstance(Context context) {

        // Only the first caller's context is used. Later calls get the existing instance whatever
        // context they pass.
        if (instance == null) {
            synchronized (PluginManager.class) {
                if (instance == null) {
                    instance = new PluginManager(context);
                }
            }
        }
        return instance;
    }

    public PluginPackage loadPlugin(String apkPath,String themeCode) {

        PackageManager pckMgr = context.getPackageManager();
        PackageInfo pckInfo = pckMgr.getPackageArchiveInfo(apkPath,
            PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
        // getPackageArchiveInfo gives null for a missing or unparsable archive, and loading then
        // stops with null.
        if (pckInfo == null)
        {
            return null;
        }

        // The purge runs before the cache lookup, even when a cached package is returned. Views
        // inflated afterwards then look up their classes afresh instead of reusing constructors
        // tied to an earlier class loader.
        clearInflaterCache(pckInfo);

        return getOrLoadPlugin(pckInfo, apkPath,themeCode);
    }

    /**
     * 清除LayoutInflater中构造器缓存<br/>
     * LayoutInflater中有一个sConstructorMap缓存，用于在构造View对象时，保存对应的构造器<br/>
     * 此处移除其中属于插件包的条目
     *
     * @param pckInfo
     */
    private void clearInflaterCache(PackageInfo pckInfo) {

        try {

            String pckName = pckInfo.packageName;

            LayoutInflater inflater = LayoutInflater.from(context);
            Class<?> clazz = inflater.getClass();

            String className = clazz.getName();
            // LayoutInflater is abstract, so the instance is a subclass. The loop climbs to
            // android.view.LayoutInflater, where the static sConstructorMap field is declared.
            while (!className.equalsIgnoreCase("android.view.LayoutInflater"))
            {
                clazz = clazz.getSuperclass();
                className = clazz.getName();
            }

            Field constructorsField = clazz.getDeclaredField("sConstructorMap");
            constructorsField.setAccessible(true);

            // 获取字段实例
            @SuppressWarnings("unchecked")
            HashMap<String, Constructor<? extends View>> constructors = (HashMap<String, Constructor<? extends View>>)constructorsField.get(inflater);

            // 遍历map中的数据
            Iterator<Map.Entry<String, Constructor<? extends View>>> it = constructors.entrySet().iterator();
            // Keys are collected first and removed afterwards, because calling remove on the map
            // while iterating its entry set would throw ConcurrentModificationException.
            List<String> waitRemoveList = new ArrayList<String>();
            while (it.hasNext()) {

                Map.Entry<String, Constructor<? extends View>> entry = it.next();
                String tempKey = entry.getKey();
                // Matching is by substring: package com.a.b drops a cached entry such as
                // com.a.b.ui.Card.
                if (tempKey.contains(pckName)) {
                    waitRemoveList.add(tempKey);
                }
            }

            // 移除相关缓存
            for (String tempKey : waitRemoveList) {
                constructors.remove(tempKey);
            }
        }
        catch (Exception e) {
            // A reflection failure is printed and loading continues with the constructor cache
            // untouched.
            e.printStackTrace();
        }
    }

    private PluginPackage getOrLoadPlugin(PackageInfo pckInfo, String apkPath,String themeCode) {

        String pckName = pckInfo.packageName;
        String pluginKey = pckName + "_" + themeCode;
        PluginPackage pluginPkg = plugins.get(pluginKey);

        // A cached package is replaced only when the archive's versionCode is strictly higher.
        // With cached version 3, a file of version 4 reloads, while version 3 or 2 returns the
        // cached instance with its old classes and resources.
        if (pluginPkg != null) {

            int oldVersion = pluginPkg.getVersionCode();
            int newVersion = pckInfo.versionCode;
            if (newVersion > oldVersion) {
                plugins.remove(pluginKey);
            } else {
                return pluginPkg;
            }
        }

        // A fresh load builds its own class loader, assets and resources from the APK path and
        // stores them under the key.
        DexClassLoader classLoader = createClassLoader(apkPath);
        AssetManager assetManager = createAssetManager(apkPath);
        Resources resources = createResources(assetManager);
        pluginPkg = new PluginPackage(classLoader, resources, pckInfo);

        plugins.put(pluginKey, pluginPkg);

        return pluginPkg;
    }

    private DexClassLoader createClassLoader(String apkPath) {

        // Optimized dex output goes to the private "dex" directory. The host class loader is the
        // parent, so a class found in the host is resolved there before the plugin.
        File dexOutputDir = this.context.getDir("dex", Context.MODE_PRIVATE);
        dexDir = dexOutputDir.getAbsolutePath();

        return new DexClassLoader(apkPath, dexDir,
            pluginDir, context.getClassLoader());
    }

    private AssetManager createAssetManager(String apkPath) {
        try {

            // AssetManager's constructor and addAssetPath are hidden from the public SDK, so both
            // are reached by reflection. Any failure is printed and yields null.
            AssetManager assetManager = AssetManager.class.newInstance();
            Method addAssetPath = assetManager.getClass().getMethod(
                "addAssetPath", String.class);
            addAssetPath.invoke(assetManager, apkPath);

            return assetManager;
        }  catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private Resources createResources(AssetManager assetManager) {

        Resources superRes = this.context.getResources();

        // Plugin Resources reuse the host's display metrics and configuration, so density and
        // locale qualifiers resolve as they do in the host.
        return new Resources(assetManager, superRes.getDisplayMetrics(),
            superRes.getConfiguration());
    }
}
