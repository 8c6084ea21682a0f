package mapping;

/**
 * One place in a project that refers to an object being searched for (a variable, a form mapping,
 * a field mapping ...), as collected by the reference searches of the model.
 */
public class ProjectRef {

    /**
     * The object that holds the reference.
     */
    public final Object project;
    /**
     * Where the reference is, for display.
     */
    public final String description;

    public ProjectRef(Object owner, String description) {
        this.project = owner;
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
