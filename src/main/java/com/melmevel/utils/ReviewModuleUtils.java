/*
 * Decides when to ask for an app review and runs the two-step prompt that asks.
 * displayReviewModule reads three values in shared preferences and allows the prompt at most once,
 * after enough launches. showFlowDialog then shows a yes/no dialog whose two listeners move
 * through a shared static step. The dialog ends by sending the user to the Play Store, opening
 * feedback, or saving a refusal. Each final choice is stored locally, tracked and reported to the
 * server as reviewed, and the server's answer is written back as the local reviewed flag.
 */
package com.melmevel.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.melmevel.EumakhApplication;
import com.melmevel.R;
import com.melmevel.adapters.ActionbarSettingsListAdapter;
import com.melmevel.api.EumakhApi;
import com.melmevel.api.TrackingProvider;
import com.segment.analytics.Properties;

public class ReviewModuleUtils {
    private static final String PREF_KEY_REVIEW_DISPLAY_TIMES = "review_display_times";
    private static final String PREF_KEY_REVIEWED_FLAG = "reviewed_flag";
    private static final String PREF_KEY_REVIEW_FLOW_CHOICE = "review_flow_choice";

    /**
     * Stored final choices. The preference default, -1, means no choice has been saved yet.
     */
    public static final int REVIEW_FLOW_DIALOG_CHOICE_ALL_NO = 4;
    public static final int REVIEW_FLOW_DIALOG_CHOICE_FEEDBACK = 5;
    public static final int REVIEW_FLOW_DIALOG_CHOICE_REVIEW = 6;

    /**
     * Dialog steps: 0 is the opening question, RATE is the rate prompt and FEEDBACK is the
     * feedback prompt. reviewState is static, so the step reached carries over to any later dialog
     * in the same process.
     */
    private static final int REVIEW_STATE_RATE = 1;
    private static final int REVIEW_STATE_FEEDBACK = 2;
    private static int reviewState = 0;

    private static final String TAG = "ReviewModuleUtils";

    /**
     * Returns true only when no choice is saved, the prompt was never shown, the app has launched
     * at least 3 times and the reviewed flag is false. It then bumps the display count, so a
     * second call returns false. If a choice exists or the prompt was already shown, it resends
     * the reviewed state to the server instead. Any exception yields false.
     */
    public static boolean displayReviewModule() {
        boolean shouldDisplay = false;
        try{
            if(ReviewModuleUtils.getReviewFlowDialogChoice() != -1) {
                ReviewModuleUtils.updateReviewFlag();
            } else {
                int displayReviewTime = ReviewModuleUtils.getReviewDisplayTime();
                if (displayReviewTime > 0) {
                    ReviewModuleUtils.updateReviewFlag();
                } else {
                    UsageStatsUtils usageStatsUtils = UsageStatsUtils.getInstance();
                    if (usageStatsUtils.getPrefLaunchTimes() >= 3 && !ReviewModuleUtils.getReviewedFlag()) {
                        ReviewModuleUtils.increaseReviewDisplayTimes();
                        shouldDisplay = true;
                    }
                }
            }
        } catch(Exception e) {
            //suppress Exception here
        }
        return shouldDisplay;
    }

    /**
     * context must be an Activity, since it is cast to one. The dialog is skipped if that Activity
     * is finishing, but the shown event is tracked either way. The dialog is not cancelable, so
     * only a final choice dismisses it.
     */
    public static void showFlowDialog(Context context){
        final Dialog dialog = new Dialog(context, R.style.ReviewDialogTheme);
        View reviewView = View.inflate(context, R.layout.review_app_dialog, null);
        TextView reviewTitle = (TextView) reviewView.findViewById(R.id.review_title);
        reviewTitle.setText(context.getString(R.string.ask_for_enjoy));
        TextView btnYes = (TextView) reviewView.findViewById(R.id.btnYes);
        TextView btnNo = (TextView) reviewView.findViewById(R.id.btnNo);
        btnYes.setText(context.getString(R.string.yes));
        btnYes.setOnClickListener(new reviewYesButtonListener(context, dialog, reviewView));
        btnNo.setText(context.getString(R.string.no));
        btnNo.setOnClickListener(new reviewNoButtonListener(context, dialog, reviewView));
        dialog.setContentView(reviewView);
        dialog.setCancelable(false);
        if (!((Activity) context).isFinishing()) {
            dialog.show();
        }
        Properties props = new Properties();
        TrackingProvider.track("Shown Review Flow Dialog", props);
    }

