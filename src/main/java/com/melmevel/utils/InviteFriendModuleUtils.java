/*
 * Decides whether the invite-friends prompt may appear, and shows it. The user's answer is stored
 * in the app's shared preferences under one key. displayInviteModule reads that key, and
 * showFlowDialog builds the prompt and writes the answer through saveInviteDialogChoice when a
 * button is pressed. Each choice also sends a tracking event. Once any answer is stored,
 * displayInviteModule no longer offers the prompt.
 */
package com.melmevel.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.melmevel.EumakhApplication;
import com.melmevel.R;
import com.melmevel.api.TrackingProvider;
import com.segment.analytics.Properties;

public class InviteFriendModuleUtils {

    /**
     * Stored values for the answer. Both count as answered, so either one stops
     * displayInviteModule from returning true.
     */
    public static final int INVITE_DIALOG_CHOICE_INVITE = 0;
    public static final int INVITE_DIALOG_CHOICE_LATER = 1;

    private static final String TAG = InviteFriendModuleUtils.class.getSimpleName();
    private static final String PREF_KEY_INVITE_CHOICE = "invite_dialog_choice";

    /**
     * Determine whether show invite dialog, for the first time display it, for the later time won't display
     *
     * @return if display invite dialog, then return true, otherwise false.
     */
    public static boolean displayInviteModule(){
        // -1 is the default returned when the key has never been written, meaning no answer has
        // been saved yet.
        int choice = EumakhApplication.getAppSharedPreferences().getInt(PREF_KEY_INVITE_CHOICE, -1);
        return choice == -1;
    }


    /**
     * Show the flow dialog.
     *
     * @param context the context of use.
     */
    public static void showFlowDialog(final Context context) {

        // Reuses the review-dialog layout and style with the invite title and button texts. The
        // dialog cannot be cancelled, so it closes only through one of its two buttons, and each
        // button saves its choice before dismissing.
        final Dialog dialog = new Dialog(context, R.style.ReviewDialogTheme);
        View reviewView = View.inflate(context, R.layout.review_app_dialog, null);
        TextView reviewTitle = (TextView) reviewView.findViewById(R.id.review_title);
        reviewTitle.setText(context.getString(R.string.ask_for_invite));

        TextView btnYes = (TextView) reviewView.findViewById(R.id.btnYes);
        TextView btnNo = (TextView) reviewView.findViewById(R.id.btnNo);

        btnYes.setText(context.getString(R.string.dialog_invite));
        btnNo.setText(context.getString(R.string.dialog_later));

        btnNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                saveInviteDialogChoice(INVITE_DIALOG_CHOICE_LATER);
                dialog.dismiss();
                report("Clicked Invite Friends Dialog Later Button");
            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The invite share starts before the choice is saved and before the dialog is
                // dismissed.
                inviteFriends(context);
                saveInviteDialogChoice(INVITE_DIALOG_CHOICE_INVITE);
                dialog.dismiss();
                report("Clicked Invite Friends Dialog Invite Button");
            }
        });

        dialog.setContentView(reviewView);
        dialog.setCancelable(false);
        dialog.show();

        Properties props = new Properties();
        // Sent each time the dialog is shown, with empty properties.
        TrackingProvider.track("View Invite Friends Dialog", props);
    }

    private static void inviteFriends(Context context){
        InviteFriendUtils.SharedApp("invite after reviewed", "email", null);
    }

    /**
     * Saved invite friend dialog's answer
     *
     * @param choice the user's answer
     */
    public static void saveInviteDialogChoice(int choice) {
        SharedPreferences preferences = EumakhApplication.getAppSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_KEY_INVITE_CHOICE, choice);
        // commit writes synchronously and returns whether it succeeded; that result is ignored
        // here.
        editor.commit();
    }

    private static void report(String trackName){
        Properties props = new Properties();
        TrackingProvider.track(trackName, props);
    }

}
