/*
 * Binds the share and favorite/bookmark buttons on feed cards and list rows, and the matching
 * action-bar item, to the favorite flag kept in the app database. Setup methods find the button
 * views inside a given root view, paint them from the stored flag and counts, and attach click
 * listeners. Clicks go through toggleButton or setupDialog, which flip the flag, repaint through
 * setupToggleButtonColor or setupActionBarIcon, update counts and send a tracking event. A shared
 * instance built with the application context is held statically, and setupFeedButton records the
 * last view, item, flip view and loading box in its fields.
 */
package com.melmevel.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.api.TrackingProvider;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.fragments.CategoryFlipFragment;
import com.melmevel.widget.ToastBox;
import com.segment.analytics.Properties;

import java.text.NumberFormat;
import java.util.ArrayList;

import se.emilsjolander.flipview.FlipView;

public class FeedButtonUtils {

    private static final int DRAWABLE_ADD_FAVORITE_WHITE = R.drawable.feed__add_to_favorite_white;
    private static final int DRAWABLE_ADD_FAVORITE = R.drawable.feed__add_to_favorite;
    public static final int DRAWABLE_FAVORITE = R.drawable.feed__favorite;

    private static final int DRAWABLE_ACTION_ADD_FAVORITE = R.drawable.action__add_to_favorite;
    private static final int DRAWABLE_ACTION_FAVORITE = R.drawable.action__favorite;

    private static final int DRAWABLE_ADD_BOOKMARK = R.drawable.feed__add_to_bookmark;
    public static final int DRAWABLE_BOOKMARK = R.drawable.feed__bookmark;

    private static final int DRAWABLE_ACTION_ADD_BOOKMARK = R.drawable.action__add_to_bookmark;
    private static final int DRAWABLE_ACTION_BOOKMARK = R.drawable.action__bookmark;

    private FlipView mFlipView;

    private Context context;
    private DatabaseHandler database;

    private View rootView;
    private NewsItem item;
    private ToastBox loadingBox;

    /**
     * Created when the class loads, using the application context. getInstance hands out this one
     * object, so a setContext or setupFeedButton call on it changes state that every other caller
     * sees.
     */
    private static FeedButtonUtils instance = new FeedButtonUtils(EumakhApplication.getContext());

    /**
     * The int values must stay equal to the FAVORITE_BUTTON to SHARE_BUTTON constants below,
     * because the switch statements compare getValue() against those constants. The string is not
     * read in this class.
     */
    public enum FeedButtonEnum {
        FAVORITE("favorite", 0),
        DISCUSSION("discussion", 1),
        BOOKMARK("bookmark", 2),
        SHARE("share", 3);
        private final String type;
        private final int value;

        private FeedButtonEnum(String value, int val) {
            this.type = value;
            this.value = val;
        }

        public String getString() { return this.type; }
        public int getValue(){ return value; }
    }

    private static final int FAVORITE_BUTTON = 0;
    private static final int DISCUSSION_BUTTON = 1;
    private static final int BOOKMARK_BUTTON = 2;
    private static final int SHARE_BUTTON = 3;

    /**
     * Unlike getInstance, this returns a fresh object, so its context and recorded fields are not
     * shared with other callers.
     */
    public static FeedButtonUtils newInstance(Context context) {
        return new FeedButtonUtils(context);
    }

    public static FeedButtonUtils getInstance() {
        return instance;
    }

    /**
     * The database handle is fetched only when a context is given, and it is never set again.
     * setContext later swaps the context used for resources, toasts and dialogs but keeps this
     * handle.
     */
    private FeedButtonUtils(Context context) {
        this.context = context;
        if (context != null) {
            database = EumakhApplication.getApplication(context).getDatabaseHandler();
        }
    }

    public FeedButtonUtils setContext(Context context) {
        this.context = context;
        return this;
    }

    /**
     * Sets the action-bar item's icon from the stored flag, with no toast. News apps get the
     * bookmark icons and other builds the favorite ones, but both read the same favorite flag.
     */
    public void initialActionbarIcon(MenuItem item, NewsItem selectedItem) {
        // Get the content favorite status from DB
        int isFavorited = database.getFavorited(selectedItem.getContentId());
        Log.d("get_fav", selectedItem.getId() + "," + isFavorited);
        if (FeatureUtils.isNewsApp(context)) {
            setupActionBarIcon(item, isFavorited, FeedButtonEnum.BOOKMARK, false);
        } else {
            setupActionBarIcon(item, isFavorited, FeedButtonEnum.FAVORITE, false);
        }
    }

