/*
 * Stand-in for the BMC AR System Java API (arapi, com.bmc.arsys.api), which is proprietary and served by no
 * package registry. Only the members this program calls are provided, written from its callers.
 */
package com.bmc.arsys.api;

import java.util.Date;

/**
 * A date and time, held as seconds since 1970-01-01 00:00:00 UTC.
 */
public class Timestamp {

    private final long seconds;

    /**
     * The current time.
     */
    public Timestamp() {
        this(new Date());
    }

    public Timestamp(long seconds) {
        this.seconds = seconds;
    }

    public Timestamp(Date date) {
        this.seconds = date.getTime() / 1000;
    }

    /**
     * @return Seconds since 1970-01-01 00:00:00 UTC.
     */
    public long getValue() {
        return seconds;
    }

    public Date toDate() {
        return new Date(seconds * 1000);
    }

    @Override
    public String toString() {
        return Long.toString(seconds);
    }
}
