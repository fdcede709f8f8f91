/*
 * Lets the signed-in user change their avatar and nickname from a two-row list. Tapping the avatar
 * row opens an image picker. The chosen image is shrunk and written to a file by
 * compressAvatarImage, then uploaded by UpdateAvatarTask. Tapping the nickname row opens a text
 * dialog, and UpdateNameTask posts the entered value to the server. Both flows share
 * loadingPosition: it is set to the row being changed before a task starts, the adapter redraws
 * that row with a spinner, and onPostExecute resets it and redraws again.
 */
package com.melmevel.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmevel.R;
import com.melmevel.api.EumakhApi;
import com.melmevel.utils.BitmapUtils;
import com.melmevel.utils.DecodeUtils;
import com.melmevel.utils.ImageUtils;
import com.melmevel.utils.UserAccount;
import com.melmevel.widget.BasicActionBarActivity;

import java.net.URLEncoder;

import org.json.JSONObject;

public class ChatSettingsActivity extends BasicActionBarActivity {

	/**
	 * Row indices for the adapter. POSITION_NULL (-1) matches no row, so it means no spinner is
	 * shown.
	 */
	private static final int POSITION_NULL = -1;
	private static final int POSITION_AVATAR = 0;
	private static final int POSITION_NICKNAME = 1;
	/**
	 * Row count returned by getCount, so 0 and 1 are the only positions getView receives.
	 */
	private static final int NUM_OF_SETTINGS = 2;

	private static final int ACTIVITY_REQUEST_CODE_IMAGE = 0;
	
	/**
	 * Passed as both the width and the height limit to DecodeUtils.decode when the picked image is
	 * read.
	 */
	private static int AVATAR_IMG_MAX_DIMENSION = 300;

