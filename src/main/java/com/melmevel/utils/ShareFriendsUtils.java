/*
 * Keeps sharing data in one private SharedPreferences file, opened from the application context
 * when the class loads. It stores a raw JSON friend array, a Gson-serialized contact list, a
 * comma-joined string of shared codes and a comma-joined tag history. Two saved timestamps are
 * checked against one-hour and one-day windows to decide whether a refresh is due. It also turns
 * selected labels into a Spannable: each label becomes a styled TextView, is drawn to a bitmap and
 * is wrapped in a clickable span that asks the contact or Facebook share fragment to drop that
 * label. All state is static, and every write uses commit, so writes finish before the method
 * returns.
 */
package com.melmevel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.melmevel.EumakhApplication;
import com.melmevel.R;
import com.melmevel.fragments.ShareByContactFragment;
import com.melmevel.fragments.ShareByFacebookFragment;
import com.melmevel.model.ShareFriendItem;
import com.melmevel.widget.ClickableImageSpan;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;

public class ShareFriendsUtils {
    /**
     * Declared before shareFriendsPrefs because static fields are set up in source order and the
     * preferences field reads this one. EumakhApplication.getContext() must therefore return a
     * usable context before any member of this class is first touched.
     */
    private static  Context context = EumakhApplication.getContext();
    private static final String SHARE_FRIEND_LIST = "share_friend_list";
    private static final String SHARE_CONTACT_LIST = "share_contact_list";
    /**
     * Holds one comma-separated string of codes, built up by updateContactSharedNumber.
     */
    private static final String SHARED_NUMBER_LIST = "shared_number_list";

    /**
     * Key for SharedPreferences
     */
    private static final String SHARE_FRIEND_TOKEN_TIMESTAMP = "share_friend_token_timestamp";

    /**
     * Checked against a 24-hour window in resetContactTokenTimestamp, while the friend key above
     * uses a one-hour window.
     */
    private static final String SHARE_CONTACT_TOKEN_TIMESTAMP = "share_contact_token_timestamp";

    private static final String SHARE_FRIEND_HISTORY_KEY = "share_friend_history";
    /**
     * Passed as the type to updateFriendLabelSelected; any type other than SHARE_CONTACT_TYPE
     * sends clicks to the Facebook fragment.
     */
    public static final String SHARE_FRIEND_TYPE = "share_friend";
    public static final String SHARE_CONTACT_TYPE = "share_contact";
    /**
     * An en space appended after each label so the image spans sit apart and never share a
     * character.
     */
    private static final char SEPARATOR = '\u2002';


    /**
     * SharedPreferences object
     */
    private static SharedPreferences shareFriendsPrefs =
            context.
                    getSharedPreferences(context.getString(R.string.preference_file_name),
                            Context.MODE_PRIVATE);


    /**
     * @param jsonArray
     * Save friend list to cache
     */
    public static void saveFriendList(JSONArray jsonArray) {
        // Written under SHARE_FRIEND_LIST and read back by getFriendListFromCache. The overload
        // below uses the contact key instead.
        SharedPreferences.Editor prefsEditor = shareFriendsPrefs.edit();
        prefsEditor.putString(SHARE_FRIEND_LIST, jsonArray.toString());
        prefsEditor.commit();
    }

    /**
     * @param friendItems
     * Save contact list to cache
     */
    public static void saveFriendList(ArrayList<ShareFriendItem> friendItems) {
        // The TypeToken keeps the generic element type, so Gson writes each element as a
        // ShareFriendItem. The result goes under SHARE_CONTACT_LIST, which getContactListFromCache
        // reads and resetFriendList clears.
        Type listType = new TypeToken<List<ShareFriendItem>>() {
        }.getType();
        Gson mGson = new GsonBuilder().create();
        String jsonListData = mGson.toJson(friendItems, listType);
        SharedPreferences.Editor prefsEditor = shareFriendsPrefs.edit();
        prefsEditor.putString(SHARE_CONTACT_LIST, jsonListData);
        prefsEditor.commit();
    }

