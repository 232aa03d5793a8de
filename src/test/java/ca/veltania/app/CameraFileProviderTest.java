/*
 * Writes three bytes to a capture file through the app's file provider, reads them back, and
 * checks the name, size and jpeg type the provider reports. It then checks that names that climb
 * out of the folder or carry an encoded slash are refused, both on open and on query.
 */
package ca.veltania.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraFileProviderTest {

    @Test
    public void servesCaptureFilesAndRefusesOtherNames() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = Uri.parse("content://ca.veltania.app.fileprovider/photo_1.jpg");
        try (OutputStream out = resolver.openOutputStream(uri, "w")) {
            out.write(new byte[]{1, 2, 3});
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("photo_1.jpg", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3L, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("image/jpeg", resolver.getType(uri));

        // ".." climbs up, and the two others decode to names with a slash; each must throw
        // FileNotFoundException on open and give a null cursor on query.
        for (String name : new String[]{"..", "..%2Fshared_prefs%2Fam.xml", "a%2Fb.jpg"}) {
            Uri refused = Uri.parse("content://ca.veltania.app.fileprovider/" + name);
            assertThrows(name, FileNotFoundException.class, () -> resolver.openInputStream(refused));
            assertNull(name, resolver.query(refused, null, null, null, null));
        }
    }
}
