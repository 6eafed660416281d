/*
 * A read-only content provider that answers any query with a one-column udid cursor. The value is
 * this app's stored UDID, read from its own preferences through Udid.loadUdid.
 * Udid.getUdidfromContentProvider reads other apps' instances of this provider. insert, update and
 * delete change nothing.
 */
package jp.valdelix.sdk.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import jp.valdelix.sdk.common.util.Udid;

/**
 * このアプリのUDIDを他のアプリに提供する（読み取り専用）。
 * authority は jp.valdelix.sdk.provider.<appli_id>
 */
public class ValdelixProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		// Nothing to set up; every query reads the preferences afresh.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { "udid" });
		// 初期化前にも呼ばれるため、自身のContextから保存済みのUDIDを読む
		String udid = Udid.loadUdid(getContext());
		// With no stored UDID the cursor stays empty, so moveToFirst fails and readers get null.
		if (udid != null) {
			cursor.addRow(new Object[] { udid });
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is declared for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
