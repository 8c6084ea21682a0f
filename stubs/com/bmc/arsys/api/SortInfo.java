/*
 * Stand-in for the BMC AR System Java API (arapi, com.bmc.arsys.api), which is proprietary and served by no
 * package registry. Only the members this program calls are provided, written from its callers.
 */
package com.bmc.arsys.api;

/**
 * A sort field of a query: the field id and the order (1 ascending, 2 descending).
 */
public class SortInfo {

    private final int fieldId;

    private final int sortOrder;

    public SortInfo(int fieldId, int sortOrder) {
        this.fieldId = fieldId;
        this.sortOrder = sortOrder;
    }

    public int getFieldId() {
        return fieldId;
    }

    public int getSortOrder() {
        return sortOrder;
    }
}
