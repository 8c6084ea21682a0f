/*
 * Keeps a list of hour-and-minute time windows for each day of the week and answers whether a
 * moment, or the current time on a target server's clock, falls inside any window of that day.
 * Edit methods mark the object changed, afterLoad clears the mark, and isConfigured reports it.
 * appendXml and loadXml write and read one BusinessHours element per window, holding a day name
 * and start and end times split into hour and minute elements. On load, windows that cannot be
 * built are logged and dropped.
 */
package mapping;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.util.XmlSupport;
import diagnostics.LogEntry;
import diagnostics.Logger;
import migration.MigrationServer;

/**
 * The business hours of a project: for each day of the week, the time windows in which
 * migration to the target is restricted (form mappings with a business hours restriction).
 */
public class BusinessHours extends Observable implements ConnectionConfig {

    private final ProjectModel owner;
    /**
     * EnumMap keeps days in enum order, Monday to Sunday, which fixes the order of the appendXml
     * and describe output; the edit methods leave a day with no windows absent rather than mapped
     * to an empty list.
     */
    private final Map<DayOfWeek, List<TimeWindow>> windows = new EnumMap<>(DayOfWeek.class);

    public BusinessHours(ProjectModel owner) {
        this.owner = owner;
    }

    /**
     * @return The time windows of a day (a copy).
     */
    public List<TimeWindow> getWindows(DayOfWeek day) {
        return new ArrayList<>(windows.getOrDefault(day, new ArrayList<>()));
    }

    /**
     * Replaces the time windows of a day.
     */
    public void setWindows(DayOfWeek day, List<TimeWindow> dayWindows) {
        // A null or empty list removes the day, so no empty entry is kept for it.
        if (dayWindows == null || dayWindows.isEmpty()) {
            windows.remove(day);
        }
        else {
            windows.put(day, new ArrayList<>(dayWindows));
        }
        setChanged();
    }

    public void addWindow(DayOfWeek day, TimeWindow window) {
        windows.computeIfAbsent(day, d -> new ArrayList<>()).add(window);
        setChanged();
    }

    public void clear() {
        // The change mark is set only when something was removed, so clearing an already empty set
        // does not count as configuration.
        if (!windows.isEmpty()) {
            windows.clear();
            setChanged();
        }
    }

    /**
     * @return Number of time windows defined over the week.
     */
    public int size() {
        int count = 0;
        for (List<TimeWindow> l : windows.values()) {
            count += l.size();
        }
        return count;
    }

    /**
     * @return True if the given moment is within business hours.
     */
    public boolean isActive(LocalDateTime time) {
        // Only windows of the moment's own day are checked, by hour and minute, with seconds
        // ignored; a window whose containsTime throws is skipped and the next one is tried.
        for (TimeWindow w : windows.getOrDefault(time.getDayOfWeek(), new ArrayList<>())) {
            try {
                if (w.containsTime(time.getHour(), time.getMinute())) {
                    return true;
                }
            }
            catch (Exception ex) {
            }
        }
        return false;
    }

    /**
     * @param  target The target server migrated to (its time zone's clock is used).
     *
     * @return True if it is now within business hours.
     */
    public boolean isActive(MigrationServer target) {
        // Uses the current wall-clock time in the target server's time zone, not the zone this
        // process runs in.
        return isActive(LocalDateTime.now(target.getTimeZone().toZoneId()));
    }

    @Override
    public Element appendXml(Document doc, Element parent) {
        Element set = doc.createElement(XmlSupport.BUSINESS_HOURS_SET);
        // The set is attached to parent before its children are added, and it is also returned.
        parent.appendChild(set);
        for (Map.Entry<DayOfWeek, List<TimeWindow>> e : windows.entrySet()) {
            for (TimeWindow w : e.getValue()) {
                Element bh = doc.createElement(XmlSupport.BUSINESS_HOURS);
                Element day = doc.createElement(XmlSupport.DAY_OF_WEEK);
                day.appendChild(doc.createTextNode(e.getKey().name()));
                bh.appendChild(day);
                bh.appendChild(timeElement(doc, XmlSupport.START_TIME, w.getStartHour(), w.getStartMinute()));
                bh.appendChild(timeElement(doc, XmlSupport.END_TIME, w.getEndHour(), w.getEndMinute()));
                set.appendChild(bh);
            }
        }
        return set;
    }

