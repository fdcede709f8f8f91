/*
 * Shows the language options through WelcomeSettingAdapter. A tap saves the language at that
 * position, redraws the list, tracks the change, posts it to listeners and moves to the next
 * welcome page. The setting is stored before the event is posted, so listeners that read
 * SettingsUtils already see the new language.
 */
package com.melmevel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmevel.R;
import com.melmevel.activity.WelcomeActivity;
import com.melmevel.adapters.WelcomeSettingAdapter;
import com.melmevel.api.TrackingProvider;
import com.melmevel.events.LanguageChangedEvent;
import com.melmevel.utils.SettingsUtils;
import com.melmevel.utils.WelcomeSettingTypeEnum;
import com.segment.analytics.Properties;

import de.greenrobot.event.EventBus;

/**
 * The content-language page of the first-run flow. Picking a language stores it, tells the
 * welcome screen (LanguageChangedEvent) and goes on.
 */
public class WelcomeLanguageFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.welcome_language_fragment, container, false);
		final ListView list = (ListView) view.findViewById(R.id.language_list);
		final WelcomeSettingAdapter adapter = new WelcomeSettingAdapter(getActivity(), WelcomeSettingTypeEnum.LANGUAGE);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// This assumes the adapter lists languages in the same order as this array, so row
				// n picks the nth entry value.
				String lang = getResources().getStringArray(R.array.content_language_entry_values)[position];
				// The language is stored both as the saved preference and as the current content
				// language.
				SettingsUtils.getInstance().updateLanguagePref(lang);
				SettingsUtils.getInstance().updateCurrentContentLanguage(lang);
				// The rows are redrawn after the setting has changed, before the page moves on.
				adapter.notifyDataSetChanged();

				Properties props = new Properties();
				props.put("language", lang);
				TrackingProvider.track("Changed content language", props);
				// posted on the main thread, which the welcome screen's handler needs
				EventBus.getDefault().post(new LanguageChangedEvent(lang));
				((WelcomeActivity) getActivity()).nextPage();
			}
		});
		return view;
	}
}
