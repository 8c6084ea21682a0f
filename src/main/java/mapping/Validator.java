/*
 * Single-method contract for validating project references against a migration and a source
 * server, with a flag that forces validation.
 */
package mapping;

import java.util.List;

public interface Validator
{
    public boolean validate(Referenceable containingMigration, String sourceServer, List<ProjectRef> formReferences, boolean forceValidate);
}
