package quararix.util;

/**
 * The databases the repository works with, by the product name that their JDBC driver reports,
 * each with its SQL type names of the ValueType constants, in their order.
 */
public enum DBType {
    /**
     * Names follow ValueType's order, STRING then DATETIME; every new ValueType needs a name in
     * each constant.
     */
    H2("varchar(255)", "timestamp");

    private final String[] typeNames;

    private DBType(String... typeNames) {
        this.typeNames = typeNames;
    }

    public String getTypeName(ValueType valueType) {
        return typeNames[valueType.ordinal()];
    }
}
