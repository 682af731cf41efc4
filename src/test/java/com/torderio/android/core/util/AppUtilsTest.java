/*
 * Checks two AppUtils helpers under Robolectric: encrypted file storage and ISO-8601 timestamps in
 * UTC with millisecond precision. The storage test writes, reads back, inspects the file on disk
 * and deletes it, in that order.
 */
package com.torderio.android.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private final String pkg = RuntimeEnvironment.getApplication().getPackageName();

    @Test
    public void cachedReplyReadsBackEncryptedAndMissingReadsEmpty() throws Exception {
        String reply = "{\"status\":true,\"errorCode\":0,\"data\":{\"gaId\":\"UA-1\"}}";
        // A file that was never written reads as an empty string rather than failing.
        assertEquals("", AppUtils.readEncryptedFile(pkg, "track.tordeRio"));
        AppUtils.writeEncryptedFile(pkg, reply, "track.tordeRio");
        assertEquals(reply, AppUtils.readEncryptedFile(pkg, "track.tordeRio"));
        File stored = new File(AppConfig.dataDir(pkg), "track.tordeRio");
        // ISO-8859-1 maps every byte to one char, so any stored bytes decode, and the plain JSON
        // key must not appear among them.
        assertFalse(new String(Files.readAllBytes(stored.toPath()), "ISO-8859-1").contains("gaId"));
        AppUtils.deleteFile(pkg, "track.tordeRio");
        assertEquals("", AppUtils.readEncryptedFile(pkg, "track.tordeRio"));
    }

    @Test
    public void isoTimestampsRoundTrip() {
        long now = 1700000000123L;
        String iso = AppUtils.formatIsoTimestamp(now);
        assertEquals("2023-11-14T22:13:20.123Z", iso);
        assertEquals(now, AppUtils.parseIsoTimestamp(iso));
        assertEquals(now - 123, AppUtils.parseIsoTimestamp("2023-11-14T22:13:20Z"));
        // A two-digit fraction is read as hundredths: .12 gives 120 ms, three less than 123.
        assertEquals(now - 3, AppUtils.parseIsoTimestamp("2023-11-14T22:13:20.12Z"));
    }
}
