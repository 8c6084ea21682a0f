/*
 * Stand-in for the BMC AR System Java API (arapi, com.bmc.arsys.api), which is proprietary and served by no
 * package registry. Only the members this program calls are provided, written from its callers.
 */
package com.bmc.arsys.api;

/**
 * One entry of a diary (journal) field.
 */
public class DiaryItem {

    private final String text;

    private final String user;

    private final Timestamp timestamp;

    public DiaryItem(String text, String user, Timestamp timestamp) {
        this.text = text;
        this.user = user;
        this.timestamp = timestamp;
    }

    public String getText() {
        return text;
    }

    public String getUser() {
        return user;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }
}
