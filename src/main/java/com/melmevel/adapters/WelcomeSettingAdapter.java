/*
 * Supplies the rows of a single-choice list on a welcome settings screen, showing either content
 * languages or notification times depending on the type passed in. The constructor loads parallel
 * resource arrays of stored keys and display labels, plus descriptions for notification times.
 * getView fills each recycled row from those arrays and asks checkSetting whether that row's key
 * equals the value currently held by SettingsUtils, which picks the checked or unchecked icon.
 * Keys and labels are read at the same position, so their arrays must match in length.
 */
package com.melmevel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmevel.R;
import com.melmevel.utils.SettingsUtils;
import com.melmevel.utils.WelcomeSettingTypeEnum;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WelcomeSettingAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;

	private WelcomeSettingTypeEnum type;
	private String[] settingItems;
	private String[] settingKeys;
	private String[] settingDescriptions;

	private static final int LANGUAGE_SETTING = 0;
	private static final int NOTIFICATION_SETTING = 1;

	public WelcomeSettingAdapter(Context context, WelcomeSettingTypeEnum type) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.type = type;

		// If the type value matches neither case, every array stays null, so getCount returns 0
		// and no rows are built.
		switch (type.getValue()) {
		case LANGUAGE_SETTING:
			this.settingKeys = context.getResources().getStringArray(R.array.content_language_entry_values);
			this.settingItems = context.getResources().getStringArray(R.array.content_language_entries);
			break;
		case NOTIFICATION_SETTING:
			this.settingKeys = context.getResources().getStringArray(R.array.notification_time_entry_values);
			this.settingItems = context.getResources().getStringArray(R.array.notification_time_entries);
			this.settingDescriptions = context.getResources().getStringArray(R.array.notification_time_around);
			break;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A row view is inflated only when none is offered for reuse; the holder stored in its tag
		// lets later reuses skip the findViewById lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.welcome_setting_item, null);

			holder = new ViewHolder();

			holder.checkText = (TextView) convertView.findViewById(R.id.checkItem);
			holder.checkedImage = (ImageView) convertView.findViewById(R.id.checkImage);
			holder.checkDesc = (TextView) convertView.findViewById(R.id.checkItemDesc);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (type.getValue() == NOTIFICATION_SETTING && settingDescriptions != null) {
			holder.checkText.setText(settingItems[position]);
			holder.checkDesc.setText(settingDescriptions[position]);
			holder.checkDesc.setVisibility(View.VISIBLE);
		} else if (type.getValue() == LANGUAGE_SETTING && settingItems != null) {
			// Splits entries like "Name (Detail)" into title and description
			Pattern p = Pattern.compile("^(.*?)\\ ?\\((.*?)\\)$");
			// For an entry such as "English (US)", group 1 gives "English" as the title and group
			// 2 gives "US" as the description, with the optional space before the parenthesis
			// dropped.
			Matcher m = p.matcher(settingItems[position]);
			if (m.matches()) {
				holder.checkText.setText(m.group(1));
				holder.checkDesc.setText(m.group(2));
			}
			holder.checkDesc.setVisibility(View.VISIBLE);
		} else {
			holder.checkText.setText(settingItems[position]);
			holder.checkDesc.setVisibility(View.GONE);
		}

		if (checkSetting(position) == true) {
			holder.checkedImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_checked));
		} else {
			holder.checkedImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_unchecked));
		}

		return convertView;
	}

	/**
	 * Matches on the stored key rather than the shown label, so only the row whose key equals the
	 * saved value gets the checked icon.
	 */
	private boolean checkSetting(int position) {
		String setting = "";

		switch (type.getValue()) {
		case LANGUAGE_SETTING:
			setting = SettingsUtils.getInstance().getCurrentContentLanguage();
			break;
		case NOTIFICATION_SETTING:
			setting = SettingsUtils.getCurrentNotificationTime();
			break;
		}

		return settingKeys[position].equals(setting);
	}

	@Override
	public int getCount() {
		return settingItems != null ? settingItems.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return settingItems[position];
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, since rows come straight from fixed arrays.
		return position;
	}

	public class ViewHolder {
		TextView checkText;
		TextView checkDesc;
		ImageView checkedImage;
	}

}
