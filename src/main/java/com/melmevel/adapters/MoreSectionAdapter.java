/*
 * Lists sections as freshly inflated chooser items, and can draw one row as a blank, selected
 * placeholder: the last row while the grid is marked not visible, or the row marked by setRemove.
 * setRemove must come before remove, which drops the marked row and clears the mark. addItem,
 * setRemove and remove refresh the grid themselves; setVisible does not.
 */
package com.melmevel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevel.R;
import com.melmevel.model.NewsSection;

import java.util.List;

/**
 * Backs the section chooser's grid of sections not chosen, the counterpart of DragSectionAdapter.
 */
public class MoreSectionAdapter extends BaseAdapter {

	private Context context;
	private List<NewsSection> items;
	private boolean isVisible = true;
	/**
	 * -1 means no row is marked; it never equals a position, so no row is blanked on its account.
	 */
	private int removePosition = -1;

	public MoreSectionAdapter(Context context, List<NewsSection> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new item is inflated on every call and convertView is never reused, so the text and
		// the selected state never carry over from another row.
		View view = LayoutInflater.from(context).inflate(R.layout.section_chooser_item, null);
		LinearLayout sectionLayout = (LinearLayout) view.findViewById(R.id.section_item_layout);
		TextView sectionName = (TextView) view.findViewById(R.id.section_name);
		sectionName.setText(getItem(position).getName());

		// While not visible, the last row is an empty placeholder for the section moving in.
		if ((!isVisible && position == items.size() - 1) || position == removePosition) {
			sectionName.setText("");
			sectionLayout.setSelected(true);
		}
		return view;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public NewsSection getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The grid is not refreshed here, so the change shows only at the next redraw or data change.
	 */
	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public void addItem(NewsSection section) {
		items.add(section);
		notifyDataSetChanged();
	}

	public void setRemove(int position) {
		removePosition = position;
		notifyDataSetChanged();
	}

	public void remove() {
		// This relies on a prior setRemove with a valid position, because the marked index is
		// removed exactly as it stands.
		items.remove(removePosition);
		removePosition = -1;
		notifyDataSetChanged();
	}

	public List<NewsSection> getMoreSectionList() {
		// This is the adapter's own list object, so it reflects every add and remove made through
		// this adapter.
		return items;
	}
}
