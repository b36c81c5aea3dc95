/*
 * Hands the downloaded update package to the system installer without exposing the cache folder:
 * one read-only file behind content://<package>.update/chongjishan-update.apk, reached through the
 * temporary read grant that AppUpdateManager puts on its install intent.
 */
package online.ellabex.label.companion;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateApkProvider extends ContentProvider {
    private static final String FILE_NAME = "chongjishan-update.apk";
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    static Uri uri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".update/" + FILE_NAME);
    }

    @Override public boolean onCreate() {
        return true;
    }

    /**
     * Every uri of this authority opens the one cached package, read-only whatever the mode.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File apk = new File(getContext().getCacheDir(), FILE_NAME);
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        return APK_TYPE;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
