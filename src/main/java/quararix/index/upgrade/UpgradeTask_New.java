/*
 * Creates the index file table for version 0.0.1 when it is missing, building the DDL for the
 * given database type through UpgradeHelper with c_filename typed as string and c_lastmodifytime
 * as datetime. Running it on a schema that already has the table changes nothing and returns true.
 */
package quararix.index.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_New extends UpgradeTask {
    private static final Logger LOG = Logger.getLogger(UpgradeTask_New.class);
    
    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        Statement st = null;
        try {
            if (!UpgradeHelper.isTableExists(conn, "t_index_file")) {
                String sql = UpgradeHelper.getCreateSQL(type,
                        "t_index_file",
                        new String[]{"c_filename","c_lastmodifytime"},
                        new ValueType[]{ValueType.STRING, ValueType.DATETIME},
                        new boolean[]{false, true},
                        new String[]{"c_filename"});
                st = conn.createStatement();
                st.executeUpdate(sql);
            }
           
            // True both when the table was created and when it already existed.
            return true;
        } catch (SQLException e) {
            // Failure is logged with the package name and target version and reported as false
            // rather than rethrown.
            LOG.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
            return false;
        } finally {
            // Still null when the table already existed, since the statement is created only on
            // the create path.
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException e) {
                }
            }
        }
    }
    
    @Override
    public String getNewVersion() {
        return "0.0.1";
    }
}
