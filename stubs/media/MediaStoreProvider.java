// Stand-in for Android's media provider (the device's, authority "media"), which Robolectric lacks:
// video rows in a small SQLite table, taken by insert() and answered to MediaStore.Video.Media
// queries with their own projection, selection, arguments and sort order. The volume in the URI
// narrows the rows; "external" stands for every external volume, as on a device.
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        // The table is in memory, so rows last only as long as this provider, unlike the device's
        // stored database.
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
                + " title TEXT, _data TEXT, _size INTEGER, duration INTEGER, relative_path TEXT, volume_name TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        String volume = segments.get(0);
        if (!MediaStore.VOLUME_EXTERNAL.equals(volume)) {
            selection = DatabaseUtils.concatenateWhere(selection, MediaStore.Video.Media.VOLUME_NAME + "=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{volume});
        }
        if (segments.size() > 3) {
            selection = DatabaseUtils.concatenateWhere(selection, MediaStore.Video.Media._ID + "=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{segments.get(3)});
        }
        return database.query("video", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, database.insert("video", null, values));
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, where the device's provider returns a MIME type.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates and deletes always throw here, unlike on a device.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
