/*
 * Stand-in for the phone's documents provider behind the system pickers: a content URI
 * content://host.documents/PATH names a file on this machine, with its name, size and a type taken
 * from its extension. Its bytes are served through ShadowContentResolver's registered streams.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;
import java.util.Map;

import org.robolectric.Robolectric;

public final class Documents extends ContentProvider {
    static final String AUTHORITY = "host.documents";
    private static final Map<String, String> TYPES = Map.of("png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg",
            "webp", "image/webp", "txt", "text/plain", "pdf", "application/pdf", "zip", "application/zip");

    static void register() {
        Robolectric.buildContentProvider(Documents.class).create(AUTHORITY);
    }

    /** The content URI of file, its bytes readable and, for a save, writable through the resolver. */
    public static Uri uri(Context context, File file) {
        Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try { return new FileInputStream(file); } catch (IOException error) { throw new UncheckedIOException(error); }
        });
        shadowOf(context.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
            try { return new FileOutputStream(file); } catch (IOException error) { throw new UncheckedIOException(error); }
        });
        return uri;
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        File file = new File(uri.getPath());
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override public String getType(Uri uri) {
        String name = uri.getLastPathSegment().toLowerCase(Locale.ROOT);
        return TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream");
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
