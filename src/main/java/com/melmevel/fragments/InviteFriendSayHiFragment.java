/*
 * Reads the device's e-mail contacts, asks the server which of those addresses belong to existing
 * users, and lists the matches, all preselected, so the user can send them a greeting.
 * onCreateView builds the views and starts LoadEmailListTask. The task's background step queries
 * the contacts and posts them to the server. Its onPostExecute then fills sayHiItems and
 * selectedItems on the main thread and either refreshes the list or sends WelcomeActivity to the
 * e-mail invite page. Tapping an item toggles it in selectedItems, and the invite button posts the
 * selected addresses from a worker thread; sayHiHandler then moves the welcome flow on.
 */
package com.melmevel.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melmevel.EumakhApplication;
import com.melmevel.R;
import com.melmevel.activity.WelcomeActivity;
import com.melmevel.adapters.ShareFriendsAdapter;
import com.melmevel.adapters.WelcomePagerAdapter;
import com.melmevel.api.EumakhApi;
import com.melmevel.api.TrackingProvider;
import com.melmevel.model.ShareFriendItem;
import com.melmevel.widget.EmptyLayout;
import com.segment.analytics.Properties;
import com.splunk.mint.Mint;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class InviteFriendSayHiFragment extends Fragment {

    /**
     * Set to the most recently created fragment in onCreate; getInstance returns null until one
     * has been created.
     */
    private static InviteFriendSayHiFragment instance;

    private final static int MESSAGE_SAY_HI = 1;
    /**
     * The adapter is built on this same list, so it is cleared and refilled in place rather than
     * replaced, or the adapter would keep showing the old list.
     */
    public ArrayList<ShareFriendItem> sayHiItems = new ArrayList<ShareFriendItem>();
    /**
     * The friends who will be greeted: it starts as every match, list taps change it, and
     * sayHiByEmail reads it from its worker thread.
     */
    private ArrayList<ShareFriendItem> selectedItems = new ArrayList<ShareFriendItem>();

    private LinearLayout loadingLayout;
    private SmoothProgressBar progressBar;

    private TextView txtDesc;

    private TextView btnLater;
    private TextView btnInvite;

    private ListView mSayHiList;

    private EmptyLayout emptyView;

    private ShareFriendsAdapter listAdapter;

    private LoadEmailListTask loadEmailList;

    public static InviteFriendSayHiFragment getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Properties props = new Properties();
        props.put("referrer", "first time flow");
        TrackingProvider.track("Shown Say Hi To Friends Page", props);

        // Stored so other code can reach this fragment through getInstance.
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        View view = inflater.inflate(R.layout.invite_friends_say_hi, null);

        loadingLayout = (LinearLayout) view.findViewById(R.id.loadingPage);

        progressBar = (SmoothProgressBar) view.findViewById(R.id.progressBar);

        txtDesc = (TextView) view.findViewById(R.id.invite_friends_desc);

        emptyView = (EmptyLayout) view.findViewById(R.id.emptyLayout);
        // Set up but hidden; refresh shows it only once the adapter holds zero items.
        emptyView.setupEmptyLayout(EmptyLayout.EMPTY_TYPE_BROKEN, "", null);
        emptyView.setVisibility(View.GONE);

        btnLater = (TextView) view.findViewById(R.id.btnLater);
        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WelcomeActivity)getActivity()).nextPage();
            }
        });

        btnInvite = (TextView) view.findViewById(R.id.btnInvite);
        btnInvite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                sayHiByEmail();

            }
        });

        mSayHiList = (ListView) view.findViewById(R.id.say_hi_list);
        mSayHiList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mSayHiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ShareFriendItem item = (ShareFriendItem) listAdapter.getItem(position);
                // Selection lives on the item and is mirrored in selectedItems; for example,
                // tapping a selected item clears its flag and then removes it from the list, so
                // the two stay in step.
                item.setSelected(!item.isSelected());

                if (item.isSelected()) {
                    selectedItems.add(item);
                } else {
                    selectedItems.remove(item);
                }

                InviteFriendSayHiFragment.this.refresh();
            }
        });

        listAdapter = new ShareFriendsAdapter(getActivity(), sayHiItems);
        mSayHiList.setAdapter(listAdapter);

        // A new contact load starts each time the view is created; the task fills sayHiItems,
        // which the adapter wired just above then displays.
        loadEmailList = new LoadEmailListTask();
        loadEmailList.execute();

        return view;
    }

    /**
     * Checks visibility first so that a second call does not restart the progress animation.
     */
    private void progressStart() {
        if (progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.progressiveStart();
        }
    }

    private void progressStop() {

        // Posted to a Handler so the hiding runs after the current message on the looper of the
        // calling thread; the slide-out animation needs an attached activity to load, but the
        // loading layout is hidden either way.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                if (progressBar.getVisibility() != View.INVISIBLE) {
                    progressBar.setVisibility(View.INVISIBLE);
                    progressBar.progressiveStop();
                }

                if(getActivity() != null) {
                    loadingLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_to_bottom));
                }

                loadingLayout.setVisibility(View.GONE);

            }
        });
    }

    /**
     * Redraws the list; when the adapter holds no items, it shows emptyView and registers it as
     * the list's empty view.
     */
    private void refresh() {

        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }

        if (listAdapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            mSayHiList.setEmptyView(emptyView);
        }
    }

    /**
     * Get Email List
     */
    private ArrayList<ShareFriendItem> loadEmailList() {

        // Queries the e-mail rows of the contacts provider, most contacted first and then by
        // display name in locale order.
        Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;

        String[] projection =
                {
                        ContactsContract.CommonDataKinds.Email._ID,
                        ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Email.PHOTO_ID,
                        ContactsContract.CommonDataKinds.Email.DATA,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID
                };

        // Skips rows whose address is the empty string.
        String selection = ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''";
        String sortOrder = ContactsContract.CommonDataKinds.Email.TIMES_CONTACTED + " DESC, "
                + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

        Cursor cursor = EumakhApplication.getContext().getContentResolver()
                .query(uri, projection, selection, null, sortOrder);

        try {

            ArrayList<ShareFriendItem> lstEmail = new ArrayList<ShareFriendItem>();
            HashSet<String> lstEmailHS = new HashSet<String>();

            while (cursor.moveToNext()) {
                // 0: ID
                // 1: DISPLAY_NAME
                // 2: PHOTO_ID
                // 3: DATA
                // 4: CONTACT_ID

                long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID));

                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                ShareFriendItem item = new ShareFriendItem();
                item.setId(String.valueOf(id));
                item.setName(name);
                item.setPhotoType("type_uri");

                if (lstEmailHS.add(email.toLowerCase())) {
                    item.setEmail(email);
                }

                lstEmail.add(item);
            }

            // Returns the list, possibly empty; the finally block closes the cursor on both the
            // success and the exception path.
            return lstEmail;

        } catch (Exception e) {
            e.printStackTrace();

            Mint.logException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Reached only after an exception; iterating this null result fails inside the task's try,
        // which leaves found empty.
        return null;
    }

    /**
     * Background work lives in doInBackground, and results collect in found. They are copied into
     * the adapter's lists only in onPostExecute, on the main thread.
     */
    private class LoadEmailListTask extends AsyncTask<Void, Void, Void> {
        /** The friends found; the lists the adapter shows change on the main thread alone. */
        private final ArrayList<ShareFriendItem> found = new ArrayList<ShareFriendItem>();

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // doInBackground runs off the main thread, so the loading views are changed
                // through runOnUiThread; this is skipped when the fragment has no activity.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            loadingLayout.setVisibility(View.VISIBLE);
                            progressStart();
                        }
                    });
                }

                ArrayList<ShareFriendItem> loadFriendEmails = loadEmailList();

                String allEmails = "";
                for (ShareFriendItem item : loadFriendEmails) {
                    // a repeated address has no e-mail of its own
                    if (item.getEmail() != null) {
                        allEmails += item.getEmail() + ",";
                    }
                }

                if (allEmails.length() > 0) {
                    allEmails = allEmails.substring(0, allEmails.length() - 1);
                }

                EumakhApi eumakhApi = new EumakhApi();
                String requestParams = "emails=" + allEmails;

                // Any failure from here on, such as a network error or a missing "exists" key, is
                // caught below and leaves found holding whatever was added so far.
                JSONObject jsonData = eumakhApi.postUserContact(requestParams);

                // Parsing JSON to Entity
                JSONArray arrSayHi = jsonData.getJSONArray("exists");

                ArrayList<String> tempSayHi = new ArrayList<String>();

                for(int i=0; i < arrSayHi.length(); i++) {
                    tempSayHi.add(arrSayHi.getString(i));
                }

                // Every contact is flagged selected, but only those whose address string exactly
                // matches an entry in the server's "exists" array are added to found; the match is
                // case-sensitive.
                for (ShareFriendItem item : loadFriendEmails) {

                    item.setSelected(true);
                    // Add to listview
                    if(tempSayHi.contains(item.getEmail())) {
                        found.add(item);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread, so the lists the adapter reads are replaced here; both get
            // the same matches, which is why every found friend starts out selected.
            sayHiItems.clear();
            selectedItems.clear();
            sayHiItems.addAll(found);
            selectedItems.addAll(found);

            try {
                Log.d("Say Hi", "Say Hi Friends:" + sayHiItems.size());

                // With no matches the flow jumps to the e-mail invite page instead of showing an
                // empty list.
                if (sayHiItems != null && sayHiItems.size() > 0) {
                    // getResources needs the fragment to be attached; the description string is
                    // formatted with the match count, for example 3.
                    if(isAdded()) {
                        String installFriends = String.format(getResources().getString(R.string.invite_friends_desc_say_hi), sayHiItems.size());

                        txtDesc.setText(installFriends);
                        txtDesc.setVisibility(View.VISIBLE);
                    }
                    else {
                        txtDesc.setVisibility(View.GONE);
                    }

                    refresh();
                } else {
                    ((WelcomeActivity)getActivity()).runPage(WelcomePagerAdapter.PAGER_INDEX_INVITE_FRIENDS_BY_EMAIL, false);
                }

                // Hides the loading views only if the background step managed to show them.
                if (progressBar != null && loadingLayout.getVisibility() == View.VISIBLE) {
                    progressStop();
                }
            } catch (Exception ex) {
                Mint.logException(ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * With at least one selected friend, posts their addresses with type say_hi from a new thread;
     * with none selected, it just moves the welcome flow to the next page.
     */
    private void sayHiByEmail() {

        if(selectedItems.size() > 0) {

            Thread thread = new Thread() {

                @Override
                public void run() {
                    try {

                        String emails = "";

                        for (ShareFriendItem item : selectedItems) {
                            emails += item.getEmail() + ",";
                        }

                        if (emails.length() > 0) {
                            emails = emails.substring(0, emails.length() - 1);
                        }

                        EumakhApi eumakhApi = new EumakhApi();
                        String params = "type=say_hi&emails=" + emails;
                        JSONObject jsonData = eumakhApi.postUserInvite(params);

                        // Parsing JSON to Entity
                        String message = jsonData.getString("msg");

                        // The tracking event is sent only after a response that carries a "msg"
                        // field.
                        sayHiTracking();

                        // Success and failure both send MESSAGE_SAY_HI, carrying either the
                        // message string or the exception, so the handler moves the flow on either
                        // way.
                        sayHiHandler.sendMessage(sayHiHandler.obtainMessage(MESSAGE_SAY_HI, message));
                    } catch (Exception e) {
                        e.printStackTrace();

                        sayHiHandler.sendMessage(sayHiHandler.obtainMessage(MESSAGE_SAY_HI, e));
                    }
                }
            };

            thread.start();
        }
        else {
            ((WelcomeActivity)getActivity()).nextPage();
        }
    }

    // Create a handler for updating the say hi.
    private final Handler sayHiHandler = new Handler() {
        // The Handler is bound to the looper of the thread that constructs the fragment, so the
        // page change runs there rather than on the worker thread.
        @Override
        public void handleMessage(Message msg) {

            // Drops messages that arrive after the fragment is detached, since getActivity would
            // then return no WelcomeActivity to advance.
            if (msg == null || !isAdded())
                return;

            switch (msg.what) {

                case MESSAGE_SAY_HI: {
                    ((WelcomeActivity)getActivity()).nextPage();
                }
                break;
           }
        }
    };

    /**
     * Reports how many friends matched and how many were greeted; it is called from the sending
     * thread.
     */
    private void sayHiTracking() {
        Properties props = new Properties();
        props.put("installed", sayHiItems.size());
        props.put("sent", selectedItems.size());
        props.put("referrer", "first time flow");
        TrackingProvider.track("Say Hi To Friends", props);
    }
}
