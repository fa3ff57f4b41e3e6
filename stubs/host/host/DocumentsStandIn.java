// Stand-in for the phone's document storage behind ACTION_OPEN_DOCUMENT: a content provider whose
// documents are files a test puts there; each has a display name, a size and its bytes.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

/** {@code Uri picked = DocumentsStandIn.put("UNOSNR_v0_1_06.bin", bytes);} gives what a picker returns. */
public class DocumentsStandIn extends ContentProvider {
    public static final String AUTHORITY = "host.documents";

    /** Stores a document under its display name and returns its content Uri. */
    public static Uri put(String displayName, byte[] data) throws IOException {
        if (RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(AUTHORITY) == null) {
            Robolectric.setupContentProvider(DocumentsStandIn.class, AUTHORITY);
        }
        File file = new File(dir(), displayName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(displayName).build();
    }

    /**
     * As {@link #put}, and the bytes come as a cloud provider streams them: a piece of at most
     * 1 KB a read, with none said to be available ahead.
     */
    public static Uri putStreamed(String displayName, byte[] data) throws IOException {
        Uri uri = put(displayName, data);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
                () -> new FilterInputStream(new ByteArrayInputStream(data)) {
                    @Override
                    public int available() {
                        return 0;
                    }

                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 1024));
                    }
                });
        return uri;
    }

    static File dir() {
        File d = new File(RuntimeEnvironment.getApplication().getFilesDir(), "documents");
        d.mkdirs();
        return d;
    }

    static File file(Uri uri) {
        return new File(dir(), uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        File f = file(uri);
        if (!f.exists()) return null;
        String[] cols = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor c = new MatrixCursor(cols);
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            row[i] = OpenableColumns.SIZE.equals(cols[i]) ? (Object) f.length() : OpenableColumns.DISPLAY_NAME.equals(cols[i]) ? f.getName() : null;
        }
        c.addRow(row);
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = file(uri);
        if (!f.exists()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
