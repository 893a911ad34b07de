package com.dravidor.rvi;

import com.dravidor.player.module.PluginPackage;

/**
 * desc：组件加载listener
 * <br/><br/>
 */
public interface PluginLoadListener {

	/**
     * 加载完成
     */
    void onLoaded(PluginPackage pluginPackage, String packageName);
    
    /**
     * 加载失败
     */
    void onFailed();
}
