/*
 * Runs DAOModule.upgrade on an in-memory H2 database for the module named after UpgradeTask_New's
 * package. The first run must reach version 0.0.2; a second run must leave a row added through
 * ACEFileHelper alone. After SQL resets the recorded version to 0.0.1, a run must reach 0.0.2
 * again and leave the file list empty.
 */
package quararix.repository;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;

import org.junit.Test;

import quararix.index.store.ace.ACEFile;
import quararix.index.store.ace.ACEFileHelper;
import quararix.index.upgrade.UpgradeTask_New;

public class UpgradeTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database while no connection is open, so conn and the
     * DAO layer share its data for the whole JVM.
     */
    private static final String URL = "jdbc:h2:mem:upgrade;DB_CLOSE_DELAY=-1";

    @Test
    public void tasksRunInTheChainOfTheirVersionsFromTheVersionReached() throws Exception {
        System.setProperty("hibernate.connection.url", URL);
        Connection conn = DriverManager.getConnection(URL, "sa", "");
        String module = UpgradeTask_New.class.getPackage().getName();
        DAOModule.getInstance().addPOJOClass(ACEFile.class);

        DAOModule.getInstance().upgrade(module);
        assertEquals("0.0.2", version(conn, module));
        ACEFileHelper.getInstance().addFile("segments_1");

        // a restart runs no task and leaves the rows alone
        DAOModule.getInstance().upgrade(module);
        assertEquals(Collections.singletonList("segments_1"), ACEFileHelper.getInstance().listFile());

        // at 0.0.1 only UpgradeTask_0_0_1 runs, and it makes t_index_file anew
        conn.createStatement().executeUpdate("update t_module_version set c_version = '0.0.1'");
        DAOModule.getInstance().upgrade(module);
        assertEquals("0.0.2", version(conn, module));
        assertEquals(Collections.emptyList(), ACEFileHelper.getInstance().listFile());
    }

    private static String version(Connection conn, String module) throws Exception {
        // Only the first row of t_module_version is read, and it must belong to this module.
        ResultSet rs = conn.createStatement().executeQuery("select c_module, c_version from t_module_version");
        rs.next();
        assertEquals(module, rs.getString(1));
        return rs.getString(2);
    }
}
