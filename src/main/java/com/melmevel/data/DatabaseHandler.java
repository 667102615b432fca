/*
 * SQLite store with two tables: categories, seeded from the categories XML resource, and items,
 * keyed by feed id with the item's JSON, its type and a favourite flag. ServiceManager writes
 * loaded items through saveItems, and toggleFavorite may create a bare row before the item itself
 * is saved. Only toggleFavorite writes the favorited column, so reloading the feed keeps
 * favourites.
 */
package com.melmevel.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.melmevel.NewsItem;
import com.melmevel.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Keeps the feed filters (categories) and the loaded feed items with their favourite state.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	private static final String TAG = "DatabaseHandler";
	private static final String DATABASE_NAME = "seldatro.db";
	private static final int DATABASE_VERSION = 1;

	private Context context;

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, filter TEXT)");
		// favorited holds 0 or 1 and defaults to 0; rows created by toggleFavorite have null json
		// and type.
		db.execSQL("CREATE TABLE items (id TEXT PRIMARY KEY, type TEXT, json TEXT, favorited INTEGER NOT NULL DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Whether the database file exists yet. */
	public boolean isCreated() {
		// Checks for the file, not the tables, so it becomes true once any call has opened the
		// database.
		return context.getDatabasePath(DATABASE_NAME).exists();
	}

	/**
	 * Inserts rows without checking for existing ones; if parsing fails, the rows already inserted
	 * stay.
	 */
	public void addCategoriesFromXml() {
		SQLiteDatabase db = getWritableDatabase();
		XmlResourceParser parser = context.getResources().getXml(R.xml.categories);
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("category")) {
					ContentValues values = new ContentValues();
					values.put("name", parser.getAttributeValue(null, "name"));
					values.put("filter", parser.getAttributeValue(null, "filter"));
					db.insert("categories", null, values);
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "categories not read: " + e);
		} finally {
			parser.close();
		}
	}

	/** Each category as {name, filter}, in the order of the XML. */
	public ArrayList<String[]> getCategories() {
		ArrayList<String[]> list = new ArrayList<String[]>();
		Cursor c = getReadableDatabase().rawQuery("SELECT name, filter FROM categories ORDER BY _id", null);
		while (c.moveToNext()) {
			list.add(new String[] { c.getString(0), c.getString(1) });
		}
		c.close();
		return list;
	}

	public void saveItems(List<NewsItem> items) {
		SQLiteDatabase db = getWritableDatabase();
		for (NewsItem item : items) {
			ContentValues values = new ContentValues();
			values.put("id", item.getId());
			values.put("type", item.getType());
			values.put("json", item.getJson());
			// Updates first and inserts only when no row matched, so an existing row keeps its
			// flag: a favourited id that is loaded again keeps favorited 1 while its json and type
			// are refreshed.
			if (db.update("items", values, "id = ?", new String[] { item.getId() }) == 0) {
				db.insert("items", null, values);
			}
		}
	}

	public int getFavorited(String id) {
		Cursor c = getReadableDatabase().rawQuery("SELECT favorited FROM items WHERE id = ?", new String[] { id });
		// An unknown id reads as 0, not favourited.
		int favorited = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return favorited;
	}

	public void toggleFavorite(String id) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("id", id);
		// Makes sure a row exists before the flip; CONFLICT_IGNORE leaves an existing row as it
		// is, and the update then turns 0 into 1 or 1 into 0.
		db.insertWithOnConflict("items", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		db.execSQL("UPDATE items SET favorited = 1 - favorited WHERE id = ?", new Object[] { id });
	}

	/** Number of favourites of the given type; null counts all of them. */
	public int countFavoritesByType(String type) {
		// A bare row from toggleFavorite has a null type, so it is counted only when type is null.
		Cursor c = type == null
				? getReadableDatabase().rawQuery("SELECT COUNT(*) FROM items WHERE favorited = 1", null)
				: getReadableDatabase().rawQuery("SELECT COUNT(*) FROM items WHERE favorited = 1 AND type = ?", new String[] { type });
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	public ArrayList<NewsItem> getFavoriteItems() {
		ArrayList<NewsItem> list = new ArrayList<NewsItem>();
		// Skips rows without json, which only toggleFavorite creates.
		Cursor c = getReadableDatabase().rawQuery("SELECT json FROM items WHERE favorited = 1 AND json IS NOT NULL", null);
		try {
			while (c.moveToNext()) {
				list.add(new NewsItem(new JSONObject(c.getString(0))));
			}
		} catch (Exception e) {
			Log.d(TAG, "favorite not read: " + e);
		}
		c.close();
		return list;
	}
}
