package mapping;

/**
 * Classes that implement this interface can be asked to validate themselves and any contained
 * objects.
 */
public interface ValidationNode
    {

    /**
     * Basic validation option flag.
     */
    public int OPTION_BASIC = 0x0001;
    /**
     * Detailed validation option flag.
     */
    public int OPTION_DETAILED = 0x0002;
    /**
     * Connection validation option flag.
     */
    public int OPTION_CONNECTION = 0x0004;
    /**
     * Full validation option flag.
     */
    public int OPTION_FULL = 0x0010;


    /**
     * Validate a single item.
     *
     * @param  validationResults Message list to place errors into.
     * @param  options           Options that determine what to validate.
     *
     * @return Returns true if no errors were detected, false otherwise.
     *
     * @throws Exception         Indicates a critical or unexpected error.
     */
    public boolean validate(MessageLog validationResults, int options)
            throws Exception;


    /**
     * Return the item name.
     *
     * @return Name of the item.
     */
    public String getName4();


    /**
     * Return the parent item for this item.
     *
     * @return Parent item.
     */
    public ValidationNode getParent2();


    /**
     * This method helps generate paths to an item within a model.
     *
     * @param  validationRoot   Root of the items being used to build the path.
     * @param  validationSource Item to generate path for.
     *
     * @return                  Path to the source item, parts separated by ": ".
     */
    public static String buildPath(ValidationNode validationRoot, ValidationNode validationSource)
        {
        StringBuilder builder = new StringBuilder(100);

        appendPath(builder, validationRoot, validationSource);

        return builder.toString();
        }


    /**
     * Recursive method used by buildPath to generate the name for an item within a model.
     *
     * @param  builder          String builder to construct the path with.
     * @param  validationRoot   Root of the items being used to build the path.
     * @param  validationSource Item to generate path for.
     */
    static void appendPath(StringBuilder builder, ValidationNode validationRoot, ValidationNode validationSource)
        {
        ValidationNode parent = validationSource.getParent2();

        if (parent != validationRoot && validationRoot != null)
            appendPath(builder, validationRoot, parent);

        if (builder.length() != 0)
            builder.append(": ");

        builder.append(validationSource.getName4());
        }
    }
