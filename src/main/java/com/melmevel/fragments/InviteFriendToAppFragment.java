/*
 * Onboarding page that asks the user to invite friends from their contacts, and ends the welcome
 * flow once five invites have been counted. The invite button hands off to InviteFriendUtils. On
 * each resume, the page adds sharedFriends from ShareByContactFragment's current instance to a
 * running total, then either posts a ShareCompleteEvent or relabels the button with how many
 * invites remain. The fragment stays registered on the default EventBus from onCreate to
 * onDestroy, so it receives that event itself in onEvent and ends the welcome pages.
 */
package com.melmevel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmevel.R;
import com.melmevel.activity.WelcomeActivity;
import com.melmevel.events.ShareCompleteEvent;
import com.melmevel.utils.InviteFriendUtils;

import de.greenrobot.event.EventBus;

public class InviteFriendToAppFragment extends Fragment {

    private static InviteFriendToAppFragment instance;

    private TextView btnInvite;

    private TextView btnLater;

    /**
     * Running total across resumes; every resume adds the other fragment's current sharedFriends
     * value, so a count of 2 read on two resumes gives 4.
     */
    private int cur_invites;

    public static InviteFriendToAppFragment getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);

        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        ShareByContactFragment fragment = ShareByContactFragment.getInstance();
        if(fragment != null) {
            int invites = fragment.sharedFriends;

            cur_invites += invites;

            // For example, a total of 3 shows the remaining-count text with "2", a total of 0
            // shows the invite-now text, and 5 or more posts the event.
            if(cur_invites >= 5) {
                EventBus.getDefault().post(new ShareCompleteEvent());
            } else {
                if(cur_invites > 0 && cur_invites < 5) {
                    String friendLeft = String.format(getResources().getString(R.string.invite_friends_left), String.valueOf(5-cur_invites));
                    btnInvite.setText(friendLeft);
                }
                else {
                    btnInvite.setText(getString(R.string.invite_friends_now));
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        View view = inflater.inflate(R.layout.invite_friends, null);

        btnLater = (TextView) view.findViewById(R.id.btnLater);
        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WelcomeActivity)getActivity()).nextPage();

                // Skipping this page also marks InviteFriendAgainFragment as shown, if one exists.
                if(InviteFriendAgainFragment.getInstance() != null) {
                    InviteFriendAgainFragment.getInstance().isShown = true;
                }
            }
        });

        ImageView adImage = (ImageView) view.findViewById(R.id.invite_friends_image);
        TextView titleText = (TextView) view.findViewById(R.id.invite_friends_title);
        TextView descText = (TextView) view.findViewById(R.id.invite_friends_desc);

        adImage.setImageDrawable(getResources().getDrawable(R.drawable.welcome_invite));
        titleText.setText(getResources().getString(R.string.invite_friends_title));
        descText.setText(getResources().getString(R.string.invite_friends_desc));

        btnInvite = (TextView) view.findViewById(R.id.btnInvite);
        btnInvite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                inviteByContact("first time flow");
            }
        });

        return view;
    }

    public void inviteByContact(String referrer) {
        // The "contact" channel goes with the referrer passed by the caller; the button passes
        // "first time flow".
        InviteFriendUtils.SharedApp(referrer, "contact", null);
    }

    /**
     * EventBus calls this method by its onEvent name for every posted ShareCompleteEvent while the
     * fragment is registered.
     */
    public void onEvent(ShareCompleteEvent event) {
        ((WelcomeActivity)getActivity()).endPage();

    }
}
