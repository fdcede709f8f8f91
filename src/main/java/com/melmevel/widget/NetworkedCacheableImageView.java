package com.melmevel.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.melmevel.utils.SizeUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * NetworkedCacheableImageView will load image using AndroidQuery to utilise image caching.
 * The image url is rewritten to a resized version depending on the size type.
 */
@Deprecated
public class NetworkedCacheableImageView extends ImageView {
    /**
     * Sizes the request by type: IMAGE_SIZE_ORIGINAL keeps the url as given, and every other type
     * asks for a fixed width derived from the screen.
     */
    private static final String TAG = "NetworkedCacheableImageView";

    /* the size mode of image */
    public final static int IMAGE_SIZE_SMALL = 0;
    public final static int IMAGE_SIZE_MID = 1;
    public final static int IMAGE_SIZE_LARGE = 2;
    public final static int IMAGE_SIZE_ORIGINAL = 3;
    public final static int IMAGE_SIZE_NORMAL = 4;

    public NetworkedCacheableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkedCacheableImageView(Context context) {
        super(context);
    }

    public NetworkedCacheableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * load image url into NetworkedCacheableImageView
     */
    public void loadImage(String url, int imageSizeType, View loadingView) {
        String actualUrl = getResizeUrl(getContext(), url, imageSizeType);
        AQuery listingImageAq = new AQuery(this);
        listingImageAq.progress(loadingView).image(actualUrl);
    }

    /**
     * load a bitmap into NetworkedCacheableImageView
     */
    public void loadImage(Bitmap bitmap, View loadingView) {
        AQuery listingImageAq = new AQuery(this);
        listingImageAq.progress(loadingView).image(bitmap);
    }

    /**
     * load image url into NetworkedCacheableImageView, with the callback
     */
    public void loadImage(String url, int imageSizeType, View loadingView, BitmapAjaxCallback callback) {
        String actualUrl = getResizeUrl(getContext(), url, imageSizeType);
        // The resized url replaces any url already set on the callback.
        callback.url(actualUrl).animation(-1);
        AQuery listingImageAq = new AQuery(this);
        listingImageAq.progress(loadingView).image(callback);
    }

    /**
     * load image url into NetworkedCacheableImageView, with the callback
     */
    public void loadImage(String url, int imageSizeType, View loadingView, boolean isAllowFuzzyWidth, BitmapAjaxCallback callback) {
        String actualUrl = getResizeUrl(getContext(), url, imageSizeType);
        if (!isAllowFuzzyWidth) {
            // For IMAGE_SIZE_ORIGINAL the raw url is returned, which may have no query string yet.
            actualUrl += (actualUrl.contains("?") ? "&" : "?") + "no_fuzz=1";
        }
        callback.url(actualUrl).animation(-1);
        AQuery listingImageAq = new AQuery(this);
        listingImageAq.progress(loadingView).image(callback);
    }

    /**
     * get a certain size, compressed version of url
     */
    public static String getResizeUrl(Context context, String url, int imageSizeType) {
        // Only reorders the arguments for the private overload.
        return getResizeUrl(url, imageSizeType, context);
    }

    /**
     * get a certain size version of url
     */
    private static String getResizeUrl(String url, int imageSizeType, Context context) {
        // Returned when url is null or empty, and kept if UTF-8 encoding throws.
        String actualUrl = "https://cdn.media-images.example/image?url=hello.jpg&max_width=400";
        if (null != url && url.length() >= 1) {
            if (imageSizeType != IMAGE_SIZE_ORIGINAL) {
                try {
                    // Encoded so the source url's own "?" and "&" stay inside the url parameter.
                    String urlEncoded = URLEncoder.encode(url, "UTF-8");
                    int imageWidth = getImageWidth(context, imageSizeType);
                    // round the width to one of a few fixed widths
                    if (imageWidth <= 50) {
                        imageWidth = 50;
                    } else if (imageWidth >= 51 && imageWidth <= 200) {
                        imageWidth = 150;
                    } else if (imageWidth >= 51 && imageWidth <= 200) {
                        imageWidth = 150;
                    } else if (imageWidth >= 201 && imageWidth <= 400) {
                        imageWidth = 300;
                    } else if (imageWidth > 400 && imageWidth <= 600) {
                        imageWidth = 500;
                    } else if (imageWidth > 600) {
                        imageWidth = 700;
                    }

                    // Every width lands in one bucket; zero or negative gives 50. On a 1080 px
                    // screen, IMAGE_SIZE_SMALL gives 360, so max_width=300, and IMAGE_SIZE_MID
                    // gives 1030, so max_width=700.
                    actualUrl = "https://cdn.media-images.example/image?max_width=" + imageWidth + "&url=" + urlEncoded;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                url = actualUrl;
            }
        } else {
            url = actualUrl;
        }

        return url;
    }


    /**
     * width in pixels for the given size type, based on the screen width
     */
    public static int getImageWidth(Context context, int imageSizeType) {
        // Used for IMAGE_SIZE_ORIGINAL and any unknown type.
        int imageWidth = 400;
        switch (imageSizeType) {
            case IMAGE_SIZE_SMALL:
                imageWidth = SizeUtils.getScreenSize(context)[0] / 3;
                break;
            case IMAGE_SIZE_MID:
                imageWidth = SizeUtils.getScreenSize(context)[0] - 50;
                break;
            case IMAGE_SIZE_LARGE:
                // On a 1080 px screen this gives 1620, so the request uses max_width=700.
                imageWidth = (int) (SizeUtils.getScreenSize(context)[0] * 1.5);
                break;
            case IMAGE_SIZE_NORMAL:
                imageWidth = SizeUtils.getScreenSize(context)[0];
                break;
        }
        return imageWidth;
    }
}
