package migration.report.difference;

/**
 * A filter on one column of the difference report results ("Server", "Type", "Location" or "Value").
 * The filter dialog creates them and the report controller applies the enabled ones.
 */
public class Filter {

    /** The operators a filter can use, in the order the filter dialog lists them. */
    public static final String[] OPERATORS = {"is", "is not", "contains", "starts with"};

    public final String name;
    public final String column;
    public final String operator;
    public final String value;
    public final boolean enabled;

    /**
     * A disabled filter on the named column, with the first operator and an empty value.
     */
    public Filter(String name) throws Exception {
        this(name, OPERATORS[0], "", false);
    }

    /**
     * @param name      the column the filter applies to
     * @param operator  one of {@link #OPERATORS}
     * @param value     the value compared with the column (case-insensitive)
     * @param enabled   true if the filter is applied
     * @throws Exception if the filter is enabled without an operator
     */
    public Filter(String name, String operator, String value, boolean enabled) throws Exception {
        if (enabled && operator == null) {
            throw new Exception(String.format("Select an operator for the %s filter.", name));
        }

        this.name = name;
        this.column = name;
        this.operator = operator;
        this.value = value == null ? "" : value;
        this.enabled = enabled;
    }
}
