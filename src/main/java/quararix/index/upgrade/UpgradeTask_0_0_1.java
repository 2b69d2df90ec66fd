/*
 * Schema step that takes the index module to version 0.0.2 on a connection supplied by the caller,
 * reporting success as a boolean instead of throwing. The drop runs before the existence check for
 * the new table, so the create sees the schema as it is after the drop.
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

/**
 * 升级时把T_INDEX_FILE表删除，再建立t_index_file表
 */
public class UpgradeTask_0_0_1 extends UpgradeTask {

    private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_1.class);
    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        Statement st = null;
        Statement dropst = null;

        try {
        	
        	// The drop happens only when this check reports true; the later check uses the
        	// lowercase name and is made separately.
        	if (UpgradeHelper.isTableExists(conn, "T_INDEX_FILE")) {
        		String sql = "drop table T_INDEX_FILE";
        		dropst = conn.createStatement();
        		dropst.executeUpdate(sql);
        	}
        	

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
           
            // Reached when every executed statement succeeded, including the case where both
            // checks skipped their work.
            return true;
        } catch (SQLException e) {
            // Any SQLException from the checks, the drop or the create ends here; a drop that
            // already ran is not undone.
            LOG.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
            return false;
        } finally {
            // Close errors are swallowed so they cannot replace the return value.
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException e) {
                }
            }

            if (dropst != null) {
                try {
                    dropst.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    @Override
    public String getNewVersion() {
        return "0.0.2";
    }
}
