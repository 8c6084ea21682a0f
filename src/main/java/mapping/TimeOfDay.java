/*
 * Stores a clock time as minutes since midnight, limited to 0 to 1439, and orders times by that
 * count.
 */
package mapping;

/**
 * Simple class for performing time-of-day calcs
 * 
 */
public class TimeOfDay implements Comparable
{

    /**
     * Hour and minute are derived from this value by division and remainder; for example, 605
     * gives 10:05.
     */
    private final int minutes;

    public TimeOfDay(int hour, int minute) throws Exception
    {
        if (hour < 0 || hour > 23)
        {
            throw new Exception("Invalid hour. Must be between 0 and 23");
        }
        if (minute < 0 || minute > 59)
        {
            throw new Exception("Invalid minute. Must be between 0 and 59");
        }

        this.minutes = hour * 60 + minute;
    }

    /**
     * Null or empty text returns null rather than throwing. At least an hour and a minute
     * separated by a colon are required, and later parts such as seconds are ignored, so 09:30:15
     * gives 09:30. Parse or range failures are rethrown with the original exception as the cause.
     */
    public static TimeOfDay parse(String timestr) throws Exception
    {
        if (timestr == null || timestr.isEmpty())
        {
            return null;
        }
        String[] elements = timestr.split(":");
        if (elements.length < 2)
        {
            throw new Exception("Time value not recognised. Use format HH:mm:ss [" + timestr + "]");
        }
        try
        {
            String hr = elements[0];
            String min = elements[1];
            return new TimeOfDay(Integer.parseInt(hr.trim()), Integer.parseInt(min.trim()));
        } catch (Exception ex)
        {
            throw new Exception("Time value not recognised. Use format HH:mm:ss [" + timestr + "]", ex);
        }
    }

    public int getHour()
    {
        return this.minutes / 60;
    }

    public int getMinute()
    {
        return this.minutes % 60;
    }

    /**
     * Positive when this time is later than o; for example, 10:05 against 09:50 gives 15.
     * compareTo relies on this sign.
     */
    public int differenceMinutes(TimeOfDay o)
    {
        return o.minutes == this.minutes ? 0 : this.minutes - o.minutes;
    }

    @Override
    public String toString()
    {
        return String.format("%02d:%02d", getHour(), getMinute());
    }

    @Override
    public int compareTo(Object o)
    {
        return differenceMinutes((TimeOfDay) o);
    }

}
