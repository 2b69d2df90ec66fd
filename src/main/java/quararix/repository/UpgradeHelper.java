package quararix.repository;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeHelper {
    /** Whether the table exists, its name taken as given, in upper case or in lower case. */
    public static boolean isTableExists(Connection conn, String table) throws SQLException {
        // Databases keep unquoted names in a case of their own, H2 in upper case, so all three
        // spellings are tried.
        for (String name : new String[] { table, table.toUpperCase(), table.toLowerCase() }) {
            // The name is a pattern here, where "_" matches any one character.
            ResultSet rs = conn.getMetaData().getTables(null, null, name, null);
            try {
                if (rs.next())
                    return true;
            } finally {
                rs.close();
            }
        }
        return false;
    }

    /** The DDL that creates the table in the database of that type. */
    public static String getCreateSQL(DBType type, String table, String[] columns, ValueType[] types,
            boolean[] nullable, String[] primaryKeys) {
        // The three arrays are read by the same index. Example: create table t (c_a varchar(255)
        // not null, primary key (c_a)).
        StringBuilder sql = new StringBuilder("create table ").append(table).append(" (");
        for (int i = 0; i < columns.length; i++) {
            sql.append(columns[i]).append(' ').append(type.getTypeName(types[i]));
            sql.append(nullable[i] ? ", " : " not null, ");
        }
        // A primary key clause is always written, so primaryKeys needs at least one name.
        return sql.append("primary key (").append(String.join(", ", primaryKeys)).append("))").toString();
    }
}
