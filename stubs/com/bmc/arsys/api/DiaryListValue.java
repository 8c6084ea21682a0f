/*
 * Stand-in for the BMC AR System Java API (arapi, com.bmc.arsys.api), which is proprietary and served by no
 * package registry. Only the members this program calls are provided, written from its callers.
 */
package com.bmc.arsys.api;

import java.util.ArrayList;

/**
 * The entries of a diary (journal) field, oldest first.
 */
public class DiaryListValue extends ArrayList<DiaryItem> {

    /**
     * @return The text of all entries, one after the other.
     */
    public String getAppendedText() {
        StringBuilder builder = new StringBuilder();
        for (DiaryItem item : this) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(item.getText() == null ? "" : item.getText());
        }
        return builder.toString();
    }
}
