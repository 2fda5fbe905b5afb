/*
 * Checks GZip's two static helpers on files in a JUnit temporary folder. A 5000-byte file
 * compressed and then decompressed comes back byte for byte, and decompressing a plain text file
 * returns false.
 */
package it.weblink.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GZipTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void backupArchiveRoundTrip() throws Exception {
        File db = tmp.newFile("Ordini.sqlite");
        byte[] content = new byte[5000];
        // A varying byte pattern, so output shifted or reordered by position would not match.
        for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 31);
        Files.write(db.toPath(), content);
        File gz = new File(tmp.getRoot(), "7_Ordini_bck.gz");
        File back = new File(tmp.getRoot(), "Ordini_gz_.sqlite");
        // The target already holds three bytes, so the equality check below passes only if
        // decompression overwrites them.
        Files.write(back.toPath(), new byte[] {1, 2, 3});

        assertTrue(GZip.compressFile(db.getPath(), gz.getPath()));
        assertTrue(GZip.decompressFile(gz.getPath(), back.getPath()));
        assertArrayEquals(content, Files.readAllBytes(back.toPath()));
    }

    @Test
    public void aFileThatIsNotGzipIsRefused() throws Exception {
        File notGz = tmp.newFile("plain.txt");
        Files.write(notGz.toPath(), "not gzip".getBytes("UTF-8"));
        assertFalse(GZip.decompressFile(notGz.getPath(), new File(tmp.getRoot(), "out").getPath()));
    }
}
