/*
 * An in-memory contacts content provider registered under the contacts authority, so code that
 * queries the address book reads the people a test installs. install registers the provider
 * through Robolectric and fills three tables, and query maps a URI path to one of those tables,
 * then runs the caller's projection, selection, order and limit on it.
 */
package com.melmevel.fragments;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * The device's address book for the tests: contacts with their mobile numbers and e-mail
 * addresses, answering the queries the invite screens make.
 */
public class TestContacts extends ContentProvider {
    /**
     * Created in onCreate, so it exists by the time setupContentProvider returns the provider.
     */
    private SQLiteDatabase db;

    /** Installs the address book with the people given as name, mobile, e-mail triples. */
    public static void install(String... people) {
        TestContacts contacts = Robolectric.setupContentProvider(TestContacts.class, "com.android.contacts");
        // people.length must be a multiple of three. Each triple gets the id i / 3 + 1, so the
        // first person is 1 and the person starting at i = 3 is 2.
        for (int i = 0; i < people.length; i += 3) {
            // Each contact is stored as in a visible group, having a phone number, and contacted
            // zero times.
            contacts.db.execSQL("INSERT INTO contacts VALUES (?, ?, 1, 1, 0)", new Object[] { i / 3 + 1, people[i] });
            // The data2 value 2 is the mobile phone type.
            contacts.db.execSQL("INSERT INTO phones VALUES (?, ?, 2)", new Object[] { i / 3 + 1, people[i + 1] });
            // The e-mail row also carries the person's name as its display name.
            contacts.db.execSQL("INSERT INTO emails VALUES (?, ?, ?)", new Object[] { i / 3 + 1, people[i + 2], people[i] });
        }
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, which is gone once the provider is.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER, display_name TEXT, in_visible_group INTEGER, has_phone_number INTEGER, times_contacted INTEGER)");
        db.execSQL("CREATE TABLE phones (contact_id INTEGER, data1 TEXT, data2 INTEGER)");
        db.execSQL("CREATE TABLE emails (contact_id INTEGER, data1 TEXT, display_name TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String path = uri.getPath();
        // Only the contacts, phone data and e-mail data paths are answered, and any other URI gets
        // a null cursor.
        String table = path.equals("/contacts") ? "contacts" : path.equals("/data/phones") ? "phones"
                : path.equals("/data/emails") ? "emails" : null;
        if (table == null) {
            return null;
        }
        return db.query(table, projection, selection, args, null, null,
                order == null ? null : order.replace(" COLLATE LOCALIZED", ""), uri.getQueryParameter("limit"));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes through the resolver change nothing, so rows come only from install.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
