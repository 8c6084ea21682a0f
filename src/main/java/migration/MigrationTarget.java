package migration;

import java.util.List;

/**
 * A target server with application scopes (ServiceNow): the scope is switched for a migration and reset after it.
 */
public interface MigrationTarget {

  /**
   * Restores the application scope that was active before the migration.
   */
  void resetApplication () throws Exception;

  /**
   * Makes the named application scope the current one.
   *
   * @return true if the scope was changed.
   */
  boolean applyApplicationScope (String scope) throws Exception;

  List<String> getApplicationScopes () throws Exception;
}