    /**
     * Any btnState below 1 counts as not set and shows the add icon; 1 or more shows the filled
     * icon. With showMessage, the matching added or removed toast follows the icon change.
     * DISCUSSION and SHARE leave the icon unchanged.
     */
    private void setupActionBarIcon(MenuItem item, int btnState, FeedButtonEnum btnType, boolean showMessage) {
        Toast toast = null;

        switch (btnType.getValue()) {
            case FAVORITE_BUTTON:
                if (btnState < 1) {
                    item.setIcon(DRAWABLE_ACTION_ADD_FAVORITE);
                    if (showMessage) {
                        toast = Toast.makeText(context, context.getResources().getString(R.string.favorite_remove_success), Toast.LENGTH_SHORT);
                    }
                } else {
                    item.setIcon(DRAWABLE_ACTION_FAVORITE);
                    if (showMessage) {
                        toast = Toast.makeText(context, context.getResources().getString(R.string.favorite_add_success), Toast.LENGTH_SHORT);
                    }
                }
                break;
            case BOOKMARK_BUTTON:
                if (btnState < 1) {
                    item.setIcon(DRAWABLE_ACTION_ADD_BOOKMARK);
                    if (showMessage) {
                        toast = Toast.makeText(context, context.getResources().getString(R.string.bookmark_remove_success), Toast.LENGTH_SHORT);
                    }
                } else {
                    item.setIcon(DRAWABLE_ACTION_BOOKMARK);
                    if (showMessage) {
                        toast = Toast.makeText(context, context.getResources().getString(R.string.bookmark_add_success), Toast.LENGTH_SHORT);
                    }
                }
                break;
            default:
                break;
        }

        if (showMessage) {
            toast.show();
        }
    }

    /**
     * Entry point for the action-bar toggle. It always uses the bookmark wording for the
     * confirmation and the toasts, while still flipping the shared favorite flag.
     */
    public void setupToggleButtonDialog(MenuItem item, NewsItem selectedItem) {
        setupDialog(item, selectedItem, FeedButtonEnum.BOOKMARK);
    }

    /**
     * Adding takes effect at once. Removing first asks for confirmation in a dialog that cannot be
     * dismissed with back, and only the yes button flips the flag. Both paths refresh the flip
     * fragment's count, the icon and the pager fragment for this item, then send a Liked or
     * Unliked tracking event. Any exception is printed and swallowed.
     */
    private void setupDialog(final MenuItem item, final NewsItem selectedItem, final FeedButtonEnum btnType) {
        try {
            // When the database holds no content id for the item's URL, the item is stored first,
            // so that its favorite flag can be read and flipped below.
            if (database.getContentIdByUrl(selectedItem.getUrl()).equals("")) {
                database.insertItem(selectedItem);
            }
            // The flag is read once here. The yes handler toggles without reading it again, so it
            // relies on the flag still being set when the user confirms.
            final int isFavorited = database.getFavorited(selectedItem.getContentId());
            final String itemType = selectedItem.getType();
            final String contentId = selectedItem.getContentId();
            if (isFavorited < 1) {
                database.toggleFavorite(selectedItem.getContentId());

                if (CategoryFlipFragment.getInstance() != null) {
                    CategoryFlipFragment.getInstance().updateFavoriteCnt(selectedItem, true);
                }

                // State 1 is passed directly instead of re-reading the database, because it
                // matches the flag that was just set.
                setupActionBarIcon(item, 1, btnType, true);

                if (CategoryActivity.getInstance() != null) {
                    CategoryActivity.getInstance().getMainPagerAdapter().updateFragmentWithFeedChange(selectedItem.getId());
                }

                Properties props = new Properties();
                props.put("contentType", itemType);
                props.put("ref", "content");
                props.put("contentId", contentId);
                TrackingProvider.track("Liked content", props);

            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                String message = context.getResources().getString(R.string.favorite_remove_confirm);
                if (btnType == FeedButtonEnum.BOOKMARK) {
                    message = context.getResources().getString(R.string.bookmark_remove_confirm);
                }
                dialog.setMessage(message);
                dialog.setCancelable(false);
                dialog.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        database.toggleFavorite(selectedItem.getContentId());

                        if (CategoryFlipFragment.getInstance() != null) {
                            CategoryFlipFragment.getInstance().updateFavoriteCnt(selectedItem, false);
                        }

                        setupActionBarIcon(item, 0, btnType, true);

                        if (CategoryActivity.getInstance() != null) {
                            CategoryActivity.getInstance().getMainPagerAdapter().updateFragmentWithFeedChange(selectedItem.getId());
                        }

                        Properties props = new Properties();
                        props.put("contentType", itemType);
                        props.put("ref", "content");
                        props.put("contentId", contentId);
                        TrackingProvider.track("Unliked content", props);
                    }
                });
                dialog.setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                dialog.create();
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints the toggle and the colour of its count text. The white variant, used on cover images,
     * always uses the favorite drawables whatever btnType says; otherwise FAVORITE and BOOKMARK
     * each pick their own pair. Only state 0 shows the add drawable; any other value shows the
     * filled one.
     */
    private void setupToggleButtonColor(ToggleButton btn, TextView cnt, boolean whiteIcon, int btnState, FeedButtonEnum btnType) {
        if (whiteIcon) {
            cnt.setTextColor(context.getResources().getColor(R.color.feed_cover_text_color));
            btn.setBackgroundResource(btnState == 0 ? DRAWABLE_ADD_FAVORITE_WHITE : DRAWABLE_FAVORITE);
        } else {
            cnt.setTextColor(context.getResources().getColor(R.color.feed_text_secondary));
            switch (btnType.getValue()) {
                case FAVORITE_BUTTON:
                    btn.setBackgroundResource(btnState == 0 ? DRAWABLE_ADD_FAVORITE : DRAWABLE_FAVORITE);
                    break;
                case BOOKMARK_BUTTON:
                    btn.setBackgroundResource(btnState == 0 ? DRAWABLE_ADD_BOOKMARK : DRAWABLE_BOOKMARK);
                    break;
                default:
                    break;
            }
        }
    }

