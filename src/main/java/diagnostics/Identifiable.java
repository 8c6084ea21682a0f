package diagnostics;

/**
 * An object that owns a log: messages about it (validation, variables, queries) are written there.
 */
public interface Identifiable {

    /**
     * @return The log for messages about this object.
     */
    Logger getLog();
}
