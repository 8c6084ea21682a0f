/*
 * Stand-in for the BMC AR System Java API (arapi, com.bmc.arsys.api), which is proprietary and served by no
 * package registry. Only the members this program calls are provided, written from its callers.
 */
package com.bmc.arsys.api;

/**
 * One choice of a selection (enum) field: its number and its name.
 */
public class EnumItem {

    private final String name;

    private final int number;

    public EnumItem(String name, int number) {
        this.name = name;
        this.number = number;
    }

    public String getEnumItemName() {
        return name;
    }

    public int getEnumItemNumber() {
        return number;
    }
}