    private void hiddenToggleButton(View rootView) {
        rootView.findViewById(R.id.feed_item_toggle_layout).setVisibility(View.GONE);
    }

    private void hiddenImageButton(View rootView) {
        rootView.findViewById(R.id.feed_item_image_layout).setVisibility(View.GONE);
    }

    private void displayCount(TextView cntView, boolean visible) {
        if (cntView != null) {
            if (visible) {
                cntView.setVisibility(View.VISIBLE);
            } else {
                cntView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds a feed page's buttons and stores the view, item, flip view and loading box in fields,
     * replacing whatever an earlier call stored. Items whose video type is official_mv get neither
     * button. Every other item gets only the share button; the favorite toggle is not set up here.
     */
    public View setupFeedButton(View rootView, NewsItem item, FlipView flipView, ToastBox loadingBox, boolean isCover) {
        mFlipView = flipView;
        this.rootView = rootView;
        this.item = item;
        this.loadingBox = loadingBox;

        if (item.getVideoType() != null && item.getVideoType().equals("official_mv")) {
            hiddenToggleButton(rootView);
            hiddenImageButton(rootView);
        } else {
            setupImageButton(rootView, item, isCover);
        }

        return rootView;
    }

    /**
     * List-row variant. Only the bookmark toggle is bound, with its count hidden, and each click
     * also removes the row.
     */
    public View setupFeedButton(BaseAdapter adapter, View convertView, NewsItem item, ArrayList<NewsItem> list, int position) {
        setupToggleButton(adapter, convertView, item, list, position, FeedButtonEnum.BOOKMARK);
        return convertView;
    }

    /**
     * Returns early when the layout has no share button. The click handler reads the selected
     * category when the click happens, not when the button is bound, and sends it with the share.
     */
    private void setupImageButton(final View rowView, final NewsItem item, final boolean isCover) {
        final View btnLayout = rowView.findViewById(R.id.feed_item_image_layout);

        if (btnLayout == null) return;

        btnLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String categoryId = "";
                if (CategoryActivity.getInstance() != null) {
                    categoryId = CategoryActivity.getInstance().getSelectedCategory();
                }
                Properties props = new Properties();
                props.put("referrer", "category feed share button");
                props.put("categoryId", categoryId);
                if (item != null) {
                    ShareUtils.share(item, context, props);
                }
            }
        });

        final ImageView btnIcon = (ImageView) rowView.findViewById(R.id.feed_item_btn_icon);
        final TextView btnCnt = (TextView) rowView.findViewById(R.id.feed_item_btn_cnt);

        // The label shows a third of the click count plus the share count. For example, 9 clicks
        // and 2 shares give 3 + 2 = 5, so the text reads the share word followed by (5). At zero
        // only the share word is shown. The count view is made visible in both cases.
        int cnt = Math.round(item.getClickCnt() / 3) + item.getShareCnt();
        if (cnt > 0) {
            displayCount(btnCnt, true);
            btnCnt.setText(context.getResources().getString(R.string.share) + " (" + NumberFormat.getIntegerInstance().format(cnt) + ")");
        } else {
            displayCount(btnCnt, true);
            btnCnt.setText(context.getResources().getString(R.string.share));
        }
        setupImageButtonColor(btnLayout, btnIcon, btnCnt, isCover);
    }


