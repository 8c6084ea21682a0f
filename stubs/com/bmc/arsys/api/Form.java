/*
 * Stand-in for the BMC AR System Java API (arapi, com.bmc.arsys.api), which is proprietary and served by no
 * package registry. Only the members this program calls are provided, written from its callers.
 */
package com.bmc.arsys.api;

/**
 * The definition of a form: its name and type.
 */
public class Form {

    /** Form types. */
    public static final int AR_SCHEMA_REGULAR = 1;
    public static final int AR_SCHEMA_JOIN = 2;
    public static final int AR_SCHEMA_VIEW = 3;
    public static final int AR_SCHEMA_DIALOG = 4;
    public static final int AR_SCHEMA_VENDOR = 5;

    private final String name;

    private final int formType;

    public Form(String name, int formType) {
        this.name = name;
        this.formType = formType;
    }

    public String getName() {
        return name;
    }

    public int getFormType() {
        return formType;
    }
}
