package quararix.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class ACEFileStoreTest {
    @Test
    public void aceFileStoreKeepsTheIndexWithItsFileNamesInTheTable() throws Exception {
        WebApp app = new WebApp("quararix.index.store.ACEFileStore");
        app.assertStoreKeepsTheIndex();
        Set<String> names = new TreeSet<String>();
        Connection conn = DriverManager.getConnection(System.getProperty("hibernate.connection.url"), "sa", "");
        ResultSet rs = conn.createStatement().executeQuery("select c_filename from t_index_file");
        while (rs.next())
            names.add(rs.getString(1));
        conn.close();
        assertFalse(names.isEmpty());
        // deleted files leave the table with their bytes
        assertEquals(new TreeSet<String>(Arrays.asList(new File(app.dir, "ace").list())), names);
        app.stop();
    }
}
