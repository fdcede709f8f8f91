/*
 * Fetches remote images as raw bytes, as decoded Bitmaps, as files through the app's HTTP helper,
 * or into the AQuery file cache keyed by a resized-image URL. The two AQuery helpers share one
 * static AQuery field. The nested task DownloadImageToDisk builds a CDN URL, fetches its bytes
 * with getBytesFromImageUrl, writes them under the public Pictures folder and asks the media
 * scanner to index the file. It updates one notification, id 0, from start to finish.
 */
package com.melmevel.resource.web;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.melmevel.EumakhApplication;
import com.melmevel.R;
import com.melmevel.api.EumakhHttp;
import com.melmevel.utils.ImageUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class ImageDownloader {
	
	/**
	 * Shared by cacheImage and getCacheImage and replaced by a new AQuery each time either one
	 * starts a download, so it holds only the most recent instance.
	 */
	private static AQuery aq;
	

	/**
	 * Decodes the response body into a Bitmap, then re-encodes it as JPEG at quality 100, so the
	 * returned bytes are a re-compressed copy rather than the bytes the server sent.
	 */
	public static byte[] getImage(URL url) throws Exception {
		Bitmap b;
		Log.d("ImageDownloader", "Image url=" + url);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setChunkedStreamingMode(0);
		InputStream is = new BufferedInputStream(conn.getInputStream());
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inJustDecodeBounds = true;
		options.inPurgeable = true;
		b = BitmapFactory.decodeStream(is);

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		return stream.toByteArray();
	}

	public static Bitmap getImageBitmap(URL url) throws Exception {
		URLConnection connection = url.openConnection();
		connection.setUseCaches(true);
		return BitmapFactory.decodeStream((InputStream) connection.getContent());
	}
	
	/**
	 * Returns exactly Content-Length bytes of a non-text response, or throws IOException. A
	 * response whose length is unknown (-1) is refused.
	 */
	public static byte[] getBytesFromImageUrl(String picUrl) throws IOException {
	    URL u = new URL(picUrl);
	    URLConnection uc = u.openConnection();
	    String contentType = uc.getContentType();
	    int contentLength = uc.getContentLength();
	    if (contentType.startsWith("text/") || contentLength == -1) {
	      throw new IOException("This is not a binary file.");
	    }
	    InputStream raw = uc.getInputStream();
	    InputStream in = new BufferedInputStream(raw);
	    ByteArrayOutputStream data = new ByteArrayOutputStream();
	    byte[] buffer = new byte[8192];
	    int bytesRead = 0;
	    int offset = 0;
	    // Each read asks for at most the smaller of the buffer size and the bytes still expected,
	    // so it never reads past Content-Length; for 20000 bytes the reads request 8192, 8192,
	    // then 3616.
	    while (offset < contentLength) {
	      bytesRead = in.read(buffer, 0, Math.min(buffer.length, contentLength - offset));
	      if (bytesRead == -1)
	        break;
	      data.write(buffer, 0, bytesRead);
	      offset += bytesRead;
	    }
	    in.close();
	 
	    if (offset != contentLength) {
	      throw new IOException("Only read " + offset + " bytes; Expected " + contentLength + " bytes");
	    }
	    return data.toByteArray();
	}
	
	public static void downloadImageToDisk(String urlString, File dest) throws IOException {		
		EumakhHttp.downloadFile(urlString, dest);
    }
	
	/**
	 * Starts an AQuery download of the resized image into its cache file only when that file is
	 * missing or empty; it returns at once, the callback does nothing, and every exception is
	 * printed and swallowed.
	 */
	@Deprecated
	public static void cacheImage(Context context, final String picUrl, int maxSize) {
		//Download the resized image into the AQuery cache
		if(picUrl == null ||picUrl.length() == 0) return;
		
		try {
		String url = ImageUtils.getResizeUrl(context, picUrl, maxSize);	
		File file = AQUtility.getCacheFile(AQUtility.getCacheDir(context), url);
		if(file != null && (!file.exists() || file.length() == 0) ){
			aq = new AQuery(context);
			aq.download(url, file, new AjaxCallback<File>() {

				@Override
				public void callback(String url, File file, AjaxStatus status) {
				}
		    });
		}
		
		} catch(Exception ex) {
			ex.printStackTrace();
		}	
	}
	
	/**
	 * Uses the same caching rule as cacheImage but returns the cache File without waiting on the
	 * download callback, so the path may not yet hold data; it returns null for a null or empty
	 * URL or after any exception.
	 */
	@Deprecated
	public static File getCacheImage(Context context, final String picUrl, int maxSize) {
		//Get cached image from the AQuery
		if(picUrl == null || picUrl.length() == 0) return null;
		File file = null;	
		try {
			String url = ImageUtils.getResizeUrl(context, picUrl, maxSize);
			file = AQUtility.getCacheFile(AQUtility.getCacheDir(context), url);
			final Date startTime = new Date();
			if(file != null && (!file.exists() || file.length() == 0) ){
				aq = new AQuery(context);
				aq.download(url, file, new AjaxCallback<File>() {

					@Override
					public void callback(String url, File file, AjaxStatus status) {
						Date endTime = new Date();
						long timeUsed = endTime.getTime() - startTime.getTime();
						Log.d("ImageDownloader", "Download image completed, time used="+timeUsed+"ms url=" + url);
					}
			    });
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			file = null;
		}
		return file;
	}
	
	/**
	 * Saves one image to public storage off the UI thread; params[0] is the source image URL. A
	 * finished save passes its bytes to onPostExecute, an existing file ends in onCancelled, and
	 * any failure yields null.
	 */
	public static class DownloadImageToDisk extends AsyncTask<String, Void, byte[]> {

		private Context context;
		private NotificationManager mNotifyManager;
		private NotificationCompat.Builder mBuilder;
		private Boolean cancelFlag = false;
		
		public DownloadImageToDisk(Context con) {
			this.context = con;
		}
		
		@Override
		protected byte[] doInBackground(String... params) {
			try {
				// Keeps the text from the last slash on, slash included: .../photos/cat.jpg gives
				// /cat.jpg. With no slash, substring(-1) throws and the generic catch returns
				// null.
				String fileName = params[0].substring(params[0].lastIndexOf("/"));
				// Requests the image through the CDN endpoint with max_width=800, passing the
				// source URL as the url query parameter.
				String downloadUrl = EumakhApplication.getCdnEndpoint() + "?url="+ params[0] +"&max_width=800";
				File imgloc = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getResources().getString(R.string.app_name)+"/"+fileName);
		    	
				mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				mBuilder = new NotificationCompat.Builder(context);
				
				String dlStartString = context.getResources().getString(R.string.download_image_start);
				mBuilder.setContentTitle(context.getResources().getString(R.string.download_image))
				    .setContentText(dlStartString)
				    .setSmallIcon(R.drawable.icon)
				    .setProgress(0, 0, true)
				    .setTicker(dlStartString);

				// Tapping the notification sends this intent to view the target file as an image,
				// whether or not the save later succeeds.
				Intent resultIntent = new Intent(Intent.ACTION_VIEW);
				
				resultIntent.setDataAndType(Uri.fromFile(imgloc),"image/*");
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PendingIntent resultPendingIntent =
				    PendingIntent.getActivity(
				    context,
				    0,
				    resultIntent,
				    0
				);
				
				// Sets an ID for the notification
				int mNotificationId = 0;
				
				mBuilder.setContentIntent(resultPendingIntent);
				// onCancelled and onPostExecute reuse id 0 and cancel and re-post it, so this
				// in-progress notification is replaced in place.
				mNotifyManager.cancel(mNotificationId);
				mNotifyManager.notify(mNotificationId, mBuilder.build());
				
				byte[] imgData = ImageDownloader.getBytesFromImageUrl(downloadUrl);
				
				// An existing file is never overwritten: the task cancels itself and returns null,
				// and because it is cancelled, Android calls onCancelled instead of onPostExecute.
				if(imgloc.exists()) {
					cancel(true);
					cancelFlag = true;
					
				} else {
					// Creates the Pictures/<app name> folder on first use; if that fails, the
					// thrown Exception reaches the generic catch and the task yields null.
					if (!imgloc.getParentFile().exists() && !imgloc.getParentFile().mkdirs()) {
					    throw new Exception("Could not create directories, " + imgloc.getAbsolutePath());
					}
					
					Log.d("DLImageToDisk","length="+imgData.length);
					FileOutputStream out = new FileOutputStream(imgloc);
					out.write(imgData);
					out.flush();
					out.close();
					// Tell the media scanner about the new file so that it is
		            // immediately available to the user.
		            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					intent.setData(Uri.fromFile(imgloc));
					context.sendBroadcast(intent);
		            
					return imgData;
				}
				
			} 
			catch (FileNotFoundException e) {
				Log.d("DLImageToDisk", "File not found");
				e.printStackTrace();
				
			} catch (IOException e) {
				e.printStackTrace();
				
			} catch (Exception e) {
				if(!this.isCancelled()){
					Log.d("DLImageToDisk", "Something went really wrong...");
				}
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onCancelled() {
			Log.d("DLImageToDisk", "Image already exists on storage!");
			String dlCancelString = context.getResources().getString(R.string.download_image_already);
	        mBuilder.setContentTitle(context.getResources().getString(R.string.download_image))
	        	.setContentText(dlCancelString)
	        	.setProgress(0, 0, false)
	        	.setAutoCancel(true)
	        	.setTicker(dlCancelString);
	        mNotifyManager.cancel(0);
	        mNotifyManager.notify(0, mBuilder.build());
	    }
		
		@Override
	    protected void onPostExecute(byte[] imgData) {
			Log.d("DLImageToDisk", "Hey, it downloaded! Probably...");
	        try {
	        	if(imgData == null){
	        		Toast toast = Toast.makeText(context, 
		        			context.getResources().getString(R.string.download_image_error), 
		        			Toast.LENGTH_SHORT);
		        	toast.show();
	        	}else{
	        		Bitmap bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
	        		
	        		NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
	        		bigStyle.setBigContentTitle(context.getResources().getString(R.string.download_image));
	        		bigStyle.setSummaryText(context.getResources().getString(R.string.download_image_success));
	        		bigStyle.bigPicture(bitmap);
	        		
		        	mBuilder.setContentTitle(context.getResources().getString(R.string.download_image))
		        		.setContentText(context.getResources().getString(R.string.download_image_success))
		        		.setTicker(context.getResources().getString(R.string.download_image_success))
		        		.setWhen(System.currentTimeMillis())
		        		.setProgress(0, 0, false)
		        		.setSmallIcon(R.drawable.icon)
		        		.setLargeIcon(bitmap)
		        		.setStyle(bigStyle)
		        		.setAutoCancel(true);
				  
				  mNotifyManager.cancel(0);
				  mNotifyManager.notify(0, mBuilder.build());
	        	}
			} catch (Exception e) {
				e.printStackTrace();
			}  	        
	    }
	}
	


}
