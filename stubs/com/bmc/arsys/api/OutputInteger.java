/*
 * Stand-in for the BMC AR System Java API (arapi, com.bmc.arsys.api), which is proprietary and served by no
 * package registry. Only the members this program calls are provided, written from its callers.
 */
package com.bmc.arsys.api;

/**
 * An integer result passed back through a parameter (e.g. the number of matches of a query).
 */
public class OutputInteger {

    private int value;

    public int intValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
