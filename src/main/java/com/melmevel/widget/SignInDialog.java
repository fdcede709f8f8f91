/*
 * Untitled, full-width dialog with Google and Facebook sign-in buttons. onCreate inflates the
 * sign-in layout and connects each button to a static SignInActivity method. Each call passes the
 * dialog's context, a source label and a runnable that dismisses this dialog. SignInActivity
 * decides whether and when that runnable runs.
 */
package com.melmevel.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.melmevel.R;
import com.melmevel.activity.SignInActivity;

public class SignInDialog extends Dialog {

    /**
     * The click handlers cast this to Activity, so the dialog must be built with an Activity
     * context, or a click throws ClassCastException.
     */
    private Context context;

    public SignInDialog(Context context) {
        super(context);
        this.context = context;
    }

    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sign_in_activity);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button googleLoginBt = (Button) findViewById(R.id.google_login_bt);
        googleLoginBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignInActivity.signInWithGoogle((Activity) context, "sign in dialog", dismissRunnable);
            }
        });
        Button facebookLoginBt = (Button) findViewById(R.id.facebook_login_bt);
        facebookLoginBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignInActivity.signInWithFacebook((Activity) context, "sign in dialog", dismissRunnable);
            }
        });
    }


}
