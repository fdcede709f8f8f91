/*
 * Shows each CommonItem as one row of an AdapterView, taking the picture and title from the item's
 * JSON fields "image" and "title". Every row gets the same subtitle from a string resource. The
 * row count follows the size of the list passed to the constructor, which is held by reference.
 */
package com.melmevel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmevel.utils.ImageUtils;

import java.util.List;

public class OfficialMVAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<CommonItem> items;
    private Context context;

    public OfficialMVAdapter(Context context, List<CommonItem> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        // Reads the list each time, so items added to it later are counted the next time the view
        // asks.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the CommonItem at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.officialmv, null);
        final CommonItem item = items.get(position);

        ImageView image = (ImageView) view.findViewById(R.id.officialmvimage);
        // optString yields an empty string when the item has no "image" key, and that empty URL is
        // handed to the loader.
        ImageUtils.getInstance().loadImage(context, image, item.getJSON().optString("image"), ImageUtils.IMAGE_SIZE_SMALL, ImageView.ScaleType.CENTER_CROP);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);

        TextView title = (TextView) view.findViewById(R.id.officialmvtitle);
        title.setText(item.getJSON().optString("title"));

        TextView text = (TextView) view.findViewById(R.id.officialmvtext);
        // The subtitle does not depend on the item, so every row shows the same text.
        text.setText(view.getContext().getResources().getString(R.string.activity_official_mvs));

        return view;
    }

}
