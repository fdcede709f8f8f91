/*
 * Keeps feed items, categories and their item links, chat rooms, users and messages, lyrics and
 * music videos in one SQLite database, and serves them through URI patterns. Each of query,
 * insert, update and delete dispatches on the static matcher, so setupUriMatcher must run after
 * AUTHORITY is set and before the first call. When a URI carries an id or a name, where and args
 * together turn that value into a bound parameter placed ahead of the caller's selection. Each
 * operation supports only some of the patterns, and any URI it does not handle throws
 * IllegalArgumentException.
 */
package com.melmevel.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The app's local store: feed items, their categories, discussions, lyrics and official music
 * videos. EumakhApplication sets the URIs from the package name, then calls setupUriMatcher. Sort
 * orders are passed to SQLite as they are, so callers may add LIMIT and OFFSET to them.
 */
public class DatabaseProvider extends ContentProvider {
	private static final String DATABASE_NAME = "eumakh.db";
	/**
	 * The helper creates the schema only when no database exists yet; onUpgrade is empty, so
	 * raising this number runs no migration.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * These are static and start out null; they hold only what outside code assigns to them.
	 */
	public static String AUTHORITY;
	public static Uri CONTENT_URI;
	public static Uri CONTENT_URI_CATEGORIES;
	public static Uri CONTENT_URI_ENABLED_CATEGORIES;
	public static Uri CONTENT_URI_CATEGORY_BY_ID;
	public static Uri CONTENT_URI_CATEGORY_BY_NAME;
	public static Uri CONTENT_URI_ITEMS;
	public static Uri CONTENT_URI_ITEMS_BY_CATEGORY;
	public static Uri CONTENT_URI_ITEMS_BY_CONTENT;
	public static Uri CONTENT_URI_ITEMS_FAVORITES;
	public static Uri CONTENT_URI_UNDOWNLOADED_ITEMS;
	public static Uri CONTENT_URI_RELATIONSHIPS;
	public static Uri CONTENT_URI_LYRICS_ALBUMS;
	public static Uri CONTENT_URI_LYRICS_TRACKS;
	public static Uri CONTENT_URI_LYRICS_CONTENTS;
	public static Uri CONTENT_URI_OFFICIAL_MVS;
	public static Uri CONTENT_URI_CHAT_ROOMS;
	public static Uri CONTENT_URI_CHAT_USERS;
	public static Uri CONTENT_URI_CHAT_MESSAGES;

	private static final String TABLE_ITEMS = "items";
	private static final String TABLE_CATEGORIES = "categories";
	private static final String TABLE_RELATIONSHIPS = "categories_items";
	private static final String TABLE_CHAT_ROOMS = "chat_rooms";
	private static final String TABLE_CHAT_USERS = "chat_users";
	private static final String TABLE_CHAT_MESSAGES = "chat_messages";
	private static final String TABLE_LYRICS_ALBUMS = "lyrics_albums";
	private static final String TABLE_LYRICS_TRACKS = "lyrics_tracks";
	private static final String TABLE_LYRICS_CONTENTS = "lyrics_contents";
	private static final String TABLE_OFFICIAL_MVS = "official_mvs";

	/**
	 * These are the codes the matcher returns and the switches below branch on.
	 * UriMatcher.NO_MATCH is -1, so no code here collides with it.
	 */
	private static final int ITEMS = 1;
	private static final int ITEM_ID = 2;
	private static final int ITEMS_BY_CATEGORY = 3;
	private static final int ITEMS_BY_CONTENT = 4;
	private static final int ITEMS_FAVORITES = 5;
	private static final int UNDOWNLOADED_ITEMS = 6;
	private static final int CATEGORIES = 7;
	private static final int ENABLED_CATEGORIES = 8;
	private static final int CATEGORY_BY_ID = 9;
	private static final int CATEGORY_BY_NAME = 10;
	private static final int RELATIONSHIPS = 11;
	private static final int LYRICS_ALBUMS = 12;
	private static final int LYRICS_ALBUM_TRACKS = 13;
	private static final int LYRICS_TRACKS = 14;
	private static final int LYRICS_TRACK_CONTENTS = 15;
	private static final int LYRICS_CONTENTS = 16;
	private static final int OFFICIAL_MVS = 17;
	private static final int CHAT_ROOMS = 18;
	private static final int CHAT_USERS = 19;
	private static final int CHAT_MESSAGES = 20;

