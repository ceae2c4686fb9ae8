package app.config;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONObject;

import app.core.EpgController;
import app.prefs.PreferencesManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Backup and restore of the settings and lists (search requests, favorites/bouquets, movie locations) into a
 * text file, one line per entry in the form {@code type#key;value}:
 * <ul>
 * <li>{@code app#app;<package>}: the header,</li>
 * <li>{@code STRING|INT|BOOL|LONG|SET#<preference key>;<value>}: a setting (a SET's entries joined with ","),</li>
 * <li>{@code TABLE#<table>;<row as JSON object>}: a row of one of the lists' tables.</li>
 * </ul>
 * Each line is written by {@link #encodeLine(String)} (backslashes and line breaks escaped) and read back by
 * {@link #importPreferences(Context, Activity, Uri)}.
 * <p>
 * {@link #encodePassword(String)}, {@link #decrypt(String)} and {@link #encrypt(String)} are a plain reversible
 * encoding (Base64 of the UTF-8 bytes): the original app used a cipher here whose key is not part of the source, so
 * strings that were encrypted with it (the licence server's address and secret in LicenseChecker) do not decode to
 * their plain text.
 */
public final class ConfigExporter {

    /**
     * Type of the lines that carry a table row; the import replaces a table only when such lines
     * name it.
     */
    public static final String TYPE_TABLE = "TABLE";

    /**
     * Tables covered by each backup part. Export writes them and isTableIncluded checks imported
     * names against them, so a table missing here is neither written nor restored.
     */
    public static final String[] SEARCH_REQUEST_TABLES = {"searchrequests"};
    public static final String[] FAVORITE_TABLES = {"bouquets", "services", "iptv_list", "iptv_groups", "iptv_channels", "iptv_epg"};
    public static final String[] LOCATION_TABLES = {"locations"};

    public final Uri uri;
    public boolean includeAppHeader = true;
    /**
     * These include flags are read only by the import; export() writes every part regardless of
     * them.
     */
    public boolean includeSettings = false;
    public boolean includeSearchRequests = false;
    public boolean includeFavorites = false;
    public boolean includeLocations = false;
    public ProgressDialog progressDialog;

    public ConfigExporter(Uri uri) {
        this.uri = uri;
    }

    // ---- encoding of the stored passwords (see the class comment) ----

    public static String encodePassword(String plain) {
        if (plain == null)
            return null;
        // NO_WRAP gives one line without breaks. A null input returns null.
        return Base64.encodeToString(plain.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String encrypt(String plain) {
        return encodePassword(plain);
    }

    public static String decrypt(String encoded) {
        if (encoded == null)
            return null;
        // DEFAULT also accepts text with line breaks, so wrapped and NO_WRAP output both decode.
        // Text that is not Base64 makes Base64.decode throw IllegalArgumentException.
        return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    // ---- lines of the backup file ----

    /** One line of the backup file: backslashes and line breaks of the text are escaped, a line break is added. */
    public static String encodeLine(String line) {
        // Backslashes are escaped as well, so the mapping stays reversible: the two characters
        // backslash and n become three characters and decode back to themselves, not to a line
        // break.
        StringBuilder sb = new StringBuilder(line.length() + 8);
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\')
                sb.append("\\\\");
            else if (c == '\n')
                sb.append("\\n");
            else if (c == '\r')
                sb.append("\\r");
            else
                sb.append(c);
        }
        return sb.append('\n').toString();
    }

    /** Undoes {@link #encodeLine(String)} on a line read without its line break. */
    public static String decodeLine(String line) {
        StringBuilder sb = new StringBuilder(line.length());
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // A lone backslash at the end of the line is kept. Any escaped character other than n
            // or r is taken literally, which undoes the doubled backslash.
            if (c == '\\' && i + 1 < line.length()) {
                char n = line.charAt(++i);
                if (n == 'n')
                    sb.append('\n');
                else if (n == 'r')
                    sb.append('\r');
                else
                    sb.append(n);
            } else
                sb.append(c);
        }
        return sb.toString();
    }

    /** Splits a decoded line into {type, key, value}, or null when it is not of the form type#key;value. */
    public static String[] parseLine(String line) {
        int hash = line.indexOf('#');
        // hash <= 0 also rejects an empty type. The key ends at the first ';' after the '#', so a
        // key cannot hold ';' but the value may hold '#' and ';'. For example,
        // TABLE#locations;{"id":1} gives TABLE, locations and {"id":1}.
        if (hash <= 0)
            return null;
        int semi = line.indexOf(';', hash + 1);
        if (semi < 0)
            return null;
        return new String[]{line.substring(0, hash), line.substring(hash + 1, semi), line.substring(semi + 1)};
    }

    // ---- export ----

    /** Writes the whole backup (header, settings and all lists), as the Android-TV setup sends it. */
    public static void export(Context context, BufferedWriter writer) throws IOException {
        // On import the header line counts as an entry, so a file holding only the header still
        // imports as a success.
        writer.write(encodeLine("app#app;com.example.tvguide.premium"));
        writeSettings(context, writer);
        writeSearchRequests(context, writer);
        writeFavorites(context, writer);
        writeLocations(context, writer);
    }

    /** The settings, with the same choice of keys and types as the backup dialog. */
    public static void writeSettings(Context context, BufferedWriter writer) throws IOException {
        // getAll returns every stored preference. The line type is taken from the class of the
        // stored value.
        final Map<String, ?> all = PreferencesManager.init(context).getPrefs().getAll();
        for (String key : all.keySet()) {
            Object entry = all.get(key);
            String type = "STRING";
            String value;
            if (entry instanceof Integer) {
                type = "INT";
                value = String.valueOf(entry);
            } else if (entry instanceof Boolean) {
                type = "BOOL";
                value = String.valueOf(entry);
                // device specific flags are not exported
                if (key.equals("aftt_workaround_set") || key.equals("fireTVDVBCModeSet3") || key.equals("setup_complete"))
                    value = null;
            } else if (entry instanceof Long) {
                type = "LONG";
                value = String.valueOf(entry);
            } else if (entry instanceof Set) {
                type = "SET";
                StringBuilder joined = new StringBuilder();
                // Items are joined without escaping. On import, an item containing a comma comes
                // back as two items and a null item comes back as an empty one. String.split drops
                // trailing empty items, so an empty last item is lost.
                for (Object item : (Set<?>) entry) {
                    if (joined.length() > 0)
                        joined.append(",");
                    if (item != null)
                        joined.append(item);
                }
                value = joined.toString();
            } else if (entry instanceof String) {
                value = (String) entry;
            } else {
                // Other value types, such as Float, are not exported.
                value = null;
            }
            // identifiers are not exported
            if (key.contains("USED_MAC_ID") || key.contains("USED_ANON_ID") || key.contains("773271B44BB895A3F286FA"))
                value = null;
            // Blank values are not written. An empty STRING or an empty SET therefore keeps its
            // current value on import.
            if (value != null && value.trim().length() > 0)
                writer.write(encodeLine(type + "#" + key + ";" + value));
        }
    }

    public static void writeSearchRequests(Context context, BufferedWriter writer) throws IOException {
        writeTables(context, writer, SEARCH_REQUEST_TABLES);
    }

    public static void writeFavorites(Context context, BufferedWriter writer) throws IOException {
        writeTables(context, writer, FAVORITE_TABLES);
    }

    public static void writeLocations(Context context, BufferedWriter writer) throws IOException {
        writeTables(context, writer, LOCATION_TABLES);
    }

    /** Writes each row of the tables as TABLE#table;{column: value, ...} (blob columns are left out). */
    public static void writeTables(Context context, BufferedWriter writer, String[] tables) throws IOException {
        // Every table is read through the controller's open database. Each cursor is closed in
        // finally, even when writing fails.
        SQLiteDatabase database = EpgController.getOrCreateInstance(context).getDatabase().database;
        for (String table : tables) {
            Cursor cursor = database.query(table, null, null, null, null, null, null);
            try {
                int rows = 0;
                // BLOB columns fall into the default branch. They are absent from the JSON row and
                // get their column default when the row is inserted again.
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    JSONObject row = new JSONObject();
                    try {
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            switch (cursor.getType(i)) {
                                case Cursor.FIELD_TYPE_NULL:
                                    row.put(cursor.getColumnName(i), JSONObject.NULL);
                                    break;
                                case Cursor.FIELD_TYPE_INTEGER:
                                    row.put(cursor.getColumnName(i), cursor.getLong(i));
                                    break;
                                case Cursor.FIELD_TYPE_FLOAT:
                                    row.put(cursor.getColumnName(i), cursor.getDouble(i));
                                    break;
                                case Cursor.FIELD_TYPE_STRING:
                                    row.put(cursor.getColumnName(i), cursor.getString(i));
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (org.json.JSONException e) {
                        throw new IOException(e);
                    }
                    // JSONObject.toString already escapes line breaks inside strings. encodeLine
                    // doubles those backslashes, and decodeLine removes the doubling again.
                    writer.write(encodeLine(TYPE_TABLE + "#" + table + ";" + row.toString()));
                    rows++;
                }
                EpgController.log("Exported " + rows + " rows of " + table, false, false, false);
            } finally {
                cursor.close();
            }
        }
    }

    /** Reads the written file back: true when it holds at least one entry and every line is an entry. */
    public final boolean verifyExport(Context context) {
        // Blank lines are skipped and not counted. An empty file, or one that cannot be opened or
        // read, gives false.
        int entries = 0;
        try {
            InputStream stream = context.getContentResolver().openInputStream(uri);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.length() == 0)
                        continue;
                    if (parseLine(decodeLine(line)) == null) {
                        // entries + 1 is the number of the failing entry, not the line of the
                        // file, because blank lines are not counted.
                        EpgController.log("Backup verification failed at line " + (entries + 1), false, false, false);
                        return false;
                    }
                    entries++;
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            EpgController.logError("Error verifyExport", e);
            return false;
        }
        EpgController.log("Backup verified: " + entries + " entries", false, false, false);
        return entries > 0;
    }

    // ---- import ----

    /**
     * Restores the chosen parts of the backup at fileUri: the settings into the preferences (keys present in the
     * backup are overwritten, others kept), and each list table found in the backup is replaced by its rows.
     */
    public final boolean importPreferences(Context context, Activity activity, Uri fileUri) {
        int entries = 0;
        SharedPreferences.Editor editor = PreferencesManager.init(context).getPrefs().edit();
        // When an activity is given, the controller is obtained with it rather than with the
        // context.
        SQLiteDatabase database = EpgController.getOrCreateInstance(activity != null ? activity : context).getDatabase().database;
        ArrayList<String> clearedTables = new ArrayList<>();
        // All table changes run in one transaction, so an exception on any line rolls back every
        // delete and insert. The settings are committed only on the success path, too.
        database.beginTransactionNonExclusive();
        try {
            InputStream stream = context.getContentResolver().openInputStream(fileUri);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.length() == 0)
                        continue;
                    String[] entry = parseLine(decodeLine(line));
                    if (entry == null) {
                        EpgController.log("Import: skipped line " + line, false, false, false);
                        continue;
                    }
                    String type = entry[0], key = entry[1], value = entry[2];
                    // The header is accepted whatever its package value and only counts as an
                    // entry.
                    if ("app".equals(type)) {
                        entries++;
                    } else if (TYPE_TABLE.equals(type)) {
                        // Tables of parts that were not chosen, and unknown table names, are
                        // skipped before anything is deleted.
                        if (!isTableIncluded(key))
                            continue;
                        // A table is emptied once, just before its first backed-up row. Tables
                        // with no row in the file keep their contents.
                        if (!clearedTables.contains(key)) {
                            database.delete(key, null, null);
                            clearedTables.add(key);
                        }
                        // A malformed JSON row throws, which ends the import with false and rolls
                        // back. insert itself returns -1 on a constraint error instead of
                        // throwing, so such a row is dropped but still counted.
                        database.insert(key, null, toContentValues(new JSONObject(value)));
                        entries++;
                    } else if (includeSettings) {
                        // A value that does not parse throws NumberFormatException, which aborts
                        // the whole import.
                        if ("INT".equals(type))
                            editor.putInt(key, Integer.parseInt(value));
                        else if ("BOOL".equals(type))
                            editor.putBoolean(key, Boolean.parseBoolean(value));
                        else if ("LONG".equals(type))
                            editor.putLong(key, Long.parseLong(value));
                        else if ("SET".equals(type)) {
                            LinkedHashSet<String> set = new LinkedHashSet<>();
                            for (String item : value.split(","))
                                set.add(item);
                            editor.putStringSet(key, set);
                        } else if ("STRING".equals(type))
                            editor.putString(key, value);
                        else {
                            EpgController.log("Import: unknown type " + type, false, false, false);
                            continue;
                        }
                        entries++;
                    }
                }
            } finally {
                reader.close();
            }
            // With no counted entry nothing changes: endTransaction rolls back the deletes, and
            // the editor is dropped without a commit.
            if (entries > 0) {
                database.setTransactionSuccessful();
                // commit writes synchronously. The table changes become final only at
                // endTransaction in the finally block.
                editor.commit();
            }
            EpgController.log("Imported " + entries + " entries from " + fileUri, false, false, false);
        } catch (Exception e) {
            EpgController.logError("Error importPreferences", e);
            return false;
        } finally {
            database.endTransaction();
        }
        return entries > 0;
    }

    /**
     * A table name counts only when its part is chosen. A name that is in none of the arrays is
     * never included.
     */
    public final boolean isTableIncluded(String table) {
        return (includeSearchRequests && contains(SEARCH_REQUEST_TABLES, table))
                || (includeFavorites && contains(FAVORITE_TABLES, table))
                || (includeLocations && contains(LOCATION_TABLES, table));
    }

    public static boolean contains(String[] tables, String table) {
        for (String t : tables) {
            if (t.equals(table))
                return true;
        }
        return false;
    }

    public static ContentValues toContentValues(JSONObject row) {
        ContentValues values = new ContentValues();
        Iterator<String> keys = row.keys();
        while (keys.hasNext()) {
            String column = keys.next();
            Object value = row.opt(column);
            // opt returns JSONObject.NULL for a JSON null; both that and a missing value become
            // SQL NULL.
            if (value == null || value == JSONObject.NULL)
                values.putNull(column);
            else if (value instanceof Integer || value instanceof Long)
                values.put(column, ((Number) value).longValue());
            else if (value instanceof Number)
                values.put(column, ((Number) value).doubleValue());
            else if (value instanceof Boolean)
                values.put(column, (Boolean) value);
            else
                values.put(column, value.toString());
        }
        return values;
    }
}
