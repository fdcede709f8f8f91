/*
 * Screen for starting a new discussion from a title, an optional description and any number of
 * picked images. Picking an image goes through the system picker and onActivityResult to
 * attachImage, which decodes the image, saves it to a file and keeps a thumbnail;
 * displayAttachment then shows the list in a grid. Posting runs on a pool thread, builds
 * URL-encoded form fields plus the saved file paths, and returns the JSON reply to the main thread
 * through mHandler. The handler restores the send button and, when the reply holds a chat id,
 * refreshes the discussion list and closes the screen. attachedImages is shared by the grid
 * adapter, the post task and onDestroy.
 */
package com.melmevel.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.melmevel.EumakhApplication;
import com.melmevel.R;
import com.melmevel.adapters.ChatAttachmentGridAdapter;
import com.melmevel.api.EumakhApi;
import com.melmevel.api.TrackingProvider;
import com.melmevel.fragments.ChatThreadsListFragment;
import com.melmevel.model.ChatAttachmentItem;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.utils.BitmapUtils;
import com.melmevel.utils.DecodeUtils;
import com.melmevel.widget.ExpandableHeightGridView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatCreationActivity extends BaseActivity {
	
	private static final int ACTIVITY_REQUEST_CODE_IMAGE = 0;
	
	/**
	 * Bound in pixels, used for both the width and the height passed to resizeBitmap.
	 */
	private static final int ATTACHMENT_THUMB_MAX_WIDTH = 200;
	
	/**
	 * A title must be longer than this, so a three-character title is rejected and a
	 * four-character one is accepted.
	 */
	private static final int TITLE_MIN_NUM_CHARS = 3;
	
	private EditText titleInput;
	private EditText descInput;
	private ExpandableHeightGridView attachmentGrid;
	private ChatAttachmentGridAdapter attachmentAdapter;
	private ArrayList<ChatAttachmentItem> attachedImages;
	
	private ImageButton postBt;
	private ProgressBar postBtProgressBar;
	
    private final static int HANDLER_MSG_TYPE_POST_CHAT_COMPLETE = 0;
	
	/**
	 * A Handler built with no arguments binds to the constructing thread, here the main thread, so
	 * handleMessage may touch views even when the message comes from the worker thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_MSG_TYPE_POST_CHAT_COMPLETE:
				// The button comes back for any reply, including null, so another post can be
				// tried.
				postBt.setVisibility(View.VISIBLE);
				postBtProgressBar.setVisibility(View.GONE);
				JSONObject data = (JSONObject)msg.obj;
				
				if (data != null) {
					try {
						JSONObject chatJson = data.getJSONObject("chat"); //$NON-NLS-1$
						// The value is not kept; getString throws JSONException when "id" is
						// missing, which skips both the refresh and finish().
						chatJson.getString("id"); //$NON-NLS-1$
						
						if (ChatThreadsListFragment.getInstance() != null) {
							// this will fetch the newly created discussion
							ChatThreadsListFragment.getInstance().updateDiscussionFilter(1);
						}
						
						// close view
						finish();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_creation_activity);

		setActionBar();	
		setupEditTexts();
		setupAttachBt();
		setupPostBt();
	}

	private void setupEditTexts() {
		titleInput = (EditText) findViewById(R.id.title_edit_text);
		Typeface type = EumakhApplication.getApplication(this).getSansSerifBoldTypeface();
        titleInput.setTypeface(type);
        
        descInput = (EditText) findViewById(R.id.desc_edit_text);
		type = EumakhApplication.getApplication(this).getSansSerifTypeface();
        descInput.setTypeface(type);
        
        // Opens with the soft keyboard showing and the cursor already in the title field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);            
        titleInput.requestFocus();
	}

	private void setActionBar() {
		getSupportActionBar().show();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		String title = getString(R.string.menu_create_chat);
		
		getSupportActionBar().setTitle(title);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
				
		return true;
	}
	
	private void setupPostBt() {
		postBt = (ImageButton) findViewById(R.id.send_bt);
		postBtProgressBar = (ProgressBar) findViewById(R.id.send_bt_progress_bar);
		postBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // A title that is too short is ignored silently: nothing is posted and no message
                // is shown.
                if (titleInput.getText() != null && titleInput.getText().length() > TITLE_MIN_NUM_CHARS) {
                	String title = titleInput.getText().toString();
                	
                	String desc = null;
                    // An empty description stays null, and the post task then leaves the field
                    // out.
                    if (descInput.getText() != null && descInput.getText().length() > 0) {
                    	desc = descInput.getText().toString();
                    }

                    postNewChat(title, desc);
                }
			}
		});
	}
	
	private void postNewChat(String title, String desc) {
		// The button is hidden before the task starts, so it cannot be pressed again while a post
		// is in progress.
		postBt.setVisibility(View.GONE);
		postBtProgressBar.setVisibility(View.VISIBLE);
		
        Runnable runnable = new Runnable() {
			@Override
			public void run() {		            	

				try {	
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					
					// URLEncoder turns spaces into '+'; replacing them gives percent-encoded
					// spaces, so "my topic" becomes "my%20topic".
					params.add(new BasicNameValuePair("topic", URLEncoder.encode(title, "UTF-8").replace("+", "%20")));
					if (desc != null && desc.length() > 0) {
						params.add(new BasicNameValuePair("description", URLEncoder.encode(desc, "UTF-8").replace("+", "%20")));
					}
					
					// attachments
					List<NameValuePair> fileParams = new ArrayList<NameValuePair>();
					if (attachedImages != null) {
						for (int i = 0; i < attachedImages.size(); i++) {
							ChatAttachmentItem item = attachedImages.get(i);
							// Keys follow attach order, attachments[0], attachments[1] and so on,
							// and each value is a saved file path rather than image data.
							fileParams.add(new BasicNameValuePair("attachments[" + i + "]", item.getFilePath()));
						}
					}
					
					EumakhApi eumakhApi = new EumakhApi();
                	JSONObject postJson = eumakhApi.postChat(params, fileParams);
					
					// Passes the reply, which may be null, back to the main thread, where
					// handleMessage treats null as a failed post.
					Message msg = mHandler.obtainMessage(HANDLER_MSG_TYPE_POST_CHAT_COMPLETE, postJson);
					mHandler.sendMessage(msg);
                	
                	TrackingProvider.track("Created discussion");
                } catch (Exception e) {
                	e.printStackTrace();
                }  
			}
        };
        
        ThreadPoolManager.startApiRequestTask(runnable);
	}
	
	private void setupAttachBt() {
		ImageButton attachBt = (ImageButton) findViewById(R.id.attach_bt);
		
		attachBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*"); //$NON-NLS-1$
				
				// The request code lets onActivityResult recognise this picker's result.
				startActivityForResult(photoPickerIntent, ACTIVITY_REQUEST_CODE_IMAGE); 	
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

	    switch(requestCode) { 
	    case ACTIVITY_REQUEST_CODE_IMAGE:
	        if(resultCode == RESULT_OK){
	            Uri uri = imageReturnedIntent.getData();
	            
	            attachImage(uri);
	        }
	        break;
	    }
	}
	
	private void attachImage(Uri uri) {
        // The image is decoded with 800 by 800 passed as bounds; a null result means nothing is
        // attached.
        Bitmap bm = DecodeUtils.decode(this, uri, 800, 800);

        if (bm != null) {
	        try {
	        	// The saved file path is what postNewChat later sends; the thumbnail is used only
	        	// for display in the grid.
	        	String filePath = BitmapUtils.saveBitmapToFile(bm);
	        	
	        	Bitmap thumb = BitmapUtils.resizeBitmap(bm, ATTACHMENT_THUMB_MAX_WIDTH, ATTACHMENT_THUMB_MAX_WIDTH);
	        	
				if (attachedImages == null) {
					attachedImages = new ArrayList<ChatAttachmentItem>();
				}
	        	attachedImages.add(new ChatAttachmentItem(filePath, thumb));
	        	
	        	displayAttachment();
	        } catch (Exception e) {
	        	e.printStackTrace();
	        } finally {
	        	if (bm != null) {
	        		// The decoded bitmap is recycled even if saving failed; only the file path and
	        		// the thumbnail are kept in the attachment item.
	        		bm.recycle();
	        	}
	        }
        }
	}
	
	private void displayAttachment() {
		// The grid is looked up and expanded on the first attachment only.
		if (attachmentGrid == null) {
	        attachmentGrid = (ExpandableHeightGridView) findViewById(R.id.attached_images_grid);
	        attachmentGrid.setExpanded(true);
		}
        
        if (attachmentAdapter == null) {
        	// The adapter wraps the same list object, so later additions appear after
        	// notifyDataSetChanged.
        	attachmentAdapter= new ChatAttachmentGridAdapter(this, this.attachedImages);
	        attachmentGrid.setAdapter(attachmentAdapter);
        } else {
        	attachmentAdapter.notifyDataSetChanged();
        }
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
	
	@Override
	protected void onDestroy() {		
		// recycle bitmaps
		if (attachedImages != null) {
			for (int i = 0; i < attachedImages.size(); i++) {
				ChatAttachmentItem item = attachedImages.get(i);
				item.getBitmap().recycle();
			}
		}
		
		super.onDestroy();
	}
}
