/*
 * Supplies rows to a draggable section chooser, one per NewsSection, each with its name, a tab
 * color cycling through five colors, and a remove icon. Callers change the shared items list
 * through exchange, addItem, setRemove and remove, each of which sets flags and refreshes the
 * list. getView reads those flags to blank the row at the drop spot, the last row while hidden, or
 * the row marked for removal, and isOrderChanged reports whether any change was made.
 */
package com.melmevel.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevel.R;
import com.melmevel.model.NewsSection;

import java.util.List;

public class DragSectionAdapter extends BaseAdapter{

	private static final String TAG = "DragSectionAdapter";
	private Context context;
	/**
	 * Public and returned by getDragSectionList, so edits made outside the adapter change what it
	 * shows.
	 */
	public List<NewsSection> items;
	private boolean isBehindItem = false;
	private boolean isOrderChanged = false;
	private boolean isSectionChanged = false;
	/**
	 * Drop target recorded by exchange; getView blanks this row once afterwards.
	 */
	private int holdPosition;
	private boolean isVisible = true;	
	/**
	 * Row marked by setRemove; -1 means none.
	 */
	public int remove_position = -1;
	private LinearLayout sectionLayout;
	private TextView sectionName;
	
	public DragSectionAdapter(Context context,List<NewsSection> items){
		this.context = context;
		this.items = items;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new view is inflated on every call and convertView is ignored, so rows share no
		// leftover state.
		View view = LayoutInflater.from(context).inflate(R.layout.section_chooser_item, null);
		sectionLayout = (LinearLayout) view.findViewById(R.id.section_item_layout);
		sectionName = (TextView) view.findViewById(R.id.section_name);
		NewsSection section = getItem(position);
		sectionName.setText(section.getName());
		
		// set the section tab color
		LinearLayout sectionColor = (LinearLayout) view.findViewById(R.id.section_color);
		// Example: position 7 gives 7 % 5 = 2, which selects tab_color_3.
		int sectionMod = position % 5;	
		int tabColor = R.color.tab_color_1;
		
		switch (sectionMod) {
		case 0:
			tabColor = R.color.tab_color_1;
			break;
		case 1:
			tabColor = R.color.tab_color_2;
			break;
		case 2:
			tabColor = R.color.tab_color_3;
			break;
		case 3:
			tabColor = R.color.tab_color_4;
			break;		
		case 4:
			tabColor = R.color.tab_color_5;
			break;
		}
		
		sectionColor.setBackgroundResource(tabColor);			
		
		ImageView sectionImage = (ImageView) view.findViewById(R.id.section_image);
		sectionImage.setImageResource(R.drawable.ic_action_remove);			
		
		// The first row is shown disabled, with the disabled text color.
		if (position == 0) {
			sectionLayout.setEnabled(false);
			sectionName.setTextColor(context.getResources().getColor(R.color.section_chooser_disabled_item_text));
		}
		
		if (isSectionChanged) {			
			if ((position == holdPosition) && !isBehindItem) {	
				sectionName.setText("");	
				sectionLayout.setSelected(true);	
				sectionLayout.setEnabled(true);							
				// Cleared once the held row is drawn, so it is blanked for one pass only; while
				// setBehindItem(true) holds, the row draws normally and the flag stays set.
				isSectionChanged = false;	
			}				
		}	
		
		// While setVisible(false) holds, the last row is blanked and shown selected.
		if (!isVisible && (position == items.size()-1)) {
			sectionName.setText("");	
			sectionLayout.setSelected(true);	
			sectionLayout.setEnabled(true);	
		}	
		
		if (remove_position == position) {
			sectionName.setText("");	
		}
		
		return view;
	}
	
	@Override
	public int getCount() {
		return items==null?0:items.size();
	}
	@Override
	public NewsSection getItem(int position) {
		if (items != null && items.size() > 0) {	
			return items.get(position);
		} else {
			return null;
		}
		
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void exchange(int startPostion, int endPosition){					
		holdPosition = endPosition;					
		NewsSection dragItem = getItem(startPostion);	
		Log.d(TAG, "startPostion="+startPostion+" endPosition="+endPosition);		
		if(startPostion < endPosition){			
			// Moving down from 1 to 3: inserting at 4 and then removing index 1 shifts everything
			// back, leaving the item at index 3.
			items.add(endPosition+1, dragItem);			
			items.remove(startPostion);		
			
		} else	{			

			// Moving up from 3 to 1: inserting at 1 pushes the old entry to index 4, which is then
			// removed. Equal positions take this branch and leave the order unchanged.
			items.add(endPosition, dragItem);			
			items.remove(startPostion+1);		
		}	
		isSectionChanged = true;	
		isOrderChanged = true;			

		notifyDataSetChanged();	
	}	

	
	public List<NewsSection> getDragSectionList(){
		return items;
	}
	public void addItem(NewsSection section) {	
		items.add(section);			

		isOrderChanged = true;				
		notifyDataSetChanged();	
	}	
	
	public void setRemove(int position) {		
		remove_position = position;			
		notifyDataSetChanged();	
	}	

	public void remove() {		
		// Needs an earlier setRemove with a valid index; with -1, List.remove throws
		// IndexOutOfBoundsException.
		items.remove(remove_position);		
		remove_position = -1;			
		isOrderChanged = true;		
		notifyDataSetChanged();	
	}	

	public void setBehindItem(boolean sign) {	
		this.isBehindItem = sign;	
	}	

	public boolean isOrderChanged() {		
		return isOrderChanged;	
	}	

	public boolean isVisible() {		
		return isVisible;	
	}	

	public void setVisible(boolean isVisible) {		
		this.isVisible = isVisible;	
	}

}
