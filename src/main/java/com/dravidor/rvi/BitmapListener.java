/*
 * Adapts the network ResponseListener and the image-loading callbacks for bitmap consumers.
 * Subclasses implement only onResponse; start and completion are forwarded to onStart and
 * onResponse, and errors collapse into a no-argument onErrorResponse.
 */
package com.dravidor.rvi;

import android.graphics.Bitmap;
import android.view.View;

import com.dravidor.rvi.net.AubeError;
import com.dravidor.rvi.net.ResponseListener;

public abstract class BitmapListener implements ResponseListener<Bitmap> {

    @Override
    public void onStart() {

    }

    @Override
    public abstract void onResponse(Bitmap response);

    @Override
    public void onErrorResponse(AubeError error) {
        onErrorResponse();
    }

    public void onErrorResponse() {};

    public void onLoadingStarted(String url, View view) {
        onStart();
    }

    public void onLoadingComplete(String url, View view, Bitmap bitmap) {
        onResponse(bitmap);
    }

    /**
     * A cancelled load calls neither onResponse nor onErrorResponse.
     */
    public void onLoadingCancelled(String url, View view) {

    }
}
