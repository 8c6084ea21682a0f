/*
 * Stand-in for the BMC AR System Java API (arapi, com.bmc.arsys.api), which is proprietary and served by no
 * package registry. Only the members this program calls are provided, written from its callers.
 */
package com.bmc.arsys.api;

/**
 * The definition of a field of a form: id, name, data type (a {@link DataType} code), entry mode and, for
 * selection fields, the choices.
 */
public class Field {

    /** Field options (entry modes). */
    public static final int AR_FIELD_OPTION_REQUIRED = 1;
    public static final int AR_FIELD_OPTION_OPTIONAL = 2;
    public static final int AR_FIELD_OPTION_SYSTEM = 3;
    public static final int AR_FIELD_OPTION_DISPLAY = 4;

    private final int fieldId;

    private final String name;

    private final int dataType;

    private final int fieldOption;

    private final FieldLimit fieldLimit;

    public Field(int fieldId, String name, int dataType, int fieldOption, FieldLimit fieldLimit) {
        this.fieldId = fieldId;
        this.name = name;
        this.dataType = dataType;
        this.fieldOption = fieldOption;
        this.fieldLimit = fieldLimit;
    }

    public int getFieldID() {
        return fieldId;
    }

    public String getName() {
        return name;
    }

    public int getDataType() {
        return dataType;
    }

    public int getFieldOption() {
        return fieldOption;
    }

    /**
     * @return The limits of the field's values, or null.
     */
    public FieldLimit getFieldLimit() {
        return fieldLimit;
    }
}
