/*
 * Carries a request to run a UI background task as an immutable value; its type, source, argument
 * and description are fixed once in the constructor.
 */
package UI.dialogs;

public class UiTaskEvent
{

    public enum EventType
    {
        UI_RUN_BG_TASK
    }

    public final EventType type;
    public final Object source;
    public final Object argument;
    public final String description;

    public UiTaskEvent(EventType type, Object source, Object argument, String description)
    {
        this.type = type;
        this.source = source;
        this.argument = argument;
        this.description = description;
    }

}
