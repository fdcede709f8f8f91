/*
 * Downloads one image off the main thread. When the download finishes, it shows the image in a
 * view inside the container, hides an optional mask view, shows a dialog and tracks that the card
 * was shown. The dialog, image id, mask id and card type setters must be called before execute,
 * because onPostExecute reads all of them.
 */
package com.melmevel.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.melmevel.api.TrackingProvider;
import com.melmevel.resource.web.ImageDownloader;
import com.segment.analytics.Properties;

import java.net.MalformedURLException;
import java.net.URL;

public class HappyCardDownloadImagesUtil extends AsyncTask<String, Void, Bitmap>{
	private View container;
	private Dialog dialog;
	private int imageId, maskId;
	private String cardType;
	public HappyCardDownloadImagesUtil(View container)
	{
		this.container = container;
	}
	
	public void setDialog(Dialog dialog)
	{
		this.dialog = dialog;
	}
	
	public void setImageId(int id)
	{
		imageId = id;
	}
	
	public void setMaskId(int id)
	{
		maskId = id;
	}
	
	public void setCardType(String type){
		cardType = type;
	}
	
	/**
	 * Only the first URL is used. A malformed URL or any download failure yields null, and
	 * onPostExecute still sets that null on the image view.
	 */
	@Override
	protected Bitmap doInBackground(String...urls) {
		Bitmap bitmap = null;
		try {
			URL url = new URL(urls[0]);
			bitmap = ImageDownloader.getImageBitmap(url);
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
		return bitmap;
	}
	
	@Override
	protected void onPostExecute(final Bitmap bitmap) {
		ImageView image = (ImageView) container.findViewById(imageId);
		image.setImageBitmap(bitmap);

		// A mask id of 0 means there is no mask view to hide.
		if(maskId != 0){
			container.findViewById(maskId).setVisibility(View.GONE);
		}
		
		// If showing the dialog throws, the exception is ignored and the tracking event is
		// skipped.
		try{
			dialog.show();
			Properties props = new Properties();
			props.put("happyCardType", cardType);
			TrackingProvider.track("Shown happy card", props);
		}catch(Exception e){
		}
		
		// The bitmap is recycled when the dialog closes, so the image view must not draw it after
		// that.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				Log.d("happy_card", "dialog dismissed");
				// Clear resources
				if(bitmap != null && !bitmap.isRecycled()){
					bitmap.recycle();
					System.gc();
					Log.d("happy_card", "bitmap recycled");
				}
			}
		});
	}
}
