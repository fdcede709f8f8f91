/*
 * Holds the signed-in user's profile in a lazily created singleton whose fields mirror string
 * entries in a private preferences file named by a string resource. The constructor loads those
 * fields once. saveUserInfo writes all three chat fields at once with apply, while each update*
 * method commits one field and changes memory only on success. getUserGoogleAccount picks a Google
 * account on the device, directly when there is one or through a dialog when there are several,
 * then saves its email and asks a live CategoryActivity to rerun email-dependent work. A null user
 * id means signed out, which checkUserAccountValid uses to send the user to sign-in.
 */
package com.melmevel.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.melmevel.EumakhApplication;
import com.melmevel.R;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.activity.SignInActivity;

import java.util.UUID;

public class UserAccount {

    public static final String PREF_KEY_CHAT_USER_ID = "chat_user_id";
    public static final String PREF_KEY_CHAT_USER_NAME = "chat_user_name";
    public static final String PREF_KEY_CHAT_USER_AVATAR = "chat_user_avatar";
    public static final String PREF_KEY_USER_EMAIL = "user_email";
    public static final String PREF_KEY_SUGGEST_SUBSCRIBES = "suggest_subscribes";
    public static final String PREF_KEY_ANONYMOUS_ID = "anonymous_id";

    /**
     * Kept in memory only and never written to preferences, so it is null in a new process until
     * setGoogleAccount runs.
     */
    private Account account;
    private String userId;
    private String userName;
    private String userAvatar;
    private String userEmail;
    private String userSuggestSubscribes;

    private String anonymousId;

    private AccountManager accountManager;

    private static UserAccount instance;

