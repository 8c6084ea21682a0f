package migration;

import app.form.FormCache;
import diagnostics.Logger;

/**
 * The state every server shares: its log, its form cache and whether it is the target of the project.
 */
public abstract class AbstractMigrationServer extends MigrationServer {

  protected Logger log;
  protected FormCache cache;
  protected boolean target;

  protected AbstractMigrationServer (Logger log, boolean isTarget) {
    this.log = log;
    this.target = isTarget;
  }

  /**
   * Copies a server for use with another log (an execution's); the form cache is shared.
   */
  protected AbstractMigrationServer (AbstractMigrationServer original, Logger newLog) {
    this.log = newLog;
    this.target = original.target;
    this.cache = original.cache;
  }

  @Override
  public Logger getLog () {
    return log;
  }

  @Override
  public FormCache getCache () {
    return cache;
  }

  @Override
  public void getOptionLabel (FormCache cache) {
    this.cache = cache;
  }
}
