/*
 * Context wrapper that gives code running under it the plugin's resources, assets, class loader
 * and theme, and falls back to the base context for any the plugin lacks.
 */
package com.dravidor.rvi;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;

import com.dravidor.player.module.PluginPackage;

public class PluginContext extends ContextThemeWrapper {

    private PluginPackage plugin;

    private Resources.Theme theme;

    public PluginContext(Context base, PluginPackage plugin) {
    	attachBaseContext(base);
        this.plugin = plugin;
    }

    @Override
    public Resources getResources() {
        return plugin.resources == null ? super.getResources() : plugin.resources;
    }

    @Override
    public ClassLoader getClassLoader() {
        return plugin.classLoader == null ? super.getClassLoader() : plugin.classLoader;
    }

    @Override
    public AssetManager getAssets() {
        return plugin.assets == null ? super.getAssets() : plugin.assets;
    }

    @Override
    public Resources.Theme getTheme() {
        // The theme is created once, on first request, from the plugin's Resources and then
        // reused. Style attributes therefore resolve against the plugin, and the theme starts with
        // no style applied.
        if (plugin != null && theme == null) {
            theme = plugin.resources.newTheme();
        }
        return plugin == null ? super.getTheme() : theme;
    }
}
