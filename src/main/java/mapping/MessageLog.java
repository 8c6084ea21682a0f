/*
 * Collects validation messages in insertion order, each tagged with a severity and the
 * ValidationNode it concerns. Callers add entries through addFailure or addInfo and read them back
 * through the iterator, size or the public list; highestSeverity summarises the whole log.
 */
package mapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MessageLog
{

    public static enum Severity {NONE, INFO, WARNING, ERROR};

    public class Entry
    {

        public final Severity severity;
        public final String text;
        public final ValidationNode source;

        private Entry(Severity severity, String text, ValidationNode source)
        {
            this.severity = severity;
            this.text = text;
            this.source = source;
        }
        
        private String formatSource(ValidationNode origin)
        {
            return ValidationNode.buildPath(origin, this.source);
        }
    }

    public final List<Entry> entries = new ArrayList<>(10);

    /**
     * isWarning chooses WARNING over ERROR; this method and addInfo both always return true.
     */
    public boolean addFailure(boolean isWarning, ValidationNode source, String message)
    {
        entries.add(new Entry(isWarning ? Severity.WARNING : Severity.ERROR,message, source));
        return true;
    }
    
    public boolean addInfo(ValidationNode source, String message)
    {
        entries.add(new Entry(Severity.INFO, message, source));
        return true;
    }    

    public Iterator<Entry> iterator()
    {
        return this.entries.listIterator();
    }

    public int size()
    {
        return this.entries.size();
    }

    /**
     * Keeps the severity with the greatest enum ordinal, so NONE < INFO < WARNING < ERROR decides
     * the result, and an empty log gives NONE.
     */
    public Severity highestSeverity()
    {
        Severity highest = Severity.NONE;
        for (Entry entry : entries)
        {
            highest = highest.ordinal() > entry.severity.ordinal() ? highest : entry.severity;
        }
        return highest;
    }
}
