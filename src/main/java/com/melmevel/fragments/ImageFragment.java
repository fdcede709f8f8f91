/*
 * Shows one zoomable image. onCreate takes the image URL from the arguments or, when none is given
 * but a content id is, from the stored original thumbnail URL in the database. onCreateView then
 * loads it at original or large size, fitted to the view.
 */
package com.melmevel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.melmevel.R;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.utils.ImageUtils;
import com.melmevel.widget.TouchImageView;

public class ImageFragment extends Fragment {

    public static final String ITEM_CONTENT_ID = "ITEM_ID";
    public static final String IMAGE_URL = "image_url";
    public static final String USE_ORIGINAL = "use_original";

    private String contentId = "";
    private DatabaseHandler database;

    private String imageUrl = null;
    private boolean useOriginalImage = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opens its own DatabaseHandler instead of the application-wide one the list fragments
        // use.
        database = new DatabaseHandler(getActivity());

        contentId = getArguments().getString(ITEM_CONTENT_ID);
        imageUrl = getArguments().getString(IMAGE_URL);
        useOriginalImage = getArguments().getBoolean(USE_ORIGINAL);

        // An explicit URL takes precedence over the database lookup; an empty content id skips the
        // lookup and leaves the URL null.
        if (imageUrl == null && !contentId.equals("")) {
            imageUrl = database.getOriginalThumbnailUrl(contentId);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_view_activity_page, container, false);
        TouchImageView imageView = (TouchImageView) view.findViewById(R.id.touchImageView);
        ProgressBar loadingIndicator = (ProgressBar) view.findViewById(R.id.loadingIndicator);

        // The use_original argument picks the size asked of ImageUtils; false or missing gives the
        // large size.
        if (useOriginalImage) {
            ImageUtils.getInstance().loadImage(getActivity(), imageView, imageUrl,
                    ImageUtils.IMAGE_SIZE_ORIGINAL, ImageView.ScaleType.FIT_CENTER);
        } else {
            ImageUtils.getInstance().loadImage(getActivity(), imageView, imageUrl,
                    ImageUtils.IMAGE_SIZE_LARGE, ImageView.ScaleType.FIT_CENTER);
        }
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        return view;
    }

}
