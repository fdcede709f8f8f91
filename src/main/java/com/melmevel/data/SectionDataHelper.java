/*
 * Keeps the user's chosen news sections: it splits the language-specific list of section ids from
 * array resources into selected and unselected NewsSection lists, cached in static fields, and
 * stores the selected ids in shared preferences as numbered keys plus a count. The lists are built
 * lazily by loadSectionsFromRes, which reads the saved ids back, falls back to preselected
 * defaults when none remain, and saves the result. Subscribing and unsubscribing move one section
 * between the lists, save them, post an EventBus event and send the new selection to the backend
 * on a pool thread. Each id becomes a section by looking up a string resource named after it.
 */
package com.melmevel.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.melmevel.EumakhApplication;
import com.melmevel.api.EumakhApi;
import com.melmevel.events.SubscribedSectionEvent;
import com.melmevel.events.UnsubscribedSectionEvent;
import com.melmevel.model.NewsSection;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.utils.SettingsUtils;
import com.melmevel.utils.UserAccount;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SectionDataHelper {
    /**
     * Selected ids are stored by position under this prefix plus an index, with the count under
     * the size key. For example, two sections give "selected_news_section_0",
     * "selected_news_section_1" and a size of 2.
     */
    private static final String PREF_KEY_SELECTED_SECTIONS_PREFIX = "selected_news_section_";
    private static final String PREF_KEY_SELECTED_SECTIONS_SIZE = "selected_news_section_size";
    /**
     * Set to true by every save, whether or not the selection changed. getHasModifiedSections
     * reads it.
     */
    private static final String PREF_KEY_MODIFIED_SECTIONS = "modified_sections";

    /**
     * These fields are static, so every instance shares them, and each constructor call overwrites
     * the context and preferences.
     */
    private static SharedPreferences sharedPreferences;
    private static SectionDataHelper instance;
    private static Context context;

    private static List<NewsSection> selectedSections;
    private static List<NewsSection> unselectedSections;
    private static final String TAG = "SectionDataHelper";

    /**
     * The instance is created on first use with the application context, and later calls return
     * that same instance.
     */
    public static SectionDataHelper getInstance() {
        if (instance == null)
        {
            instance = new SectionDataHelper(EumakhApplication.getContext());
        }
        return instance;
    }

    public SectionDataHelper(Context context)
    {
        this.context = context;
        this.sharedPreferences = EumakhApplication.getAppSharedPreferences();
    }

    /**
     * With both lists cleared, the next getter rebuilds them from resources and preferences.
     */
    public void resetSections(){
        selectedSections = null;
        unselectedSections = null;
    }

    /**
     * A later getSelectedSections call still rebuilds both lists, because loadSectionsFromRes
     * replaces both.
     */
    public void resetSelectedSections(){
        selectedSections = null;
    }

    /**
     * A null argument changes nothing. Lists follow the resource array's order, not the
     * argument's, and ids absent from the array are dropped. Example: array [a, b, c] and argument
     * [c, a] give selected [a, c] and unselected [b], which are then saved.
     */
    public void setSelectedSections(List<String> selectedSectionIds){
        if (selectedSectionIds != null) {

            String arrayResName = "custom_filter_list_id_" + SettingsUtils.getInstance().getCurrentContentLanguage();
            int arrayResId = context.getResources().getIdentifier(arrayResName, "array", context.getApplicationInfo().packageName);
            String[] sectionIds = context.getResources().getStringArray(arrayResId);

            selectedSections = new ArrayList<>();
            unselectedSections = new ArrayList<>();

            for (int i = 0; i < sectionIds.length; i++) {
                NewsSection section = getSectionFromId(sectionIds[i]);
                // Sections with no name resource are left out of both lists.
                if (section == null) {
                    continue;
                }

                if (selectedSectionIds.contains(sectionIds[i])){
                    selectedSections.add(section);
                } else {
                    unselectedSections.add(section);
                }

            }

            saveSelectedToPref(selectedSections, unselectedSections);
        }
    }



    /**
     * Builds the lists lazily on the first call, or after a reset.
     */
    public List<NewsSection> getSelectedSections() {
        if (selectedSections == null) {
            loadSectionsFromRes();
        }

        return selectedSections;
    }


    public List<NewsSection> getUnselectedSections() {
        if (unselectedSections == null) {
            loadSectionsFromRes();
        }

        return unselectedSections;
    }

    /**
     * The id has hyphens turned into underscores and is prefixed with "category_", so
     * "top-stories" looks up the string resource "category_top_stories". If the resource is
     * missing, getIdentifier returns 0 and getString throws. That exception, or one from a null
     * id, is caught and gives null. The name is passed as both the second and third constructor
     * arguments.
     */
    public NewsSection getSectionFromId(String id){
        if (context == null) {
            return null;
        }

        NewsSection section = null;
        try {
            String postfix = "_"+id.replace("-", "_");
            String stringResName = "category"+postfix;
            int nameResId = context.getResources().getIdentifier(stringResName,
                    "string", context.getApplicationInfo().packageName);
            String sectionName = context.getString(nameResId);
            section = new NewsSection(id, sectionName, sectionName);
        }
        catch(Exception e){
            return null;
        }

        return section;
    }

    /**
     * Keeps the input order and skips ids that resolve to null, so the result may be shorter than
     * the input.
     */
    public List<NewsSection> getSectionsFromSectionIds(String[] sectionIds){
        List<NewsSection> newsSections = new ArrayList<>();
        for (int i = 0; i < sectionIds.length; i++) {
            NewsSection newsSection = getSectionFromId(sectionIds[i]);
            if (newsSection != null) {
                newsSections.add(newsSection);
            }

        }

        return newsSections;
    }


    /**
     * Rebuilds both lists every time and saves them, even if they are already loaded.
     */
    public void refresh(){
        loadSectionsFromRes();
    }


    /**
     * Any exception is only printed. In that case the save at the end is skipped, and the static
     * lists keep whatever had been built so far.
     */
    private void loadSectionsFromRes() {
        try {
            selectedSections = new ArrayList<>();
            unselectedSections = new ArrayList<>();

            String[] sectionIds = getAllSections();

                //start with every known section as unselected
                for (int i = 0; i < sectionIds.length; i++) {
                    // Every known section with a non-empty name starts unselected, with its
                    // subscribe flag cleared.
                    NewsSection section = getSectionFromId(sectionIds[i]);
                    if (section != null && !section.getName().equals("")) {
                        section.setSubscribe(false);
                        unselectedSections.add(section);
                    }
                }

                //first we check if the user has subscribed by projecting to the existing items
                ArrayList<String> selectedSectionIds = getSelectedSectionIds();
                // Saved ids are moved across in saved order, so the selected list follows
                // preference order rather than resource order. Example: saved [c, a] gives
                // selected [c, a].
                for (int i = 0; i < selectedSectionIds.size(); i++) {
                    String preselectedSectionId = selectedSectionIds.get(i);
                    for (int n = 0; n < unselectedSections.size(); n++) {
                        if (unselectedSections.get(n).getId().equals(preselectedSectionId)) {
                            NewsSection section = unselectedSections.get(n);
                            if (section != null && section.getName() != "") {
                                if (!selectedSections.contains(section)){
                                    selectedSections.add(section);
                                }
                                unselectedSections.remove(section);
                            }
                        }
                    }
                }

                //if there are no selected sections, we setup with app defaults. this could happen the first time user opens app.
                if (selectedSections.size() == 0) {
                    String[] preselectedSectionIds;
                    String contentLanguage = SettingsUtils.getInstance().getCurrentContentLanguage();

                    //try to get sections from the referrer-specific version of the array. if not found, then get from original array.
                    try {
                        // The referrer key and language are joined with no separator. If that
                        // array does not exist, getIdentifier returns 0 and getStringArray throws,
                        // so the catch falls back to the language-only array.
                        String arrayPreselectedResNameWithReferrer = "custom_filter_list_preselected_" + SettingsUtils.getInstance().getAppReferrerForeverKey() + contentLanguage;
                        int arrayPreselectedResId = context.getResources().getIdentifier(arrayPreselectedResNameWithReferrer, "array", context.getApplicationInfo().packageName);
                        preselectedSectionIds = context.getResources().getStringArray(arrayPreselectedResId);

                    }
                    catch(Exception e){
                        String arrayPreselectedResName = "custom_filter_list_preselected_" + contentLanguage;
                        int arrayPreselectedResId = context.getResources().getIdentifier(arrayPreselectedResName, "array", context.getApplicationInfo().packageName);
                        preselectedSectionIds = context.getResources().getStringArray(arrayPreselectedResId);
                    }

                    // Moves the defaults the same way as the saved ids above, so the selected
                    // order follows the defaults array.
                    for (int i = 0; i < preselectedSectionIds.length; i++) {
                        String preselectedSectionId = preselectedSectionIds[i];

                        for (int n = 0; n < unselectedSections.size(); n++) {
                            if (unselectedSections.get(n).getId().equals(preselectedSectionId)) {
                                NewsSection section = unselectedSections.get(n);

                                if (section.getName() != ""){
                                    if (!selectedSections.contains(section)){
                                        selectedSections.add(section);
                                    }
                                    unselectedSections.remove(section);
                                }
                            }
                        }

                    }
                }


            // The rebuilt lists are written back, which also sets the modified flag.
            saveSelectedToPref(selectedSections, unselectedSections);
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Replaces an "all" entry stored as the first selected section with "top-stories".
     */
    public void sectionFixes(){
        // This key is the prefix plus index 0, so only the first stored position is checked.
        if (this.sharedPreferences.getString("selected_news_section_0", "").equals("all")) {
            SharedPreferences.Editor editor = this.sharedPreferences.edit();
            editor.putString("selected_news_section_0", "top-stories");
            editor.commit();
        }
    }

    /**
     * Reads the stored count, then each numbered key. Null ids and ids missing from the current
     * language's array are dropped, so switching language can drop saved sections. A count of 0
     * returns an empty list without touching resources.
     */
    public ArrayList<String> getSelectedSectionIds(){
        ArrayList<String> ret = new ArrayList<>();

        int size = this.sharedPreferences.getInt(PREF_KEY_SELECTED_SECTIONS_SIZE, 0);
        if (size > 0) {
            String arrayResName = "custom_filter_list_id_" + SettingsUtils.getInstance().getCurrentContentLanguage();
            int arrayResId = context.getResources().getIdentifier(arrayResName, "array", context.getApplicationInfo().packageName);
            String[] allSections = context.getResources().getStringArray(arrayResId);

            for (int i = 0; i < size; i++) {
                String key = PREF_KEY_SELECTED_SECTIONS_PREFIX + i;
                String sectionId = this.sharedPreferences.getString(key, null);
                if (sectionId != null && Arrays.asList(allSections).contains(sectionId)) {
                    ret.add(sectionId);
                }
            }
        }

        Log.d(TAG, "getSelectedSectionIds, ids count="+ret.size());
        return ret;
    }

    /**
     * The passed lists become the cached lists themselves, not copies. Ids are written at indices
     * 0 to newSize-1.
     */
    public void saveSelectedToPref(List<NewsSection> lstSelected, List<NewsSection> lstUnselected){
        this.selectedSections = lstSelected;
        this.unselectedSections = lstUnselected;


        SharedPreferences.Editor editor = this.sharedPreferences.edit();

        int prevSize = this.sharedPreferences.getInt(PREF_KEY_SELECTED_SECTIONS_SIZE, 0);
        int newSize = selectedSections.size();

        editor.putInt(PREF_KEY_SELECTED_SECTIONS_SIZE, newSize);
        for (int i = 0; i < newSize; i++) {
            String key = PREF_KEY_SELECTED_SECTIONS_PREFIX + i;
            editor.putString(key, selectedSections.get(i).getId());
        }

        // Clears keys beyond the new count so they cannot be read later. Example: a previous size
        // of 5 and a new size of 3 remove indices 3 and 4.
        if (newSize < prevSize) {
            for (int i = newSize; i < prevSize; i++) {
                String key = PREF_KEY_SELECTED_SECTIONS_PREFIX + i;
                editor.remove(key);
            }
        }

        editor.putBoolean(PREF_KEY_MODIFIED_SECTIONS, true);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * Tells whether the selected sections have been saved or marked as modified.
     */
    public boolean getHasModifiedSections(){
        return this.sharedPreferences.getBoolean(PREF_KEY_MODIFIED_SECTIONS, false);
    }

    public void setHasModifiedSections(){
        // apply writes asynchronously, unlike the commit calls elsewhere in this class.
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putBoolean(PREF_KEY_MODIFIED_SECTIONS, true);
        editor.apply();
    }

    public boolean isSectionSubscribed(String sectionId) {
        // Calling the getter in the loop condition loads the lists before selectedSections is
        // indexed directly.
        for (int i = 0; i < getSelectedSections().size(); i++) {
            if (selectedSections.get(i).getId().equals(sectionId)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when the id is not in the unselected list, whether unknown or already
     * selected. If several entries match, the last one wins.
     */
    public boolean subscribeSection(String sectionId){
        NewsSection result = null;

        for (int i = 0; i < getUnselectedSections().size(); i++) {
            if (this.unselectedSections.get(i).getId().equals(sectionId)) {
                result = this.unselectedSections.get(i);
            }
        }

        if (result == null) {
            return false;
        }

        //only subscribe if not subscribed already
        if (this.selectedSections.indexOf(result) == -1){
            this.selectedSections.add(result);
            this.unselectedSections.remove(result);
            saveSelectedToPref(this.selectedSections, this.unselectedSections);
            Log.d(TAG, "Subscribed user to "+sectionId);
            EventBus.getDefault().post(new SubscribedSectionEvent(sectionId));
            updateBackendSectionChange();
        }

        return true;
    }

    /**
     * Mirrors subscribeSection: false when the id is not selected. The removed section goes to the
     * end of the unselected list.
     */
    public boolean unsubscribeSection(String sectionId){
        NewsSection result = null;

        for (int i = 0; i < getSelectedSections().size(); i++) {
            if (this.selectedSections.get(i).getId().equals(sectionId)) {
                result = this.selectedSections.get(i);
            }
        }

        if (result == null) {
            return false;
        }

        if (this.selectedSections.indexOf(result) > -1){
            this.selectedSections.remove(result);
            this.unselectedSections.add(result);
            saveSelectedToPref(this.selectedSections, this.unselectedSections);
            Log.d(TAG, "Unsubscribed user from "+sectionId);
            EventBus.getDefault().post(new UnsubscribedSectionEvent(sectionId));
            updateBackendSectionChange();
        }

        return true;
    }

    /**
     * Removes the stored selected section ids.
     */
    public void resetSectionPreferences(){
        // The size key and modified flag are kept. A later getSelectedSectionIds still reads the
        // old count but finds null at every key, so it returns an empty list and the next load
        // falls back to defaults.
        int size = this.sharedPreferences.getInt(PREF_KEY_SELECTED_SECTIONS_SIZE, 0);
        if (size > 0){
            SharedPreferences.Editor editor = this.sharedPreferences.edit();
            for (int i = 0; i < size; i++) {
                String key = PREF_KEY_SELECTED_SECTIONS_PREFIX + i;
                editor.remove(key);
            }
            editor.commit();
        }
    }


    public void updateBackendSectionChange(){

        // The request body is built from the selected list at the moment the task runs, not when
        // it was queued.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder();
                sb.append("categories=");


                //the first selected section is skipped
                for (int i = 1; i < getSelectedSections().size(); i++){
                    sb.append(getSelectedSections().get(i).getId());
                    if (i != getSelectedSections().size() -1){
                        sb.append(",");
                    }
                }

                String params = sb.toString();
                String referrerKey = SettingsUtils.getInstance().getAppReferrerForeverKey();
                params += "&experiments="+referrerKey;

                try {

                    JSONObject responseJson = new EumakhApi().postUser(params);

                    Log.d(TAG, "change sections to this: " + params + ", response" + responseJson);

                    // A response with no "user" object throws, and the exception is caught below.
                    // When present, suggest_subscribes is joined with commas and passed to
                    // UserAccount.
                    JSONObject userObj = responseJson.getJSONObject("user");
                    if (userObj.has("suggest_subscribes")) {
                        List<String> list = new ArrayList<String>();
                        JSONArray arr = userObj.getJSONArray("suggest_subscribes");
                        for (int i = 0; i < arr.length(); i++) {
                            list.add(arr.getString(i));
                        }
                        String suggestSubscribes = TextUtils.join(",", list);

                        Log.d("CategoryActivity", "suggest subscribes=" + suggestSubscribes);
                        UserAccount.getInstance().updateUserSuggestSubscribes(suggestSubscribes);
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        };

        // Runs the request on the API thread pool, so the caller returns at once and failures are
        // only logged.
        ThreadPoolManager.startApiRequestTask(run);

    }



    public String[] getAllSections() {
        String arrayResName = "custom_filter_list_id_" + SettingsUtils.getInstance().getCurrentContentLanguage();
        int arrayResId = context.getResources().getIdentifier(arrayResName, "array", context.getApplicationInfo().packageName);
        // A missing array for the current language makes getIdentifier return 0 and getStringArray
        // throw. Callers get that exception unless they catch it.
        return context.getResources().getStringArray(arrayResId);
    }

    /**
     * Unlike getSectionsFromSectionIds, ids that do not resolve add a null entry, so the result
     * has one element per resource id.
     */
    public List<NewsSection> getAllNewsSections(){
        String[] sections = getAllSections();
        List<NewsSection> list = new ArrayList<>();
        for(String section : sections){
            list.add(getSectionFromId(section));
        }
        return list;
    }
}