	private ListView listView;
	private SettingsAdapter listAdapter;
	/**
	 * Row whose update task is running, or POSITION_NULL. It is read by getView and written on the
	 * UI thread, in onActivityResult, the dialog click and each onPostExecute.
	 */
	private int loadingPosition = POSITION_NULL;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.chat_settings_activity);

		setActionBar();
		listView = (ListView) findViewById(R.id.list_view);

		listAdapter = new SettingsAdapter(this);
		listView.setAdapter(listAdapter);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	//
	// Action bar
	//

	private void setActionBar() {
		// ActionBar stuff
		String title = getString(R.string.chat_settings);
		getSupportActionBar().setTitle(title);
	}

	//
	// List of settings
	//

	private class SettingsAdapter extends BaseAdapter {

		private Context context;

		public SettingsAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			return NUM_OF_SETTINGS;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A recycled view may have belonged to the other row. Each case therefore sets both the
		 * imageView and valueText visibility and replaces the click listener, rather than relying
		 * on the old state. Row values are read from UserAccount on every bind.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.chat_settings_list_item, null);
				holder = new ViewHolder();
				holder.titleText = (TextView) convertView.findViewById(R.id.chat_settings_item_title);
				holder.valueText = (TextView) convertView.findViewById(R.id.chat_settings_item_value);
				holder.imageView = (ImageView) convertView.findViewById(R.id.chat_settings_item_image);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			switch (position) {
			case POSITION_AVATAR:
				holder.titleText.setText(context.getString(R.string.avatar));
				String avatar = UserAccount.getInstance().getUserAvatar();
                ImageUtils.getInstance().loadImage(ChatSettingsActivity.this, holder.imageView, avatar, ImageUtils.IMAGE_SIZE_MID, ImageView.ScaleType.CENTER_CROP);

				holder.imageView.setVisibility(View.VISIBLE);
				holder.valueText.setVisibility(View.GONE);

				convertView.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						editAvatar();
					}
				});

				break;
			case POSITION_NICKNAME:
				holder.titleText.setText(context.getString(R.string.nickname));
				// The nickname is captured at bind time and handed to the dialog as its starting
				// text. The dialog sees a newer value only after a later redraw.
				final String name = UserAccount.getInstance().getUserName();
				holder.valueText.setText(name);

				holder.imageView.setVisibility(View.GONE);
				holder.valueText.setVisibility(View.VISIBLE);

				convertView.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						editName(name);
					}
				});
				break;
			}

			// Checked for every row after the switch, so a recycled view hides its spinner once
			// loadingPosition no longer matches.
			if (loadingPosition == position) {
				holder.progressBar.setVisibility(View.VISIBLE);
			} else {
				holder.progressBar.setVisibility(View.GONE);
			}

			return convertView;
		}

		private class ViewHolder {
			TextView titleText;
			TextView valueText;
			ImageView imageView;
			ProgressBar progressBar;
		}
	}

	//
	// Edit avatar
	//

	private void editAvatar() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		// The picked image comes back through onActivityResult under ACTIVITY_REQUEST_CODE_IMAGE.
		startActivityForResult(photoPickerIntent, ACTIVITY_REQUEST_CODE_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		switch (requestCode) {
		case ACTIVITY_REQUEST_CODE_IMAGE:
			// A cancelled picker gives a result other than RESULT_OK and changes nothing. The
			// spinner is shown before the task starts, so the row reflects the pending change at
			// once.
			if (resultCode == RESULT_OK) {
				Uri selectedImage = imageReturnedIntent.getData();
				loadingPosition = POSITION_AVATAR;
				listAdapter.notifyDataSetChanged();
				new UpdateAvatarTask().execute(selectedImage);
			}
			break;
		}
	}

	/**
	 * doInBackground does the decoding, the file write and the network call off the UI thread.
	 * onPostExecute runs on the UI thread, where it may touch the adapter.
	 */
	private class UpdateAvatarTask extends AsyncTask<Uri, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Uri... uris) {
			String imagePath = compressAvatarImage(uris[0]);

			JSONObject result = null;
			// An empty path means compressAvatarImage could not decode or save the image. No
			// request is sent, and the null result is treated as a failure in onPostExecute.
			if (imagePath == "") {
				// error
				result = null;
			} else {
				EumakhApi eumakhApi = new EumakhApi();
				result = eumakhApi.updateUserAvatar(imagePath);
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			loadingPosition = POSITION_NULL;
			if (result != null) {
				try {
					// Expects a response shaped like {"user":{"image":...}}. A missing key throws,
					// is logged, and leaves the stored avatar unchanged.
					String avatar = result.getJSONObject("user").getString("image");
					UserAccount.getInstance().updateUserAvatar(avatar);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// the row's spinner goes on failure too
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns the saved file's path, or "" when decoding yields null or saving throws. The bitmap
	 * is recycled in finally whether or not saving worked, since only the file is used afterwards.
	 */
	private String compressAvatarImage(Uri selectedImage) {
		Bitmap bitmap = DecodeUtils.decode(this, selectedImage, AVATAR_IMG_MAX_DIMENSION, AVATAR_IMG_MAX_DIMENSION);
		String imagePath = "";
		try {
			if (bitmap == null) {
				imagePath = "";
			} else {
				imagePath = BitmapUtils.saveBitmapToFile(bitmap);
			}
		} catch (Exception e) {
			e.printStackTrace();
			imagePath = "";
		} finally {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		
		return imagePath;
	}

	//
	// Edit name
	//

	private void editName(final String original) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.nickname_update_title));
		alert.setMessage(getString(R.string.nickname_update_desc));

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setSelectAllOnFocus(true);
		input.setText(original);
		alert.setView(input);

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Only non-empty text starts an update. An empty field just closes the dialog with
				// no change.
				if (input.getText() != null) {
					String value = input.getText().toString();
					if (value != null && value.length() > 0) {
						loadingPosition = POSITION_NICKNAME;
						listAdapter.notifyDataSetChanged();
						new UpdateNameTask().execute(value);
					}
				}
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		// The dialog is created before the focus listener is attached, so the listener can reach
		// its window. On focus it forces the soft keyboard visible.
		final AlertDialog dialog = alert.create();

		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		dialog.show();
	}

	private class UpdateNameTask extends AsyncTask<String, Void, String> {

		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs after
		 * doInBackground completes, so the name saved locally is the one that was sent.
		 */
		private String name;

		@Override
		protected String doInBackground(String... names) {
			EumakhApi eumakhApi = new EumakhApi();
			name = names[0];

			String userId = null;
			try {
				// Builds a form-encoded body, for example "a b" becomes "name=a+b". The returned
				// user id only signals success. Any exception, including a missing "user" or "id"
				// key, leaves userId null.
				String nameStr = "name=" + URLEncoder.encode(names[0], "UTF-8");
				userId = eumakhApi.postUser(nameStr).getJSONObject("user").getString("id");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return userId;
		}

		@Override
		protected void onPostExecute(String userId) {
			loadingPosition = POSITION_NULL;
			// The local name changes only when the server returned an id. The redraw then clears
			// the spinner and shows the stored name.
			if (userId != null) {
				UserAccount.getInstance().updateUserName(name);
			}
			listAdapter.notifyDataSetChanged();
		}
	}
}
