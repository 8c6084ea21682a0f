/*
 * Stand-in for the BMC AR System Java API (arapi, com.bmc.arsys.api), which is proprietary and served by no
 * package registry. Only the members this program calls are provided, written from its callers.
 */
package com.bmc.arsys.api;

import java.math.BigDecimal;

/**
 * A field value with its AR System data type.
 */
public class Value implements Cloneable {

    private final Object value;

    private final DataType dataType;

    public Value() {
        this(null, DataType.NULL);
    }

    public Value(String value) {
        this(value, value == null ? DataType.NULL : DataType.toDataType(4));
    }

    public Value(int value) {
        this(value, DataType.toDataType(2));
    }

    public Value(long value) {
        this((int) value, DataType.toDataType(2));
    }

    public Value(double value) {
        this(value, DataType.toDataType(3));
    }

    public Value(BigDecimal value) {
        this(value, value == null ? DataType.NULL : DataType.toDataType(10));
    }

    public Value(CurrencyValue value) {
        this(value, value == null ? DataType.NULL : DataType.toDataType(12));
    }

    public Value(Timestamp value) {
        this(value, value == null ? DataType.NULL : DataType.toDataType(7));
    }

    public Value(DateInfo value) {
        this(value, value == null ? DataType.NULL : DataType.toDataType(13));
    }

    public Value(Time value) {
        this(value, value == null ? DataType.NULL : DataType.toDataType(14));
    }

    public Value(DiaryListValue value) {
        this(value, value == null ? DataType.NULL : DataType.toDataType(5));
    }

    public Value(Object value, DataType dataType) {
        this.value = value;
        this.dataType = (dataType == null) ? DataType.NULL : dataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    public Object getValue() {
        return value;
    }

    public int getIntValue() {
        return (value instanceof Number) ? ((Number) value).intValue() : 0;
    }

    public double getDoubleValue() {
        return (value instanceof Number) ? ((Number) value).doubleValue() : 0.0;
    }

    @Override
    public Object clone() {
        return new Value(value, dataType);
    }

    @Override
    public String toString() {
        return (value == null) ? null : value.toString();
    }
}
