/*
 * Contract for computing an Operand from a given MigrationServer; implementations may throw any
 * Exception.
 */
package formula;

import migration.MigrationServer;

public interface ServerEvaluable {
    public Operand evaluateOnServer(MigrationServer svr) throws Exception;
}
