package com.dravidor.rvi;

/**
 * desc：等待准备完成listener
 * <br/><br/>
 */
public interface OnAubePreparedListener {

    /**
     * 准备完成
     * @param onVideoPlayerListener
     */
    void onPrepared(OnVideoPlayerListener onVideoPlayerListener);
    
    
    /**
     * 准备失败
     */
    void onError(Exception e);
    
}