    /**
     * A failure while reading is printed and leaves the remaining fields null rather than failing
     * construction.
     */
    private UserAccount() {
        try {
            SharedPreferences sharedPreferences = getUserPrefs();
            userId = sharedPreferences.getString(PREF_KEY_CHAT_USER_ID, null);
            userName = sharedPreferences.getString(PREF_KEY_CHAT_USER_NAME, null);
            userAvatar = sharedPreferences.getString(PREF_KEY_CHAT_USER_AVATAR, null);
            userEmail = sharedPreferences.getString(PREF_KEY_USER_EMAIL, null);
            userSuggestSubscribes = sharedPreferences.getString(PREF_KEY_SUGGEST_SUBSCRIBES, null);
            anonymousId = sharedPreferences.getString(PREF_KEY_ANONYMOUS_ID, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static UserAccount getInstance() {
        if (instance == null) {
            instance = new UserAccount();
        }
        return instance;
    }

    /**
     * The file name comes from R.string.preference_file_name on each call, so every read and write
     * here uses the same file that getUserSignupDate reads.
     */
    private SharedPreferences getUserPrefs() {
        Context context = EumakhApplication.getContext();
        return context.getSharedPreferences(
                context.getString(R.string.preference_file_name), Context.MODE_PRIVATE);
    }

    public void getUserGoogleAccount(Context context) {
        // Index i of emailAddresses matches accounts[i]; the confirm handler relies on this to
        // pair the chosen email with its account.
        final Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        final CharSequence[] emailAddresses = new CharSequence[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            emailAddresses[i] = accounts[i].name;
        }

        // With no Google account, nothing is saved and the callback does not run.
        if (emailAddresses.length == 0) {
            return;
        }

        if (emailAddresses.length == 1) {
            setGoogleAccount(accounts[0]);
            gotUserEmailCallback((String) emailAddresses[0]);
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.email_select));
            // Not cancelable and only a confirm button, so the dialog closes only through confirm.
            builder.setCancelable(false);

            // Item 0 starts checked; with a null listener a tap only moves the check, and the
            // choice is read when confirm is pressed.
            builder.setSingleChoiceItems(emailAddresses, 0, null)
                    .setPositiveButton(context.getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    AlertDialog dialog2 = (AlertDialog) dialog;
                                    int position = dialog2.getListView().getCheckedItemPosition();
                                    // getCheckedItemPosition gives -1 when nothing is checked, and
                                    // then nothing is saved.
                                    if (position >= 0) {
                                        setGoogleAccount(accounts[position]);
                                        gotUserEmailCallback((String) emailAddresses[position]);
                                    }
                                }
                            });

            builder.show();
        }
    }

    /**
     * Saves the email first, then, only if a CategoryActivity instance exists, sets its
     * checkSectionChange flag before calling runUserEmailRelatedTasks.
     */
    private void gotUserEmailCallback(String email) {
        updateUserEmail(email);
        if (CategoryActivity.getInstance() != null) {
            CategoryActivity.getInstance().checkSectionChange = true;
            CategoryActivity.getInstance().runUserEmailRelatedTasks();
        }
    }

    /**
     * Returns true when a user id is loaded; otherwise it starts SignInActivity with the referer
     * extra and returns false, so callers go on only on true.
     */
    public boolean checkUserAccountValid(Context context, String referer) {
        if (UserAccount.getInstance().getUserId() == null) {
            Intent intent = new Intent(context, SignInActivity.class);
            intent.putExtra("EXTRA_SIGNIN_REFERER", referer);
            context.startActivity(intent);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Both button handlers are empty, so either button just dismisses the dialog.
     */
    public void popUpSignInDialog(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.sign_in_with_google))
                .setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked OK */
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked Cancel */
                    }
                }).show();
    }

    public void setGoogleAccount(Account acnt) {
        account = acnt;
    }

    public Account getGoogleAccount() {
        return account;
    }

    /**
     * apply writes in the background, but the fields are set right away, so getters see the new
     * values before the write finishes.
     */
    public void saveUserInfo(String id, String name, String avatar) {
        SharedPreferences userPrefs = getUserPrefs();
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putString(PREF_KEY_CHAT_USER_ID, id);
        editor.putString(PREF_KEY_CHAT_USER_NAME, name);
        editor.putString(PREF_KEY_CHAT_USER_AVATAR, avatar);
        editor.apply();

        userId = id;
        userName = name;
        userAvatar = avatar;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserSuggestSubscribes() {
        return userSuggestSubscribes;
    }

    /**
     * Looks in three places: the cached field, then preferences, then a new random UUID saved with
     * commit, so once stored the same id is returned after restarts.
     */
    public String getAnonymousId() {
        if (anonymousId == null) {
            SharedPreferences userPrefs = getUserPrefs();
            anonymousId = userPrefs.getString(PREF_KEY_ANONYMOUS_ID, null);
            if (anonymousId == null) {
                anonymousId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = userPrefs.edit();
                editor.putString(PREF_KEY_ANONYMOUS_ID, anonymousId);
                editor.commit();
            }
        }
        return anonymousId;
    }

    /**
     * Static and uncached: each call reads "userSignupDate" from the same preferences file and
     * returns null if it is absent.
     */
    public static String getUserSignupDate() {
        Context context = EumakhApplication.getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getString(R.string.preference_file_name), Context.MODE_PRIVATE);
        return sharedPreferences.getString("userSignupDate", null);
    }

    /**
     * commit reports whether the write reached storage; the field changes only on true, so memory
     * and preferences stay in step after a failure.
     */
    public boolean updateUserName(String name) {
        SharedPreferences userPrefs = getUserPrefs();
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putString(PREF_KEY_CHAT_USER_NAME, name);
        boolean succ = editor.commit();
        if (succ) {
            userName = name;
        }
        return succ;
    }

    public boolean updateUserAvatar(String url) {
        SharedPreferences userPrefs = getUserPrefs();
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putString(PREF_KEY_CHAT_USER_AVATAR, url);
        boolean succ = editor.commit();
        if (succ) {
            userAvatar = url;
        }
        return succ;
    }

    public boolean updateUserEmail(String email) {
        SharedPreferences userPrefs = getUserPrefs();
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putString(PREF_KEY_USER_EMAIL, email);
        boolean succ = editor.commit();
        if (succ) {
            userEmail = email;
        }
        return succ;
    }

    public boolean updateUserSuggestSubscribes(String suggestSubscribes) {
        SharedPreferences userPrefs = getUserPrefs();
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putString(PREF_KEY_SUGGEST_SUBSCRIBES, suggestSubscribes);
        boolean succ = editor.commit();
        if (succ) {
            userSuggestSubscribes = suggestSubscribes;
        }
        return succ;
    }

}
