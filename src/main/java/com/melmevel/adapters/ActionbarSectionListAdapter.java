/*
 * Feeds the action bar's section drop-down from a list of NewsSection entries, drawing each entry
 * as either a category header or a clickable section row. getItemViewType picks the row kind from
 * the header text, and getView inflates or recycles the matching layout, caching its child views
 * in a ViewHolder kept as the view tag. Section rows read and drive the shared CategoryActivity
 * instance: a tap navigates to that section and closes the list, and the text colour shows whether
 * the row is the selected category.
 */
package com.melmevel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevel.R;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.model.NewsSection;

import java.util.List;

public class ActionbarSectionListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_HEADER = 1;

	private List<NewsSection> sectionList;

	public ActionbarSectionListAdapter(Context context,
			List<NewsSection> sections) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.sectionList = sections;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// An entry is a header when its header text is non-null and non-empty; otherwise it is a
		// section row, so headers and sections are mixed by position in one list.
		String header = sectionList.get(position).getHeader();
		if (header != null && !header.equals("")) {
			return TYPE_HEADER;
		}

		return TYPE_ITEM;
	}

	@Override
	public int getCount() {
		return sectionList.size();
	}

	@Override
	public Object getItem(int position) {
		return sectionList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int rowType = getItemViewType(position);
		ViewHolder holder = null;

		// The list recycles views only within the same view type, so the tag cast back to
		// ViewHolder always matches the layout inflated for this row kind.
		if (convertView == null) {
			holder = new ViewHolder();
			switch (rowType) {
			case TYPE_ITEM:
				convertView = inflater.inflate(
						R.layout.actionbar_section_list_item, null);
				holder.sectionName = (TextView) convertView
						.findViewById(R.id.title_text);
				holder.sectionLayout = (LinearLayout) convertView
						.findViewById(R.id.section_layout);
				holder.sectionColor = (ImageView) convertView
						.findViewById(R.id.section_color);
				break;
			case TYPE_HEADER:
				convertView = inflater.inflate(
						R.layout.actionbar_section_category_item, null);
				holder.sectionHeader = (TextView) convertView
						.findViewById(R.id.category_text);
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final NewsSection item = sectionList.get(position);

		switch (rowType) {
		case TYPE_ITEM:
			int sectionModColor = R.drawable.section_list_mod0;
			// Backgrounds cycle through five drawables by list position, with headers counted too;
			// position 7 gives 7 % 5 = 2 and so the mod2 drawable.
			int sectionMod = position % 5;

			switch (sectionMod) {
			case 0:
				sectionModColor = R.drawable.section_list_mod0;
				break;
			case 1:
				sectionModColor = R.drawable.section_list_mod1;
				break;
			case 2:
				sectionModColor = R.drawable.section_list_mod2;
				break;
			case 3:
				sectionModColor = R.drawable.section_list_mod3;
				break;
			case 4:
				sectionModColor = R.drawable.section_list_mod4;
				break;
			}
			holder.sectionLayout.setBackgroundResource(sectionModColor);
			

			// The listener is replaced on every bind and captures this position's item, so a
			// recycled row navigates to the section it now shows.
			holder.sectionLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (CategoryActivity.getInstance() != null) {
						CategoryActivity.getInstance().goToSection(
								item.getId(), false);
						closeSectionList();
					}
				}
			});

			holder.sectionName.setTag(item.getId());
			holder.sectionName.setText(item.getName());
			// The selected section is matched by id; if no CategoryActivity instance exists, the
			// text colour is left as the recycled view had it.
			if (CategoryActivity.getInstance() != null) {
				String sectionSelected = CategoryActivity.getInstance()
						.getSelectedCategory();
				if (sectionSelected != null
						&& sectionSelected.equals(item.getId())) {
					holder.sectionName.setTextColor(context.getResources()
							.getColor(R.color.tab_text_selected));
				} else {
					holder.sectionName.setTextColor(context.getResources()
							.getColor(R.color.tab_text_unselected));
				}
			}
			break;
		case TYPE_HEADER:
			holder.sectionHeader.setText(item.getHeader());
			break;
		}
		return convertView;
	}

	public class ViewHolder {
		TextView sectionHeader;
		TextView sectionName;
		LinearLayout sectionLayout;
		ImageView sectionColor;
	}

	/**
	 * Closing goes through the same activity instance and does nothing when there is none.
	 */
	private void closeSectionList() {
		if (CategoryActivity.getInstance() != null) {
			CategoryActivity.getInstance().toggleActionbarSectionList(false);
		}
	}
}
