/*
 * Shows one merchandise item taken from the arguments under ARGS_FEED_ITEM: its image, title,
 * source, currency and price, with the date field hidden. The buy button logs a tracking event
 * with the content id and opens the item's URL through an ACTION_VIEW intent.
 */
package com.melmevel.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.api.TrackingProvider;
import com.melmevel.utils.ImageUtils;
import com.segment.analytics.Properties;

public class MerchandiseContentFragment extends Fragment {

    /**
     * Set in onCreate only when arguments exist; onCreateView reads it without a null check, so
     * the argument has to be supplied.
     */
    private NewsItem item;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            item = (NewsItem) getArguments().getSerializable("ARGS_FEED_ITEM");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.merchandise_content_fragment, container, false);

        ImageView contentImage = (ImageView) view.findViewById(R.id.content_image_view);

        TextView contentTitle = (TextView) view.findViewById(R.id.feed_content_text_title);

        TextView contentSource = (TextView) view.findViewById(R.id.feed_content_text_source);

        TextView contentDate = (TextView) view.findViewById(R.id.feed_content_text_date);
        contentDate.setVisibility(View.GONE);

        TextView contentCurrency = (TextView) view.findViewById(R.id.content_text_currency);

        TextView contentPrice = (TextView) view.findViewById(R.id.content_text_price);

        TextView contentBtnBuy = (TextView) view.findViewById(R.id.btn_text);

        // The thumbnail is center-cropped at the loading size the item itself reports.
        ImageUtils.getInstance()
                .loadImage(getActivity(), contentImage, item.getThumbnailUrl(), item.getImageLoadingSizeType(), ImageView.ScaleType.CENTER_CROP);

        contentTitle.setText(item.getTitle());

        contentSource.setText(item.getSourceName());

        contentCurrency.setText(item.getCurrency());

        contentPrice.setText(item.getPrice());

        contentBtnBuy.setText(getResources().getString(R.string.buy));
        contentBtnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Properties props = new Properties();
                // The event is tracked before the URL is opened, so it is recorded even if no
                // activity handles the intent.
                props.put("contentId", item.getContentId());
                TrackingProvider.track("Clicked merchandise action", props);

                String url = item.getUrl();
                // The item's URL is parsed as given and handed to whatever activity handles
                // ACTION_VIEW for it.
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getActivity().startActivity(myIntent);
            }
        });

        return view;
    }
}
