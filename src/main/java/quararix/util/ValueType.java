package quararix.util;

/**
 * The kinds of column values that UpgradeHelper.getCreateSQL takes.
 */
public enum ValueType {
    /**
     * DBType reads its type names by ordinal, so reordering these constants mismatches every
     * database's names.
     */
    STRING,
    DATETIME
}