    private static Element timeElement(Document doc, String name, int hour, int minute) {
        Element time = doc.createElement(name);
        Element h = doc.createElement(XmlSupport.HOUR);
        h.appendChild(doc.createTextNode(Integer.toString(hour)));
        time.appendChild(h);
        Element m = doc.createElement(XmlSupport.MINUTE);
        m.appendChild(doc.createTextNode(Integer.toString(minute)));
        time.appendChild(m);
        return time;
    }

    /**
     * Reads Hour and Minute children in any order, and a missing one stays 0, so a time with only
     * Hour 9 is read as 09:00; text that is not a number throws NumberFormatException.
     */
    private static int[] readTime(Element time) {
        int[] hm = new int[2];
        NodeList nl = time.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            String text = nl.item(i).getTextContent().trim();
            if (XmlSupport.HOUR.equals(nl.item(i).getNodeName())) {
                hm[0] = Integer.parseInt(text);
            }
            else if (XmlSupport.MINUTE.equals(nl.item(i).getNodeName())) {
                hm[1] = Integer.parseInt(text);
            }
        }
        return hm;
    }

    @Override
    public void loadXml(Document doc, Element source) {
        // Existing windows are dropped first, so loading replaces the set rather than merging into
        // it.
        windows.clear();
        NodeList list = source.getElementsByTagName(XmlSupport.BUSINESS_HOURS);
        for (int i = 0; i < list.getLength(); i++) {
            Element bh = (Element) list.item(i);
            DayOfWeek day = null;
            int[] start = null;
            int[] end = null;
            NodeList nl = bh.getChildNodes();
            for (int j = 0; j < nl.getLength(); j++) {
                if (nl.item(j).getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element e = (Element) nl.item(j);
                switch (e.getNodeName()) {
                    case XmlSupport.DAY_OF_WEEK:
                        // Day names are upper-cased before valueOf, so monday and MONDAY both give
                        // MONDAY.
                        day = DayOfWeek.valueOf(e.getTextContent().trim().toUpperCase());
                        break;
                    case XmlSupport.START_TIME:
                        start = readTime(e);
                        break;
                    case XmlSupport.END_TIME:
                        end = readTime(e);
                        break;
                    default:
                        break;
                }
            }
            try {
                // A window missing its day or either time fails here, because start or end is null
                // or the EnumMap rejects a null key. The exception is caught, logged as a warning
                // when a log exists, and the window is skipped; the same happens for anything the
                // TimeWindow constructor rejects.
                windows.computeIfAbsent(day, d -> new ArrayList<>()).add(new TimeWindow(start[0], start[1], end[0], end[1]));
            }
            catch (Exception ex) {
                if (owner != null && owner.getLog() != null) {
                    owner.getLog().log(Logger.LogLevel.WARNING, "Invalid Business Hours ignored: %s", ex.getMessage());
                }
            }
        }
    }

    @Override
    public boolean collectErrors(List<LogEntry> errorList, String source) {
        return true;
    }

    @Override
    public void afterLoad() {
        clearChanged();
    }

    @Override
    public String describe() {
        StringBuilder str = new StringBuilder();
        for (Map.Entry<DayOfWeek, List<TimeWindow>> e : windows.entrySet()) {
            for (TimeWindow w : e.getValue()) {
                // Writes one line per window, e.g. MONDAY 09:00-17:30, with hours and minutes
                // zero-padded to two digits.
                str.append(String.format("%s %02d:%02d-%02d:%02d%n", e.getKey(), w.getStartHour(), w.getStartMinute(), w.getEndHour(), w.getEndMinute()));
            }
        }
        return str.toString();
    }

    @Override
    public boolean isConfigured() {
        return hasChanged();
    }
}
