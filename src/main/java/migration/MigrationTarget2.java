/*
 * Immutable description of where migrated data is written: a named target of one of three kinds,
 * its field definitions, and the create and update options and flags to apply. The short
 * constructor fills in defaults, while the long one takes every setting from the caller.
 */
package migration;

import app.form.FieldDef;
import mapping.AppSettings;

import java.util.List;

public class MigrationTarget2 {

  public static enum TargetType {
    FORM, IMPORT_SET_FIELD_MAPPINGS, IMPORT_SET_SCRIPTED
  }

  public final String targetName;
  public final TargetType targetType;
  public final List<FieldDef> fields;

  public final String createOption;
  public final String updateOption;
  public final boolean includeSourceIdentifiers;
  public final int migrationOptionFlags;


  /**
   * Defaults: source identifiers excluded, create and update options set to the CREATE and UPDATE
   * enum names, and no option flags.
   */
  public MigrationTarget2 (String tgtName, TargetType tgtType, List<FieldDef> tgtFields) {
    this.targetName = tgtName;
    this.targetType = tgtType;
    // Keeps the caller's list reference as given, so later changes to that list show through here.
    this.fields = tgtFields;
    this.includeSourceIdentifiers = false;
    this.createOption = AppSettings.CreateOption.CREATE.name();
    this.updateOption = AppSettings.UpdateOption.UPDATE.name();
    this.migrationOptionFlags = 0;
  }

  public MigrationTarget2 (String tgtName, TargetType tgtType, List<FieldDef> tgtFields, boolean includeSourceIdentifiers, String createOption, String updateOption, int migrationOptionFlags) {
    this.targetName = tgtName;
    this.targetType = tgtType;
    this.fields = tgtFields;
    this.includeSourceIdentifiers = includeSourceIdentifiers;
    this.createOption = createOption;
    this.updateOption = updateOption;
    this.migrationOptionFlags = migrationOptionFlags;
  }
}
