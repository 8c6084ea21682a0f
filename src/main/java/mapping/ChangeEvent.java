package mapping;

public class ChangeEvent
{
    
    public static enum ChangeKind {REMOVE, ADD, UPDATE, VALIDATE, REMOVEALL, INVALIDATE_MAPPING, 
    QUAL_CHANGE, VARIABLE_REMOVE, UPDATE_LOOKUP_QUERY};
    
    private final MappingDefinition source;
    private final ChangeKind kind;
    private final String message;

    public ChangeEvent(MappingDefinition source, ChangeKind kind)
    {
        this.source = source;
        this.kind = kind;
        this.message = "";
    }

    public ChangeEvent(MappingDefinition source, ChangeKind kind, String message)
    {
        this.source = source;
        this.kind = kind;
        this.message = message;
    }

    public ChangeKind getKind()
    {
        return kind;
    }

    public MappingDefinition getSource()
    {
        return source;
    }

    public String getMessage()
    {
        return message;
    }
}
