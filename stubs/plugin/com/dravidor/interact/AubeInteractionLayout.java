/*
 * Stand-in theme plugin (no real plugin exists here): the view that the SDK loads from a plugin
 * APK. Its manifest and res/ are packed into the APK by aapt during the build; this class is
 * compiled onto the test class path, where the plugin's DexClassLoader finds it through its parent.
 */
package com.dravidor.interact;

import android.content.Context;
import android.content.res.Resources;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravidor.player.module.DLLayout;

public class AubeInteractionLayout extends DLLayout {

    private static final String PACKAGE = "com.dravidor.interact";

    private TextView title;
    private TextView status;

    public AubeInteractionLayout(Context context) {
        super(context);
    }

    private int id(String name, String type) {
        return getResources().getIdentifier(name, type, PACKAGE);
    }

    @Override
    public void initViews() {
        inflate(id("aube_interaction", "layout"), this, true);
        title = (TextView) findViewById(id("aube_title", "id"));
        status = (TextView) findViewById(id("aube_status", "id"));
        setImgWithRes((ImageView) findViewById(id("aube_badge", "id")), id("aube_badge", "drawable"));
        setBgWithRes(status, id("aube_badge", "drawable"));
    }

    @Override
    public void fillData(String data) {
        title.setText(data);
    }

    @Override
    public void onProgressChanged(long progress) {
        status.setText("progress " + progress);
    }

    @Override
    public void onSeekComplete(long progress) {
        status.setText("seek " + progress);
    }

    @Override
    public void onDestroy() {
        title.setText("");
        status.setText("");
    }
}