    /**
     * @param shareList
     * Update shared number for share to Contact
     */
    public static void updateContactSharedNumber(ArrayList<String> shareList) {
        // Starts from the stored string, which is empty when nothing has been saved.
        String sharedNumbers = getContactSharedList();
        for (String code: shareList) {
            // A code is skipped if it is already one of the stored entries. For example,
            // "123,456" updated with ["456","789"] becomes "123,456,789".
            if(!Arrays.asList(sharedNumbers.split(",")).contains(code)) {
                // The comma goes in only after the first entry, so the string never begins with
                // one. An empty stored string splits to a single empty entry, so an empty code
                // counts as already present.
                sharedNumbers += (sharedNumbers.isEmpty() ? "" : ",") + code;
            }
        }
        SharedPreferences.Editor prefsEditor = shareFriendsPrefs.edit();
        prefsEditor.putString(SHARED_NUMBER_LIST, sharedNumbers);
        prefsEditor.commit();
    }

    /**
     * Reset friend list
     */
    public static void resetFriendList() {
        SharedPreferences.Editor prefsEditor = shareFriendsPrefs.edit();
        // Putting null removes the key, so the next getContactListFromCache reads the empty
        // default.
        prefsEditor.putString(SHARE_CONTACT_LIST, null);
        prefsEditor.commit();
    }


