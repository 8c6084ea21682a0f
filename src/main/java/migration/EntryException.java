/*
 * Checked exception that pairs a failure message, and optionally its cause, with the affected
 * entry's identifier.
 */
package migration;

public class EntryException extends Exception {

    public final String entryID;
    public EntryException(String msg, String entryID, Exception source) {
        super(msg, source);
        this.entryID = entryID;
    }

    public EntryException(String msg, String entryID) {
        super(msg, null);
        this.entryID = entryID;
    }
}
