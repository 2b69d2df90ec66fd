package quararix.repository;

import java.sql.Connection;

import quararix.util.DBType;

/**
 * One step of a module's tables. DAOModule.upgrade runs a module's tasks: UpgradeTask_New on a
 * database without the module, then UpgradeTask_ followed by the version reached, dots written as
 * underscores, for as long as such a class exists.
 */
public abstract class UpgradeTask {
    /** Brings the module's tables to getNewVersion(); false when it failed. */
    public abstract boolean doUpgrade(Connection conn, DBType type);

    /** The version of the module's tables once this task has run. */
    public abstract String getNewVersion();
}