    /**
     * Cover cards get white text, a white icon and the cover background; all other cards get the
     * colorful variants.
     */
    private void setupImageButtonColor(View btn, ImageView icon, TextView cnt, boolean isCover) {
        if (isCover) {
            cnt.setTextColor(context.getResources().getColor(R.color.feed_text_color_white));
            btn.setBackgroundResource(R.drawable.feed_btn_cover_background);
            icon.setBackgroundResource(R.drawable.feed__share_white);
        } else {
            cnt.setTextColor(context.getResources().getColor(R.color.feed_text_color_colorful));
            btn.setBackgroundResource(R.drawable.feed_btn_colorful_background);
            icon.setBackgroundResource(R.drawable.feed__share);
        }
    }

    /**
     * Same share binding as setupImageButton, for callers that pass their own context and
     * referrer. No category is added to the share, and the colorful style is always used.
     */
    public View setupShareImageButton(final Context context, final View rowView, final NewsItem item, final String referrer) {
        final View btnLayout = rowView.findViewById(R.id.feed_item_image_layout);

        btnLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Properties props = new Properties();
                props.put("referrer", referrer);
                if (item != null) {
                    ShareUtils.share(item, context, props);
                }
            }
        });

        final ImageView btnIcon = (ImageView) rowView.findViewById(R.id.feed_item_btn_icon);
        final TextView btnCnt = (TextView) rowView.findViewById(R.id.feed_item_btn_cnt);

        int cnt = Math.round(item.getClickCnt() / 3) + item.getShareCnt();
        if (cnt > 0) {
            displayCount(btnCnt, true);
            btnCnt.setText(context.getResources().getString(R.string.share) + " (" + NumberFormat.getIntegerInstance().format(cnt) + ")");
        } else {
            displayCount(btnCnt, true);
            btnCnt.setText(context.getResources().getString(R.string.share));
        }
        setupImageButtonColor(btnLayout, btnIcon, btnCnt, false);

        return rowView;
    }

    /**
     * Feed-card toggle. The count shows the item's favorite count and is hidden at zero. The white
     * styling applies only on a cover card whose item has a non-empty thumbnail URL. The click
     * handler repeats that test, so the repaint after a toggle uses the same style.
     */
    private void setupToggleButton(View rootView, final NewsItem item, final int position, final boolean isCover, FeedButtonEnum btnType) {
        final LinearLayout btnLayout = (LinearLayout) rootView.findViewById(R.id.feed_item_toggle_layout);

        final TextView btnCnt = (TextView) rootView.findViewById(R.id.feed_item_toggle_cnt);

        if (item.getFavCnt() > 0) {
            displayCount(btnCnt, true);
            btnCnt.setText(NumberFormat.getIntegerInstance().format(item.getFavCnt()));
        } else {
            displayCount(btnCnt, false);
        }

        final ToggleButton toggleBtn = (ToggleButton) rootView.findViewById(R.id.feed_item_toggle_btn);

        if (toggleBtn == null || btnLayout == null) return;

        final int isFavorited = database.getFavorited(item.getContentId());
        if (isCover) {
            if (item.getThumbnailUrl() != null && item.getThumbnailUrl().length() > 0) {
                setupToggleButtonColor(toggleBtn, btnCnt, true, isFavorited, btnType);
            } else {
                setupToggleButtonColor(toggleBtn, btnCnt, false, isFavorited, btnType);
            }
        } else {
            setupToggleButtonColor(toggleBtn, btnCnt, false, isFavorited, btnType);
        }

        btnLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (isCover) {
                    if (item.getThumbnailUrl() != null && item.getThumbnailUrl().length() > 0) {
                        toggleButton(item, toggleBtn, btnCnt, true, btnType);
                    } else {
                        toggleButton(item, toggleBtn, btnCnt, false, btnType);
                    }
                } else {
                    toggleButton(item, toggleBtn, btnCnt, false, btnType);
                }
            }
        });
    }

    /**
     * Layouts bound here must contain the count view, because it is hidden before the check for
     * the other two views.
     */
    private void setupToggleButton(final BaseAdapter adapter, View convertView, final NewsItem item, final ArrayList<NewsItem> list, final int position, FeedButtonEnum btnType) {
        final LinearLayout btnLayout = (LinearLayout) convertView.findViewById(R.id.feed_item_toggle_layout);

        final TextView btnCnt = (TextView) convertView.findViewById(R.id.feed_item_toggle_cnt);

        btnCnt.setVisibility(View.GONE);

        final ToggleButton btnToggle = (ToggleButton) convertView.findViewById(R.id.feed_item_toggle_btn);

        if (btnToggle == null || btnLayout == null) return;

        final int isFavorited = database.getFavorited(item.getContentId());
        setupToggleButtonColor(btnToggle, btnCnt, false, isFavorited, btnType);

        btnLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // After the toggle, the item at the position captured when the row was bound is
                // removed from the backing list, whichever way the flag went. The adapter then
                // redraws, and the pager fragment for this item is refreshed.
                toggleButton(item, btnToggle, btnCnt, false, btnType);

                if (null != list) {
                    list.remove(position);
                }
                adapter.notifyDataSetChanged();
                if (CategoryActivity.getInstance() != null) {
                    CategoryActivity.getInstance().getMainPagerAdapter().updateFragmentWithFeedChange(item.getId());
                }
            }
        });
    }

    /**
     * Toggle favorite button.
     *
     * @param selectedItem the news item which user selected.
     * @param btn          the button which user clicked.
     * @param btnCnt       the count view of the button which user clicked.
     * @param whiteIcon    denote whether the feed image is with white icon
     * @param btnType      the button type which user clicked.
     */
    public void toggleButton(NewsItem selectedItem, ToggleButton btn, TextView btnCnt, boolean whiteIcon, FeedButtonEnum btnType) {

        // The count is taken from the view's text, not from the item. The text is digits grouped
        // as the locale formats them; e.g. "1,234" or "1.234" → 1234. Empty text counts as 0.
        final int isFavorited = database.getFavorited(selectedItem.getContentId());
        final String itemType = selectedItem.getType();
        final String contentId = selectedItem.getContentId();

        int cnt;
        if (btnCnt.getText().toString().replaceAll("[^0-9-]", "").equals("")) {
            cnt = 0;
        } else {
            cnt = Integer.parseInt(btnCnt.getText().toString().replaceAll("[^0-9-]", ""));
        }

        String categoryId = "";
        if (CategoryActivity.getInstance() != null) {
            categoryId = CategoryActivity.getInstance().getSelectedCategory();
        }

        // An unset flag (0) is set and the count goes up by one; any other value is cleared and
        // the count goes down by one. The new count is written to the item and, formatted for the
        // locale, back into the view, where the next toggle reads it again.
        if (isFavorited == 0) {
            database.toggleFavorite(selectedItem.getContentId());
            setupToggleButtonColor(btn, btnCnt, whiteIcon, 1, btnType);
            selectedItem.setFavCnt(cnt+1);
            btnCnt.setText(NumberFormat.getIntegerInstance().format(cnt + 1));

            Properties props = new Properties();
            props.put("contentType", itemType);
            props.put("ref", "content");
            props.put("contentId", contentId);
            props.put("categoryId", categoryId);
            // Only the Liked event carries whether the bookmark tooltip has already been shown.
            props.put("Shown Content Save Article Tutorial", TooltipUtils.getTooltipShowed("tooltip_content_bookmark"));
            TrackingProvider.track("Liked content", props);

        } else {
            database.toggleFavorite(selectedItem.getContentId());
            setupToggleButtonColor(btn, btnCnt, whiteIcon, 0, btnType);
            selectedItem.setFavCnt(cnt - 1);
            btnCnt.setText(NumberFormat.getIntegerInstance().format(cnt - 1));

            Properties props = new Properties();
            props.put("contentType", itemType);
            props.put("ref", "content");
            props.put("contentId", contentId);
            props.put("categoryId", categoryId);
            TrackingProvider.track("Unliked content", props);
        }

        // Re-parses the text just written, which now always holds digits. A result below 1 hides
        // the count and empties it, so the next toggle reads it as 0. For example, unfavoriting
        // from 1 writes 0, which is then hidden and cleared.
        if (Integer.parseInt(btnCnt.getText().toString().replaceAll("[^0-9-]", "")) < 1) {
            displayCount(btnCnt, false);
            btnCnt.setText("");
        } else {
            displayCount(btnCnt, true);
        }
    }
}
