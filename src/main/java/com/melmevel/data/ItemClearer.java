/*
 * Deletes older item rows of one category through the content provider on its own thread.
 * clearItems records the arguments and starts the thread, and run queries the matching ids and
 * deletes each row by URI. The volatile flag lets a call made during a run return at once.
 */
package com.melmevel.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public class ItemClearer implements Runnable{
	volatile boolean isClearing=false;
	String category;
	Thread thread = null;
	ContentResolver contentResolver = null;
	public void clearItems(ContentResolver contentResolver, String category)
	{
		// A call made while a run is in progress is dropped, not queued, and its category is
		// ignored.
		if(isClearing==true)
		{
			return;
		}
		isClearing=true;
		this.contentResolver=contentResolver;
		this.category=category;
		thread = new Thread(this);
		thread.start();
		
	}
	public void run()
	{
		Uri url = DatabaseProvider.CONTENT_URI_ITEMS;
		String[] columns={"item_Id"};
		String selection = "category=?";
		String[] selectionArgs={this.category};
		// The rows are ordered newest first, the newest 40 are skipped, and up to the next 100 are
		// deleted. With 200 rows, rows 41 to 140 go, so one run removes at most 100.
		String order = "pubdate DESC LIMIT 100 OFFSET 40";
		Cursor c = contentResolver.query(url, columns, selection, selectionArgs,
				order);
		try
		{
			int id=c.getColumnIndex("item_Id");
			while(c.moveToNext())
			{
				// Each row is deleted through its own URI, built by appending its id to the items
				// URI.
				Uri tempUri = Uri.withAppendedPath(
						DatabaseProvider.CONTENT_URI_ITEMS,
						Integer.toString(c.getInt(id)));
				contentResolver.delete(tempUri, null, null);
			}
			c.close();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		finally {
			if(c!=null && !c.isClosed())
				c.close();
			// The flag is reset however the clearing ended, so later clearItems calls run.
			isClearing=false;
		}
	}
}
