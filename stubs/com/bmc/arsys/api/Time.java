/*
 * Stand-in for the BMC AR System Java API (arapi, com.bmc.arsys.api), which is proprietary and served by no
 * package registry. Only the members this program calls are provided, written from its callers.
 */
package com.bmc.arsys.api;

/**
 * A time of day, held as seconds since midnight.
 */
public class Time {

    private final long seconds;

    public Time(long seconds) {
        this.seconds = seconds;
    }

    public long getValue() {
        return seconds;
    }

    @Override
    public String toString() {
        return Long.toString(seconds);
    }
}
