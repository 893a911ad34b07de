/*
 * Builds resized image URLs by appending a size suffix after "@". CommonDataLoader calls it before
 * requesting images.
 */
package com.dravidor.rvi;

/**
 * Description: 图片URLs工具类 <br>
 *
 */
public class ImageUrls {
    /**
     * 图片调整大小，在原始图片url后追加尺寸参数
     *
     * @param imgUrl
     * @param w
     * @param h
     * @return
     */
    public static String sizeUrl(String imgUrl, int w, int h) {
        // Only URLs containing "aube-tv" get a suffix; any other URL is returned as is.
        if (!imgUrl.contains("aube-tv") ) {
            return imgUrl;
        }

        return sizeUrlWithBlur(imgUrl, w, h, 0, 0);
    }


    /**
     * 高斯模糊+裁剪实现
     * @param imgUrl        原始地址
     * @param w             宽
     * @param h             高
     * @param blurRadius    高斯模糊半径
     * @param blurAmount    淡化数量
     * @return
     */
    public static String sizeUrlWithBlur(String imgUrl, int w, int h,int blurRadius,int blurAmount) {

        // A zero width or height skips every change, blur included.
        if (w==0 || h == 0) {
            return imgUrl;
        }

        StringBuffer buffer = new StringBuffer();

        // Everything from the first "@" is dropped first, so a new size replaces an old one
        // instead of stacking: "a/b.jpg@10w_10h" at 200×100 becomes "a/b.jpg@200w_100h".
        if (imgUrl.contains("@")) { // 去掉url中已有的@参数部分
            int index = imgUrl.indexOf("@");
            imgUrl = imgUrl.substring(0, index);
            buffer.append(imgUrl);

        } else {
            buffer.append(imgUrl);
        }

        buffer.append("@").append(w).append("w_").append(h).append("h");

        // The blur part is added only when both values are nonzero: radius 5 and amount 3 append
        // "_5-3bl".
        if (blurRadius !=0 && blurAmount != 0) {
            buffer.append("_").append(blurRadius).append("-").append(blurAmount).append("bl");
        }

        return buffer.toString();
    }
}