    /**
     * Get friend list from cache
     */
    public static JSONArray getFriendListFromCache() {
        JSONArray jsonArray = null;
        try {
            String jsonData = shareFriendsPrefs.getString(SHARE_FRIEND_LIST, "");
            // With nothing saved, the empty default is not valid JSON and the constructor throws,
            // so the method returns null. Callers must expect null both then and on corrupt data.
            jsonArray = new JSONArray(jsonData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * @return List<ShareFriendItem>
     */
    public static ArrayList<ShareFriendItem> getContactListFromCache() {
        List<ShareFriendItem> friendItems = null;
        try {
            Type listType = new TypeToken<List<ShareFriendItem>>() {
            }.getType();
            String jsonListData = shareFriendsPrefs.getString(SHARE_CONTACT_LIST, "");
            Gson mGson = new GsonBuilder().create();
            // Gson builds an ArrayList for a List target, which the cast below relies on. Any
            // parse failure leaves friendItems null.
            friendItems = mGson.fromJson(jsonListData, listType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (ArrayList<ShareFriendItem>)friendItems;
    }
    /**
     * @return String
     */
    public static String getContactSharedList() {
        String sharedNumbers = "";
        try {
            // Returns an empty string, not null, when no code has been shared yet.
            sharedNumbers = shareFriendsPrefs.getString(SHARED_NUMBER_LIST, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sharedNumbers;
    }


    /**
     * Save token timestamp
     */
    public static void saveTokenTimestamp() {
        // Saved in the TimeUtils string format; resetTokenTimestamp parses it back with
        // dateStringToMilliseconds, so the two must agree.
        String tokenTimestamp = TimeUtils.getCurrentDate();
        SharedPreferences.Editor prefsEditor = shareFriendsPrefs.edit();
        prefsEditor.putString(SHARE_FRIEND_TOKEN_TIMESTAMP, tokenTimestamp);
        prefsEditor.commit();
    }

    /**
     *  Check if expires token timestamp
     *  @return reset value
     */
    public static boolean resetTokenTimestamp() {
        boolean reset = false;
        // 3,600,000 ms is one hour. A stamp saved at 10:00:00 and checked at 11:00:01 gives true.
        // Exactly one hour gives false, because the test is strictly greater.
        final long EXPIRE_TIME = 3600 * 1000;
        String lastTimestamp = shareFriendsPrefs.getString(SHARE_FRIEND_TOKEN_TIMESTAMP, "");
        long lastMilliseconds = TimeUtils.dateStringToMilliseconds(lastTimestamp);
        long currentMilliseconds = TimeUtils.dateStringToMilliseconds(TimeUtils.getCurrentDate());
        if(currentMilliseconds - lastMilliseconds > EXPIRE_TIME) {
            reset = true;
        }
        return reset;
    }
    /**
     * Save contact token timestamp
     */
    public static void saveContactTokenTimestamp() {
        String tokenTimestamp = TimeUtils.getCurrentDate();
        SharedPreferences.Editor prefsEditor = shareFriendsPrefs.edit();
        prefsEditor.putString(SHARE_CONTACT_TOKEN_TIMESTAMP, tokenTimestamp);
        prefsEditor.commit();
    }

    /**
     *  Check if user need to update contact
     *  @return reset value
     */
    public static boolean resetContactTokenTimestamp() {
        boolean reset = false;
        // 86,400,000 ms is one day, well under the int limit of 2,147,483,647, so the int product
        // does not overflow before widening.
        final long EXPIRE_TIME = 24 * 3600 * 1000;
        String lastTimestamp = shareFriendsPrefs.getString(SHARE_CONTACT_TOKEN_TIMESTAMP, "");
        long lastMilliseconds = TimeUtils.dateStringToMilliseconds(lastTimestamp);
        long currentMilliseconds = TimeUtils.dateStringToMilliseconds(TimeUtils.getCurrentDate());
        if(currentMilliseconds - lastMilliseconds > EXPIRE_TIME) {
            reset = true;
        }
        return reset;
    }

    /**
     * @param tagFriendList
     * Save tag friend data to cache
     */
    public static void saveTagFriendHistory(List<String> tagFriendList) {
        String arrTags = "";
        // For ["a","b"] the loop builds "a,b,", and the trim below gives "a,b". An empty list
        // stores "". Items that contain a comma come back split by getTagFriendHistory.
        for (String item : tagFriendList) {
            arrTags += (item + ",");
        }
        if(arrTags.length() > 0) {
            arrTags = arrTags.substring(0, arrTags.length() - 1);
        }

        SharedPreferences.Editor prefsEditor = shareFriendsPrefs.edit();
        prefsEditor.putString(SHARE_FRIEND_HISTORY_KEY, arrTags);
        prefsEditor.commit();
    }

    /**
     * @return List<String>
     * Get tag friend history from cache
     */
    public static List<String> getTagFriendHistory() {
        List<String> lstTagFriendHistory = new ArrayList<String>();

        String arrTags = shareFriendsPrefs.getString(SHARE_FRIEND_HISTORY_KEY, "");
        if (arrTags != "") {
            // StringTokenizer skips empty tokens: "a,,b" yields a and b, and an empty stored
            // string yields none, so the list is then empty.
            StringTokenizer tagTokenizer = new StringTokenizer(arrTags, ",");
            while (tagTokenizer.hasMoreTokens()) {
                lstTagFriendHistory.add(tagTokenizer.nextToken());
            }
        }
        return lstTagFriendHistory;
    }

    /**
     * Builds a spannable of clickable label images; clicking a label removes it from the selection.
     * @return Spannable
     */
    public static Spannable updateFriendLabelSelected(final String type, List<String> labels, List<String> confirmLabels) {
        try {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            // Null or empty labels return an empty builder, not null.
            if (null != labels && !labels.isEmpty()) {
                for (final String label : labels) {
                    TextView tv = null;
                    // Labels also in confirmLabels get the confirm style with a check icon; the
                    // rest get a cancel icon.
                    if(confirmLabels != null && confirmLabels.contains(label)) {
                        tv = createLabel(context, label, true);
                    } else {
                        tv = createLabel(context, label, false);
                    }
                    BitmapDrawable bd = convertViewToDrawable(tv);
                    // Bounds must be set before the drawable goes into an image span, or the span
                    // has no size to draw.
                    bd.setBounds(0, 0, bd.getIntrinsicWidth(), bd.getIntrinsicHeight());
                    ClickableImageSpan tagSpan = new ClickableImageSpan(bd) {
                        @Override
                        public void onClick(View widget) {
                            Log.d("ShareFriendsUtils", "Remove Friend label:" + label);
                            // The type and label are captured when the span is built. The fragment
                            // instance is looked up at click time, and the click does nothing if
                            // that fragment is gone.
                            if (type.equals(SHARE_CONTACT_TYPE)) {
                                if(ShareByContactFragment.getInstance() !=null) {
                                    ShareByContactFragment.getInstance().removeSelectedLabel(label);
                                }
                            } else {
                                if(ShareByFacebookFragment.getInstance() !=null) {
                                    ShareByFacebookFragment.getInstance().removeSelectedTag(label);
                                }
                            }

                        }
                    };
                    ssb.append(label + SEPARATOR);
                    // Worked case: the builder holds "ab" plus separator (length 3), then "cde"
                    // plus separator makes length 7. The span runs from 7-3-1=3 to 6, covering
                    // "cde" and leaving its separator outside.
                    ssb.setSpan(tagSpan, ssb.length() - label.length() - 1, ssb.length() - 1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            return ssb;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates a label view with a check icon when confirmed, otherwise a cancel icon.
     * @return TextView
     */
    private static TextView createLabel(Context context, String label, boolean state) {

            Typeface type = EumakhApplication.
                getApplication(context).
                getSansSerifTypeface();
            // 5dp padding on every side of the text; the second value sizes the icon as a 20dp
            // square.
            final int TAG_PADDING = SizeUtils.convertDipToPixels(context, 5);
            final int TAG_CANCEL_PADDING = SizeUtils.convertDipToPixels(context, 20);
            TextView tv = new TextView(context);
            tv.setText(label);
            // Without a unit argument this size is taken as scaled pixels.
            tv.setTextSize(14);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setPadding(TAG_PADDING, TAG_PADDING, TAG_PADDING, TAG_PADDING);
            tv.setTextColor(context.getResources().getColor(R.color.label_text));
            tv.setTypeface(type);
            if (state) {
                tv.setBackgroundResource(R.drawable.custom_label_button_confirm);
                Drawable ic =
                        context.getResources().
                                getDrawable(R.drawable.ic_check);

                // setCompoundDrawables uses the bounds already on the drawable, so they must be
                // set first or the icon gets no size.
                ic.setBounds(0, 0, TAG_CANCEL_PADDING, TAG_CANCEL_PADDING);

                tv.setCompoundDrawables(null, null, ic, null);

            } else {
                tv.setBackgroundResource(R.drawable.custom_label_button);
                Drawable ic =
                        context.getResources().
                                getDrawable(R.drawable.ic_cancel);

                ic.setBounds(0, 0, TAG_CANCEL_PADDING, TAG_CANCEL_PADDING);

                tv.setCompoundDrawables(null, null, ic, null);
            }

        return tv;
    }

    /**
     *  @param view
     *  Convert Tag Label to Drawable
     */
    private static BitmapDrawable convertViewToDrawable(View view) {
        // An UNSPECIFIED spec lets the label take its natural size, since it never sits in a real
        // layout.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        // The view must be laid out before drawing, or its size stays zero.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(c);
        // The returned image comes from the drawing cache. It is copied as a mutable ARGB_8888
        // bitmap before destroyDrawingCache frees the cache bitmap.
        view.setDrawingCacheEnabled(true);
        Bitmap cacheBmp = view.getDrawingCache();
        Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
        view.destroyDrawingCache();
        // Uses the application context's resources, so the drawable gets that context's display
        // density.
        return new BitmapDrawable(context.getResources(), viewBmp);
    }
}
