/*
 * Builds resized image URLs for a CDN endpoint, loads them into ImageViews through Glide, and
 * assembles multi-image collages for news feed rows. Every load path first rewrites its URL
 * through getResizeUrl, which sorts the width from getImageWidth into one of five max_width
 * values. It then applies a shared placeholder color and uses the static errorImage as the error
 * drawable. errorImage is filled asynchronously by the constructor's preload of a fallback URL, so
 * it is null until that request succeeds. setupImageGroupView is the entry point for feed rows: it
 * measures the available area, then either lays out a single strip or randomly picks a collage
 * builder the image count allows. Each collage builder nests LinearLayouts, reads
 * item.getThumbnailUrl() as a JSON array of objects with a "url" key, and hands its views to
 * loadImages.
 */
package com.melmevel.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used both as a lazily created single instance bound to the application context and through its
 * public constructor. The stored context drives the layout builders and the loadCircleImage
 * overload that takes no context.
 */
public class ImageUtils {

    /**
     * Size classes passed to getResizeUrl and getImageWidth. IMAGE_SIZE_ORIGINAL skips resizing
     * and returns the source URL. Any value not handled by getImageWidth falls back to a 400 px
     * width.
     */
    public static final int IMAGE_SIZE_SMALL = 0;
    public static final int IMAGE_SIZE_MID = 1;
    public static final int IMAGE_SIZE_LARGE = 2;
    public static final int IMAGE_SIZE_ORIGINAL = 3;
    public static final int IMAGE_SIZE_NORMAL = 4;

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ImageUtils instance;

    /**
     * Shared by every instance and set only when a constructor's fallback preload finishes. It
     * stays null before that or if the load fails, and requests built meanwhile pass that null to
     * error().
     */
    private static Drawable errorImage;

    /**
     * Binds the instance to EumakhApplication.getContext() rather than a caller's context. The
     * null check has no locking, so the single-instance guarantee holds for calls made from one
     * thread.
     */
    public static ImageUtils getInstance() {
        if (instance == null)
            instance = new ImageUtils(EumakhApplication.getContext());
        return instance;
    }

    /**
     * Evaluated when the class is initialized, so EumakhApplication.getCdnEndpoint() must already
     * return the endpoint by then.
     */
    private static final String FALLBACK_IMAGE_URL = EumakhApplication.getCdnEndpoint() + "?url=default.png";

    /**
     * Context given to the constructor; used by the layout builders, setPhotoCountText and the
     * loadCircleImage overload without a context parameter.
     */
    private Context context;

