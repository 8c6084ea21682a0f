/*
 * Describes a start-to-end window within one day, built from hours and minutes or from two
 * TimeOfDay values, and answers whether a time falls inside it. Both constructors reject an end
 * that is not after the start, except that 00:00 to 00:00 is accepted and means the whole day. A
 * window such as 22:00 to 02:00 is therefore rejected.
 */
package mapping;

/**
 * Simple class for storing time windows
 * 
 */
public class TimeWindow
{

    public final TimeOfDay start;
    public final TimeOfDay end;

    public TimeWindow(int startHour, int startMin, int endHour, int endMin) throws Exception
    {
        try
        {
            this.start = new TimeOfDay(startHour, startMin);
        } catch (Exception ex)
        {
            throw new Exception("Invalid Start Time", ex);
        }
        try
        {
            this.end = new TimeOfDay(endHour, endMin);
        } catch (Exception ex)
        {
            throw new Exception("Invalid End Time", ex);
        }
        
        // The all-day check comes first because 00:00 to 00:00 has a zero difference and would
        // otherwise be rejected.
        if (!isAllDay() && this.end.differenceMinutes(this.start) <= 0)
        {
            throw new Exception("End Time must be greater then Start Time");
        }
    }

    public TimeWindow(TimeOfDay start, TimeOfDay end) throws Exception
    {
        this.start = start;
        this.end = end;
        // The null checks follow the assignment of the final fields and run before isAllDay, which
        // reads both times.
        if (this.start == null)
        {
            throw new Exception("Start Time cannot be Empty");
        }
        if (this.end == null)
        {
            throw new Exception("End Time cannot be Empty");
        }
        if (!isAllDay() && this.end.differenceMinutes(this.start) <= 0)
        {
            throw new Exception("End Time must be greater then Start Time");
        }
    }

    public boolean containsTime(TimeOfDay t)
    {
        if (isAllDay())
            return true;
        // Half-open range: the start is included and the end excluded, so 09:00 to 17:00 contains
        // 09:00 and 16:59 but not 17:00.
        return t.differenceMinutes(this.start) >= 0 && t.differenceMinutes(this.end) < 0;
    }

    /**
     * The time is built first, so an out-of-range hour or minute throws even for an all-day
     * window.
     */
    public boolean containsTime(int hour, int min) throws Exception
    {
        TimeOfDay t = new TimeOfDay(hour, min);
        if (isAllDay())
            return true;
        return t.differenceMinutes(this.start) >= 0 && t.differenceMinutes(this.end) < 0;
    }

    public int getStartHour()
    {
        return start.getHour();
    }

    public int getStartMinute()
    {
        return start.getMinute();
    }

    public int getEndHour()
    {
        return end.getHour();
    }

    public int getEndMinute()
    {
        return end.getMinute();
    }

    public final boolean isAllDay()
    {
        return this.start.getHour() == 0 && this.start.getMinute() == 0 
                && this.end.getHour() == 0 && this.end.getMinute() == 0;
    }
   
}
