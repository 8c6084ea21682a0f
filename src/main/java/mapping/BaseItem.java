package mapping;

import diagnostics.Identifiable;

public abstract class BaseItem extends StatefulItem implements Identifiable, Validator
{

    /**
     * Compares the specified fields on this item.
     *
     * @param field1 The name of the first field
     * @param field2 The name of the second field
     * @return The field comparison result as an integer
     */
    public abstract int renameIdentifier(String field1, String field2);

    /**
     * @return The query filter of this object
     */
    public abstract ProjectVariables getDefinition();

}
