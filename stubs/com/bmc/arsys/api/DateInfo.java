/*
 * Stand-in for the BMC AR System Java API (arapi, com.bmc.arsys.api), which is proprietary and served by no
 * package registry. Only the members this program calls are provided, written from its callers.
 */
package com.bmc.arsys.api;

import java.time.LocalDate;

/**
 * A date, held as a Julian day number (2440588 is 1970-01-01).
 */
public class DateInfo {

    private static final int JULIAN_EPOCH = 2440588;

    private final int julianDay;

    public DateInfo(int julianDay) {
        this.julianDay = julianDay;
    }

    public DateInfo(int year, int month, int day) {
        this.julianDay = (int) (LocalDate.of(year, month, day).toEpochDay() + JULIAN_EPOCH);
    }

    /**
     * @return The Julian day number.
     */
    public int getValue() {
        return julianDay;
    }

    @Override
    public String toString() {
        return LocalDate.ofEpochDay(julianDay - JULIAN_EPOCH).toString();
    }
}
