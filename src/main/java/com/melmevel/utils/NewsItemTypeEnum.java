/*
 * Maps feed item kinds between their wire strings, numeric codes and localized labels. Each
 * constant pairs a lowercase string with a code from 0 to 14. The static helpers compare an input
 * string against those strings in a fixed order. When nothing matches, they fall back to OTHER or
 * to its label.
 */
package com.melmevel.utils;

import android.content.Context;

import com.melmevel.R;

public enum NewsItemTypeEnum {
    IMAGE("image",0),
    NEWS("news",1),
    VIDEO("video",2),
    IMAGE_GROUP("image_group",3),
    FACEBOOK("facebook",4),
    TWITTER("twitter",5),
    WIDGET("widget",6),
    OTHER("other",7),
    MERCHANDISE("merchandise",8),
    DISCUSSION("discussion",9),
    AD("ad",10),
    EMPTY("empty",11),
    COVER("cover",12),
    RECIPE("recipe",13),
    ACHIEVEMENT("achievement",14),
    ;

    /**
     * Lowercase string form that the lookup helpers below compare against.
     */
    private final String type;
    /**
     * Numeric code; typeToValue returns it for the matching string.
     */
    private final int value;

    NewsItemTypeEnum(String type, int val) {
        this.type = type;
        this.value = val;
    }

    public String getType() {
        return this.type;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * The input must be non-null, since equals is called on it. Unknown strings map to OTHER. For
     * example, "video" gives 2, while "poll" gives 7, the same result as "other".
     */
    public static int typeToValue(String t) {
        return t.equals(IMAGE.type) ? IMAGE.value :
            t.equals(NEWS.type) ? NEWS.value :
            t.equals(VIDEO.type) ? VIDEO.value :
            t.equals(IMAGE_GROUP.type) ? IMAGE_GROUP.value :
            t.equals(FACEBOOK.type) ? FACEBOOK.value :
            t.equals(TWITTER.type) ? TWITTER.value :
            t.equals(WIDGET.type) ? WIDGET.value :
            t.equals(MERCHANDISE.type) ? MERCHANDISE.value :
            t.equals(DISCUSSION.type) ? DISCUSSION.value :
            t.equals(AD.type) ? AD.value :
            t.equals(EMPTY.type) ? EMPTY.value :
            t.equals(COVER.type) ? COVER.value :
            t.equals(RECIPE.type) ? RECIPE.value :
            t.equals(ACHIEVEMENT.type) ? ACHIEVEMENT.value :
            OTHER.value;
    }

    /**
     * Returns false for null and for "other", since OTHER is absent from the list. Every other
     * constant's string returns true.
     */
    public static boolean isValid(String s) {
        return s != null && ((s.equals(IMAGE.type) ||
                s.equals(NEWS.type) ||
                s.equals(VIDEO.type) ||
                s.equals(IMAGE_GROUP.type) ||
                s.equals(FACEBOOK.type) ||
                s.equals(TWITTER.type) ||
                s.equals(MERCHANDISE.type) ||
                s.equals(DISCUSSION.type) ||
                s.equals(WIDGET.type) ||
                s.equals(AD.type) ||
                s.equals(EMPTY.type) ||
                s.equals(COVER.type) ||
                s.equals(RECIPE.type) ||
                s.equals(ACHIEVEMENT.type)));
    }

    /**
     * t must be non-null. image and image_group share the fav_images label. widget, ad, empty,
     * cover, other and any unknown string all get feed_type_other.
     */
    public static String getDisplayText(Context context, String t) {
        return t.equals(NEWS.type) ? context.getResources().getString(R.string.fav_news) :
                t.equals(VIDEO.type) ? context.getResources().getString(R.string.fav_videos) :
                t.equals(IMAGE.type) ? context.getResources().getString(R.string.fav_images) :
                t.equals(IMAGE_GROUP.type) ? context.getResources().getString(R.string.fav_images) :
                t.equals(DISCUSSION.type) ? context.getResources().getString(R.string.feed_type_discussions) :
                t.equals(TWITTER.type) ? context.getResources().getString(R.string.feed_type_tweets) :
                t.equals(FACEBOOK.type) ? context.getResources().getString(R.string.feed_type_facebook) :
                t.equals(MERCHANDISE.type) ? context.getResources().getString(R.string.feed_type_merchandises) :
                t.equals(RECIPE.type) ? context.getResources().getString(R.string.feed_type_recipe) :
                t.equals(ACHIEVEMENT.type) ? context.getResources().getString(R.string.feed_type_achievement) :
                context.getResources().getString(R.string.feed_type_other);
    }
}
