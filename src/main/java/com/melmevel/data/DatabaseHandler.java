/*
 * Wraps an Android ContentResolver so the rest of the app can store and read news items,
 * categories, chat rooms, lyrics and official music videos through DatabaseProvider URIs without
 * handling SQL cursors itself. Most per-item methods build a URI by appending a content id to the
 * by-content items URI, run one query or update, and close the cursor in a finally block. On a
 * miss, reads return sentinel values such as -1, "", "undefined" or null instead of throwing, so
 * callers must check for them. Item inserts are validated and de-duplicated by url first. The
 * paged item readers share one private query builder that adds date bounds, limits and offsets.
 */
package com.melmevel.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.util.Log;

import com.melmevel.CommonItem;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.fragments.ChatThreadsListFragment;
import com.melmevel.model.ChatThreadItem;
import com.melmevel.model.LyricAlbumItem;
import com.melmevel.model.LyricContentItem;
import com.melmevel.model.LyricTrackItem;
import com.melmevel.utils.NewsItemCategoryEnum;
import com.melmevel.utils.NewsItemTypeEnum;
import com.melmevel.utils.TimeUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHandler
{
	private static final String TAG = "DatabaseHandler";
	/**
	 * Index of the article-id array in the pair returned by getUndownloaded, which puts the items
	 * with no stored html first.
	 */
	public static final int COLUMN_UNDOWNLOADED_ARTICLES = 0;
	/**
	 * Index of the thumbnail-id array in the pair returned by getUndownloaded, which puts the
	 * items with no stored thumbnail second.
	 */
	public static final int COLUMN_UNDOWNLOADED_THUMBNAILS = 1;
	
	/**
	 * Used only to read the category resource arrays in addCategoriesFromXml.
	 */
	private Context context;
	/**
	 * Obtained once in the constructor; every query, insert, update and delete in this class goes
	 * through it.
	 */
	private ContentResolver contentResolver;

	// Removes all items that are not favorited
	public void cleanDatabase()
	{
		try
		{
			// Both counts only feed the log line; the delete itself does not depend on them.
			final int orgItems = getTotalItemsCount();

			// Favorited rows survive, and every row whose favorited column is 0 is removed
			// whatever its category or age. Any exception from the provider is printed and
			// swallowed, so the caller gets no signal of failure.
			contentResolver
					.delete(DatabaseProvider.CONTENT_URI_ITEMS, "favorited= 0", null);
			final int currentItems = getTotalItemsCount();
			Log.d("Clean Database", "original size:" + orgItems + ", current size:"
					+ currentItems);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Converts a NewsItem into the long-form insert and writes the resulting row id back into the
	 * item. read and viewed are always passed as 0, so when the url is already stored the update
	 * resets both flags on that row, while favorited is left untouched. Returns the row id, or -1
	 * when validation failed or the id came back as 0 or less.
	 */
	public int insertItem(final NewsItem item)
	{
		int id;
		
		// Mutates the caller's item, so after this call its getCategory() also reports POPULAR.
		if (item.getCategory() == null)
		{
			// This item doesn't belong to any category,
			// so force its category as POPULAR
			item.setCategory(NewsItemCategoryEnum.POPULAR.getString());
		}
		
		id = insertItem(item.getContentId(), item.getTitle(), item.getDescription(), 
				item.getCategory(), item.getDateString(), item.getUrl(), 
				item.getThumbnailUrl(), item.getVideoId(), item.getType(), 
				item.getImageWidth(), item.getImageHeight(), 0, 
				item.getSourceId(), item.getSourceUrl(), item.getSourceImage(), item.getSourceName(), 
				item.getVideoSource(), item.getVideoType(), item.getDuration(),0, item.getItemCategory(), item.getFlag());

		// The long-form insert returns -1 on rejection and getItemId returns -1 on a miss; both,
		// and a row id of 0, collapse to -1 here.
		if (id > 0)
		{
			item.setId(id);
		}
		else
		{
			id = -1;
		}
		return id;
	}


	/**
	 * Inserts an item, or updates it if an item with the same url is already stored.
	 */
	public int insertItem(String contentId, final String title, final String description, 
			final String category, final String pubdate, 
			final String url, final String thumbnailUrl, final String videoId, 
			final String type, final int imageWidth, final int imageHeight, final int read, 
			final String sourceId, final String sourceUrl, final String sourceImage, final String sourceName, 
			final String videoSource, final String videoType, final int duration, 
			final int viewed, final String itemCategory, final String flag)
	{
		// Stays -1 when contentId is null or validateData rejects the fields, which is the only
		// failure signal the caller receives.
		int rowId = -1;

		if (contentId != null && validateData(url, thumbnailUrl, videoId, type, imageWidth, imageHeight, videoSource))
		{
			// pubdate is stored as milliseconds, so the date comparisons and DESC sorting used by
			// the readers are numeric.
			final long time = TimeUtils.dateStringToMilliseconds(pubdate);				

			// Doesn't reinsert if it's already in there.
			final String idInDb = getContentIdByUrl(url);

			// The same value set serves both the insert and the update branch, so every column put
			// here is overwritten when the url is already stored.
			final ContentValues values = new ContentValues();

			values.put("content_id", contentId);
			values.put("title", title); 
			values.put("description", description); 
			values.put("pubdate", time);
			values.put("link", url);
			values.put("thumbnailurl", thumbnailUrl);
			values.put("category", category);

			values.put("videoId", videoId);
			values.put("item_type", type);

			values.put("thumbnailWidth", imageWidth);
			values.put("thumbnailHeight", imageHeight);

			values.put("read", read);
			
			values.put("sourceId", sourceId);
			values.put("sourceUrl", sourceUrl);
			values.put("sourceImage", sourceImage);
			values.put("sourceName", sourceName);
			
			values.put("videoSource", videoSource);
			values.put("video_type", videoType);
			values.put("duration", duration);
			values.put("viewed", viewed);
			values.put("item_category", itemCategory);
			values.put("flag", flag);

			// getContentIdByUrl returns the empty string both when the url is absent and when the
			// lookup fails, so a failed lookup also leads to an insert.
			if (idInDb.equals(""))
			{
				// The category is appended to the insert URI path and is also stored in the
				// category column through the values.
				final Uri temp = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CATEGORY, category);
				// The URI returned by the provider ends in the new row id, and its last path
				// segment is parsed as that id, so a URI ending in /57 gives 57.
				final Uri row = contentResolver.insert(temp, values);
				// Get the row of that value
				rowId = Integer.parseInt(row.getLastPathSegment());
			}
			else
			{
				// Already in the database, update item.
				final Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);
				// The update matches on the incoming contentId, not on the id found by url, so the
				// rewritten row is the one keyed by contentId.
				final String selection = "content_id=?";
				final String[] selectionArgs = new String[] { contentId };
				contentResolver.update(itemUri, values, selection, selectionArgs);
				// Re-reads the row id because update only reports a count of changed rows; gives
				// -1 if no row carries this contentId.
				rowId = getItemId(contentId);
			}
		}
		else
		{
			// Rejected items are only logged and nothing is thrown, so callers must check for the
			// -1 return.
			Log.d("DatabaseHandler", "Insert failed, data not valid, title=" + title
					+ " url=" + url + " thumbnailUrl=" + thumbnailUrl
					+ " videoId=" + videoId + " type=" + type + " imageWidth="
					+ imageWidth + " imageHeight=" + imageHeight
					+ " videoSource=" + videoSource);
		}

		return rowId;
	}


	/**
	 * Rewrites only the category column of the row whose content_id equals id; the id is used both
	 * in the URI path and in the selection argument.
	 */
	private void updateCategory(String id, String category)
	{
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, id);

		String selection = "content_id=?";
		String[] selectionArgs = new String[] { id };
		
		ContentValues args = new ContentValues();
		args.put("category", category);
		
		contentResolver.update(itemUri, args, selection, selectionArgs);
	}
	
	
	/**
	 * Checks that an item has the fields its type needs before it is stored. The first if-else
	 * chain covers link and thumbnail needs per type; the second block adds video and image-group
	 * rules on top. Worked cases: a Twitter item with an empty url fails; a news item needs only a
	 * url; a discussion item passes with neither url nor thumbnail; a video item needs a thumbnail
	 * url, a videoId and a videoSource.
	 */
	private boolean validateData(String url, String thumbnailUrl,
			String videoId, String type, int imageWidth, int imageHeight,
			String videoSource) 
	{
		boolean valid = true;
		
		// An unknown type fails at once, and the later checks are skipped because valid is already
		// false.
		if (!NewsItemTypeEnum.isValid(type))
		{
			valid = false;
		}
		else if (type.equals(NewsItemTypeEnum.FACEBOOK.getType()) || 
				type.equals(NewsItemTypeEnum.TWITTER.getType()))
		{
			if (url == null || url.length() == 0)
			{
				valid = false;
			}
		}
		else if ( (type.equals(NewsItemTypeEnum.DISCUSSION.getType()) || 
	    		type.equals(NewsItemTypeEnum.NEWS.getType())) == false )
		{
			// NB thumbnail not applicable for discussions or news
			if (thumbnailUrl == null || thumbnailUrl.length() == 0)
			{
				valid = false;
			}
		}
		else if (type.equals(NewsItemTypeEnum.NEWS.getType()))
		{
			if (url == null || url.length () == 0)
			{
				valid = false;
			}
		}
		
		// Runs only after the first chain passed, so a video item reaching here already has a
		// thumbnail url.
		if (valid)
		{
			if (type.equals(NewsItemTypeEnum.VIDEO.getType()))
			{
				if (videoId == null || videoId.length() == 0)
				{
					valid = false;
				}
				else if (videoSource == null || videoSource.length() == 0)
				{
					valid = false;
				}
			} 
			// For image groups, thumbnailUrl holds a JSON array rather than a plain url, and only
			// its first element is checked. For example, [{"url":"a","width":0,"height":10}] fails
			// on the zero width, and a plain url string fails because it does not parse as an
			// array.
			if (type.equals(NewsItemTypeEnum.IMAGE_GROUP.getType()))
			{
				try {
					JSONArray thumbnailJson = new JSONArray(thumbnailUrl);
					JSONObject thumbnailObject = thumbnailJson.getJSONObject(0);

					String thumb_url = thumbnailObject.getString("url");
					int width = thumbnailObject.getInt("width");
					int height = thumbnailObject.getInt("height");

					if (thumb_url == null || thumb_url.length() == 0 || 
							width <= 0 ||
							height <= 0)
					{
						valid = false;
					}
				} catch (JSONException e) {
					// A missing url, width or height key, an empty array, or text that is not JSON
					// all land here and mark the item invalid.
					e.printStackTrace();
					valid = false;
				}
			}
		}
		
		return valid;
	}


	/**
	 * Finds the content id of the first stored row whose link equals url. sqlEscapeString quotes
	 * the value, and String.valueOf turns a null url into the text "null", so a null url matches
	 * only a row whose link is literally that text. Returns "" when there is no match, no cursor,
	 * or an error; insertItem relies on that empty string to choose insert over update.
	 */
	public String getContentIdByUrl(final String url)
	{
		final String[] select = { "content_id" };
		final String query = "link=" + DatabaseUtils.sqlEscapeString(String.valueOf(url));
		final Cursor c = contentResolver.query(DatabaseProvider.CONTENT_URI_ITEMS, select, query, null, null);
		if (c != null)
		{
			try
			{
				if (c.getCount() > 0)
				{
					c.moveToFirst();

					return c.getString(0);
				}
			} catch (final Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (c != null && !c.isClosed()) c.close();
			}
		}
		return "";
	}


	
	/**
	 * Count how many Favorited items they are. If type is not null, then count
	 * favorites with a particular type
	 * 
	 * @param type
	 *            type to count and select from
	 */
	public int countFavoritesByType(String type)
	{
		final Uri uri = DatabaseProvider.CONTENT_URI_ITEMS;
		final String[] select = { "link" };
		// With a null type every favorite counts; otherwise the type is bound as a selection
		// argument, so type "video" yields favorited= 1 AND item_type=? with the argument "video".
		final String selectQuery = ((type == null) ? "favorited= 1" : "favorited= 1 AND item_type=?");
		final String[] selectionArgs = ((type == null) ? null : new String[] { type });

		final Cursor c = contentResolver.query(uri, select, selectQuery, selectionArgs, null);

		int num = 0;
		
		if (c == null)
		{
			if (c != null && !c.isClosed()) c.close();
			return num;
		}

		try
		{
			// The result is the cursor's row count; the single link column in the projection is
			// never read.
			num = c.getCount();
		} 
		catch (final Exception e)
		{
			e.printStackTrace();
		} 
		finally
		{
			if (c != null && !c.isClosed()) c.close();
		}
		
		return num;
	}

	
	/**
	 * Set boolean for item's reportFlag
	 * 
	 * @param contentId
	 *            content id of item to report
	 */
	public void setReportFlag(final String contentId)
	{
		// Sets reportFlag to 1 for the row named in the URI path. No selection is given, so which
		// row changes depends only on that path.
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);
		
		final ContentValues args = new ContentValues();
		
		args.put("reportFlag", 1);
		contentResolver.update(itemUri, args, null, null);
	}


	/**
	 * reportFlag is stored on the database, so use an int
	 * to represent the boolean 
	 * 0=false
	 * 1=true
	 * 
	 * Toggle boolean for item's reportFlag for the given contentId
	 * 
	 * @param contentId
	 *            content id of the item you want to change
	 * @return new boolean value for reportFlag
	 */
	public boolean toggleReportFlag(final String contentId)
	{
		// getReportFlag returns -1 for a missing row, and -1 is not 0, so it becomes 0 below; for
		// an unknown id the method writes 0 and returns false.
		int report = getReportFlag(contentId);

		// Flips 0 to 1 and turns every other value, including 1 and -1, into 0.
		report = report == 0 ? 1 : 0;

		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);
		
		final ContentValues args = new ContentValues();
		
		args.put("reportFlag", report);
		contentResolver.update(itemUri, args, null, null);
		return (report == 1);
	}


	/**
	 * reportFlag is stored on the database, so use an int
	 * to represent the boolean 
	 * 0=false
	 * 1=true
	 * 
	 * Get the boolean value of reportFlag for an item
	 * 
	 * @param contentId
	 *            content id of item you want to get
	 * @return int value of the reportFlag
	 */
	public int getReportFlag(final String contentId)
	{
		// Reads reportFlag as an int. Returns -1 when the item is not stored, the cursor is null,
		// or the read throws, and callers must tell this apart from 0.
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);
		
		final String[] select = { "reportFlag" };

		final Cursor c = contentResolver.query(itemUri, select, null, null, null);
		
		if (c != null)
		{
			try
			{
				final int count = c.getCount();
				if (count > 0)
				{
					c.moveToFirst();

					return c.getInt(0);
				}
			} catch (final Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (c != null && !c.isClosed()) c.close();
			}
		}

		return -1;
	}
	
	/**
	 * Get the flag of the item.
	 * 
	 * @param contentId
	 *            content id of the item
	 */
	public String getFlag(final String contentId)
	{
		// Returns the item's flag text: "" when the row is missing or the query fails, and null
		// when the row exists but its flag is SQL NULL, since getString passes NULL through.
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);
		
		final String[] select = { "flag" };

		final Cursor c = contentResolver.query(itemUri, select, null, null, null);

		if (c != null)
		{
			try
			{
				final int count = c.getCount();
				if (count > 0)
				{
					c.moveToFirst();

					return c.getString(0);
				}
			} catch (final Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (c != null && !c.isClosed()) c.close();
			}
		}

		return "";
	}
	
	
	/**
	 * Set boolean for item's viewedFlag
	 * 
	 * @param contentId
	 *            content id of the item to mark as viewed
	 */
	public void setViewed(final String contentId)
	{
		// Marks the item viewed with 1. The re-insert path in insertItem writes viewed back to 0.
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);
		
		final ContentValues args = new ContentValues();
		
		
		args.put("viewed", 1);
		contentResolver.update(itemUri, args, null, null);
	}
	
	
	/**
	 * Get the value of the viewedFlag for an item
	 * 
	 * @param contentId
	 *            content id of the item to check
	 */
	public int checkViewed(final String contentId)
	{
		// Unlike the other per-item readers, this one also passes content_id=? with the id, so the
		// row is constrained by both the URI path and the selection. Returns -1 when nothing
		// matches.
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);
		
		final String query = "content_id=?";
		final String[] selectionArgs = new String[] { contentId };
		
		final String[] select = { "viewed" };

		final Cursor c = contentResolver.query(itemUri, select, query, selectionArgs, null);
		
		if (c != null)
		{
			try
			{
				final int count = c.getCount();
				if (count > 0)
				{
					c.moveToFirst();

					return c.getInt(0);
				}
			} catch (final Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (c != null && !c.isClosed()) 
				{
					c.close();
				}
			}
		}

		return -1;
	}

	/**
	 * Sets boolean value for a read item. Read=true
	 * @param contentId
	 */
	public void setReadValue(final String contentId)
	{
		// Sets read to 1 without reading it first; toggleReadValue is the method here that can
		// also clear it.
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);
		
		final ContentValues args = new ContentValues();
		
		args.put("read", 1);
		contentResolver.update(itemUri, args, null, null);
	}



	/**
	 * Toggle boolean for item's read state for given contentId. Values of read: 
	 * 0 = false
	 * 1 = true
	 * 
	 * @param contentId
	 * 		content id of the item to toggle read status
	 * @return true if item is read, false if item's read status = unread
	 */
	public boolean toggleReadValue(final String contentId)
	{
		// Follows the same missing-row rule as toggleReportFlag: a -1 from getReadValue becomes 0,
		// so an unknown id writes 0 and returns false.
		int read = getReadValue(contentId);

		read = read == 0 ? 1 : 0;

		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);

		final ContentValues args = new ContentValues();

		args.put("read", read);
		contentResolver.update(itemUri, args, null, null);

		return (read == 1);
	}


	/**
	 * Get the boolean value of "read" for an item Values of read: 
	 * 0 = false
	 * 1 = true
	 * 
	 * @param contentId
	 *            content id of item you want to get
	 * @return int value of read
	 */
	public int getReadValue(final String contentId)
	{
		// Returns read as stored (0 or 1), or -1 when the row is missing or the query fails.
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);

		final String[] select = { "read" };

		final Cursor c = contentResolver.query(itemUri, select, null, null, null);

		if (c != null)
		{
			try
			{
				final int count = c.getCount();
				if (count > 0)
				{
					c.moveToFirst();

					return c.getInt(0);
				}
			} catch (final Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (c != null && !c.isClosed()) c.close();
			}
		}

		return -1;
	}
	
	
	/**
	 * Set html for the given article identified by contentId
	 * 
	 * @param contentId
	 * 		contentId associated with the html
	 * @param html
	 * 		html
	 */
	public void addHtml(final String contentId, final byte[] html)
	{
	    // Stores the downloaded article body as a blob; once html is non-null, the row drops out
	    // of the article list in getUndownloaded.
	    Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);
		// Insert html into the database
		final ContentValues values = new ContentValues(1);
	    
		values.put("html", html);
	    
	    contentResolver.update(itemUri, values, null, null);
	}

	/**
	 * Reads the html blob for a content id, limited to rows whose item_category equals category.
	 * When no row matches, moveToFirst fails and getBlob throws; the exception is printed and null
	 * is returned, the same result as when html was never stored.
	 */
	public byte[] getHtml(final String contentID, String category){
		byte[] result = null;
		
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentID);
		
		Cursor cursor = contentResolver.query(itemUri, 
				new String[] {"html"}, 
				"item_category = ?", 
				new String[] { category }, 
				null);
		
		if (cursor != null)
		{
			try {
		        cursor.moveToFirst();
		        result = cursor.getBlob(0);
		        
			} catch (final Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (cursor != null && !cursor.isClosed()) cursor.close();
			}
		}
		
		return result;
	}
	

	/**
	 * Returns the title, or "" when the cursor is null or empty because the resulting exception is
	 * caught before title is reassigned; a stored NULL title comes back as null.
	 */
	public String getTitle(final String contentID)
	{
		String title = "";
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentID);

		final Cursor cursor = contentResolver.query(itemUri, new String[] {"title"}, null, null, null);

		try
		{
			cursor.moveToFirst();

			title = cursor.getString(0);
		} catch (final Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}

		return title;
	}
	
	/**
	 * Returns sourceId for the item, or null on a missing row, a null cursor or any read error.
	 */
	public String getSourceId(String contentId)
	{
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);

		final Cursor cursor = contentResolver.query(itemUri, new String[] {"sourceId"}, null, null, null);

		try
		{
			cursor.moveToFirst();
			return cursor.getString(0);
		} catch (final Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		return null;
	}
	
	/**
	 * Returns sourceUrl for the item, or null on a missing row, a null cursor or any read error.
	 */
	public String getSourceURL(String contentId)
	{
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);

		final Cursor cursor = contentResolver.query(itemUri, new String[] {"sourceUrl"}, null, null, null);

		try
		{
			cursor.moveToFirst();
			return cursor.getString(0);
		} catch (final Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		return null;
	}
	
	/**
	 * Returns sourceImage for the item, or null on a missing row, a null cursor or any read error.
	 */
	public String getSourceImage(String contentId)
	{
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);

		final Cursor cursor = contentResolver.query(itemUri, new String[] {"sourceImage"}, null, null, null);

		try
		{
			cursor.moveToFirst();
			return cursor.getString(0);
		} catch (final Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		return null;
	}
	
	
	/**
	 * Unlike its siblings, this reader swallows the exception without printing it; name stays null
	 * on any failure.
	 */
	public String getSourceName(String contentId)
	{
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);

		final Cursor cursor = contentResolver.query(itemUri, new String[] {"sourceName"}, null, null, null);
		String name = null;

		try
		{			
			cursor.moveToFirst();
			return cursor.getString(0);
		} catch (final Exception e)
		{
		} finally
		{
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		return name;
	}
	

	// Does nothing; images are not stored
	public void addImage(final String contentID, final byte[] image)
	{
	}
	
	
	/**
	 * Reads the thumbnail column, since addImage stores nothing of its own. A null cursor gives an
	 * empty array, while a missing row throws inside the try and yields null, so callers can see
	 * two different empty results.
	 */
	public byte[] getImage(final String contentId)
	{
		byte[] image = null;
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);

		final Cursor cursor = contentResolver.query(itemUri, new String[] {"thumbnail"}, null, null, null);

		try
		{
			if (cursor == null)
			{
				return new byte[0];
			}

			cursor.moveToFirst();

			image = cursor.getBlob(0);
		} catch (final Exception e)
		{
			e.printStackTrace();
		} 		
		finally
		{
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}

		return image;
	}


	/**
	 * Set the thumbnail for a row
	 * 
	 * @param contentId
	 *            ContentId of the row in the ContentProvider
	 * @param thumbnail
	 *            The thumbnail as a byte array
	 */
	public void addThumbnail(final String contentId, final byte[] thumbnail)
	{
		// Stores the thumbnail bytes; once the column is non-null, the item leaves the thumbnail
		// list in getUndownloaded.
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);
		
		final ContentValues values = new ContentValues(1);
		
	    values.put("thumbnail", thumbnail);
	    
	    contentResolver.update(itemUri, values, null, null);
	}


	/**
	 * Get the thumbnail from a particular row
	 * 
	 * @param contentId
	 *            ContentId of the row in the database
	 * @return byte array that holds the thumbnail information
	 */
	public byte[] getThumbnail(final String contentId)
	{
		// Returns the same results as getImage: an empty array on a null cursor, the blob
		// (possibly null) on a hit, and null when no row matches or reading fails.
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);
		
		byte[] thumbnail;

		final Cursor cursor = contentResolver.query(itemUri, new String[] {"thumbnail"}, null, null, null);

		try
		{
			if (cursor == null)
			{
				thumbnail = new byte[0];
				return thumbnail;
			}

			cursor.moveToFirst();

			thumbnail = cursor.getBlob(0);

			return thumbnail;
		} catch (final Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}

		thumbnail = null;
		return thumbnail;
	}


	/**
	 * Get the videoId from a particular row
	 * 
	 * @return String containing the videoId
	 */
	public String getVideoId(final String contentId)
	{
		// Returns the videoId, or null when the row is missing or the query fails; a found value
		// is also logged.
		String videoId = null;
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);
		final Cursor cursor = contentResolver.query(itemUri, new String[] {"videoId"}, null, null, null);

		if (cursor != null)
		{
			try
			{
				final int count = cursor.getCount();
				if (count > 0)
				{
					cursor.moveToFirst();

					videoId = cursor.getString(0);

					Log.d("getVideoId", "bye " + videoId);
				}
			} catch (final Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (cursor != null && !cursor.isClosed()) cursor.close();
			}
		}

		return videoId;
	}

	
	
	/**
	 * Get the video source from a particular row
	 * 
	 * @return String containing the video source
	 */
	public String getVideoSource(final String contentId)
	{
		// Returns the videoSource, or null when the row is missing or the query fails; a found
		// value is also logged.
		String videoSource = null;
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);

		final Cursor cursor = contentResolver.query(itemUri, new String[] {"videoSource"}, null, null, null);

		if (cursor != null)
		{
			try
			{
				final int count = cursor.getCount();
				if (count > 0)
				{
					cursor.moveToFirst();
		
					videoSource = cursor.getString(0);
		
					Log.d("getVideoSource", "bye " + videoSource);
				}
			} catch (final Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (cursor != null && !cursor.isClosed()) cursor.close();
			}
		}

		return videoSource;
	}
	
	
	/**
	 * Get the item type from a particular row
	 * 
	 * @return String containing the item type
	 */
	public String getItemType(final String contentId)
	{
		// Returns the stored item_type string, or null when the item is unknown or the query
		// fails.
		String itemType = null;
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);

		final Cursor cursor = contentResolver.query(itemUri, new String[] {"item_type"}, null, null, null);

		if (cursor != null)
		{
			try
			{
				final int count = cursor.getCount();

				if (count > 0)
				{
					cursor.moveToFirst();
		
					itemType = cursor.getString(0);
				}
			} catch (final Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (cursor != null && !cursor.isClosed()) cursor.close();
			}
		}
		
		return itemType;
	}
	
	
	/**
	 * Set an item as a favorite
	 */
	public void setFavorite(final String contentId, final boolean isFavorite)
	{
		// Writes favorited as 1 or 0; cleanDatabase deletes only rows left at 0.
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);

		final ContentValues values = new ContentValues();

		values.put("favorited", isFavorite ? 1 : 0);

		contentResolver.update(itemUri, values, null, null);
	}


	/**
	 * 
	 * @return true if it got favorited, false if it was unfavorited
	 */
	public boolean toggleFavorite(final String contentId)
	{
		// Like the other toggles, a missing item reads as -1 and becomes 1 only if it read 0, so
		// here it becomes 0. An empty contentId also gives -1 without a query, yet the update
		// below still runs with an empty path segment.
		int isFavorited = getFavorited(contentId);

		isFavorited = isFavorited == 0 ? 1 : 0;

		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);

		final ContentValues values = new ContentValues();

		values.put("favorited", isFavorited);
		contentResolver.update(itemUri, values, null, null);

		return (isFavorited == 1);
	}

	
	/**
	 * Get the favorited value of an item
	 */
	public int getFavorited(final String contentId)
	{
		// -1 covers an empty id, a missing row and a failed query alike.
		int favorited = -1;
		
		// A null contentId throws NullPointerException here, because equals is called on it.
		if (contentId.equals("")) {
			return favorited;
		}
	
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);
	
		final Cursor cursor = contentResolver.query(itemUri, new String[] {"favorited"}, null, null, null);

		if (cursor != null)
		{
			try
			{
				final int count = cursor.getCount();
				if (count > 0)
				{
					cursor.moveToFirst();
		
					favorited = cursor.getInt(0);
				}
			} catch (final Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (cursor != null && !cursor.isClosed()) cursor.close();
			}
		}
	
		return favorited;
	}
	
	
	/**
	 * Set an item as a like
	 */
	public void setLike(final String contentId, final boolean isLike)
	{
		// Stores liked as 1 or 0 for the item named in the URI path.
		final ContentValues values = new ContentValues();
		final Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);
		
		values.put("liked", isLike ? 1 : 0);
		contentResolver.update(itemUri, values, null, null);
	}


	/**
	 * Get the liked value of an item
	 */
	public int getLiked(final String contentId)
	{
		// Returns liked as stored, or -1 when the row is missing or the query fails.
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);

		final Cursor cursor = contentResolver.query(itemUri, new String[] {"liked"}, null, null, null);

		if (cursor != null)
		{
			try
			{
				final int count = cursor.getCount();
				if (count > 0)
				{
					cursor.moveToFirst();
		
					return cursor.getInt(0);
				}
			} catch (final Exception e)
			{
				e.printStackTrace();
			} finally
			{
				if (cursor != null && !cursor.isClosed()) cursor.close();
			}
		}

		return -1;
	}


	/**
	 * Get the contentId from a particular row of the database
	 */
	public String getContentId(final int rowId)
	{
		// Looks up by row id, not content id: the number is appended to the plain items URI.
		String id;
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(rowId));

		final Cursor cursor = contentResolver.query(itemUri, new String[] {"content_id"}, null, null, null);

		if (cursor != null)
		{
			try
			{
				final int rowCount = cursor.getCount();
				if (rowCount > 0)
				{
					cursor.moveToFirst();
					id = cursor.getString(0);
					return id;
				}
			} catch (final Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (cursor != null && !cursor.isClosed()) cursor.close();
			}
		}

		// A miss is signalled by the text "undefined" rather than "" or null, so callers comparing
		// against those other sentinels will not detect it.
		id = "undefined";
		return id;
	}


	/**
	 * Get the rowId from a particular contentId
	 */
	public int getItemId(final String contentId)
	{
		// The reverse of getContentId: returns the integer item_Id for a content id, or -1 when
		// none is stored; insertItem uses it after an update.
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);
		
		final Cursor cursor = contentResolver.query(itemUri, new String[] {"item_Id"}, null, null, null);
		
		if (cursor != null)
		{
			try
			{
				final int count = cursor.getCount();
				if (count > 0)
				{
					cursor.moveToFirst();
					return cursor.getInt(0);
				}
			} catch (final Exception e)
			{
				e.printStackTrace();
			} finally
			{
				if (cursor != null && !cursor.isClosed()) cursor.close();
			}
			
		}
		
		return -1;
	}


	/**
	 * Get the thumbnail url for a particular record
	 * 
	 * @param contentId
	 *            contentId we want to get the thumbnail of
	 * @return a string that hold the thumbnail url
	 */
	public String getThumbnailUrl(final String contentId)
	{
		// Returns the stored thumbnail url wrapped in an image-service URL with a fixed width of
		// 400; a stored "a b.jpg" ends up as width=400&url=a+b.jpg. If the stored value is null,
		// URLEncoder throws, the inner catch swallows it, and null is returned unwrapped.
		String url = null;
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);
		
		final Cursor cursor = contentResolver.query(itemUri, new String[] {"thumbnailurl"}, null, null, null);

		if (cursor != null)
		{
			try
			{
				final int count = cursor.getCount();
				if (count > 0)
				{
					cursor.moveToFirst();

					url = cursor.getString(0);
					
					try 
					{
						// The original url is percent-encoded so that it travels as a single query
						// parameter inside the service URL.
						String urlEncodedImage = URLEncoder.encode(url, "ISO-8859-1");
						
						Integer width = 0;
						
						try 
						{
							width = 400;
						} catch (NumberFormatException e) {
							Log.d("ImageUrl", "Couldn't parse CategoryActivity screenWidth, using default size of 320px width.");
							
							width = 320;
						}
						
						// Uses the width parameter, whereas getImageUrl asks the same service for
						// max_width.
						url = "http://images.example/image?width=" + width + "&url=" + urlEncodedImage; 
						
					} catch (Exception e) {}
				}
			} catch (final Exception e)
			{
				e.printStackTrace();
			} finally
			{
				if (cursor != null && !cursor.isClosed()) cursor.close();
			}
		}

		return url;
	}
	
	
	
	/**
	 * Returns the link, or "" when the cursor is null, empty or fails. The content id is logged
	 * before the query runs.
	 */
	public String getUrl(String contentId)
	{
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);
		
		Log.d("getUrl", "contentId=" + contentId);
		
		final Cursor cursor = contentResolver.query(itemUri, new String[] {"link"}, null, null, null);
		
		try
		{
			cursor.moveToFirst();
			
			return cursor.getString(0);
		} catch (final Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}

		return "";
	}
	

	/**
	 * Get the image url for a particular record
	 * 
	 * @param contentId
	 *            contentId we want to get the image of
	 * @return a string that holds the image url
	 */
	public String getImageUrl(String contentId)
	{
		// Works like getThumbnailUrl but requests max_width equal to twice
		// CategoryActivity.screenWidth, so a screen width of 720 gives max_width=1440. A null
		// stored url is returned as null because the encoding exception is swallowed.
		String url = null;
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);
		final Cursor cursor = contentResolver.query(itemUri, new String[] {"thumbnailurl"}, null, null, null);

		if (cursor != null)
		{
			try
			{
				final int count = cursor.getCount();
				if (count > 0)
				{
					cursor.moveToFirst();

					url = cursor.getString(0);
					
					try 
					{
						String urlEncodedImage = URLEncoder.encode(url, "ISO-8859-1");
						
						Integer width = 0;
						
						try 
						{
							// Reads a static field of another class, so the value depends on
							// whatever that field holds when this runs.
							width = CategoryActivity.screenWidth * 2;
						} catch (NumberFormatException e) {
							Log.d("ImageUrl", "Couldn't parse CategoryActivity screenWidth, using default size of 800px width.");
							
							width = 640;
						}
						
						url = "http://images.example/image?max_width=" + width.toString() + "&url=" + urlEncodedImage; 
						
					} catch (Exception e) {}

				}
			} catch (final Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (cursor != null && !cursor.isClosed()) cursor.close();
			}
		}
		return url;
	}
	
	
	
	/**
	 * Returns the stored thumbnailurl as is, without the image-service wrapping, or null on a
	 * miss.
	 */
	public String getOriginalThumbnailUrl(final String contentId)
	{
		String url = null;
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);

		final Cursor cursor = contentResolver.query(itemUri, new String[] {"thumbnailurl"}, null, null, null);

		if (cursor != null)
		{
			try
			{
				final int count = cursor.getCount();
				if (count > 0)
				{
					cursor.moveToFirst();
		
					url = cursor.getString(0);
				}
			} catch (final Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (cursor != null && !cursor.isClosed()) cursor.close();
			}
		}
		return url;
	}


	/**
	 * Get the contentId from a particular article url
	 * 
	 * @param url
	 *            url you want to get the contentId of
	 * @return the contentId of the article url
	 */
	public String getContentIdFromUrl(final String url)
	{
		// Performs the same lookup as getContentIdByUrl, escaping and quoting the url, and returns
		// "" on a miss.
		final String[] select = { "content_id" };
		final String query = "link=" + DatabaseUtils.sqlEscapeString(String.valueOf(url));
		final Cursor c = contentResolver.query(DatabaseProvider.CONTENT_URI_ITEMS, select, query, null, null);
		if (c != null)
		{
			try
			{
				if (c.getCount() > 0)
				{
					c.moveToFirst();

					return c.getString(0);
				}
			} catch (final Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (c != null && !c.isClosed()) c.close();
			}
		}

		return "";
	}


	/**
	 * Get the contentId from a particular video id
	 * 
	 * @param videoId
	 *            videoId you want to get the contentId of
	 * @return the contentId of the videoid
	 */
	public String getContentIdFromVideoId(final String videoId)
	{
		final String[] select = { "content_id" };
		// Matches on videoId with the value escaped and quoted; a null videoId becomes the text
		// "null", so it matches only that literal.
		final String query = "videoId=" + DatabaseUtils.sqlEscapeString(String.valueOf(videoId));
		final Cursor c = contentResolver.query(DatabaseProvider.CONTENT_URI_ITEMS, select, query, null, null);
		if (c != null)
		{
			try
			{
				if (c.getCount() > 0)
				{
					c.moveToFirst();

					return c.getString(0);
				}
			} catch (final Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (c != null && !c.isClosed()) c.close();
			}
		}

		return "";
	}


	/**
	 * Return the publish date of the newest item in a category
	 * 
	 * @return the publish date in milliseconds, or 0 if there is none
	 */
	public long getLastDateTimeByCategory(final String category)
	{
		// Returns the newest pubdate in the category in milliseconds, as stored by insertItem, or
		// 0 when none is found or reading fails.
		final Uri uri = DatabaseProvider.CONTENT_URI_ITEMS;

		final String selectQuery = "category = ?";
		final String[] selectionArgs = new String[] { category };

		// Find the last item in this category
		final String sortOrder = "pubdate DESC LIMIT 1";

		final String[] select = new String[] { "pubdate" };

		final Cursor c = contentResolver.query(uri, select, selectQuery, selectionArgs, sortOrder);
		if (c != null)
		{
			try
			{
				if (c.moveToFirst())
				{
					return c.getLong(0);
				}
			} catch (final Exception e)
			{
				e.printStackTrace();
			} 
			finally
			{
				if (c != null && !c.isClosed()) c.close();
			}
		}

		return 0;
	}


	/**
	 * 
	 * @return 2D array with the ids of items without html, and the ids of items without a thumbnail
	 */
	public Integer[][] getUndownloaded(int numItems)
	{
		// numItems goes into the URI path, so the provider decides how it limits the rows
		// returned.
		Uri uri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_UNDOWNLOADED_ITEMS, Integer.toString(numItems));
		final String[] select = new String[] { "item_Id", "html", "thumbnail" };
		// Only items whose category column is News are examined.
		final String query = "category = 'News'";

		// Lower priority values come first, so items that clearPriorities set to 80 are listed
		// after those with smaller priorities; within one priority, newest comes first.
		final String orderBy = "categories_items.priority ASC, items.pubdate DESC";

		final Cursor c = contentResolver.query(uri, select, query, null, orderBy);

		try
		{		
			final int itemIdCol = c.getColumnIndex("item_Id");
			final int htmlCol = c.getColumnIndex("html");
			final int thumbnailCol = c.getColumnIndex("thumbnail");
			
			final ArrayList<Integer> undownloadedArticles = new ArrayList<Integer>();
			final ArrayList<Integer> undownloadedThumbnails = new ArrayList<Integer>();
			
			// One item can appear in both lists when it has neither html nor a thumbnail. Rows (5,
			// html null, thumbnail set) and (6, both null) give articles [5, 6] and thumbnails
			// [6].
			while (c.moveToNext())
			{
				if (c.isNull(htmlCol))
				{
					undownloadedArticles.add(new Integer(c.getInt(itemIdCol)));
				}
					
				if (c.isNull(thumbnailCol))
				{
					undownloadedThumbnails.add(new Integer(c.getInt(itemIdCol)));
				}				
			}

			return new Integer[][] {
					undownloadedArticles.toArray(new Integer[undownloadedArticles.size()]),
					undownloadedThumbnails.toArray(new Integer[undownloadedThumbnails.size()])
			};
		} catch (final Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (c != null && !c.isClosed()) c.close();
		}

		// Reached only after an exception, including the one a null cursor causes, so callers must
		// handle a null result as well as empty arrays.
		return null;
	}


	/**
	 * Insert a category
	 * 
	 * @param category
	 *            name of the category to insert
	 * @param default_setting
	 *            the default boolean value of the category
	 */
	public void insertCategory(final String category, final boolean default_setting, final String url)
	{
		// Inserts one categories row holding the name, enabled as 1 or 0, and the url.
		final Uri uri = DatabaseProvider.CONTENT_URI_CATEGORIES;

		final int enable = default_setting ? 1 : 0;

		// Only sizes the ContentValues for the three columns put below.
		final int columns = 3;

		final ContentValues values = new ContentValues(columns);

		values.put("name", category);
		values.put("enabled", enable);
		values.put("url", url);

		contentResolver.insert(uri, values);
	}
	

	
	
	/**
	 * Builds one NewsItem from the newest row with this content id. Returns null when no row
	 * exists or when reading fails, in which case a partly filled item is discarded with the
	 * caught exception.
	 */
	public NewsItem getItemByContentId(String content_id)
	{
		NewsItem item = null;
	
		// Generate query 
		final Uri uri = DatabaseProvider.CONTENT_URI_ITEMS;
		final String[] projection = new String[] {
				"item_Id",
				"content_id",
				"title",
				"description",
				"link",
				"item_type",
				"pubdate",
				"thumbnail",
		        "thumbnailurl",
		        "thumbnailWidth",
		        "thumbnailHeight",
		        "category",
		        "sourceId", 
		        "sourceUrl",
		        "sourceImage", 
		        "sourceName",
				"read",
				"item_type",
				"reportFlag",
				"videoId",
				"duration",
				"videoSource",
				"video_type",
				"viewed",
				"item_category",
				"flag"
		};
		
		final String query = "content_id=?";
		final String[] selectionArgs = new String[] { content_id };
		// Sorting by pubdate with LIMIT 1 in the order string picks the newest row if several
		// share the content id.
		final String sortOrder = "pubdate DESC LIMIT 1";
		
		// Execute query.
		final Cursor cursor = contentResolver.query(uri, projection, query, selectionArgs, sortOrder);

		// If query has a result, return the item.
		if (cursor != null)
		{
			try
			{	
				if (cursor.getCount() > 0)
				{
					// Grab the first result.
					cursor.moveToFirst();
					item = new NewsItem();
					
					// Insert item details.
					final int id = cursor.getColumnIndex("item_Id");
					final int contentId = cursor.getColumnIndex("content_id");
					final int title = cursor.getColumnIndex("title");
					final int description = cursor.getColumnIndex("description");
					final int url = cursor.getColumnIndex("link");
					final int type = cursor.getColumnIndex("item_type");
					final int date = cursor.getColumnIndex("pubdate");
					final int thumbnailUrl = cursor.getColumnIndex("thumbnailurl");
					final int thumbnailWidth = cursor.getColumnIndex("thumbnailWidth");
					final int thumbnailHeight = cursor.getColumnIndex("thumbnailHeight");
					final int cate = cursor.getColumnIndex("category");
					final int sourceId = cursor.getColumnIndex("sourceId");
					final int sourceUrl = cursor.getColumnIndex("sourceUrl");
					final int sourceImage = cursor.getColumnIndex("sourceImage");
					final int sourceName = cursor.getColumnIndex("sourceName");
					final int read = cursor.getColumnIndex("read");
					final int report_flag = cursor.getColumnIndex("reportFlag");
					final int videoId = cursor.getColumnIndex("videoId");
					final int vidSource = cursor.getColumnIndex("videoSource");
					final int vidType = cursor.getColumnIndex("video_type");
					final int dur = cursor.getColumnIndex("duration");
					final int viewd = cursor.getColumnIndex("viewed");
					final int itemCategory = cursor.getColumnIndex("item_category");
					final int itemFlag = cursor.getColumnIndex("flag");
					
					
					item.setId(cursor.getInt(id));
					item.setContentId(cursor.getString(contentId));
					item.setType(cursor.getString(type));
					item.setTitle(cursor.getString(title));
					item.setDescription(cursor.getString(description));
					item.setUrl(cursor.getString(url));
					
					// pubdate comes back as milliseconds and is also formatted into the display
					// date string, reversing the conversion done on insert.
					final long ms = cursor.getLong(date);
					
					item.setDate(ms);
					
					final String dateString = TimeUtils.millisecondsToDateString(ms);
					
					item.setDateString(dateString);
					item.setThumbnailUrl(cursor.getString(thumbnailUrl));
					item.setImageWidth(cursor.getInt(thumbnailWidth));
					item.setImageHeight(cursor.getInt(thumbnailHeight));
					item.setCategory(cursor.getString(cate));
					item.setSourceId(cursor.getString(sourceId));
					item.setSourceUrl(cursor.getString(sourceUrl));
					item.setSourceImage(cursor.getString(sourceImage));
					item.setSourceName(cursor.getString(sourceName));
					item.setReadState(cursor.getInt(read));
					item.setReportFlag(cursor.getInt(report_flag));
					item.setVideoId(cursor.getString(videoId));
					item.setVideoSource(cursor.getString(vidSource));
					item.setVideoType(cursor.getString(vidType));
					item.setDuration(cursor.getInt(dur));
					item.setViewedState(cursor.getInt(viewd));
					item.setItemCategory(cursor.getString(itemCategory));
					item.setFlag(cursor.getString(itemFlag));
					
				}
			} catch (final Exception e)
			{
				e.printStackTrace();
			}
			finally 
			{
				// Close the cursor.
				if (cursor != null && !cursor.isClosed()) cursor.close();
			}

		}
		
		return item;
	}

	/**
	 * Shared reader behind the public getItems and getFavorites. It builds the WHERE text from
	 * selection plus an optional pubdate bound, puts LIMIT and OFFSET into the sort-order string,
	 * then walks the cursor and turns each acceptable row into a NewsItem. Rows are skipped when
	 * reported, when an item that is not Facebook, Twitter or news has no thumbnail url, or when
	 * the type is empty.
	 */
	private ArrayList<NewsItem> getItems(Uri uri, int limit, int offset, final Context context, String selection, long maxPubDate, boolean forCategory)
	{		
		Log.d("DatabaseHandler", "Get items, selection=" + selection +
				" Limit=" + limit +
				" Offset=" + offset + 
				" MaxPubDate=" + maxPubDate);

		final String[] projection = new String[] {
				"item_Id",
				"content_id",
				"title",
				"description",
				"link",
				"item_type",
				"pubdate",
				"thumbnail",
				"thumbnailurl",
				"thumbnailWidth",
				"thumbnailHeight",
				"category",
				"sourceId", 
				"sourceUrl",
				"sourceImage", 
				"sourceName",
				"read",
				"item_type",
				"reportFlag",
				"videoId",
				"duration",
				"videoSource",
				"video_type",
				"viewed",
				"item_category",
				"flag"
		};


		// We want to sort by category or by time, depending on if it's real
		// categories or virtual categories for special filters
		String sortOrder;
		
		// forCategory false sorts by category name instead of by date; the public getItems chooses
		// this only for POPULAR.
		if (!forCategory)
		{
			sortOrder = "items.category LIMIT " + limit;
		} else
		{
			sortOrder = "items.pubdate DESC  LIMIT " + limit;
		}

		// A zero or negative offset adds no OFFSET clause; a negative one only changes the pubdate
		// comparison further down.
		if (offset > 0)
		{
			sortOrder = sortOrder + " OFFSET " + offset;
		}

		String query;

		// A maxPubDate of 0 or less means no date bound, and selection is used unchanged, possibly
		// empty.
		if (maxPubDate <= 0)
		{
			query = selection;
		}
		else
		{
			// Special case, if it's loading the beginning we don't have a
			// maxPubDate, therefore it will be 0

			if (selection != null && selection.length() > 0)
			{
				query = selection + " AND ";
			}
			else
			{
				query = "";
			}
			
			Log.d("DatabaseHandler", "Max pub date=" + maxPubDate);
			query = query + "pubdate";
			
			// The sign of offset sets the direction: negative loads items newer than maxPubDate,
			// otherwise items at or older than it. With selection item_type='news' and maxPubDate
			// 1000, offset -1 gives item_type='news' AND pubdate > '1000'; offset 20 gives pubdate
			// <= '1000' and OFFSET 20 in the sort string.
			if (offset < 0)
			{
				query = query + " > ";
			}
			else
			{
				query = query + " <= ";
			}
			query = query + "'" + maxPubDate + "'";
		}

		Log.d("DatabaseHandler", "Query condition, selection=" + query + 
				" sortOrder=" + sortOrder + 
				" maxPubDate=" + maxPubDate);

		final int beginId = 0;
		// maxId is limit - 1, and the loop stops once the cursor position passes it, so at most
		// limit rows are examined; with limit 10, positions 0 through 9 are read.
		final int maxId = beginId + limit - 1;

		final Cursor c = contentResolver.query(uri, projection, query, null, sortOrder);

		final ArrayList<NewsItem> items = new ArrayList<NewsItem>();
		
		if (c != null)
		{	
			try
			{
				if (c.getCount() > 0)
				{
					final int id = c.getColumnIndex("item_Id");
					final int contentId = c.getColumnIndex("content_id");
					final int title = c.getColumnIndex("title");
					final int description = c.getColumnIndex("description");
					final int url = c.getColumnIndex("link");
					final int type = c.getColumnIndex("item_type");
					final int date = c.getColumnIndex("pubdate");
					final int thumbnailUrl = c.getColumnIndex("thumbnailurl");
					final int thumbnailWidth = c.getColumnIndex("thumbnailWidth");
					final int thumbnailHeight = c.getColumnIndex("thumbnailHeight");
					final int cate = c.getColumnIndex("category");
					final int sourceId = c.getColumnIndex("sourceId");
					final int sourceUrl = c.getColumnIndex("sourceUrl");
					final int sourceImage = c.getColumnIndex("sourceImage");
					final int sourceName = c.getColumnIndex("sourceName");
					final int read = c.getColumnIndex("read");
					final int report_flag = c.getColumnIndex("reportFlag");
					final int videoId = c.getColumnIndex("videoId");
					final int vidSource = c.getColumnIndex("videoSource");
					final int vidType = c.getColumnIndex("video_type");
					final int dur = c.getColumnIndex("duration");
					final int viewd = c.getColumnIndex("viewed");
					final int itemCategory = c.getColumnIndex("item_category");
					final int itemFlag = c.getColumnIndex("flag");
					
					// Skipped rows still use up positions, so a page can hold fewer than limit
					// items even when more valid rows exist.
					while ((c.moveToNext()) && (c.getPosition() < (maxId + 1)))
					{
						final int report_flag_int = c.getInt(report_flag);
						if (report_flag_int == 1)
						{
							// This item was marked as undesirable
							continue;
						}
						
						// A row with a null item_type makes equals throw below, which ends the
						// whole loop through the outer catch and returns the items gathered so
						// far.
						final String item_type = c.getString(type);
						
						// NB Thumbnail not applicable for Facebook and Twitter 
						if (
								!item_type.equals(NewsItemTypeEnum.FACEBOOK.getType()) && 
								!item_type.equals(NewsItemTypeEnum.TWITTER.getType())
						)
						{
							String thumb_url = c.getString(thumbnailUrl);
							
							if (
									(thumb_url == null || thumb_url.length() == 0) && 
									item_type.equals(NewsItemTypeEnum.NEWS.getType()) == false
							)
							{
								// NB Thumbnail not applicable for News items
								continue;
							}
						}

						Log.d("loadnew", "item date=" + c.getLong(date));
						final NewsItem item = new NewsItem();
						item.setId(c.getInt(id));
						item.setContentId(c.getString(contentId));
						item.setType(c.getString(type));
						// This empty-type check runs after the thumbnail checks, so an empty type
						// string reaches it only when its thumbnail url is non-empty.
						if (item.getType() == null || item.getType().length() == 0)
						{
							// skip item if it doesn't have a type
							continue;
						}

						item.setTitle(c.getString(title));
						item.setDescription(c.getString(description));
						item.setUrl(c.getString(url));
						
						final long ms = c.getLong(date);
						item.setDate(ms);
						
						final String dateString = TimeUtils.millisecondsToDateString(ms);
						
						item.setDateString(dateString);
						item.setThumbnailUrl(c.getString(thumbnailUrl));
						item.setImageWidth(c.getInt(thumbnailWidth));
						item.setImageHeight(c.getInt(thumbnailHeight));
						item.setCategory(c.getString(cate));
						item.setSourceId(c.getString(sourceId));
						item.setSourceUrl(c.getString(sourceUrl));
						item.setSourceImage(c.getString(sourceImage));
						item.setSourceName(c.getString(sourceName));
						item.setReadState(c.getInt(read));
						item.setReportFlag(c.getInt(report_flag));
						item.setVideoId(c.getString(videoId));
						item.setVideoSource(c.getString(vidSource));
						item.setVideoType(c.getString(vidType));
						item.setDuration(c.getInt(dur));
						item.setViewedState(c.getInt(viewd));
						item.setItemCategory(c.getString(itemCategory));
						item.setFlag(c.getString(itemFlag));
						
						items.add(item);
							
						Log.d("DatabaseHandler", "Found item, pubdate=" + c.getLong(date) +
								" title=" + c.getString(title) +
								" type=" + c.getString(type));
					}
				}
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (c != null && !c.isClosed()) c.close();
			}
		}

		return items;	
	}
	
	
	/**
	 * Public paged reader. For POPULAR, the date bound is dropped and results are ordered by
	 * category; for any other category they come newest first, using the given maxPubDate and
	 * offset rules. A null filter is treated as no type filter.
	 */
	public ArrayList<NewsItem> getItems(String category, String filter, int limit, int offset, final Context context, long maxPubDate)
	{
		Uri uri = DatabaseProvider.CONTENT_URI_ITEMS;
		
		String selection = "";
		boolean forCategory = true;
		
		if (category != null && category.equals(NewsItemCategoryEnum.POPULAR.getString()))
		{
			forCategory = false;
			// With maxPubDate reset, POPULAR pages rely on offset alone.
			maxPubDate = 0;
		}
	
		// With no filter there is no type restriction; the popular restriction still applies.
		selection = getSelection(category, filter != null ? filter : "");
		
		return getItems(uri, limit, offset, context, selection, maxPubDate, forCategory);
	}
	
	/**
	 * Maps a filter label to a SQL condition; an unknown label, including "", gives no type
	 * condition. When category equals POPULAR, the condition is extended with or replaced by a
	 * category match, so filter News with POPULAR gives item_type='news' AND category='<POPULAR
	 * value>' followed by a space.
	 */
	private String getSelection(String category, String filter) {
		String selection = "";

		if (filter.equals("Music Videos"))
		{
			selection = "item_type='video' AND video_type='mv'";
		}
		else if (filter.equals("News"))
		{
			selection = "item_type='news'";
		}
		else if (filter.equals("Live Performances"))
		{
			selection = "item_type='video' AND video_type='live'";
		}
		else if (filter.equals("Long Videos"))
		{
			// Keeps videos whose stored duration is at least 1200, compared directly against the
			// number.
			selection = "item_type='video' AND duration>=1200";
		}
		else if (filter.equals("Showcuts"))
		{
			selection = "item_type='video' AND video_type='cuts'";
		}
		else if (filter.equals("Pictures"))
		{
			selection = "(item_type='image' OR item_type='image_group')";
		}
		else if (filter.equals("Fancams"))
		{
			selection = "item_type='video' AND video_type='fancam'";
		}
		
		// Restrict to the popular category when it is the one selected
		if (NewsItemCategoryEnum.POPULAR.getString().equals(category))
		{
			if (selection != "")
			{
				selection = selection + " AND category='" + NewsItemCategoryEnum.POPULAR.getString() + "' ";
			}
			else
			{
				selection = "category='" + NewsItemCategoryEnum.POPULAR.getString() + "' ";
			}
		}		
		
		return selection;
	}

	
	
	/**
	 * Favorites reader built on the shared getItems, with no date bound and newest first. A null
	 * contentType returns every favorite, and an image type also matches image groups.
	 */
	public ArrayList<NewsItem> getFavorites(String contentType, int limit, int offset, final Context context) {

		final Uri uri = DatabaseProvider.CONTENT_URI_ITEMS;

		String selection = "favorited=1";
		
		if (contentType != null) 
		{
			selection += " AND ";
			
			if (contentType.equals(NewsItemTypeEnum.IMAGE.getType())) {
				// The image filter is wrapped in parentheses so that its OR stays inside the AND
				// with favorited=1.
				selection += " (item_type=" + DatabaseUtils.sqlEscapeString(contentType) + " OR item_type="
						+ DatabaseUtils.sqlEscapeString(NewsItemTypeEnum.IMAGE_GROUP.getType()) + ")";				
			} else {
				selection += "item_type=" + DatabaseUtils.sqlEscapeString(contentType);
			}
		}
		
		return getItems(uri, limit, offset, context, selection, 0, true); 
	}

	
	/**
	 * Return an array set to the booleans of every category
	 * 
	 * @return array of booleans of whether certain categories are enabled
	 */
	public boolean[] getCategoryBooleans()
	{
		// Produces one boolean per categories row in category_Id order, so index i matches the
		// i-th category by id, not the id value itself.
		final Uri uri = DatabaseProvider.CONTENT_URI_CATEGORIES;

		boolean[] enabledCategories = null;

		final String[] projection = new String[] { "enabled" };

		final String selection = null;

		final String orderBy = "category_Id";

		final Cursor c = contentResolver.query(uri, projection, selection, null, orderBy);

		// A null cursor returns null, and an exception while reading also returns null, so null
		// means the categories could not be read.
		if (c == null)
		{
			if (c != null && !c.isClosed()) c.close();
			return enabledCategories;
		}

		try
		{
			enabledCategories = new boolean[c.getCount()];

			while (c.moveToNext())
			{
				if (c.getInt(c.getColumnIndex("enabled")) == 0)
				{
					enabledCategories[c.getPosition()] = false;
				}
				else
				{
					enabledCategories[c.getPosition()] = true;
				}
			}
		} catch (final Exception e)
		{
			e.printStackTrace();
			enabledCategories = null;
		}
		finally
		{
			if (c != null && !c.isClosed()) c.close();
		}

		return enabledCategories;
	}

	
	/**
	 * Get a 2D array that has the URLs and names of the categories that are enabled
	 * 
	 * @return 2D array of URLs and the names of the enabled categories
	 */
	public String[][] getEnabledCategories(){

		// Returns two parallel arrays from the enabled-categories URI: index 0 holds urls and
		// index 1 holds names, each as long as the row count and ordered by category_Id.
		final Uri uri = DatabaseProvider.CONTENT_URI_ENABLED_CATEGORIES;

		final String[] projection = new String[] {
				"url",
				"name"
		};

		final String selection = null;

		final String sortBy = "category_Id";

		final Cursor c = contentResolver.query(uri, projection, selection, null, sortBy);

		String categories[][];

		try
		{
			// A null cursor yields two empty arrays, not null; null is returned only when reading
			// throws.
			if (c == null)
			{
				categories = new String[2][0];
				return categories;
			}

			final int url = c.getColumnIndex("url");
			final int category = c.getColumnIndex("name");

			categories = new String[2][c.getCount()];

			while (c.moveToNext())
			{
				categories[0][c.getPosition()] = c.getString(url);
				categories[1][c.getPosition()] = c.getString(category);
			}

			return categories;
		} catch (final Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (c != null && !c.isClosed()) c.close();
		}

		categories = null;
		return categories;
	}


	/**
	 * Set the boolean value of a particular category
	 * 
	 * @param category
	 *            name of the category
	 * @param enabled
	 *            what you want to set the category to enabled to be
	 */
	public void setCategoryEnabled(final String category, final boolean enabled)
	{
		// Writes enabled as 1 or 0 for the category named in the URI path.
		final ContentValues values = new ContentValues(1);

		if (enabled)
		{
			values.put("enabled", 1);
		}
		else
		{
			values.put("enabled", 0);
		}

		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_CATEGORY_BY_NAME, category);
		
		contentResolver.update(itemUri, values, null, null);
	}


	/**
	 * Give the items of a category a low-importance priority so that new
	 * articles can be added with updated priorities
	 * 
	 * @param category
	 *            name of category you want to clear items from
	 */

	public void clearPriorities(String category)
	{
		// Updates every relationship row of the category to priority 80 instead of deleting it.
		Uri uri = DatabaseProvider.CONTENT_URI_RELATIONSHIPS;
		
		// Relationships are kept but given a really high priority
		// (lower importance)
		final ContentValues itemUpdate = new ContentValues(1);
		// Because getUndownloaded orders by priority ascending, rows set to 80 sort after rows
		// with smaller priority values.
		final int ignoredPriority = 80;

		itemUpdate.put("priority", ignoredPriority);

		final String selection = "categoryName=?";
		final String[] selectionArgs = new String[] { category };
		contentResolver.update(uri, itemUpdate, selection, selectionArgs);
	}


	/**
	 * Add categories from an XML
	 */
	public void addCategoriesFromXml()
	{	
		// A NullPointerException anywhere in the loop, such as one from a null context, silently
		// stops the remaining inserts; other exceptions propagate to the caller.
		try
		{
			// The three resource arrays are read as parallel lists, so urls and defaults must be
			// at least as long as names because all three are indexed by the same i.
			final String[] names = context.getResources().getStringArray(R.array.category_names);
			final String[] urls = context.getResources().getStringArray(R.array.catergory_rss_urls);
			final int[] defaults = context.getResources().getIntArray(R.array.category_default_booleans);

			for (int i = 0; i < names.length; i++)
			{
				boolean enabled = true;

				// Any default other than 0 enables the category.
				if (defaults[i] == 0)
				{
					enabled = false;
				}

				insertCategory(names[i], enabled, urls[i]);
			}
		} 
		catch (final NullPointerException e)
		{
		}
	}

	
	/**
	 * Whether the database was created properly
	 * 
	 * @return boolean of whether the database was created
	 */
	public boolean isCreated()
	{
		// Treats the database as created when the categories can be read and at least one exists.
		// An empty categories table gives a zero-length array, so writing index 0 throws and
		// created becomes false; a null result gives false directly. The query runs twice, and the
		// write only touches a freshly returned array.
		boolean created = true;
		try
		{
			if (getCategoryBooleans() != null)
			{
				getCategoryBooleans()[0] = true;
			}
			else
			{
				created = false;
			}
		} catch (final Exception e)
		{
			created = false;
		}
		
		return created;
	}

	

	/**
	 * Create a new DatabaseHandler with a context
	 * 
	 * @param context
	 *            context to create the db
	 */
	public DatabaseHandler(final Context context)
	{
		// Keeps the context for resource access and takes its ContentResolver for every provider
		// call; the handler holds no other state.
		this.context = context;
		contentResolver = context.getContentResolver();
	}

	
	/**
	 * 
	 * @return number of all the items in the database
	 */
	public int getTotalItemsCount()
	{
		// Counts every items row by querying with a null projection, which requests all columns;
		// returns 0 on a null cursor or an error.
		final Uri uri = DatabaseProvider.CONTENT_URI_ITEMS;
		
		final Cursor c = contentResolver.query(uri, null, null, null, null);

		int num = 0;
		
		if (c == null)
		{
			if (c != null && !c.isClosed()) c.close();
			
			return num;
		}

		try
		{
			num = c.getCount();
		} catch (final Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (c != null && !c.isClosed()) c.close();
		}
		
		return num;
	}

	
	// Pub date of the item at the given offset from the newest one,
	// or 24 hours ago if there is none
	private long getOffsetItemPubDate(final int targetOffset)
	{
		final Uri uri = DatabaseProvider.CONTENT_URI_ITEMS;

		final String[] select = new String[] { "pubdate" };

		// OFFSET is zero-based, so a targetOffset of 20 picks the 21st newest item.
		final String orderBy = "items.pubdate DESC LIMIT 1 OFFSET " + targetOffset;

		final Cursor c = contentResolver.query(uri, select, null, null, orderBy);

		long pubDate;
		try
		{
			c.moveToFirst();
			pubDate = c.getLong(0);
		}
		catch (final Exception e)
		{
			// On any failure, including fewer than targetOffset + 1 items, the bound falls back to
			// the current time minus 86,400,000 ms, which is 24 hours.
			pubDate = (new Date().getTime()) - 86400000;
		}
		finally
		{
			if (c != null && !c.isClosed()) c.close();
		}
		return pubDate;
	}

	
	/**
	 * Counts read items whose pubdate is at or after that of the item at zero-based offset 20.
	 * With 30 items, the bound is the 21st newest, so up to 21 items plus any sharing its
	 * timestamp are checked. With 10 items the lookup fails, and read items from the past 24 hours
	 * are counted instead.
	 */
	public int getReadItemsCount()
	{
		// only count the read items among the newest 20
		final long pubdate = getOffsetItemPubDate(20);

		final Uri uri = DatabaseProvider.CONTENT_URI_ITEMS;
		
		final String selectQuery = "read= 1 " + 
				"AND pubdate>=" + pubdate;
		
		final String[] select = { "link" };
		final Cursor c = contentResolver.query(uri, select, selectQuery, null, null);

		int num = 0;
		
		if (c == null)
		{
			if (c != null && !c.isClosed()) c.close();
			
			return num;
		}
		
		try
		{
			num = c.getCount();
		} catch (final Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (c != null && !c.isClosed()) c.close();
		}
		
		return num;
	}
	
	
	/**
	 * Inserts a chat room row and returns the provider's URI for it; isPrivateMessage is an int
	 * flag that getChatRooms and isFriend compare against 1 or 0.
	 */
	public Uri insertChatRoom(String roomName, int userCount, String lastMessage, int creatorId, int isPrivateMessage, String datetime)
	{
		Uri uri = DatabaseProvider.CONTENT_URI_CHAT_ROOMS;
		ContentValues chat_room = new ContentValues();
		chat_room.put("roomName", roomName);
		chat_room.put("roomUserCount", userCount);
		chat_room.put("roomLastMessage", lastMessage);
		chat_room.put("roomCreatorId", creatorId);
		chat_room.put("isPrivateMessage", isPrivateMessage);
		chat_room.put("roomDatetime", datetime);
		Uri result = contentResolver.insert(uri, chat_room);
		Log.d("chat_room", "inserted new room into db: " + result);
		return result;
	}
	
	public ArrayList<ChatThreadItem> getChatRooms(int type, int limit, int offset)
	{
		Uri uri = DatabaseProvider.CONTENT_URI_CHAT_ROOMS;
		
		String[] projection = {
			"roomId",
			"roomName",
			"roomUserCount",
			"roomLastMessage",
			"isPrivateMessage",
			"roomDatetime",
			"userId",
			"userName",
			"userAvatar",
		};
		
		String selection;
		
		// Newest rooms first
		String sortOrder = "chat_rooms.roomId DESC LIMIT " + limit;
		// Paging works as in getItems: LIMIT and OFFSET travel in the sort-order string, and a
		// non-positive offset adds no OFFSET.
		if (offset > 0)
		{
			sortOrder = sortOrder + " OFFSET " + offset;
		}
		
		// Private-message rooms for the friends type; any other value lists public rooms.
		if (type == ChatThreadsListFragment.THREADS_TYPE_FRIENDS)
		{
			selection = "isPrivateMessage = 1";
		}
		else
		{
			selection = "isPrivateMessage = 0";
		}
		
		ChatThreadItem item = null;	
		ArrayList<ChatThreadItem> items;
		
		Cursor cursor = contentResolver.query(
				uri, 
				projection, 
				selection, 
				null, 
				sortOrder
		);
		
		if (cursor != null)
		{	
			// Get all items from resulset
			try
			{				
				if (cursor.getCount() > 0)
				{
					items = new ArrayList<ChatThreadItem>();
				
					int idCol = cursor.getColumnIndex("roomId");
					int roomNameCol = cursor.getColumnIndex("roomName");
					int userCountCol = cursor.getColumnIndex("roomUserCount");
					int lastMessageCol = cursor.getColumnIndex("roomLastMessage");
					int datetimeCol = cursor.getColumnIndex("roomDatetime");
					int senderUserIdCol = cursor.getColumnIndex("userId");
					int senderUserNameCol = cursor.getColumnIndex("userName");
					int senderUsereAvatarCol = cursor.getColumnIndex("userAvatar");
					
					while(cursor.moveToNext())
					{
						int roomId = cursor.getInt(idCol);
						String roomName = cursor.getString(roomNameCol);
						int roomUserCount = cursor.getInt(userCountCol);
						String roomLastMessage = cursor.getString(lastMessageCol);
						String roomDatetime = cursor.getString(datetimeCol);
						int senderId = cursor.getInt(senderUserIdCol);
						String senderName = cursor.getString(senderUserNameCol);
						String senderAvatar = cursor.getString(senderUsereAvatarCol);
						
						item = new ChatThreadItem();

						items.add(item);
					}					
				}
				else
				{
					// No rows gives null rather than an empty list, and so do a null cursor and a
					// read error, so callers must check for null.
					items = null;
				}
			}
			catch (Exception e) 
			{		
				items = null;
				
				e.printStackTrace();	
			}
			finally
			{
				// Close source
				if (cursor != null && !cursor.isClosed())
				{
					cursor.close();
				}
			}
		}
		else
		{
			items = null;
		}
		
		return items;
	}
	
	public void updateChatRoomWithNewMessage(ChatThreadItem item)
	{
		Uri uri = DatabaseProvider.CONTENT_URI_CHAT_ROOMS;
		ContentValues contentValues = new ContentValues(3);
		
		String selection = "roomId=" + item.id;
		contentResolver.update(uri, contentValues, selection, null);
	}

	public boolean isFriend(int userId)
	{
		Uri uri = DatabaseProvider.CONTENT_URI_CHAT_ROOMS;
		
		String[] projection = {
			"roomId",
			"isPrivateMessage",
			"userId",
		};
		
		// userId is concatenated into the SQL text; since it is an int, only digits and a minus
		// sign can appear.
		String selection = "isPrivateMessage= 1 AND userId=" + userId;
		
		Cursor cursor = contentResolver.query(uri, projection, selection, null, null);

		int num = 0;
		
		boolean isFriend = false;
		
		if (cursor != null)
		{	
			// Get all items from resulset
			try
			{				
				// Any private-message room row with this userId makes the result true; a null
				// cursor or an error leaves it false.
				if ((num = cursor.getCount()) > 0)
				{
					isFriend = true;
				}
			} 
			catch (final Exception e)
			{
				e.printStackTrace();
			} 
			finally
			{
				if (cursor != null && !cursor.isClosed()) cursor.close();
			}
		}
		
		return isFriend;		
	}
	
	
	/**
	 * Inserts a chat user with only a name and an avatar; the returned URI comes from the
	 * provider.
	 */
	public Uri insertChatUser(String userName, String userAvatar)
	{
		Uri uri = DatabaseProvider.CONTENT_URI_CHAT_USERS;
		ContentValues chat_room_user = new ContentValues();
		chat_room_user.put("userName", userName);
		chat_room_user.put("userAvatar", userAvatar);
		return contentResolver.insert(uri, chat_room_user);
	}
	
	/**
	 * Stores one message row for roomId; messageQuote is stored as an int and messageAttachment as
	 * text.
	 */
	public Uri insertChatMessage(int roomId, int senderId, String messageText, int messageQuote, String messageAttachment)
	{
		Uri uri = DatabaseProvider.CONTENT_URI_CHAT_MESSAGES;
		ContentValues messageInfo = new ContentValues();
		messageInfo.put("roomId", roomId);
		messageInfo.put("senderId", senderId);
		messageInfo.put("messageText", messageText);
		messageInfo.put("messageQuote", messageQuote);
		messageInfo.put("messageAttachment", messageAttachment);
		return contentResolver.insert(uri, messageInfo);
	}
	
	
	/**
	 * The cover url goes into the column spelled alubmCover, and getLyricsAlbums reads that same
	 * spelling, so both must change together. The update time is stored as given, without
	 * conversion.
	 */
	public Uri insertLyricsAlbum(String id, String coverImgUrl, String title, String year, String month, int tracks, String updateTime)
	{
		Uri uri = DatabaseProvider.CONTENT_URI_LYRICS_ALBUMS;
		ContentValues values = new ContentValues();
		values.put("albumId", id);
		values.put("alubmCover", coverImgUrl);
		values.put("albumTitle", title);
		values.put("albumYear", year);
		values.put("albumMonth", month);
		values.put("albumTracks", tracks);
		values.put("albumDatetime", updateTime);
		Uri result = contentResolver.insert(uri, values);
		Log.d("lyric_album", "inserted new album into db: " + result);
		return result;
	}
	
	/**
	 * Returns the stored albumDatetime text for the first matching album, or null when the album
	 * is absent or the read fails.
	 */
	public String getLyricAlbumUpdateTime(String albumId)
	{
		Uri uri = DatabaseProvider.CONTENT_URI_LYRICS_ALBUMS;	
		String[] projection = {
				"albumDatetime"
		};
		
		String selection = "albumId = ?";
		String[] selectArgs = {albumId};
		
		Cursor cursor = contentResolver.query(uri, projection, selection, selectArgs, null);

		int num = 0;
		
		String template = null;
	
		
		if (cursor != null)
		{	
			// Get all items from resulset
			try
			{				
				if ((num = cursor.getCount()) > 0)
				{
					// From the cursor's initial position, moveToNext lands on the first row, the
					// same as moveToFirst would.
					cursor.moveToNext();
					int updateTimeCol = cursor.getColumnIndex("albumDatetime");
					template = cursor.getString(updateTimeCol);
						
				}
						
			}
			catch (Exception e) 
			{		
				e.printStackTrace();	
			}
			finally
			{
				// Close source
				if (cursor != null && !cursor.isClosed())
				{
					cursor.close();
				}
			}
		}
		return template;
	}
	
	
	public ArrayList<LyricAlbumItem> getLyricsAlbums()
	{
		Uri uri = DatabaseProvider.CONTENT_URI_LYRICS_ALBUMS;
		
		String[] projection = {
			"albumId",
			"alubmCover",
			"albumTitle",
			"albumYear",
			"albumMonth",
			"albumTracks",
			"albumDatetime",
		};
		
		String selection = null;
		
		// Casting to INTEGER sorts numerically, so year 2014 month 3 comes before year 2013 month
		// 12, and month 10 comes before month 9, which a text sort would reverse.
		String sortOrder = "CAST(lyrics_albums.albumYear AS INTEGER) DESC, CAST(lyrics_albums.albumMonth AS INTEGER) DESC ";
		
		LyricAlbumItem item = null;	
		ArrayList<LyricAlbumItem> items;
		
		Cursor cursor = contentResolver.query(
				uri, 
				projection, 
				selection, 
				null, 
				sortOrder
		);
		
		if (cursor != null)
		{	
			// Get all items from resulset
			try
			{				
				if (cursor.getCount() > 0)
				{
					items = new ArrayList<LyricAlbumItem>();
				
					int idCol = cursor.getColumnIndex("albumId");
					int coverCol = cursor.getColumnIndex("alubmCover");
					int titleCol = cursor.getColumnIndex("albumTitle");
					int yearCol = cursor.getColumnIndex("albumYear");
					int monthCol = cursor.getColumnIndex("albumMonth");
					int tracksCol = cursor.getColumnIndex("albumTracks");
					int updateTimeCol = cursor.getColumnIndex("albumDatetime");

					while(cursor.moveToNext())
					{
						String id = cursor.getString(idCol);
						String coverImgUrl = cursor.getString(coverCol);
						String title = cursor.getString(titleCol);
						String year = cursor.getString(yearCol);
						String month = cursor.getString(monthCol);
						int tracks = cursor.getInt(tracksCol);
						String updateTime = cursor.getString(updateTimeCol);
						
						item = new LyricAlbumItem();
						item.id = id;
						item.coverImgUrl = coverImgUrl;
						item.title =  title;
						item.year = year;
						item.month = month;
						item.tracks = tracks;
						item.updateTime = updateTime;

						items.add(item);
						
						
					}					
				}
				else
				{
					// An empty table yields null, not an empty list.
					items = null;
				}
			}
			catch (Exception e) 
			{		
				items = null;
				
				e.printStackTrace();	
			}
			finally
			{
				// Close source
				if (cursor != null && !cursor.isClosed())
				{
					cursor.close();
				}
			}
		}
		else
		{
			items = null;
		}
		
		return items;
	}
	
	/**
	 * Deletes only the album row; its tracks and lyric contents are removed by deleteLyricsTracks
	 * and deleteLyricsContents, which must be called separately.
	 */
	public void deleteLyricsAlbum(String id)
	{
		Uri uri = DatabaseProvider.CONTENT_URI_LYRICS_ALBUMS;
		String selection = "albumId=?";
		String[] selectionArgs = new String[] { id };
		int result = contentResolver.delete(uri, selection, selectionArgs);
		Log.d("lyric_album", "deleted " + id + " album from db: " + result);
	}

	/**
	 * trackSeq and trackDuration are stored as strings as given; albumId links the track to its
	 * album row.
	 */
	public Uri insertLyricsTrack(String id, String track, String title, String duration, String videoId, String albumId)
	{
		Uri uri = DatabaseProvider.CONTENT_URI_LYRICS_TRACKS;
		ContentValues values = new ContentValues();
		values.put("trackId", id);
		values.put("trackSeq", track);
		values.put("trackTitle", title);
		values.put("trackDuration", duration);
		values.put("trackVideoId", videoId);
		values.put("albumId", albumId);
		Uri result = contentResolver.insert(uri, values);
		Log.d("lyric_track", "inserted new track into db: " + result);
		return result;
	}
	
	public ArrayList<LyricTrackItem> getLyricsTracksByAlbumId(String albumId)
	{
		// The query goes to the albums URI with the album id appended, yet asks for track columns
		// and filters on albumId; which rows answer depends on how the provider handles that path.
		Uri uri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_LYRICS_ALBUMS, albumId);
			
		String[] projection = {
			"trackId",
			"trackSeq",
			"trackTitle",
			"trackDuration",
			"trackVideoId",
		};
		
		String selection = "albumId = ?";
		String[] selectionArgs = { albumId };
		
		LyricTrackItem item = null;	
		// Stays null when the album has no tracks, so an empty album and a failed read look the
		// same to the caller.
		ArrayList<LyricTrackItem> items = null;
		
		Cursor cursor = contentResolver.query(
				uri, 
				projection, 
				selection, 
				selectionArgs, 
				null
		);
		
		if (cursor != null)
		{	
			// Get all items from resulset
			try
			{				
				if (cursor.getCount() > 0)
				{
					items = new ArrayList<LyricTrackItem>();
				
					int idCol = cursor.getColumnIndex("trackId");
					int trackCol = cursor.getColumnIndex("trackSeq");
					int titleCol = cursor.getColumnIndex("trackTitle");
					int durationCol = cursor.getColumnIndex("trackDuration");
					int videoIdCol = cursor.getColumnIndex("trackVideoId");
					
					while(cursor.moveToNext())
					{
						String id = cursor.getString(idCol);
						String track = cursor.getString(trackCol);
						String title = cursor.getString(titleCol);
						String duration = cursor.getString(durationCol);
						String videoId = cursor.getString(videoIdCol);

						item = new LyricTrackItem();
						item.id = id;
						item.track = track;
						item.title =  title;
						item.duration = duration;
						item.videoId = videoId;
						
						items.add(item);						
					}					
				}
			}
			catch (Exception e) 
			{		
				items = null;
				
				e.printStackTrace();	
			}
			finally
			{
				// Close source
				if (cursor != null && !cursor.isClosed())
				{
					cursor.close();
				}
			}
		}
		
		return items;
	}
	
	
	/**
	 * Counts an album's tracks by the cursor's row count; returns 0 when there are none or the
	 * cursor is null.
	 */
	public int countLyricsTracksByAlbumId(String id)
	{
		Uri uri = DatabaseProvider.CONTENT_URI_LYRICS_TRACKS;
		
		String[] projection = {
			"albumId",
		};
		
		String selection = "albumId = ? ";
		String[] selectionArgs = { id };
		
		Cursor cursor = contentResolver.query(
				uri, 
				projection, 
				selection,
				selectionArgs,
				null
		);
		
		int tracks = 0;
		
		if (cursor != null)
		{	
			try
			{				
				tracks = cursor.getCount();
			} 
			catch (final Exception e)
			{
				e.printStackTrace();
			} 
			finally
			{
				if (cursor != null && !cursor.isClosed()) cursor.close();
			}
		}
		
		return tracks;
	}
	
	
	/**
	 * Removes all tracks of one album in a single delete; the log records how many rows were
	 * removed.
	 */
	public void deleteLyricsTracks(String albumId)
	{
		Uri uri = DatabaseProvider.CONTENT_URI_LYRICS_TRACKS;
		String selection = "albumId=?";
		String[] selectionArgs = new String[] { albumId };
		int result = contentResolver.delete(uri, selection, selectionArgs);
		Log.d("lyric_track", "deleted " + albumId + " tracks from db: " + result);
	}

	
	/**
	 * Stores one content row per language of a track; trackId links it to the track.
	 */
	public Uri insertLyricsContent(String lang, String content, String trackId)
	{
		Uri uri = DatabaseProvider.CONTENT_URI_LYRICS_CONTENTS;
		ContentValues values = new ContentValues();
		values.put("lyricLang", lang);
		values.put("lyricContent", content);
		values.put("trackId", trackId);
		Uri result = contentResolver.insert(uri, values);
		Log.d("lyric_content", "inserted new content into db: " + result);
		return result;
	}
	
	public List<LyricContentItem> getLyricsContentByTrackId(String id)
	{
		// Follows the same pattern as getLyricsTracksByAlbumId: the track id goes into the tracks
		// URI path and into the selection. Returns null when the track has no contents or the read
		// fails.
		Uri uri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_LYRICS_TRACKS, id);
		
		String[] projection = {
			"lyricLang",
			"lyricContent",
		};
			
		String selection = "trackId = ?";
		String[] selectionArgs = { id };
		
		LyricContentItem item = null;	
		List<LyricContentItem> items = null;
		
		Cursor cursor = contentResolver.query(
				uri, 
				projection, 
				selection, 
				selectionArgs, 
				null
		);
		
		if (cursor != null)
		{	
			// Get all items from resulset
			try
			{				
				if (cursor.getCount() > 0)
				{
					items = new ArrayList<LyricContentItem>();
				
					int langCol = cursor.getColumnIndex("lyricLang");
					int contentCol = cursor.getColumnIndex("lyricContent");
								
					while(cursor.moveToNext())
					{
						String lang = cursor.getString(langCol);
						String content = cursor.getString(contentCol);
						item = new LyricContentItem();
						item.lang = lang;
						item.content = content;
						
						items.add(item);						
					}					
				}
		
			}
			catch (Exception e) 
			{		
				items = null;
				
				e.printStackTrace();	
			}
			finally
			{
				// Close source
				if (cursor != null && !cursor.isClosed())
				{
					cursor.close();
				}
			}
		}

		return items;
	}
	
	
	/**
	 * Deletes every language version stored for the track in one call.
	 */
	public void deleteLyricsContents(String trackId)
	{
		Uri uri = DatabaseProvider.CONTENT_URI_LYRICS_CONTENTS;
		String selection = "trackId=?";
		String[] selectionArgs = new String[] { trackId };
		int result = contentResolver.delete(uri, selection, selectionArgs);
		Log.d("lyric_content", "deleted " + trackId + " contents from db: " + result);
	}
	
	
	/**
	 * Rebuilds each official MV from the whole JSON text stored in mvJson; only that column feeds
	 * the items. Returns null for an empty table, a null cursor or a read error.
	 */
	public Vector<CommonItem> getOfficialMVs() 
	{
		Uri uri = DatabaseProvider.CONTENT_URI_OFFICIAL_MVS;
		
		String[] projection = {
			"mvId",
			"mvJson",
		};
		
		CommonItem item = null;
		Vector<CommonItem> items = null;
		
		Cursor cursor = contentResolver.query(
				uri, 
				projection, 
				null, 
				null, 
				null
		);
		
		if (cursor != null)
		{			
			try
			{				
				if (cursor.getCount() > 0)
				{					
					int jsonCol = cursor.getColumnIndex("mvJson");
					
					items = new Vector<CommonItem>();
					
					while(cursor.moveToNext())
					{
						// Get the JSON of the MV and parse it
						String mvJson = cursor.getString(jsonCol);
						// Text that fails to parse leaves child null, and a CommonItem is still
						// built from it and added to the list.
						JSONObject child = null;
						try {
							child = new JSONObject(mvJson);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						item = new CommonItem(child);
						items.add(item);						
					}					
				}
		
			}
			catch (Exception e) 
			{		
				items = null;
				
				e.printStackTrace();	
			}
			finally
			{
				// Close source
				if (cursor != null && !cursor.isClosed())
				{
					cursor.close();
				}
			}
		}
		
		return items;
	}
	
	
	/**
	 * Stores the MV as its id plus its raw JSON text, which getOfficialMVs later parses back into
	 * a CommonItem.
	 */
	public Uri insertOfficialMV(String mvId, String mvJson)
	{
		Uri uri = DatabaseProvider.CONTENT_URI_OFFICIAL_MVS;
		ContentValues values = new ContentValues();
		values.put("mvId", mvId);
		values.put("mvJson", mvJson);
		Uri result = contentResolver.insert(uri, values);
		Log.d("lyric_album", "inserted new official mv into db: " + result);
		return result;
	}
	
	
}
