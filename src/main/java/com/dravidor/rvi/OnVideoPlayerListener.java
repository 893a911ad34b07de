/*
 * Callbacks the host player sends to a loaded interaction layout: progress changes, seek
 * completion and teardown.
 */
package com.dravidor.rvi;

public interface OnVideoPlayerListener {

    /**
     * 播放进度变化
     * @param progress 当前播放进度
     */
    public void onProgressChanged(long progress);

    /**
     * seek完成
     * @param progress
     */
    void onSeekComplete(long progress);

    /**
     * 销毁
     */
    void onDestroy();

}
