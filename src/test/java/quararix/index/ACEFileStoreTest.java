/*
 * Tests the ACE file store. A web app set up with ACEFileStore must keep the index, and the names
 * in t_index_file must match the files in its ace folder. ACEDirectory, pointed at a folder by the
 * ace.store.dir system property, must report failed writes and reads as IOException.
 */
package quararix.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import quararix.index.store.ace.ACEDirectory;

public class ACEFileStoreTest {
    @Test
    public void aceFileStoreKeepsTheIndexWithItsFileNamesInTheTable() throws Exception {
        WebApp app = new WebApp("quararix.index.store.ACEFileStore");
        app.assertStoreKeepsTheIndex();
        Set<String> names = new TreeSet<String>();
        // Reads the same database the app uses, through the URL in the hibernate.connection.url
        // property.
        Connection conn = DriverManager.getConnection(System.getProperty("hibernate.connection.url"), "sa", "");
        ResultSet rs = conn.createStatement().executeQuery("select c_filename from t_index_file");
        while (rs.next())
            names.add(rs.getString(1));
        conn.close();
        assertFalse(names.isEmpty());
        // deleted files leave the table with their bytes
        assertEquals(new TreeSet<String>(Arrays.asList(new File(app.dir, "ace").list())), names);
        // Reached only when the assertions above pass.
        app.stop();
    }

    @Test
    public void storeFailuresReachTheCaller() throws Exception {
        File dir = Files.createTempDirectory("ace").toFile();
        // a file where the store's folder should be: writes fail
        File notAFolder = new File(dir, "file");
        notAFolder.createNewFile();
        // Set before each ACEDirectory is made, so each one uses the folder it names.
        System.setProperty("ace.store.dir", notAFolder.getPath());
        try {
            new ACEDirectory().createOutput("_0.cfs").close();
            fail("write failure not reported");
        } catch (IOException expected) {
        }
        // a file too large to read: reads fail
        System.setProperty("ace.store.dir", dir.getPath());
        RandomAccessFile tooLarge = new RandomAccessFile(new File(dir, "_1.cfs"), "rw");
        // 3L << 30 is 3221225472 bytes, more than Integer.MAX_VALUE, so an int length cannot hold
        // it.
        tooLarge.setLength(3L << 30);
        tooLarge.close();
        try {
            new ACEDirectory().openInput("_1.cfs");
            fail("read failure not reported");
        } catch (IOException expected) {
        }
    }
}