    /**
     * Besides storing the context, starts a preload of FALLBACK_IMAGE_URL whose result becomes the
     * shared errorImage. Each new instance starts another preload and overwrites errorImage when
     * it completes.
     */
    public ImageUtils(Context con) {
        this.context = con;
        Glide.with(con).load(FALLBACK_IMAGE_URL).listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                // Returning false lets Glide carry on with its default failure handling;
                // errorImage is left untouched.
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // getCurrent() takes the underlying drawable of the loaded GlideDrawable. Requests
                // built before this point already captured the earlier errorImage value.
                errorImage = resource.getCurrent();
                // Returning true marks the resource as handled by the listener, so Glide does not
                // pass it on to the preload target.
                return true;
            }
        }).preload();
    }

    /**
     * Variant that also controls the no_fuzz flag: with shouldFuzz false, the resized URL gains
     * no_fuzz=1. Crops to fill the view and loads at the given priority, showing the feed
     * background color while loading and errorImage on failure.
     */
    public void loadImage(Context context, ImageView imageView, String url, int sizeType, boolean shouldFuzz, Priority priority) {
        url = getResizeUrl(context, url, sizeType, shouldFuzz);

        Glide.with(context)
                .load(url)
                .placeholder(R.color.feed_image_view_bg)
                .error(errorImage)
                .centerCrop()
                .priority(priority)
                .crossFade()
                .into(imageView);
    }

    /**
     * Same request as the shouldFuzz overload, but the URL never carries a no_fuzz parameter.
     */
    public void loadImage(Context context, ImageView imageView, String url, int sizeType, Priority priority) {
        url = getResizeUrl(context, url, sizeType);

        Glide.with(context)
                .load(url)
                .placeholder(R.color.feed_image_view_bg)
                .error(errorImage)
                .centerCrop()
                .priority(priority)
                .crossFade()
                .into(imageView);
    }

    /**
     * Only CENTER_CROP is honored as such; every other ScaleType, for example FIT_XY or CENTER,
     * produces a fitCenter request. No priority is set, so Glide's default applies.
     */
    public void loadImage(Context context, ImageView imageView, String url, int sizeType, ScaleType scaleType) {
        url = getResizeUrl(context, url, sizeType);

        if (scaleType == ScaleType.CENTER_CROP) {
            Glide.with(context)
                    .load(url)
                    .placeholder(R.color.feed_image_view_bg)
                    .error(errorImage)
                    .centerCrop()
                    .crossFade()
                    .into(imageView);
        } else {
            Glide.with(context)
                    .load(url)
                    .placeholder(R.color.feed_image_view_bg)
                    .error(errorImage)
                    .fitCenter()
                    .crossFade()
                    .into(imageView);
        }
    }

    /**
     * Always fits the image inside the view and reports load events to requestListener. The
     * listener's return values decide whether Glide still sets the image or error drawable on the
     * view itself.
     */
    public void loadImage(Context context, ImageView imageView, String url, int sizeType, RequestListener requestListener) {
        url = getResizeUrl(context, url, sizeType);

        Glide.with(context)
                .load(url)
                .placeholder(R.color.feed_image_view_bg)
                .error(errorImage)
                .fitCenter()
                .crossFade()
                .listener(requestListener)
                .into(imageView);
    }

    /**
     * Crops the image into a circle with CropCircleTransformation, reusing bitmaps from the pool
     * of the application-wide Glide instance. Unlike the other loaders, no placeholder is shown
     * while loading.
     */
    public void loadCircleImage(Context context, ImageView imageView, String url, int sizeType) {
        url = getResizeUrl(context, url, sizeType);

        Transformation<Bitmap> transformation = new CropCircleTransformation(Glide.get(EumakhApplication.getContext()).getBitmapPool());

        Glide.with(context)
                .load(url)
                .bitmapTransform(transformation)
                .error(errorImage)
                .crossFade()
                .into(imageView);
    }

    /**
     * Same circle crop, but resizes and binds the request with the instance's own context field
     * instead of a caller's context, and applies the given priority.
     */
    public void loadCircleImage(ImageView imageView, String url, int sizeType, Priority priority) {
        url = getResizeUrl(context, url, sizeType);

        Transformation<Bitmap> transformation = new CropCircleTransformation(Glide.get(EumakhApplication.getContext()).getBitmapPool());

        Glide.with(context)
                .load(url)
                .bitmapTransform(transformation)
                .error(errorImage)
                .priority(priority)
                .crossFade()
                .into(imageView);
    }

    /**
     * Appends no_fuzz=1 only when shouldFuzz is false, picking & or ? by whether the URL already
     * has a query. For example, an IMAGE_SIZE_ORIGINAL request for a.jpg becomes a.jpg?no_fuzz=1,
     * while a resized CDN URL, which already contains ?, gets &no_fuzz=1.
     */
    public static String getResizeUrl(Context context, String originUrl, int sizeType, boolean shouldFuzz) {
        String url = getResizeUrl(context, originUrl, sizeType);
        if (!shouldFuzz)
            url = url + (url.contains("?") ? "&" : "?") + "no_fuzz=1";

        return url;
    }

    /**
     * Returns a CDN URL that asks for the source image scaled to a bucketed maximum width. Null or
     * empty input yields a default CDN URL at max_width=400, and IMAGE_SIZE_ORIGINAL returns the
     * input unchanged.
     */
    public static String getResizeUrl(Context context, String originUrl, int sizeType) {
        // Default result, returned for missing input and also left in place if encoding throws.
        String url = EumakhApplication.getCdnEndpoint() + "?url=hello.jpg&max_width=400";
        if (originUrl == null || originUrl.length() < 1) {
            return url;
        }
        // Checked after the empty test, so an empty source still gets the default CDN URL even for
        // IMAGE_SIZE_ORIGINAL.
        if (sizeType == IMAGE_SIZE_ORIGINAL)
            return originUrl;

        try {
            // Percent-encodes the source so its own ?, & and / characters stay inside the url
            // parameter of the CDN query, e.g. a/b.jpg becomes a%2Fb.jpg.
            originUrl = URLEncoder.encode(originUrl, "UTF-8");
            int currentWidth = getImageWidth(context, sizeType);

            // Snaps the width into buckets, so only five distinct widths are ever requested. Up to
            // 50 becomes 50, 51 to 200 becomes 150, 201 to 400 becomes 300, 401 to 600 becomes
            // 500, and above 600 becomes 700. For example, a screen value of 1080 at
            // IMAGE_SIZE_SMALL gives 360, which becomes 300.
            if (currentWidth <= 50)
                currentWidth = 50;
            else if (currentWidth >= 51 && currentWidth <= 200)
                currentWidth = 150;
            else if (currentWidth >= 51 && currentWidth <= 200)
                currentWidth = 150;
            else if (currentWidth >= 201 && currentWidth <= 400)
                currentWidth = 300;
            else if (currentWidth > 400 && currentWidth <= 600)
                currentWidth = 500;
            else if (currentWidth > 600)
                currentWidth = 700;
            // Example: a/b.jpg at IMAGE_SIZE_MID with a screen value of 1080 gives 1030, bucketed
            // to 700, so the query is ?max_width=700&url=a%2Fb.jpg.
            url = EumakhApplication.getCdnEndpoint() + "?max_width=" + currentWidth + "&url=" + originUrl;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required on every Java platform, so this branch is not expected to
            // run; if it did, the default URL would be returned.
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Derives a pixel width from element 0 of SizeUtils.getScreenSize: a third of it for SMALL, 50
     * less for MID, all of it for NORMAL and 1.5 times it for LARGE. IMAGE_SIZE_ORIGINAL and
     * unknown values keep 400. With 1080 this gives SMALL 360, MID 1030, NORMAL 1080 and LARGE
     * 1620.
     */
    public static int getImageWidth(Context context, int sizeType) {
        int width = 400;

        switch (sizeType) {
            case IMAGE_SIZE_SMALL:
                width = SizeUtils.getScreenSize(context)[0] / 3;
                break;
            case IMAGE_SIZE_MID:
                width = SizeUtils.getScreenSize(context)[0] - 50;
                break;
            case IMAGE_SIZE_NORMAL:
                width = SizeUtils.getScreenSize(context)[0];
                break;
            case IMAGE_SIZE_LARGE:
                // The cast truncates, e.g. 1081 * 1.5 = 1621.5 becomes 1621.
                width = (int) (SizeUtils.getScreenSize(context)[0] * 1.5);
                break;
        }
        return width;
    }

    /**
     * Fills the row's feed_item_middle_container with the item's images, then writes the photo
     * count. The image area width is the screen value minus the horizontal item padding on both
     * sides.
     */
    public void setupImageGroupView(View rowView, NewsItem item, int rowHeight, int rowsToOccupy) {
        // One row is left out of the image height, e.g. rowHeight 300 and rowsToOccupy 3 give 600
        // px.
        int totalHeight = rowHeight * (rowsToOccupy - 1);
        int totalWidth = SizeUtils.getScreenSize(context)[0] -
                context.getResources().getDimensionPixelOffset(R.dimen.feed_item_padding_horizontal) * 2;
        int marginBetween = context.getResources().getDimensionPixelOffset(R.dimen.feed_item_image_group_margin_between_images);
        // A two-row slot, or any landscape orientation, gets the single strip whatever the image
        // count; everything else gets one randomly chosen collage.
        if (rowsToOccupy == 2 || context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setupConciseImageGroupView(rowView, item, totalWidth, totalHeight, marginBetween);
        } else {
            // The collage is appended to whatever the container already holds; nothing is removed
            // first.
            RelativeLayout container = (RelativeLayout) rowView.findViewById(R.id.feed_item_middle_container);
            try {
                // getThumbnailUrl holds JSON array text rather than a single URL, and its entry
                // count drives the layout choice.
                JSONArray json = new JSONArray(item.getThumbnailUrl());
                int numOfImages = json.length();
                // numOfOptions bounds the random pick, so any layout that can be chosen reads no
                // more entries than 6, 7 or 9 images provide. Fewer than 6 images allow only the
                // 4-cell grid, and 6 add the three 6-image collages. 7 or 8 add the 7-image
                // collage, and 9 or more add the 9-cell grid.
                int numOfOptions = 1;
                if (numOfImages == 6) {
                    numOfOptions = 4;
                } else if (numOfImages == 7 || numOfImages == 8) {
                    numOfOptions = 5;
                } else if (numOfImages >= 9){
                    numOfOptions = 6;
                }
                // A fresh Random on each call means the same item can get a different layout every
                // time this method runs.
                int randomCase = new Random().nextInt(numOfOptions);
                View myDynamicContentView;
                switch (randomCase) {
                    case 0:
                        myDynamicContentView = compose4CellsImageGrid(json, totalWidth, totalHeight, marginBetween);
                        break;
                    case 1:
                        myDynamicContentView = compose6ImagesCollageStyle1(json, totalWidth, totalHeight, marginBetween);
                        break;
                    case 2:
                        myDynamicContentView = compose6ImagesCollageStyle2(json, totalWidth, totalHeight, marginBetween);
                        break;
                    case 3:
                        myDynamicContentView = compose6ImagesCollageStyle3(json, totalWidth, totalHeight, marginBetween);
                        break;
                    case 4:
                        myDynamicContentView = compose7ImagesCollageStyle(json, totalWidth, totalHeight, marginBetween);
                        break;
                    // Reached only for randomCase 5, which numOfOptions allows only with 9 or more
                    // images.
                    default:
                        myDynamicContentView = compose9CellsImagesGrid(json, totalWidth, totalHeight, marginBetween);
                        break;
                }
                // Added only after the collage was built and its loads started. If the array has
                // fewer entries than the layout reads, such as fewer than 4 for the 4-cell grid,
                // or an entry lacks url, the exception skips this line and no collage is added.
                container.addView(myDynamicContentView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs on both branches, including when collage building failed.
        setPhotoCountText(rowView, item);
    }

    /**
     * Parses the thumbnail JSON a second time and puts the array length in front of the
     * photos_count string, e.g. 5 and a resource text of " photos" give "5 photos". Any parse
     * failure leaves the text unchanged.
     */
    private void setPhotoCountText(View rowView, NewsItem item) {
        try {
            JSONArray json = new JSONArray(item.getThumbnailUrl());
            int numOfImages = json.length();
            TextView textType = (TextView) rowView.findViewById(R.id.feed_item_text_type);
            textType.setText(numOfImages + context.getResources().getString(R.string.photos_count));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a horizontal strip inside the container: as many equal-width cells as fit when each
     * is at most about totalHeight wide, capped by the number of images.
     */
    private void setupConciseImageGroupView(View rowView, NewsItem item, int totalWidth, int totalHeight, int marginBetween) {
        RelativeLayout container = (RelativeLayout) rowView.findViewById(R.id.feed_item_middle_container);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        container.addView(linearLayout);
        // Example: totalWidth 1000, totalHeight 240 and marginBetween 10 give ceil(1000 / 250) = 4
        // cells. Rounding up keeps cells no wider than totalHeight, e.g. totalHeight 230 gives
        // ceil(4.17) = 5 cells of (1000 - 50) / 5 = 190 px.
        int numImagesToDisplay = (int) Math.ceil((double) totalWidth / (totalHeight + marginBetween));
        // With the numbers above this gives (1000 - 4 * 10) / 4 = 240 px per image.
        int maxWidth = (totalWidth - numImagesToDisplay * marginBetween) / numImagesToDisplay;
        JSONArray imgJson;
        try {
            imgJson = new JSONArray(item.getThumbnailUrl());
            // Fewer images than cells leave the rest of the strip empty rather than widening the
            // shown ones.
            int maxValue = Math.min(numImagesToDisplay, imgJson.length());
            for (int i = 0; i < maxValue; i++) {
                JSONObject obj = imgJson.getJSONObject(i);
                ImageView imageView = new ImageView(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(maxWidth, totalHeight);
                // Every cell, the last one included, gets a right margin; maxWidth already
                // reserved one margin per cell for this.
                layoutParams.setMargins(0, 0, marginBetween, 0);
                imageView.setLayoutParams(layoutParams);
                imageView.setScaleType(ScaleType.CENTER_CROP);
                imageView.setBackgroundColor(context.getResources().getColor(R.color.feed_image_view_bg));
                loadImage(context, imageView, obj.getString("url"), ImageUtils.IMAGE_SIZE_MID, ScaleType.CENTER_CROP);
                linearLayout.addView(imageView);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a 2x2 grid of equal cells from entries 0 to 3 of json. Each cell is half the area
     * minus one margin: 1000 x 600 with margin 10 gives 495 x 295 cells, and 495 + 10 + 495 fills
     * the 1000 exactly.
     */
    private View compose4CellsImageGrid(JSONArray json, int totalWidth, int totalHeight, int marginBetween) throws JSONException {
        final int NUM_OF_IMAGES = 4;
        ImageView[] imageViews = new ImageView[NUM_OF_IMAGES];
        int i;
        for (i = 0; i < NUM_OF_IMAGES; i++) {
            imageViews[i] = new ImageView(context);
            imageViews[i].setScaleType(ScaleType.CENTER_CROP);
            imageViews[i].setBackgroundColor(context.getResources().getColor(R.color.feed_image_view_bg));
        }

        int unit_w = (totalWidth - marginBetween) / 2;
        int unit_h = (totalHeight - marginBetween) / 2;
        LinearLayout holder = new LinearLayout(context);
        holder.setOrientation(LinearLayout.VERTICAL);
        holder.setLayoutParams(new LinearLayout.LayoutParams(totalWidth, totalHeight));
        LinearLayout row1 = new LinearLayout(context);
        row1.setLayoutParams(new LinearLayout.LayoutParams(totalWidth, unit_h));
        row1.setOrientation(LinearLayout.HORIZONTAL);
        holder.addView(row1);
        imageViews[0].setLayoutParams(new LinearLayout.LayoutParams(unit_w, unit_h));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(unit_w, unit_h);
        // Only the second cell of a row carries a left margin, so the gap appears between cells
        // and not at the outer edges.
        layoutParams.setMargins(marginBetween, 0, 0, 0);
        imageViews[1].setLayoutParams(layoutParams);
        row1.addView(imageViews[0]);
        row1.addView(imageViews[1]);

        LinearLayout row2 = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(totalWidth, unit_h);
        // The top margin on the second row makes the vertical gap that unit_h already subtracted.
        layoutParams1.setMargins(0, marginBetween, 0, 0);
        row2.setLayoutParams(layoutParams1);
        row2.setOrientation(LinearLayout.HORIZONTAL);
        holder.addView(row2);
        imageViews[2].setLayoutParams(new LinearLayout.LayoutParams(unit_w, unit_h));
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(unit_w, unit_h);
        layoutParams2.setMargins(marginBetween, 0, 0, 0);
        imageViews[3].setLayoutParams(layoutParams2);
        row2.addView(imageViews[2]);
        row2.addView(imageViews[3]);

        // Same per-view loading as loadImages, starting requests in view order. A missing entry
        // throws only after the earlier views already have requests running.
        for (i = 0; i < imageViews.length; i++) {
            JSONObject obj = json.getJSONObject(i);
            loadImage(context, imageViews[i], obj.getString("url"), IMAGE_SIZE_MID, ScaleType.CENTER_CROP);
        }
        return holder;
    }

    /**
     * Six-image collage: image 0 spans a 2x2 block at top left, images 1 and 2 stack in the column
     * to its right, and images 3 to 5 fill the bottom row. Cells come from a 3x3 unit grid, where
     * a two-unit span is 2 * unit + margin so it lines up with two single cells and their gap.
     */
    private View compose6ImagesCollageStyle1(JSONArray json, int totalWidth, int totalHeight, int marginBetween) throws JSONException {
        // Integer division can leave a few pixels unused: width 1000 and margin 10 give unit_w
        // 326, and 326 * 3 + 20 = 998.
        int unit_w = (totalWidth - 2 * marginBetween) / 3;
        int unit_h = (totalHeight - 2 * marginBetween) / 3;
        final int NUM_OF_IMAGES = 6;
        ImageView[] imageViews = new ImageView[NUM_OF_IMAGES];
        for (int i = 0; i < NUM_OF_IMAGES; i++) {
            imageViews[i] = new ImageView(context);
            imageViews[i].setScaleType(ScaleType.CENTER_CROP);
            imageViews[i].setBackgroundColor(context.getResources().getColor(R.color.feed_image_view_bg));
        }

        LinearLayout holder = new LinearLayout(context);
        holder.setOrientation(LinearLayout.VERTICAL);
        holder.setLayoutParams(new LinearLayout.LayoutParams(totalWidth, totalHeight));

        LinearLayout row1 = new LinearLayout(context);
        // Two units plus the gap between them, e.g. totalHeight 600 gives unit_h 193 and a row
        // height of 2 * 193 + 10 = 396.
        row1.setLayoutParams(new LinearLayout.LayoutParams(totalWidth, unit_h * 2 + marginBetween));
        row1.setOrientation(LinearLayout.HORIZONTAL);
        holder.addView(row1);
        imageViews[0].setLayoutParams(new LinearLayout.LayoutParams(unit_w * 2 + marginBetween, unit_h * 2 + marginBetween));
        row1.addView(imageViews[0]);

        // Vertical column beside image 0 holding images 1 and 2; its left margin is the gap next
        // to the big image.
        LinearLayout row1col2 = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(unit_w, unit_h * 2 + marginBetween);
        layoutParams.setMargins(marginBetween, 0, 0, 0);
        row1col2.setLayoutParams(layoutParams);
        row1col2.setOrientation(LinearLayout.VERTICAL);
        row1.addView(row1col2);
        imageViews[1].setLayoutParams(new LinearLayout.LayoutParams(unit_w, unit_h));
        row1col2.addView(imageViews[1]);
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(unit_w, unit_h);
        layoutParams1.setMargins(0, marginBetween, 0, 0);
        imageViews[2].setLayoutParams(layoutParams1);
        row1col2.addView(imageViews[2]);

        // Bottom row of three single cells, separated from the upper block by a top margin.
        LinearLayout row2 = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(totalWidth, unit_h);
        layoutParams2.setMargins(0, marginBetween, 0, 0);
        row2.setLayoutParams(layoutParams2);
        row2.setOrientation(LinearLayout.HORIZONTAL);
        holder.addView(row2);
        imageViews[3].setLayoutParams(new LinearLayout.LayoutParams(unit_w, unit_h));
        row2.addView(imageViews[3]);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(unit_w, unit_h);
        layoutParams3.setMargins(marginBetween, 0, 0, 0);
        imageViews[4].setLayoutParams(layoutParams3);
        row2.addView(imageViews[4]);

        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(unit_w, unit_h);
        layoutParams4.setMargins(marginBetween, 0, 0, 0);
        imageViews[5].setLayoutParams(layoutParams4);
        row2.addView(imageViews[5]);

        loadImages(imageViews, json);
        return holder;
    }

    /**
     * Six-image collage mirrored from style 1: images 0 and 1 are two-unit-wide cells stacked in
     * the left column. Image 2 is one unit wide and spans both of their rows on the right, and
     * images 3 to 5 fill the bottom row.
     */
    private View compose6ImagesCollageStyle2(JSONArray json, int totalWidth, int totalHeight, int marginBetween) throws JSONException {
        int unit_w = (totalWidth - 2 * marginBetween) / 3;
        int unit_h = (totalHeight - 2 * marginBetween) / 3;
        final int NUM_OF_IMAGES = 6;
        ImageView[] imageViews = new ImageView[NUM_OF_IMAGES];
        for (int i = 0; i < NUM_OF_IMAGES; i++) {
            imageViews[i] = new ImageView(context);
            imageViews[i].setScaleType(ScaleType.CENTER_CROP);
            imageViews[i].setBackgroundColor(context.getResources().getColor(R.color.feed_image_view_bg));
        }

        LinearLayout holder = new LinearLayout(context);
        holder.setOrientation(LinearLayout.VERTICAL);
        holder.setLayoutParams(new LinearLayout.LayoutParams(totalWidth, totalHeight));

        LinearLayout row1 = new LinearLayout(context);
        row1.setLayoutParams(new LinearLayout.LayoutParams(totalWidth, unit_h * 2 + marginBetween));
        row1.setOrientation(LinearLayout.HORIZONTAL);
        holder.addView(row1);

        // The left column has no margin of its own; the gap to image 2 comes from image 2's left
        // margin.
        LinearLayout row1col1 = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(unit_w * 2 + marginBetween, unit_h * 2 + marginBetween);
        row1col1.setLayoutParams(layoutParams);
        row1col1.setOrientation(LinearLayout.VERTICAL);
        row1.addView(row1col1);
        imageViews[0].setLayoutParams(new LinearLayout.LayoutParams(unit_w * 2 + marginBetween, unit_h));
        row1col1.addView(imageViews[0]);
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(unit_w * 2 + marginBetween, unit_h);
        layoutParams1.setMargins(0, marginBetween, 0, 0);
        imageViews[1].setLayoutParams(layoutParams1);
        row1col1.addView(imageViews[1]);

        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(unit_w, unit_h * 2 + marginBetween);
        layoutParams2.setMargins(marginBetween, 0, 0, 0);
        imageViews[2].setLayoutParams(layoutParams2);
        row1.addView(imageViews[2]);

        // Bottom row laid out the same way as in style 1.
        LinearLayout row2 = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(totalWidth, unit_h);
        layoutParams3.setMargins(0, marginBetween, 0, 0);
        row2.setLayoutParams(layoutParams3);
        row2.setOrientation(LinearLayout.HORIZONTAL);
        holder.addView(row2);
        imageViews[3].setLayoutParams(new LinearLayout.LayoutParams(unit_w, unit_h));
        row2.addView(imageViews[3]);
        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(unit_w, unit_h);
        layoutParams4.setMargins(marginBetween, 0, 0, 0);
        imageViews[4].setLayoutParams(layoutParams4);
        row2.addView(imageViews[4]);

        LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(unit_w, unit_h);
        layoutParams5.setMargins(marginBetween, 0, 0, 0);
        imageViews[5].setLayoutParams(layoutParams5);
        row2.addView(imageViews[5]);

        loadImages(imageViews, json);
        return holder;
    }

    /**
     * Six-image collage with the large area at the bottom: row one holds wide image 0 and single
     * image 1. Below it, tall image 2 sits to the left of a column holding wide image 3 above a
     * row with images 4 and 5.
     */
    private View compose6ImagesCollageStyle3(JSONArray json, int totalWidth, int totalHeight, int marginBetween) throws JSONException {
        int unit_w = (totalWidth - 2 * marginBetween) / 3;
        int unit_h = (totalHeight - 2 * marginBetween) / 3;
        final int NUM_OF_IMAGES = 6;
        ImageView[] imageViews = new ImageView[NUM_OF_IMAGES];
        for (int i = 0; i < NUM_OF_IMAGES; i++) {
            imageViews[i] = new ImageView(context);
            imageViews[i].setScaleType(ScaleType.CENTER_CROP);
            imageViews[i].setBackgroundColor(context.getResources().getColor(R.color.feed_image_view_bg));
        }

        LinearLayout holder = new LinearLayout(context);
        holder.setOrientation(LinearLayout.VERTICAL);
        holder.setLayoutParams(new LinearLayout.LayoutParams(totalWidth, totalHeight));

        LinearLayout row1 = new LinearLayout(context);
        row1.setLayoutParams(new LinearLayout.LayoutParams(totalWidth, unit_h));
        row1.setOrientation(LinearLayout.HORIZONTAL);
        holder.addView(row1);
        imageViews[0].setLayoutParams(new LinearLayout.LayoutParams(unit_w * 2 + marginBetween, unit_h));
        row1.addView(imageViews[0]);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(unit_w, unit_h);
        layoutParams.setMargins(marginBetween, 0, 0, 0);
        imageViews[1].setLayoutParams(layoutParams);
        row1.addView(imageViews[1]);

        LinearLayout row2 = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(totalWidth, unit_h * 2 + marginBetween);
        layoutParams1.setMargins(0, marginBetween, 0, 0);
        row2.setLayoutParams(layoutParams1);
        row2.setOrientation(LinearLayout.HORIZONTAL);
        holder.addView(row2);
        imageViews[2].setLayoutParams(new LinearLayout.LayoutParams(unit_w, unit_h * 2 + marginBetween));
        row2.addView(imageViews[2]);

        // Right-hand column of the lower block, two units plus one gap wide, with the gap to image
        // 2 as its left margin.
        LinearLayout row2col2 = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(unit_w * 2 + marginBetween, unit_h * 2 + marginBetween);
        layoutParams2.setMargins(marginBetween, 0, 0, 0);
        row2col2.setLayoutParams(layoutParams2);
        row2col2.setOrientation(LinearLayout.VERTICAL);
        row2.addView(row2col2);
        imageViews[3].setLayoutParams(new LinearLayout.LayoutParams(unit_w * 2 + marginBetween, unit_h));
        row2col2.addView(imageViews[3]);

        // Inner row under image 3. Image 4 without a margin plus image 5 with a left margin add up
        // to its width of 2 * unit_w + marginBetween.
        LinearLayout row2col2row2 = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(unit_w * 2 + marginBetween, unit_h);
        layoutParams3.setMargins(0, marginBetween, 0, 0);
        row2col2row2.setLayoutParams(layoutParams3);
        row2col2row2.setOrientation(LinearLayout.HORIZONTAL);
        row2col2.addView(row2col2row2);

        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(unit_w, unit_h);
        imageViews[4].setLayoutParams(layoutParams4);
        row2col2row2.addView(imageViews[4]);

        LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(unit_w, unit_h);
        layoutParams5.setMargins(marginBetween, 0, 0, 0);
        imageViews[5].setLayoutParams(layoutParams5);
        row2col2row2.addView(imageViews[5]);

        loadImages(imageViews, json);
        return holder;
    }

    /**
     * Seven-image collage in three unit rows: wide image 0 then image 1, then image 2 and wide
     * image 3, so the wide cell switches sides. A bottom row holds images 4 to 6, so json needs at
     * least seven entries.
     */
    private View compose7ImagesCollageStyle(JSONArray json, int totalWidth, int totalHeight, int marginBetween) throws JSONException {
        int unit_w = (totalWidth - 2 * marginBetween) / 3;
        int unit_h = (totalHeight - 2 * marginBetween) / 3;
        final int NUM_OF_IMAGES = 7;
        ImageView[] imageViews = new ImageView[NUM_OF_IMAGES];
        for (int i = 0; i < NUM_OF_IMAGES; i++) {
            imageViews[i] = new ImageView(context);
            imageViews[i].setScaleType(ScaleType.CENTER_CROP);
            imageViews[i].setBackgroundColor(context.getResources().getColor(R.color.feed_image_view_bg));
        }

        LinearLayout holder = new LinearLayout(context);
        holder.setOrientation(LinearLayout.VERTICAL);
        holder.setLayoutParams(new LinearLayout.LayoutParams(totalWidth, totalHeight));

        LinearLayout row1 = new LinearLayout(context);
        row1.setLayoutParams(new LinearLayout.LayoutParams(totalWidth, unit_h));
        row1.setOrientation(LinearLayout.HORIZONTAL);
        holder.addView(row1);
        imageViews[0].setLayoutParams(new LinearLayout.LayoutParams(unit_w * 2 + marginBetween, unit_h));
        row1.addView(imageViews[0]);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(unit_w, unit_h);
        layoutParams.setMargins(marginBetween, 0, 0, 0);
        imageViews[1].setLayoutParams(layoutParams);
        row1.addView(imageViews[1]);

        LinearLayout row2 = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(totalWidth, unit_h);
        layoutParams1.setMargins(0, marginBetween, 0, 0);
        row2.setLayoutParams(layoutParams1);
        row2.setOrientation(LinearLayout.HORIZONTAL);
        holder.addView(row2);
        // Image 2 starts the row, so it has no margin; image 3 carries the gap.
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(unit_w, unit_h);
        imageViews[2].setLayoutParams(layoutParams2);
        row2.addView(imageViews[2]);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(unit_w * 2 + marginBetween, unit_h);
        layoutParams3.setMargins(marginBetween, 0, 0, 0);
        imageViews[3].setLayoutParams(layoutParams3);
        row2.addView(imageViews[3]);

        LinearLayout row3 = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(totalWidth, unit_h);
        layoutParams4.setMargins(0, marginBetween, 0, 0);
        row3.setLayoutParams(layoutParams4);
        row3.setOrientation(LinearLayout.HORIZONTAL);
        holder.addView(row3);
        imageViews[4].setLayoutParams(new LinearLayout.LayoutParams(unit_w, unit_h));
        row3.addView(imageViews[4]);

        LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(unit_w, unit_h);
        layoutParams5.setMargins(marginBetween, 0, 0, 0);
        imageViews[5].setLayoutParams(layoutParams5);
        row3.addView(imageViews[5]);

        LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(unit_w, unit_h);
        layoutParams6.setMargins(marginBetween, 0, 0, 0);
        imageViews[6].setLayoutParams(layoutParams6);
        row3.addView(imageViews[6]);
        loadImages(imageViews, json);
        return holder;
    }

    /**
     * Builds a 3x3 grid of equal unit cells for images 0 to 8. Every cell after the first in a row
     * gets a left margin and every row after the first a top margin, matching the two gaps
     * subtracted in unit_w and unit_h.
     */
    private View compose9CellsImagesGrid(JSONArray json, int totalWidth, int totalHeight, int marginBetween) throws JSONException {
        int unit_w = (totalWidth - 2 * marginBetween) / 3;
        int unit_h = (totalHeight - 2 * marginBetween) / 3;
        final int NUM_OF_IMAGES = 9;
        ImageView[] imageViews = new ImageView[NUM_OF_IMAGES];
        for (int i = 0; i < NUM_OF_IMAGES; i++) {
            imageViews[i] = new ImageView(context);
            imageViews[i].setScaleType(ScaleType.CENTER_CROP);
            imageViews[i].setBackgroundColor(context.getResources().getColor(R.color.feed_image_view_bg));
        }

        LinearLayout holder = new LinearLayout(context);
        holder.setOrientation(LinearLayout.VERTICAL);
        holder.setLayoutParams(new LinearLayout.LayoutParams(totalWidth, totalHeight));

        LinearLayout row1 = new LinearLayout(context);
        row1.setLayoutParams(new LinearLayout.LayoutParams(totalWidth, unit_h));
        row1.setOrientation(LinearLayout.HORIZONTAL);
        holder.addView(row1);
        imageViews[0].setLayoutParams(new LinearLayout.LayoutParams(unit_w, unit_h));
        row1.addView(imageViews[0]);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(unit_w, unit_h);
        layoutParams.setMargins(marginBetween, 0, 0, 0);
        imageViews[1].setLayoutParams(layoutParams);
        row1.addView(imageViews[1]);
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(unit_w, unit_h);
        layoutParams1.setMargins(marginBetween, 0, 0, 0);
        imageViews[2].setLayoutParams(layoutParams1);
        row1.addView(imageViews[2]);

        LinearLayout row2 = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(totalWidth, unit_h);
        layoutParams2.setMargins(0, marginBetween, 0, 0);
        row2.setLayoutParams(layoutParams2);
        row2.setOrientation(LinearLayout.HORIZONTAL);
        holder.addView(row2);
        imageViews[3].setLayoutParams(new LinearLayout.LayoutParams(unit_w, unit_h));
        row2.addView(imageViews[3]);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(unit_w, unit_h);
        layoutParams3.setMargins(marginBetween, 0, 0, 0);
        imageViews[4].setLayoutParams(layoutParams3);
        row2.addView(imageViews[4]);
        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(unit_w, unit_h);
        layoutParams4.setMargins(marginBetween, 0, 0, 0);
        imageViews[5].setLayoutParams(layoutParams4);
        row2.addView(imageViews[5]);

        LinearLayout row3 = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(totalWidth, unit_h);
        layoutParams5.setMargins(0, marginBetween, 0, 0);
        row3.setLayoutParams(layoutParams5);
        row3.setOrientation(LinearLayout.HORIZONTAL);
        holder.addView(row3);
        imageViews[6].setLayoutParams(new LinearLayout.LayoutParams(unit_w, unit_h));
        row3.addView(imageViews[6]);
        LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(unit_w, unit_h);
        layoutParams6.setMargins(marginBetween, 0, 0, 0);
        imageViews[7].setLayoutParams(layoutParams6);
        row3.addView(imageViews[7]);
        LinearLayout.LayoutParams layoutParams7 = new LinearLayout.LayoutParams(unit_w, unit_h);
        layoutParams7.setMargins(marginBetween, 0, 0, 0);
        imageViews[8].setLayoutParams(layoutParams7);
        row3.addView(imageViews[8]);

        loadImages(imageViews, json);
        return holder;
    }

    /**
     * Loads json entry i into view i at IMAGE_SIZE_MID with center cropping, so the array needs at
     * least as many objects, each with a url, as there are views. Otherwise getJSONObject or
     * getString throws after the earlier views have started loading.
     */
    private void loadImages(ImageView[] imageViews, JSONArray json) throws JSONException {
        for (int i = 0; i < imageViews.length; i++) {
            JSONObject obj = json.getJSONObject(i);
            loadImage(context, imageViews[i], obj.getString("url"), IMAGE_SIZE_MID, ScaleType.CENTER_CROP);
        }
    }
}
