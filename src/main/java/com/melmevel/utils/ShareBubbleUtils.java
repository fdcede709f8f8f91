/*
 * Builds a row of share icons for one news item inside a LinearLayout inflated from
 * content_view_bubble_share. setupBubbleDisplay walks the share_bubble_priority array in order and
 * adds a 72 dp icon plus a JSON type/image entry for each recognized package name that
 * ShareUtils.appExists accepts. An email icon is appended when fewer than four were added. Clicks
 * go to share, which maps the type to a package and a tracking referrer for ShareUtils. The static
 * context and bubbleLayout carry state from setupShareBubble into the helpers.
 */
package com.melmevel.utils;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melmevel.NewsItem;
import com.melmevel.R;
import com.bumptech.glide.Glide;
import com.segment.analytics.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareBubbleUtils {
    /* A tag used in logging */
    private static final String TAG = "ShareBubbleUtils";
    
    /**
     * Overwritten by each setupShareBubble call. Click listeners read it when tapped, so icons
     * built earlier share through the most recently passed context.
     */
    private static Context context;
    /**
     * Target of addBubbleItem, replaced by each setupShareBubble call; after that, new icons go
     * only to the new layout.
     */
    private static LinearLayout bubbleLayout;
    
    /**
     * Stores the context and a fresh layout before setupBubbleDisplay runs, since the helpers read
     * both static fields. The JSON array built along the way is not returned.
     */
    public static View setupShareBubble(Context context, final NewsItem item) {
        ShareBubbleUtils.context = context;
        
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the caller must attach the returned view itself.
        bubbleLayout = (LinearLayout) inflater.inflate(R.layout.content_view_bubble_share, null);
        
        setupBubbleDisplay(item);
        
        return bubbleLayout;
    }
    
    /**
     * Returns one type/image object per icon added, in display order, or null when any step
     * throws. Icons added before the exception stay in the layout.
     */
    private static JSONArray setupBubbleDisplay(final NewsItem item) {
        JSONArray jsonArray = null;
        try {
            
            jsonArray = new JSONArray();
            
            // Counts only recognized, installed apps; the email icon below does not raise it.
            int countBubble = 0;

            // get share bubble list from resources
            String[] shareBubblePriorities = context.getResources().getStringArray(R.array.share_bubble_priority);
            if (shareBubblePriorities != null) {
                // The order of the resource array decides the icon order. Package names not
                // matched by any branch below are skipped even when installed.
                for (String shareBubble : shareBubblePriorities) {
                    // check if the app exists before adding it
                    if (ShareUtils.appExists(shareBubble)) {
                        // Each branch adds the same three things: a JSON entry, an icon with a
                        // click handler and one to countBubble.
                        if (shareBubble.equals("com.facebook.katana")) {
                            
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("type", "facebook");
                            
                            jsonObject.put("image", "file:///android_asset/share_btns/icon_share_fb.png");
                            jsonArray.put(jsonObject);
                            
                            // The listener captures item, so each icon shares the news item this
                            // layout was built for.
                            addBubbleItem(R.drawable.icon_share_fb, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    share(item, "facebook");
                                }
                            });
                            countBubble++;
                            Log.d(TAG, "setup facebook share bubble");
                        } else if (shareBubble.equals("com.whatsapp")) {
                            
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("type", "whatsapp");
                            
                            jsonObject.put("image", "file:///android_asset/share_btns/icon_share_whatsapp.png");
                            jsonArray.put(jsonObject);
                            
                            addBubbleItem(R.drawable.icon_share_whatsapp, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    share(item, "whatsapp");
                                }
                            });
                            countBubble++;
                            Log.d(TAG, "setup whatsapp share bubble");
                        } else if (shareBubble.equals("com.tencent.mm")) {
                            
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("type", "wechat");
                            
                            jsonObject.put("image", "file:///android_asset/share_btns/icon_share_wechat.png");
                            jsonArray.put(jsonObject);
                            
                            addBubbleItem(R.drawable.icon_share_wechat, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    share(item, "wechat");
                                }
                            });
                            countBubble++;
                            Log.d(TAG, "setup wechat share bubble");
                        } else if (shareBubble.equals("com.twitter.android")) {
                            
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("type", "twitter");
                            
                            jsonObject.put("image", "file:///android_asset/share_btns/icon_share_tw.png");
                            jsonArray.put(jsonObject);
                            
                            addBubbleItem(R.drawable.icon_share_tw, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    share(item, "twitter");
                                }
                            });
                            countBubble++;
                            Log.d(TAG, "setup twitter share bubble");
                        } else if (shareBubble.equals("com.facebook.orca")) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("type", "facebook messenger");
                            
                            jsonObject.put("image", "file:///android_asset/share_btns/icon_share_fm.png");
                            jsonArray.put(jsonObject);
                            
                            addBubbleItem(R.drawable.icon_share_fm, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    share(item, "facebook_messenger");
                                }
                            });
                            countBubble++;
                            Log.d(TAG, "setup facebook messenger share bubble");
                        } else if (shareBubble.equals("jp.naver.line.android")) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("type", "line");
                            
                            jsonObject.put("image", "file:///android_asset/share_btns/icon_share_line.png");
                            jsonArray.put(jsonObject);
                            
                            addBubbleItem(R.drawable.icon_share_line, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    share(item, "line");
                                }
                            });
                            countBubble++;
                            Log.d(TAG, "setup line share bubble");
                        }
                    }
                }
            }
            
            // Example: with three matching apps installed, countBubble is 3 and email becomes the
            // fourth icon. With four or more, no email icon is added.
            if (countBubble < 4) {
                // set up email share button
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", "email");
                
                jsonObject.put("image", "file:///android_asset/share_btns/icon_share_email.png");
                jsonArray.put(jsonObject);
                
                addBubbleItem(R.drawable.icon_share_email, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        share(item, "email");
                    }
                });
                Log.d(TAG, "setup email share bubble");
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            // Partial results are dropped, so the return value is null instead of an incomplete
            // array.
            jsonArray = null;
        }
        
        return jsonArray;
    }
    
    private static void addBubbleItem(int drawableId, View.OnClickListener listener) {
        ImageView btnBubble = new ImageView(context);
        
        // The padding is taken inside the fixed 72 dp square, converted to pixels for the screen
        // density. A larger dimension therefore shrinks the drawn icon rather than growing the
        // button.
        int padding = context.getResources().getDimensionPixelOffset(R.dimen.feed_item_share_button_margin);
        
        int width = SizeUtils.convertDipToPixels(context, 72);
        int height = SizeUtils.convertDipToPixels(context, 72);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        btnBubble.setLayoutParams(layoutParams);
        Glide.with(context).load(drawableId).dontAnimate().into(btnBubble);
        btnBubble.setImageResource(drawableId);
        btnBubble.setScaleType(ImageView.ScaleType.CENTER_CROP);
        btnBubble.setOnClickListener(listener);
        btnBubble.setPadding(padding, padding, padding, padding);
            
        // Appended at the end, so the icons appear in the order they are added.
        bubbleLayout.addView(btnBubble);
    }
    
    /**
     * Maps each type string to a target package and a "referrer" property passed to ShareUtils.
     * Email uses the typed share overload with SHARE_TYPE_EMAIL, "others" uses the overload
     * without a type, and an unknown type does nothing. Exceptions are printed and swallowed, so a
     * failed share does not crash the click handler.
     */
    private static void share(NewsItem item, String type) {
        try {
                Log.d(TAG, "Called share from content view, type=" + type);
                
                Properties props = new Properties();
                if (type.equals("facebook")) {
                    props.put("referrer", "content detail body facebook button");
                    ShareUtils.shareItemToApp (item, "com.facebook.katana", context, props);
                } else if (type.equals("facebook_messenger")) {
                    props.put("referrer", "content detail body facebook messenger button");
                    ShareUtils.shareItemToApp (item, "com.facebook.orca", context, props);
                } else if (type.equals("line")) {
                    props.put("referrer", "content detail body line button");
                    ShareUtils.shareItemToApp (item, "jp.naver.line.android", context, props);
                } else if (type.equals("whatsapp")) {
                    props.put("referrer", "content detail body whatsapp button");
                    ShareUtils.shareItemToApp (item, "com.whatsapp", context, props);
                } else if (type.equals("twitter")) {
                    props.put("referrer", "content detail body twitter button");
                    ShareUtils.shareItemToApp (item, "com.twitter.android", context, props);
                }  else if (type.equals("wechat")) {
                    props.put("referrer", "content detail body wechat button");
                    ShareUtils.shareItemToApp (item, "com.tencent.mm", context, props);
                } else if (type.equals("email")) {
                    props.put("referrer", "content detail body email button");
                    ShareUtils.share(item, context, props, ShareUtils.SHARE_TYPE_EMAIL);
                } else if (type.equals("others")) {            
                    props.put("referrer", "content detail body share button");
                    ShareUtils.share(item, context, props);
                }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
