package ca.veltania.app;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves camera capture files from the "camera" cache directory. The file
 * name in the URI is resolved inside that directory, with traversal rejected.
 */
public class CameraFileProvider extends ContentProvider {

    private static final String AUTHORITY_SUFFIX = ".fileprovider";

    /** Camera capture directory in the cache, created if missing. */
    public static File dir(Context context) {
        // Called on every lookup, so the folder is recreated after the cache is cleared; a failed
        // mkdirs is ignored and shows up later as an open error.
        File d = new File(context.getCacheDir(), "camera");
        if (!d.exists()) //noinspection ResultOfMethodCallIgnored
            d.mkdirs();
        return d;
    }

    /** Content authority, namespaced by the package name. */
    public static String authority(Context context) {
        return context.getPackageName() + AUTHORITY_SUFFIX;
    }

    /** Builds the content URI for a capture file. */
    public static Uri uriFor(Context context, File file) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority(context))
                .appendPath(file.getName())
                .build();
    }

    /** Maps a URI to a file in the camera directory; null if the name could escape it. */
    private File fileFor(Uri uri) {
        // getLastPathSegment returns the decoded name, so an encoded "..%2Fx" arrives as "../x"
        // and is rejected; "shot.jpg" maps to cache/camera/shot.jpg.
        String name = uri.getLastPathSegment();
        if (name == null || name.contains("..") || name.contains("/") || name.contains("\\"))
            return null;
        return new File(dir(getContext()), name);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Captures are always JPEG. */
    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    /** Opens a capture; any mode containing "w" opens it read-write, created and truncated. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileFor(uri);
        if (file == null)
            throw new FileNotFoundException(String.valueOf(uri));
        // For example, "r" or null opens read-only, while "w", "wt" and "rw" all create the file
        // if needed and cut it to zero length.
        int modeBits = mode != null && mode.contains("w")
                            ? ParcelFileDescriptor.MODE_READ_WRITE
                                    | ParcelFileDescriptor.MODE_CREATE
                                    | ParcelFileDescriptor.MODE_TRUNCATE
                            : ParcelFileDescriptor.MODE_READ_ONLY;
        return ParcelFileDescriptor.open(file, modeBits);
    }

    /** Reports openable metadata (name and size) for a capture. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        File file = fileFor(uri);
        // A rejected name gives null rather than an empty cursor.
        if (file == null) return null;
        // A null projection returns name and size; any requested column other than those two stays
        // null in the single row.
        String[] cols = projection != null ? projection
                                               : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(cols);
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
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
