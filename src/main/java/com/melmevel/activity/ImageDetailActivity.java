/*
 * Shows one image full screen in a zoomable view, with an optional caption and buttons to share
 * the news item or save the image. The image URL, caption and NewsItem arrive as intent extras
 * under the ARGS_ keys. The URL drives loading and saving, while the item and caption decide
 * whether the share and save buttons act. Enter and exit animations are paired: onCreate slides in
 * from the bottom, and both back paths reverse it with zoom_in and slide_out_bottom.
 */
package com.melmevel.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.api.TrackingProvider;
import com.melmevel.resource.web.ImageDownloader;
import com.melmevel.utils.ImageUtils;
import com.melmevel.utils.ShareUtils;
import com.melmevel.widget.TouchImageView;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.splunk.mint.Mint;

public class ImageDetailActivity extends BaseActivity {

	public static final String ARGS_NEWS_ITEM = "news_item";
	public static final String ARGS_IMAGE_URL = "image_url";
	public static final String ARGS_IMAGE_DESC = "image_desc";

	private NewsItem item;
	private ImageView mShareBtn;
	private ImageView mDownloadBtn;
	private TextView mTitleView;
	private String url;
	private String desc;

	private ProgressBar mLoadingIndicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.slide_in_bottom, R.anim.zoom_out);

		setContentView(R.layout.content_image_view);

		Bundle extras = getIntent().getExtras();
		// Without extras, item, url and desc all stay null. The download button is then hidden and
		// no caption is set.
		if (extras != null) {
			item = (NewsItem) extras.getSerializable(ARGS_NEWS_ITEM);
			url = extras.getString(ARGS_IMAGE_URL);
			desc = extras.getString(ARGS_IMAGE_DESC);
		}

		TouchImageView mImageView = (TouchImageView) findViewById(R.id.touchImageView);
		mTitleView = (TextView) findViewById(R.id.news_title);
		mShareBtn = (ImageView) findViewById(R.id.btn_share);
		mDownloadBtn = (ImageView) findViewById(R.id.btn_download);
		mLoadingIndicator = (ProgressBar) findViewById(R.id.loadingIndicator);

		// The loading indicator is hidden once the image is ready or has failed. Both callbacks
		// return false so Glide keeps its default handling.
		ImageUtils.getInstance().loadImage(this, mImageView, url, ImageUtils.IMAGE_SIZE_ORIGINAL, new RequestListener() {
			@Override
			public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
				mLoadingIndicator.setVisibility(View.GONE);
				return false;
			}

			@Override
			public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
				mLoadingIndicator.setVisibility(View.GONE);
				return false;
			}
		});

		// Hide the save-to-phone button when there is no image url.
		if (url == null || url.length() <= 0) {
			mDownloadBtn.setVisibility(View.GONE);
		} else {
			mDownloadBtn.setVisibility(View.VISIBLE);
		}
		// The tap saves the url extra, but only when a NewsItem was passed. With no item, a tap
		// does nothing.
		mDownloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item != null) {
					downloadImage();
				}
			}
		});

		// The caption prefers the desc extra and falls back to the item's title. For example, an
		// empty desc shows the title.
		if (item != null && mTitleView != null) {
			if (desc != null && desc.length() > 0) {
				mTitleView.setText(desc);
			} else {
				mTitleView.setText(item.getTitle());
			}
		}

		// Sharing is offered only when some caption text ended up on screen. The tap is still
		// ignored without an item.
		if (mTitleView == null || mTitleView.getText().length() <= 0) {
			mShareBtn.setVisibility(View.GONE);
		} else {
			mShareBtn.setVisibility(View.VISIBLE);
		}

		mShareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item != null) {
					share();
				}
			}
		});

		getSupportActionBar().hide();
	}

	private void share() {

		ShareUtils.share(item, this, "Image detail view");
	}

	/**
	 * Downloads the item's image to external storage with an AsyncTask when
	 * the storage is mounted. Shows an error toast if starting the download
	 * fails.
	 */
	private void downloadImage() {
		// Nothing happens when external storage is not mounted. The catch covers only failures
		// while starting the task, not errors during the download itself.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			try {
				// Saves the image displayed on screen, the url extra.
				new ImageDownloader.DownloadImageToDisk(this).execute(url);
				// Tracking
				TrackingProvider.track("Downloaded image");

			} catch (Exception e) {
				e.printStackTrace();
				Toast errorToast = Toast.makeText(ImageDetailActivity.this, getResources().getString(R.string.download_image_error), Toast.LENGTH_SHORT);
				errorToast.show();
			}
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Reloads the image at original size, then picks the scale type for the new orientation:
		// CENTER_INSIDE in landscape, FIT_CENTER otherwise. Exceptions are reported to Mint and
		// swallowed, so super.onConfigurationChanged still runs.
		try {
			TouchImageView mImageView = (TouchImageView) findViewById(R.id.touchImageView);
			ImageUtils.getInstance().loadImage(this, mImageView, url, ImageUtils.IMAGE_SIZE_ORIGINAL, ImageView.ScaleType.FIT_CENTER);
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			} else {
				mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
		} catch (Exception e) {
			Mint.logException(e);
			e.printStackTrace();
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super.onBackPressed, so the transition applies to this activity closing.
		overridePendingTransition(R.anim.zoom_in, R.anim.slide_out_bottom);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Sets the exit animation as the back key goes down. super.onKeyDown then handles the
			// key as usual.
			overridePendingTransition(R.anim.zoom_in, R.anim.slide_out_bottom);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
}