	/**
	 * The matcher is static and shared by every instance of the provider. It stays null until
	 * setupUriMatcher runs, so any operation called before then fails at its switch.
	 */
	private static UriMatcher uriMatcher;

	private DatabaseHelper helper;

	/**
	 * Builds the matcher from the URIs set by EumakhApplication.
	 */
	public static void setupUriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(AUTHORITY, "items", ITEMS);
		// "#" matches digits only, while "*" matches any single segment. So items/42 maps to
		// ITEM_ID, items/favorites to ITEMS_FAVORITES, and items/category/Music to
		// ITEMS_BY_CATEGORY.
		matcher.addURI(AUTHORITY, "items/#", ITEM_ID);
		matcher.addURI(AUTHORITY, "items/category/*", ITEMS_BY_CATEGORY);
		matcher.addURI(AUTHORITY, "items/content/*", ITEMS_BY_CONTENT);
		matcher.addURI(AUTHORITY, "items/favorites", ITEMS_FAVORITES);
		// The trailing number in this pattern becomes the LIMIT of the join query, not a row id.
		matcher.addURI(AUTHORITY, "items/undownloaded/#", UNDOWNLOADED_ITEMS);
		matcher.addURI(AUTHORITY, "categories", CATEGORIES);
		matcher.addURI(AUTHORITY, "categories/enabled", ENABLED_CATEGORIES);
		matcher.addURI(AUTHORITY, "categories/id/#", CATEGORY_BY_ID);
		matcher.addURI(AUTHORITY, "categories/name/*", CATEGORY_BY_NAME);
		matcher.addURI(AUTHORITY, "relationships", RELATIONSHIPS);
		matcher.addURI(AUTHORITY, "lyrics/albums", LYRICS_ALBUMS);
		matcher.addURI(AUTHORITY, "lyrics/albums/*", LYRICS_ALBUM_TRACKS);
		matcher.addURI(AUTHORITY, "lyrics/tracks", LYRICS_TRACKS);
		matcher.addURI(AUTHORITY, "lyrics/tracks/*", LYRICS_TRACK_CONTENTS);
		matcher.addURI(AUTHORITY, "lyrics/contents", LYRICS_CONTENTS);
		matcher.addURI(AUTHORITY, "officialmvs", OFFICIAL_MVS);
		matcher.addURI(AUTHORITY, "chat/rooms", CHAT_ROOMS);
		matcher.addURI(AUTHORITY, "chat/users", CHAT_USERS);
		matcher.addURI(AUTHORITY, "chat/messages", CHAT_MESSAGES);
		// The matcher is filled in as a local and assigned only at the end, so the field never
		// holds one that is half set up.
		uriMatcher = matcher;
	}

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Every URI reports a null type.
		return null;
	}

	/**
	 * Joins the caller's selection to a condition the URI gives; the URI's value is a parameter.
	 */
	private static String where(String condition, String selection) {
		// For example, where("name = ?", "enabled = 1") gives "(name = ?) AND (enabled = 1)",
		// while a null or empty selection gives just "name = ?". The parentheses stop an OR in the
		// caller's selection from widening the URI's condition.
		return TextUtils.isEmpty(selection) ? condition : "(" + condition + ") AND (" + selection + ")";
	}

	/**
	 * The URI's value goes first because the condition's "?" comes first in the clause built by
	 * where. For example, "7" with {"1"} gives {"7", "1"}, and "7" with null gives {"7"}.
	 */
	private static String[] args(String value, String[] selectionArgs) {
		int extra = selectionArgs == null ? 0 : selectionArgs.length;
		String[] all = new String[1 + extra];
		all[0] = value;
		if (extra > 0) {
			System.arraycopy(selectionArgs, 0, all, 1, extra);
		}
		return all;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The helper opens the database on first use and runs DatabaseHelper.onCreate if the file
		// is new.
		SQLiteDatabase db = helper.getReadableDatabase();
		switch (uriMatcher.match(uri)) {
		case ITEMS:
			return db.query(TABLE_ITEMS, projection, selection, selectionArgs, null, null, sortOrder);
		case ITEM_ID:
			return db.query(TABLE_ITEMS, projection, where("item_Id = ?", selection),
					args(uri.getLastPathSegment(), selectionArgs), null, null, sortOrder);
		case ITEMS_BY_CONTENT:
			return db.query(TABLE_ITEMS, projection, where("content_id = ?", selection),
					args(uri.getLastPathSegment(), selectionArgs), null, null, sortOrder);
		case ITEMS_FAVORITES:
			return db.query(TABLE_ITEMS, projection, where("favorited = 1", selection), selectionArgs,
					null, null, sortOrder);
		case UNDOWNLOADED_ITEMS:
			// An item linked to several categories comes back once per link. For example,
			// items/undownloaded/20 returns at most 20 joined rows.
			return db.query(TABLE_ITEMS + " JOIN " + TABLE_RELATIONSHIPS + " ON " + TABLE_RELATIONSHIPS
					+ ".itemId = " + TABLE_ITEMS + ".item_Id", projection, selection, selectionArgs, null, null,
					sortOrder, uri.getLastPathSegment());
		case CATEGORIES:
			return db.query(TABLE_CATEGORIES, projection, selection, selectionArgs, null, null, sortOrder);
		case ENABLED_CATEGORIES:
			return db.query(TABLE_CATEGORIES, projection, where("enabled = 1", selection), selectionArgs,
					null, null, sortOrder);
		case CATEGORY_BY_ID:
			return db.query(TABLE_CATEGORIES, projection, where("category_Id = ?", selection),
					args(uri.getLastPathSegment(), selectionArgs), null, null, sortOrder);
		case CATEGORY_BY_NAME:
			return db.query(TABLE_CATEGORIES, projection, where("name = ?", selection),
					args(uri.getLastPathSegment(), selectionArgs), null, null, sortOrder);
		case RELATIONSHIPS:
			return db.query(TABLE_RELATIONSHIPS, projection, selection, selectionArgs, null, null, sortOrder);
		case LYRICS_ALBUMS:
			return db.query(TABLE_LYRICS_ALBUMS, projection, selection, selectionArgs, null, null, sortOrder);
		// The album or track name in these URIs is ignored and the whole table is queried, so
		// callers must narrow the rows through selection.
		case LYRICS_ALBUM_TRACKS:
		case LYRICS_TRACKS:
			return db.query(TABLE_LYRICS_TRACKS, projection, selection, selectionArgs, null, null, sortOrder);
		case LYRICS_TRACK_CONTENTS:
		case LYRICS_CONTENTS:
			return db.query(TABLE_LYRICS_CONTENTS, projection, selection, selectionArgs, null, null, sortOrder);
		case OFFICIAL_MVS:
			return db.query(TABLE_OFFICIAL_MVS, projection, selection, selectionArgs, null, null, sortOrder);
		case CHAT_ROOMS:
			// The LEFT JOIN keeps rooms whose creator has no chat_users row; the user columns of
			// those rows are null.
			return db.query(TABLE_CHAT_ROOMS + " LEFT JOIN " + TABLE_CHAT_USERS + " ON " + TABLE_CHAT_ROOMS
					+ ".roomCreatorId = " + TABLE_CHAT_USERS + ".userId", projection, selection, selectionArgs,
					null, null, sortOrder);
		case CHAT_USERS:
			return db.query(TABLE_CHAT_USERS, projection, selection, selectionArgs, null, null, sortOrder);
		case CHAT_MESSAGES:
			return db.query(TABLE_CHAT_MESSAGES, projection, selection, selectionArgs, null, null, sortOrder);
		default:
			// This branch also catches patterns the matcher knows but query does not handle.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		long rowId;
		switch (uriMatcher.match(uri)) {
		case ITEMS:
		// Both patterns write the same items row; only the category form also adds a link row.
		case ITEMS_BY_CATEGORY:
			rowId = db.insert(TABLE_ITEMS, null, values);
			// db.insert returns -1 on failure, so a failed item gets no link. The link's
			// categoryName is the last path segment of the URI.
			if (rowId > 0 && uriMatcher.match(uri) == ITEMS_BY_CATEGORY) {
				// new items of a category come before the ones clearPriorities pushed back
				ContentValues relationship = new ContentValues();
				relationship.put("categoryName", uri.getLastPathSegment());
				relationship.put("itemId", rowId);
				relationship.put("priority", 0);
				db.insert(TABLE_RELATIONSHIPS, null, relationship);
			}
			// Item URIs are built on CONTENT_URI_ITEMS, not on the URI that was called. For
			// example, inserting through items/category/Music with row id 15 returns items/15, and
			// a failed insert returns items/-1.
			return ContentUris.withAppendedId(CONTENT_URI_ITEMS, rowId);
		case CATEGORIES:
			rowId = db.insert(TABLE_CATEGORIES, null, values);
			// Categories come back under the categories/id/# pattern, so the returned URI can be
			// queried straight away.
			return ContentUris.withAppendedId(CONTENT_URI_CATEGORY_BY_ID, rowId);
		case LYRICS_ALBUMS:
			rowId = db.insert(TABLE_LYRICS_ALBUMS, null, values);
			break;
		case LYRICS_TRACKS:
			rowId = db.insert(TABLE_LYRICS_TRACKS, null, values);
			break;
		case LYRICS_CONTENTS:
			rowId = db.insert(TABLE_LYRICS_CONTENTS, null, values);
			break;
		case OFFICIAL_MVS:
			rowId = db.insert(TABLE_OFFICIAL_MVS, null, values);
			break;
		case CHAT_ROOMS:
			rowId = db.insert(TABLE_CHAT_ROOMS, null, values);
			break;
		case CHAT_USERS:
			rowId = db.insert(TABLE_CHAT_USERS, null, values);
			break;
		case CHAT_MESSAGES:
			rowId = db.insert(TABLE_CHAT_MESSAGES, null, values);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// For the remaining tables the new row id is appended to the URI that was called. Where a
		// table has no INTEGER PRIMARY KEY, this is SQLite's rowid.
		return ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Update handles fewer patterns than query: CATEGORY_BY_ID, ITEMS_FAVORITES, the lyrics
		// tables and the official music videos all throw here.
		switch (uriMatcher.match(uri)) {
		case ITEMS:
			return db.update(TABLE_ITEMS, values, selection, selectionArgs);
		case ITEM_ID:
			return db.update(TABLE_ITEMS, values, where("item_Id = ?", selection),
					args(uri.getLastPathSegment(), selectionArgs));
		case ITEMS_BY_CONTENT:
			return db.update(TABLE_ITEMS, values, where("content_id = ?", selection),
					args(uri.getLastPathSegment(), selectionArgs));
		case CATEGORIES:
			return db.update(TABLE_CATEGORIES, values, selection, selectionArgs);
		case CATEGORY_BY_NAME:
			return db.update(TABLE_CATEGORIES, values, where("name = ?", selection),
					args(uri.getLastPathSegment(), selectionArgs));
		case RELATIONSHIPS:
			return db.update(TABLE_RELATIONSHIPS, values, selection, selectionArgs);
		case CHAT_ROOMS:
			return db.update(TABLE_CHAT_ROOMS, values, selection, selectionArgs);
		case CHAT_USERS:
			return db.update(TABLE_CHAT_USERS, values, selection, selectionArgs);
		case CHAT_MESSAGES:
			return db.update(TABLE_CHAT_MESSAGES, values, selection, selectionArgs);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case ITEMS:
			// Deleting by selection removes item rows only and leaves their rows in
			// categories_items as they are.
			return db.delete(TABLE_ITEMS, selection, selectionArgs);
		case ITEM_ID:
			// Links are deleted by the id alone, whatever the caller's selection. The item row is
			// deleted only if the selection also matches.
			db.delete(TABLE_RELATIONSHIPS, "itemId = ?", new String[] { uri.getLastPathSegment() });
			return db.delete(TABLE_ITEMS, where("item_Id = ?", selection),
					args(uri.getLastPathSegment(), selectionArgs));
		case LYRICS_ALBUMS:
			return db.delete(TABLE_LYRICS_ALBUMS, selection, selectionArgs);
		case LYRICS_TRACKS:
			return db.delete(TABLE_LYRICS_TRACKS, selection, selectionArgs);
		case LYRICS_CONTENTS:
			return db.delete(TABLE_LYRICS_CONTENTS, selection, selectionArgs);
		case OFFICIAL_MVS:
			return db.delete(TABLE_OFFICIAL_MVS, selection, selectionArgs);
		case CHAT_ROOMS:
			return db.delete(TABLE_CHAT_ROOMS, selection, selectionArgs);
		case CHAT_MESSAGES:
			return db.delete(TABLE_CHAT_MESSAGES, selection, selectionArgs);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * SQLiteOpenHelper calls onCreate once, when the database file does not exist yet.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_ITEMS + " (item_Id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "content_id TEXT, title TEXT, description TEXT, pubdate INTEGER, link TEXT, "
					+ "thumbnailurl TEXT, thumbnailWidth INTEGER, thumbnailHeight INTEGER, category TEXT, "
					+ "videoId TEXT, item_type TEXT, read INTEGER DEFAULT 0, sourceId TEXT, sourceUrl TEXT, "
					+ "sourceImage TEXT, sourceName TEXT, videoSource TEXT, video_type TEXT, "
					+ "duration INTEGER DEFAULT 0, viewed INTEGER DEFAULT 0, item_category TEXT, flag TEXT, "
					+ "reportFlag INTEGER DEFAULT 0, favorited INTEGER DEFAULT 0, liked INTEGER DEFAULT 0, "
					+ "html BLOB, thumbnail BLOB)");
			db.execSQL("CREATE INDEX items_content_id ON " + TABLE_ITEMS + " (content_id)");
			db.execSQL("CREATE INDEX items_link ON " + TABLE_ITEMS + " (link)");
			db.execSQL("CREATE TABLE " + TABLE_CATEGORIES + " (category_Id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "name TEXT, enabled INTEGER, url TEXT)");
			// The link table has no key or uniqueness constraint, so the same category and item
			// pair can be stored twice.
			db.execSQL("CREATE TABLE " + TABLE_RELATIONSHIPS + " (categoryName TEXT, itemId INTEGER, "
					+ "priority INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE " + TABLE_CHAT_ROOMS + " (roomId INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "roomName TEXT, roomUserCount INTEGER, roomLastMessage TEXT, roomCreatorId INTEGER, "
					+ "isPrivateMessage INTEGER, roomDatetime TEXT)");
			db.execSQL("CREATE TABLE " + TABLE_CHAT_USERS + " (userId INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "userName TEXT, userAvatar TEXT)");
			db.execSQL("CREATE TABLE " + TABLE_CHAT_MESSAGES + " (messageId INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "roomId INTEGER, senderId INTEGER, messageText TEXT, messageQuote INTEGER, "
					+ "messageAttachment TEXT)");
			// The lyrics and music video tables have no primary key or unique constraint, so
			// inserting the same id again adds another row.
			db.execSQL("CREATE TABLE " + TABLE_LYRICS_ALBUMS + " (albumId TEXT, alubmCover TEXT, albumTitle TEXT, "
					+ "albumYear TEXT, albumMonth TEXT, albumTracks INTEGER, albumDatetime TEXT)");
			db.execSQL("CREATE TABLE " + TABLE_LYRICS_TRACKS + " (trackId TEXT, trackSeq TEXT, trackTitle TEXT, "
					+ "trackDuration TEXT, trackVideoId TEXT, albumId TEXT)");
			db.execSQL("CREATE TABLE " + TABLE_LYRICS_CONTENTS + " (lyricLang TEXT, lyricContent TEXT, "
					+ "trackId TEXT)");
			db.execSQL("CREATE TABLE " + TABLE_OFFICIAL_MVS + " (mvId TEXT, mvJson TEXT)");
		}

		/**
		 * With the version fixed at 1, this is never reached for an existing database.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
