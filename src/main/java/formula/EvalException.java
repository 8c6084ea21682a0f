package formula;

/**
 * An error found while binding or evaluating a formula, raised by the fragment in which it occurred.
 */
public class EvalException extends Exception {

    /**
     * the fragment in which the error occurred
     */
    private final transient Fragment source;

    /**
     * constructor - creates a new instance
     * @param source the fragment in which the error occurred
     * @param message the description of the error
     * @param cause the underlying exception, or null
     */
    public EvalException(Fragment source, String message, Throwable cause) {
        super(message, cause);
        this.source = source;
    }

    /**
     * get the fragment in which the error occurred
     * @return the fragment in which the error occurred
     */
    public Fragment getSource() {
        return source;
    }
}
