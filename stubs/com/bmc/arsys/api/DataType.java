/*
 * Stand-in for the BMC AR System Java API (arapi, com.bmc.arsys.api), which is proprietary and served by no
 * package registry. Only the members this program calls are provided, written from its callers.
 */
package com.bmc.arsys.api;

/**
 * An AR System data type, identified by its numeric code.
 */
public class DataType {

    private static final String[] NAMES = {
        "NULL", "KEYWORD", "INTEGER", "REAL", "CHAR", "DIARY", "ENUM", "TIME", "BITMASK", "BYTES",
        "DECIMAL", "ATTACHMENT", "CURRENCY", "DATE", "TIME_OF_DAY"
    };

    public static final DataType NULL = new DataType(0);

    private final int code;

    private DataType(int code) {
        this.code = code;
    }

    /**
     * @return The data type with the given code.
     */
    public static DataType toDataType(int code) {
        return (code == 0) ? NULL : new DataType(code);
    }

    public int toInt() {
        return code;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof DataType) && ((DataType) other).code == code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return (code >= 0 && code < NAMES.length) ? NAMES[code] : Integer.toString(code);
    }
}
