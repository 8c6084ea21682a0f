/*
 * Immutable event that pairs the ConnectionConfig that raised a change with the kind of change and
 * an optional message. The two-argument constructor stores an empty string as the message, so
 * events built that way never return null from getMessage.
 */
package mapping;

public class ChangeEvent
{
    
    public static enum ChangeKind {REMOVE, ADD, UPDATE, VALIDATE, REMOVEALL, INVALIDATE_MAPPING, 
    QUAL_CHANGE, VARIABLE_REMOVE, UPDATE_LOOKUP_QUERY};
    
    private final ConnectionConfig source;
    private final ChangeKind kind;
    private final String message;

    public ChangeEvent(ConnectionConfig source, ChangeKind kind)
    {
        this.source = source;
        this.kind = kind;
        this.message = "";
    }

    public ChangeEvent(ConnectionConfig source, ChangeKind kind, String message)
    {
        this.source = source;
        this.kind = kind;
        this.message = message;
    }

    public ChangeKind getKind()
    {
        return kind;
    }

    public ConnectionConfig getSource()
    {
        return source;
    }

    public String getMessage()
    {
        return message;
    }
}
