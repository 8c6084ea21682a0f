/*
 * Stand-in for the BMC AR System Java API (arapi, com.bmc.arsys.api), which is proprietary and served by no
 * package registry. Only the members this program calls are provided, written from its callers.
 */
package com.bmc.arsys.api;

import java.util.List;

/**
 * The choices of a selection (enum) field.
 */
public class SelectionFieldLimit extends FieldLimit {

    private final List<EnumItem> values;

    public SelectionFieldLimit(List<EnumItem> values) {
        this.values = values;
    }

    public List<EnumItem> getValues() {
        return values;
    }
}
