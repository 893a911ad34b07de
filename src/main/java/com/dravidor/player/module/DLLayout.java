/*
 * Base view for layouts whose classes and resources come from a plugin package. Once a package is
 * injected, getResources, and so inflate, setImgWithRes and setBgWithRes, read from the plugin's
 * Resources instead of the host's. Subclasses build their views in initViews, which runs only from
 * injectPluginPackage, and receive content through fillData.
 */
package com.dravidor.player.module;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dravidor.rvi.OnVideoPlayerListener;

public abstract class DLLayout extends FrameLayout implements OnVideoPlayerListener {

    protected Context context;
    private PluginPackage mPluginPackage;

    public abstract void initViews();

    public abstract void fillData(String data);

    public DLLayout(Context context) {
        this(context, null);
    }

    public DLLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DLLayout(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        this.context = context;
    }

    public void injectPluginPackage(PluginPackage pluginPackage) {
        this.mPluginPackage = pluginPackage;
        // Views are built here, right after the package is stored, so resource lookups made inside
        // initViews already resolve against the plugin.
        initViews();
    }

    public boolean onBackPressed() {
        return false;
    }

    public void onResume() {

    }

    public void attachViews(View... views) {

    }

    @Override
    public Resources getResources() {

        // Lookups made before a package is injected, including any during the superclass
        // constructor, fall back to the host's resources.
        if (mPluginPackage == null) {
            return super.getResources();
        }
        return this.mPluginPackage.resources;
    }

    public PluginPackage getDLPluginPackage() {
        return mPluginPackage;
    }


    public View inflate(int resId, ViewGroup root, boolean attachToRoot){

        // The layout XML comes from the plugin's Resources, but the inflater is built from the
        // context given at construction, so views are created with that context. The parser is
        // closed even if inflation throws.
        XmlResourceParser xmlResourceParser = getResources().getLayout(resId);
        try {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            return inflater.inflate(xmlResourceParser, root, attachToRoot);
        } finally {
            xmlResourceParser.close();
        }
    }
    public void setImgWithRes(ImageView imageView, int res) {

        imageView.setImageDrawable(getResources().getDrawable(res));
    }

    public void setBgWithRes(View view, int res) {

        view.setBackgroundDrawable(getResources().getDrawable(res));
    }
}