    private static void increaseReviewDisplayTimes(){
        SharedPreferences preferences = EumakhApplication.getAppSharedPreferences();
        // Read-modify-write with apply(). For example, a stored 0 becomes 1, which makes
        // displayReviewModule return false on later calls.
        int prevDisplayTimes = preferences.getInt(PREF_KEY_REVIEW_DISPLAY_TIMES, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_KEY_REVIEW_DISPLAY_TIMES, prevDisplayTimes + 1);
        editor.apply();
    }

    public static int getReviewDisplayTime(){
        return EumakhApplication.getAppSharedPreferences().getInt(PREF_KEY_REVIEW_DISPLAY_TIMES, 0);
    }

    public static void saveReviewedFlag(boolean flag){
        SharedPreferences preferences = EumakhApplication.getAppSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_KEY_REVIEWED_FLAG, flag);
        editor.apply();
    }

    public static boolean getReviewedFlag(){
        return EumakhApplication.getAppSharedPreferences().getBoolean(PREF_KEY_REVIEWED_FLAG, false);
    }

    public static void saveReviewFlowChoice(int choice){
        SharedPreferences preferences = EumakhApplication.getAppSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_KEY_REVIEW_FLOW_CHOICE, choice);
        editor.apply();
    }

    public static int getReviewFlowDialogChoice(){
        return EumakhApplication.getAppSharedPreferences().getInt(PREF_KEY_REVIEW_FLOW_CHOICE, -1);
    }

    public static void goToPlayStore(Context context){
        String packageName = context.getPackageName();
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No store app to handle market:// links, open the web store page instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+packageName)));
        }
    }

    public static void sendFeedback(Context context) {
        ActionbarSettingsListAdapter.sendFeedback(context, ActionbarSettingsListAdapter.FROM_REVIEW_DIALOG);
    }

    /**
     * Pushes the reviewed state to the server, then tracks trackName with empty properties.
     */
    public static void report(String trackName){
        ReviewModuleUtils.updateReviewFlag();
        Properties props = new Properties();
        TrackingProvider.track(trackName, props);
    }

    /**
     * Posts reviewed=true on a new thread and saves the server's reviewed value locally. Any
     * network or JSON failure is only printed and leaves the local flag unchanged.
     */
    private static void updateReviewFlag(){
        Thread thread =  new Thread(){
            @Override
            public void run() {
                try {
                    EumakhApi eumakhApi = new EumakhApi();
                    String params = "reviewed=true";
                    boolean state =  eumakhApi.postUser(params).getJSONObject("user").getBoolean("reviewed");
                    ReviewModuleUtils.saveReviewedFlag(state);
                    Log.d(TAG, "update reviewed state:"+state);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        thread.start();
    }

    /**
     * Yes button. From the opening question it switches the dialog to the rate prompt. On the rate
     * prompt it saves REVIEW and opens the store. On the feedback prompt it saves FEEDBACK and
     * opens feedback. Each final branch dismisses the dialog before leaving it.
     */
    private static class reviewYesButtonListener implements View.OnClickListener {
        private Dialog dialog;
        private Context context;
        private TextView reviewTitle;
        private TextView btnYes;
        private TextView btnNo;
        /**
         * Loaded from the application context when the listener is constructed; each listener
         * holds its own pair.
         */
        private final Animation fadeIn = AnimationUtils.loadAnimation(EumakhApplication.getContext(), R.anim.fade_in);
        private final Animation fadeOut = AnimationUtils.loadAnimation(EumakhApplication.getContext(), R.anim.fade_out);

        public reviewYesButtonListener(Context context, Dialog dialog, View reviewView) {
            this.dialog = dialog;
            this.context = context;
            this.reviewTitle = (TextView) reviewView.findViewById(R.id.review_title);
            this.btnYes = (TextView) reviewView.findViewById(R.id.btnYes);
            this.btnNo = (TextView) reviewView.findViewById(R.id.btnNo);
        }

        @Override
        public void onClick(View v) {
            if(reviewTitle != null){
                if(reviewState == ReviewModuleUtils.REVIEW_STATE_RATE){
                    saveReviewFlowChoice(ReviewModuleUtils.REVIEW_FLOW_DIALOG_CHOICE_REVIEW);
                    ReviewModuleUtils.report("Clicked Review Flow Dialog Rate Button");
                    dialog.dismiss();
                    goToPlayStore(context);
                }else if(reviewState == ReviewModuleUtils.REVIEW_STATE_FEEDBACK){
                    saveReviewFlowChoice(ReviewModuleUtils.REVIEW_FLOW_DIALOG_CHOICE_FEEDBACK);
                    ReviewModuleUtils.report("Clicked Review Flow Dialog Feedback Button");
                    dialog.dismiss();
                    sendFeedback(context);
                }else{
                    // The title and button texts are swapped between the two animations. The step
                    // becomes RATE only after the views are updated, so the next Yes takes the
                    // store branch.
                    reviewTitle.startAnimation(fadeOut);
                    reviewTitle.setText(context.getString(R.string.ask_for_rate));
                    btnYes.setText(context.getString(R.string.review_app_short));
                    btnNo.setText(context.getString(R.string.later));
                    reviewTitle.startAnimation(fadeIn);
                    reviewState = ReviewModuleUtils.REVIEW_STATE_RATE;
                }
            }
        }
    }

    /**
     * No button. On the feedback prompt it saves ALL_NO and closes the dialog. From the opening
     * question or the rate prompt it switches to the feedback prompt. So Yes then No reaches the
     * feedback prompt, and No twice ends with ALL_NO.
     */
    private static class reviewNoButtonListener implements View.OnClickListener {
        private Dialog dialog;
        private Context context;
        private TextView reviewTitle;
        private TextView btnYes;
        private TextView btnNo;
        private final Animation fadeIn = AnimationUtils.loadAnimation(EumakhApplication.getContext(), R.anim.fade_in);
        private final Animation fadeOut = AnimationUtils.loadAnimation(EumakhApplication.getContext(), R.anim.fade_out);

        public reviewNoButtonListener(Context context, Dialog dialog, View reviewView) {
            this.dialog = dialog;
            this.context = context;
            this.reviewTitle = (TextView) reviewView.findViewById(R.id.review_title);
            this.btnYes = (TextView) reviewView.findViewById(R.id.btnYes);
            this.btnNo = (TextView) reviewView.findViewById(R.id.btnNo);
        }

        @Override
        public void onClick(View v) {
            if(reviewTitle != null){
                if(reviewState == ReviewModuleUtils.REVIEW_STATE_FEEDBACK){
                    saveReviewFlowChoice(ReviewModuleUtils.REVIEW_FLOW_DIALOG_CHOICE_ALL_NO);
                    ReviewModuleUtils.report("Clicked Review Flow Dialog Never Button");
                    dialog.dismiss();
                }else{
                    reviewTitle.startAnimation(fadeOut);
                    reviewTitle.setText(context.getString(R.string.ask_for_feedback));
                    btnYes.setText(context.getString(R.string.feedback_app_short));
                    btnNo.setText(context.getString(R.string.later));
                    reviewTitle.startAnimation(fadeIn);
                    reviewState = ReviewModuleUtils.REVIEW_STATE_FEEDBACK;
                }
            }
        }
    }
}
