/*
 * Read-only content provider for search suggestions: query reads the view_search_suggestions table
 * from the EPG controller's database, while insert, update, delete and getType return null or
 * zero. query renames columns to the suggestion column names Android's search interface reads,
 * groups rows by title, and stores the result in the cursor field that shutdown inspects. Any
 * exception raised during query is caught and null is returned in place of a cursor.
 */
package de.zenrotec.dreamepg;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.HashMap;

import app.core.EpgController;

public class SearchSuggestionProvider extends ContentProvider {
	public Cursor cursor;

	static {
		Uri.parse("content://de.zenrotec.dreamepg.contentprovider/events");
		final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("de.zenrotec.dreamepg.contentprovider", "events", 10);
		uriMatcher.addURI("de.zenrotec.dreamepg.contentprovider", "events/#", 20);
	}

	@Override
	public final int delete(@NonNull Uri uri, String s, String[] as) {
		return 0;
	}

	@Override
	public final String getType(@NonNull Uri uri) {
		return null;
	}

	@Override
	public final Uri insert(@NonNull Uri uri, ContentValues contentvalues) {
		return null;
	}

	@Override
	public final boolean onCreate() {
		return false;
	}

	@Override
	public final void shutdown() {
		try {
			if (cursor != null)
				cursor.isClosed();
		} catch (Exception e) {
		}
	}

	@Override
	public final Cursor query(@NonNull Uri uri, String[] as, String s, String[] as1, String s1) {
		try {
			as1.toString();
			final SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
			sqlBuilder.setTables("view_search_suggestions");
			final HashMap<String, String> map = new HashMap<String, String>();
			// Keys are the column names a caller may request; values are the SQL expressions used,
			// so title is delivered as suggest_text_1, the main text of a suggestion row.
			map.put("title", "title AS suggest_text_1");
			map.put("eventid", "title AS suggest_intent_data_id");
			map.put("_id", "_id");
			sqlBuilder.setProjectionMap(map);
			final EpgController controller = EpgController.getOrCreateInstance(getContext());

			final SQLiteDatabase db = controller.database.getReadableDatabase();
			// Grouping by title folds events sharing a title into one suggestion; s is the
			// selection, as1 its arguments and s1 the sort order.
			cursor = sqlBuilder.query(db, as, s, as1, "title", null, s1);
			// Counting makes the SQLite cursor run the query now, so a database error surfaces
			// inside this try and produces null.
			cursor.getCount();

			as1.toString();
			return cursor;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public final int update(@NonNull Uri uri, ContentValues contentvalues, String s, String[] as) {
		return 0;
	}
}
