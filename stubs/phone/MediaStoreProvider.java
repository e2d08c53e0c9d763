/*
 * Stand-in for the phone's media store: a ContentProvider for authority "media" on SQLite that serves
 * MediaStore.Video.Media.EXTERNAL_CONTENT_URI and its /<id>, with the columns the servlets read. Nothing
 * here decodes video, so duration stays 0, and every thumbnail is the one placeholder image beside this file.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {
	private static final int VIDEOS = 1;
	private static final int VIDEO_ID = 2;
	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		matcher.addURI("media", "external/video/media", VIDEOS);
		matcher.addURI("media", "external/video/media/#", VIDEO_ID);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table video (_id integer primary key autoincrement, _data text,"
						+ " _display_name text, title text, mime_type text, _size integer,"
						+ " datetaken integer, date_added integer, date_modified integer,"
						+ " bucket_id integer, bucket_display_name text, duration integer default 0,"
						+ " artist text)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** Adds "_id = ?" for an /<id> uri; throws for any uri this store does not serve. */
	private static String selection(Uri uri, String selection) {
		switch (matcher.match(uri)) {
			case VIDEOS:
				return selection;
			case VIDEO_ID:
				return DatabaseUtils.concatenateWhere(selection, "_id = ?");
			default:
				throw new IllegalArgumentException("unknown uri " + uri);
		}
	}

	private static String[] arguments(Uri uri, String[] selectionArgs) {
		return matcher.match(uri) == VIDEO_ID
				? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()})
				: selectionArgs;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("video");
		return builder.query(helper.getReadableDatabase(), projection, selection(uri, selection),
				arguments(uri, selectionArgs), null, null, sortOrder);
	}

	/** Fills the bucket columns from the parent folder, as the phone does. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (matcher.match(uri) != VIDEOS) {
			throw new IllegalArgumentException("unknown uri " + uri);
		}
		File parent = new File(values.getAsString("_data")).getParentFile();
		values.put("bucket_display_name", parent.getName());
		values.put("bucket_id", parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
		long id = helper.getWritableDatabase().insert("video", null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete("video", selection(uri, selection),
				arguments(uri, selectionArgs));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Unlike the platform media store, which updates matching rows, this throws for every
		// update.
		throw new UnsupportedOperationException("update");
	}

	@Override
	public String getType(Uri uri) {
		// The platform's media store gives a MIME type for its video uris; this always gives null.
		return null;
	}

	/** The thumbnail of an existing video: the placeholder image. */
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts,
			CancellationSignal signal) throws FileNotFoundException {
		// Any existing row gets the same placeholder image, where the platform makes a thumbnail
		// from the video itself.
		try (Cursor cursor = query(uri, new String[] {"_id"}, null, null, null)) {
			if (!cursor.moveToFirst()) {
				throw new FileNotFoundException("no video " + uri);
			}
		}
		File image = new File(MediaStoreProvider.class.getResource("thumbnail.png").getPath());
		return new AssetFileDescriptor(
				ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY), 0,
				AssetFileDescriptor.UNKNOWN_LENGTH);
	}
}
