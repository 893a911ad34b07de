/*
 * Holds what was loaded from one plugin APK: its class loader, Resources with their AssetManager,
 * and the archive's PackageInfo, from which the package name, first activity and versionCode are
 * read. PluginManager compares getVersionCode with a newly read archive to decide whether to
 * replace this cached entry.
 */
package com.dravidor.player.module;

import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

import dalvik.system.DexClassLoader;

public class PluginPackage
{

    public DexClassLoader classLoader; //class加载器

    public Resources resources; //Resources

    public AssetManager assets; //Assets

    public String packageName;    // 插件包名

    public String mainActivityName; //启动的activity

    public PackageInfo packageInfo; //清单文件

    public PluginPackage(DexClassLoader classLoader, Resources resources, PackageInfo packageInfo)
    {
        this.packageName = packageInfo.packageName;
        this.classLoader = classLoader;
        // The assets are taken from the given Resources, so both refer to the same APK.
        this.assets = resources.getAssets();
        this.resources = resources;
        this.packageInfo = packageInfo;
        this.mainActivityName = findMainActivityName();
    }

    /**
     * 查找mainActivity的名称<br/>
     * 取插件包中的第一个activity
     */
    private final String findMainActivityName()
    {
        String name = "";
        // The main activity is the first activity declared in the archive, or an empty name if
        // there is none.
        if (packageInfo.activities != null
            && packageInfo.activities.length > 0)
        {
            name = packageInfo.activities[0].name;
        }
        return name;
    }

    public int getVersionCode() {

        return packageInfo.versionCode;
    }

}
