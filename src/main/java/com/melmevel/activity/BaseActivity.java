/*
 * Base activity that, while resumed, listens for broadcasts carrying the ACTION string. It answers
 * each one by showing the language settings dialog and clearing the selected sections. The
 * receiver is created lazily once and then reused, registered in every onResume and unregistered
 * in onPause, so only a resumed activity reacts. onCreate and onResume also call
 * getCurrentContentLanguage and discard its result.
 */
package com.melmevel.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.melmevel.data.SectionDataHelper;
import com.melmevel.utils.SettingsUtils;

public class BaseActivity extends ActionBarActivity {
	public final static String ACTION = "com.melmevel.activity.BaseActivity";
	
	private BroadcastReceiver languageReceiver = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        SettingsUtils.getInstance().getCurrentContentLanguage();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        
        SettingsUtils.getInstance().getCurrentContentLanguage();
        
        // The receiver instance is kept across pause and resume cycles rather than being rebuilt
        // each time.
        if (languageReceiver == null) {
	        languageReceiver = new LanguageReceiver();
        }
        
        // Every registration here has a matching unregister in onPause, which keeps the two
        // balanced across repeated resumes.
        registerReceiver(languageReceiver, new IntentFilter(BaseActivity.ACTION));
    }
	
	@Override
	protected void onPause() {
		// unregister receiver
		if (languageReceiver != null) {
			unregisterReceiver(languageReceiver);
		}
		
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {			
		super.onDestroy();
	}
	
	private final class LanguageReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// display settings dialog
	    	SettingsUtils.getInstance().displayLanguageSettingDialog(context);
	    	
	    	SectionDataHelper.getInstance().resetSelectedSections();
	    }
	}
}
