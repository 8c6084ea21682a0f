package migration;

import app.form.FieldDef;
import app.form.Form;
import app.form.FormCache;
import diagnostics.Identifiable;
import diagnostics.Logger;
import formula.Expression;
import formula.Expression.DataType2;
import formula.Keyword;
import formula.Keyword.KeywordName;
import formula.Operand;
import formula.Qualifier;
import mapping.AppSettings;
import mapping.ConnectParameters;
import mapping.DataMappingDefinition;
import mapping.ProjectVariables;
import mapping.VariableProperty;
import records.FieldValue;
import records.Record;
import records.RecordSet;
import records.Result;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javafx.util.Callback;

/**
 * The root of the server API: every source and target server (Remedy, ServiceNow, Oracle, SQL Server) is one.
 * Callers use the public names; each server implements the abstract names, to which the public names delegate.
 */
public abstract class MigrationServer implements Identifiable {

  // ==============- Nested Types -==============-

  public enum MigrationMethod {
    /**
     * The order of these constants must match METHOD_LABELS, which is indexed by ordinal. It is
     * also the order in which getMigrationMethodLabels lists them. A new constant needs a label at
     * the same position.
     */
    DEFAULT, NONE, MERGE, IMPORT_SET_WITH_FIELD_MAPPINGS, IMPORT_SET_SCRIPTED
  }

  public enum OptionValue {
    /**
     * OptionValue.name() is also the label, so renaming a constant changes what parseOptionValue
     * accepts.
     */
    DEFAULT, YES, NO, NONE
  }

  public enum FunctionSupport {
    SUPPORT_QUALIFIER_LIKE, SUPPORT_QUAL_VARIABLES, SUPPORT_QUALIFIER_NOT, SUPPORT_QUALIFIER_ARITH
  }

  /**
   * A parsed qualification: the formula qualifier, its server form (SQL WHERE text, encoded query or AR qualifier),
   * the slots for per-row values and, once resolved for a row or an inclusion set, the resolved server form.
   */
  public static class QueryContext {

    public Qualifier qualifier;
    public Object serverQualifier;
    public Map<EvaluatedValue, String> variableMap;
    public Object cachedValue;

    public QueryContext (MigrationServer server, Qualifier qualifier, Object serverQualifier, Map<EvaluatedValue, String> variableMap) {
      this.qualifier = qualifier;
      this.serverQualifier = serverQualifier;
      this.variableMap = variableMap;
    }

    /**
     * @return true if one of the qualification's values is a temporary variable, resolved per record.
     */
    public boolean hasTempVariable () {
      // A qualification without value slots has a null map and counts as having no temporary
      // variable.
      if (variableMap != null) {
        for (EvaluatedValue v : variableMap.keySet()) {
          if (v.isTemporary) {
            return true;
          }
        }
      }
      return false;
    }
  }

  /**
   * A value slot in a server qualification, filled per record.
   */
  public static class EvaluatedValue {

    public boolean isTemporary;
    public DataType2 dataType;
    public Object value;

    public EvaluatedValue (Object value, DataType2 dataType, boolean isTemporary) {
      this.value = value;
      this.dataType = dataType;
      this.isTemporary = isTemporary;
    }
  }

  /**
   * Walks an inclusion value set, a batch of values at a time.
   */
  public static class ValueSetCursor {

    private final List<FieldValue> values;
    public final FieldDef field;
    private int position = 0;

    public ValueSetCursor (MigrationServer server, Set<FieldValue> valueSet, FieldDef field) {
      // The values are copied once, in the set's iteration order. Later changes to the set are not
      // seen, and reset replays the same order.
      this.values = new ArrayList<>(valueSet);
      this.field = field;
    }

    public void reset () {
      position = 0;
    }

    public int getPosition () {
      return position;
    }

    public boolean hasMore () {
      return position < values.size();
    }

    public int size () {
      return values.size();
    }

    public FieldValue nextValue () {
      // This throws IndexOutOfBoundsException past the last value, so callers check hasMore first.
      // The position counts the values handed out so far.
      return values.get(position++);
    }
  }

  /**
   * The result of matching a key against the target: number of matches and the matching entry.
   */
  public static class MatchResult {

    public final int matchCount;
    public final Record entry;

    public MatchResult (int matchCount, Record entry) {
      this.matchCount = matchCount;
      this.entry = entry;
    }
  }

  // ==============- Server Types -==============-

  /** Server type codes returned by getServerType(), in the order of ConnectParameters.ConnectionType. */
  public static final int REMEDY_SERVER = 0;
  public static final int SNOW_SERVER = 1;
  public static final int ORACLE_SERVER = 2;
  public static final int SQL_SERVER = 3;

  /**
   * These formats use the JVM's default time zone, not the server's getTimeZone().
   */
  public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
  public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

  /**
   * Indexed by MigrationMethod.ordinal(), so it must have the same length and order as the enum.
   * Otherwise getMethodLabel throws or returns the wrong label.
   */
  private static final String[] METHOD_LABELS = {"Default", "None", "Merge", "Import Set (Field Mappings)", "Import Set (Scripted)"};

  // ==============- Statics -==============-

  public static List<String> getAvailableServerTypes () {
    List<String> l = new ArrayList<>();
    for (ConnectParameters.ConnectionType t : ConnectParameters.ConnectionType.values()) {
      l.add(ConnectParameters.getServerTypeName(t));
    }
    return l;
  }

  public static List<String> getTargetServerTypes () {
    return new ArrayList<>(Arrays.asList(ConnectParameters.getServerTypeName(ConnectParameters.ConnectionType.REMEDY),
            ConnectParameters.getServerTypeName(ConnectParameters.ConnectionType.SNOW)));
  }

  public static String getMethodLabel (MigrationMethod method) {
    // A null method has a null label.
    return (method == null) ? null : METHOD_LABELS[method.ordinal()];
  }

  public static String getOptionLabel (OptionValue option) {
    return (option == null) ? null : option.name();
  }

  public static MigrationMethod parseMethodLabel (String label) {
    return parseMigrationMethod(label, true);
  }

  /**
   * Parses a migration method from its name or label.
   *
   * @return the method, or null if it is not recognised, or is DEFAULT when that is not allowed.
   */
  public static MigrationMethod parseMigrationMethod (String name, boolean allowDefault) {
    if (name == null) {
      return null;
    }
    for (MigrationMethod m : MigrationMethod.values()) {
      // Both the constant name and the label match, ignoring case and surrounding spaces. For
      // example, " import set (scripted) " and "IMPORT_SET_SCRIPTED" both give
      // IMPORT_SET_SCRIPTED.
      if (m.name().equalsIgnoreCase(name.trim()) || METHOD_LABELS[m.ordinal()].equalsIgnoreCase(name.trim())) {
        // A disallowed DEFAULT is reported as null, the same as an unknown name.
        return (m == MigrationMethod.DEFAULT && !allowDefault) ? null : m;
      }
    }
    return null;
  }

  public static OptionValue parseOptionValue (String name, boolean allowDefault) {
    if (name == null) {
      return null;
    }
    for (OptionValue v : OptionValue.values()) {
      // Only constant names match here, ignoring case and surrounding spaces.
      if (v.name().equalsIgnoreCase(name.trim())) {
        return (v == OptionValue.DEFAULT && !allowDefault) ? null : v;
      }
    }
    return null;
  }

  public static boolean isCurrencyCode (String code) {
    try {
      // An unknown ISO 4217 code throws IllegalArgumentException and a null code throws
      // NullPointerException. Both count as not a currency.
      Currency.getInstance(code);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * The migration methods a server type offers: import sets exist on ServiceNow only, and not for virtual forms.
   */
  public static Collection<String> getMethodOptions (ConnectParameters.ConnectionType serverType, boolean allowDefault, boolean isVirtual) {
    List<String> l = new ArrayList<>();
    if (allowDefault) {
      l.add(getMethodLabel(MigrationMethod.DEFAULT));
    }
    // This compares the connection type's ordinal with the server codes. It holds only while
    // ConnectionType keeps the order REMEDY_SERVER to SQL_SERVER. Other server types offer only
    // the optional DEFAULT.
    if (serverType != null && serverType.ordinal() == SNOW_SERVER) {
      l.add(getMethodLabel(MigrationMethod.NONE));
      if (!isVirtual) {
        l.add(getMethodLabel(MigrationMethod.IMPORT_SET_WITH_FIELD_MAPPINGS));
        l.add(getMethodLabel(MigrationMethod.IMPORT_SET_SCRIPTED));
      }
    }
    else if (serverType != null && serverType.ordinal() == REMEDY_SERVER) {
      l.add(getMethodLabel(MigrationMethod.NONE));
      l.add(getMethodLabel(MigrationMethod.MERGE));
    }
    return l;
  }

  public static Collection<String> getUpdateOptionLabels (ConnectParameters.ConnectionType serverType, boolean allowDefault, boolean isVirtual) {
    List<String> l = new ArrayList<>();
    for (AppSettings.UpdateOption o : AppSettings.UpdateOption.values()) {
      // NA is never offered, and DEFAULT only when allowed. The create options below follow the
      // same rule.
      if ((o != AppSettings.UpdateOption.DEFAULT || allowDefault) && o != AppSettings.UpdateOption.NA) {
        l.add(AppSettings.getUpdateOptionLabel(o, allowDefault));
      }
    }
    return l;
  }

  public static Collection<String> getCreateOptionLabels (ConnectParameters.ConnectionType serverType, boolean allowDefault, boolean isVirtual) {
    List<String> l = new ArrayList<>();
    for (AppSettings.CreateOption o : AppSettings.CreateOption.values()) {
      if ((o != AppSettings.CreateOption.DEFAULT || allowDefault) && o != AppSettings.CreateOption.NA) {
        l.add(AppSettings.getCreateOptionLabel(o, allowDefault));
      }
    }
    return l;
  }

  /**
   * ServiceNow virtual forms (vf_*) are migrated through scripted import sets.
   */
  public static boolean isImportSetScripted (ConnectParameters.ConnectionType serverType, String form) {
    // A null type or form is never scripted. The prefix test is case-sensitive.
    return serverType != null && serverType.ordinal() == SNOW_SERVER && form != null && form.startsWith("vf_");
  }

  public static AppSettings.UpdateOption getDefaultUpdateOption (ConnectParameters.ConnectionType serverType, String form) {
    return AppSettings.UpdateOption.DEFAULT;
  }

  public static AppSettings.CreateOption getDefaultCreateOption (ConnectParameters.ConnectionType serverType, String form) {
    return AppSettings.CreateOption.DEFAULT;
  }

  public static MigrationMethod getDefaultMigrationMethod (ConnectParameters.ConnectionType serverType, String form) {
    // Every other form starts on DEFAULT, which is resolved later through the settings.
    return isImportSetScripted(serverType, form) ? MigrationMethod.IMPORT_SET_SCRIPTED : MigrationMethod.DEFAULT;
  }

  /**
   * Scripted import sets resolve the record ids on the target, so the id mapping is skipped.
   */
  public static boolean isDefaultUpdate (MigrationServer target, AppSettings settings, DataMappingDefinition definition) {
    MigrationMethod m = definition.getMigrateMethod();
    // A mapping's own method wins; only DEFAULT falls back to the application settings.
    if (m == MigrationMethod.DEFAULT) {
      m = settings.getMigrateMethod();
    }
    return target.getServerType() == SNOW_SERVER && m == MigrationMethod.IMPORT_SET_SCRIPTED;
  }

  /**
   * The attachment migration a source/target pair allows: 0 none, 1 all attachments, 2 selected attachment
   * fields, 3 not supported.
   */
  public static int getMatchType (MigrationServer source, MigrationServer target) {
    if (source == null || target == null) {
      return 0;
    }
    // Once both servers are given, only the source's type decides the result.
    switch (source.getServerType()) {
      case REMEDY_SERVER:
        return 2;
      case SNOW_SERVER:
        return 1;
      default:
        return 3;
    }
  }

  /**
   * Server-to-server attachment migration queries both servers: Remedy and ServiceNow only.
   */
  public static boolean isDualQueryable (MigrationServer target, MigrationServer source) {
    // This relies on REMEDY_SERVER and SNOW_SERVER being the two lowest codes, so Oracle and SQL
    // Server fail the test.
    return target != null && source != null && target.getServerType() <= SNOW_SERVER && source.getServerType() <= SNOW_SERVER;
  }

  // ==============- Lifecycle and Identity -==============-

  public abstract void connect (ConnectParameters connectParameters) throws Exception;

  public abstract void disconnect ();

  public abstract boolean isConnected ();

  public abstract Logger getLog ();

  public Logger getLogger () {
    return getLog();
  }

  public abstract FormCache getCache ();

  /**
   * Sets the form cache of this server (called by the FormCache constructors).
   */
  public abstract void getOptionLabel (FormCache cache);

  public String getConnectionString () {
    return getServerName();
  }

  public abstract int getServerKind ();

  public int getServerType () {
    return getServerKind();
  }

  public int getType () {
    return getServerKind();
  }

  public boolean isServiceNow () {
    return getServerKind() == SNOW_SERVER;
  }

  public abstract String getDescription ();

  public String getServerName () {
    return getDescription();
  }

  /**
   * @return a warning about the target's version, or an empty string.
   */
  public String getVersion () {
    return "";
  }

  public abstract String getUserName ();

  public String getUserId () {
    return getUserName();
  }

  public TimeZone getTimeZone () {
    return TimeZone.getDefault();
  }

  /**
   * @return true if the server implements MigrationTarget (application scopes).
   */
  public boolean isExternal () {
    // True exactly for subclasses that implement MigrationTarget.
    return this instanceof MigrationTarget;
  }

  public void shouldRetrieve (boolean retrieve) {
  }

  public abstract boolean isTransactional ();

  public boolean isBatchCapable () {
    return false;
  }

  public abstract boolean isReadOnly ();

  public abstract boolean isAvailable ();

  public abstract boolean hasMultipleTables ();

  public abstract boolean isCaseSensitive ();

  public abstract boolean isPagingSupported ();

  public abstract String getDatabaseName ();

  // ==============- Metadata -==============-

  public abstract Map<String, Form> buildFormMap () throws Exception;

  public Map<String, Form> getForms () throws Exception {
    return buildFormMap();
  }

  public abstract Map<String, FieldDef> buildFieldMap (String form) throws Exception;

  /**
   * @return the forms of this server known to its cache, by name, each with its fields
   */
  public Map<String, Form> getFields () {
    return getCache().getFormMap();
  }

  public Map<String, FieldDef> getFields (String form) throws Exception {
    return buildFieldMap(form);
  }

  public abstract List<String> getFormNames ();

  public abstract List<String> getSqlTypeNames ();

  public List<String> getTableNames () {
    return getSqlTypeNames();
  }

  public abstract Set<String> getRequiredFields (String form) throws Exception;

  public Set<String> getFormFieldNames (String form) throws Exception {
    return getRequiredFields(form);
  }

  public abstract FieldDef getSequenceField (Form form) throws Exception;

  public FieldDef getIdField (Form form) throws Exception {
    return getSequenceField(form);
  }

  public abstract FieldDef getOwnerField (Form form) throws Exception;

  public FieldDef getKeyField (Form form) throws Exception {
    return getOwnerField(form);
  }

  public FieldDef getDisplayField (String form) throws Exception {
    return getCache().getDisplayField(form);
  }

  public abstract DataType2 mapFieldType (String form, FieldDef field);

  public DataType2 getDataType (String form, FieldDef field) {
    return mapFieldType(form, field);
  }

  public abstract int getNativeType (DataType2 type);

  public int getNativeTypeCode (DataType2 type) {
    return getNativeType(type);
  }

  public abstract int convertToNative (DataType2 type, int targetDataType);

  public abstract boolean canCompareFields (FieldDef field1, FieldDef field2);

  public boolean isSameField (FieldDef field1, FieldDef field2) {
    return canCompareFields(field1, field2);
  }

  public abstract boolean canBeTargetForm (Form form);

  public boolean supportsTargetForm (Form form) {
    return canBeTargetForm(form);
  }

  public boolean containsForm (Form form) {
    return canBeTargetForm(form);
  }

  public boolean isMappedForm (Form form) {
    return canBeTargetForm(form);
  }

  public abstract boolean canBeSourceForm (Form form);

  public boolean isFormVisible (Form form) {
    return canBeSourceForm(form);
  }

  public abstract boolean canSearchForm (Form form);

  public abstract boolean isFieldVirtual (FieldDef field);

  public abstract boolean isSearchable (FieldDef field);

  public abstract boolean isWritable (FieldDef field);

  public abstract boolean isFieldUpdatable (FieldDef field);

  public boolean isExcluded (FieldDef field) {
    return isFieldVirtual(field);
  }

  /**
   * @return true when converting this field's value needs the source entry id (attachments).
   */
  public boolean isIdField (FieldDef field) {
    return false;
  }

  public boolean isStringCompatible (FieldDef field) {
    // These type checks pass a null form to mapFieldType, so implementations must be able to map a
    // field without its form.
    DataType2 t = getDataType(null, field);
    return t == DataType2.STRING || t == DataType2.CLOB || t == DataType2.SYSID || t == DataType2.SYSID_LIST;
  }

  public boolean isUnsupportedType (FieldDef field) {
    return getDataType(null, field) == DataType2.BINARY;
  }

  public boolean isVariableIncompatible (FieldDef field) {
    DataType2 t = getDataType(null, field);
    return t == DataType2.BINARY || t == DataType2.CLOB;
  }

  public boolean supportsDataType (int dataType) {
    return true;
  }

  public abstract boolean hasForm (String form);

  public abstract int getMaxFieldLength ();

  public abstract int getMaxFormLength ();

  public abstract int getMaxNameLength ();

  public abstract String getFormLabel ();

  public String getCurrentFormName () {
    return getFormLabel();
  }

  public abstract String getFieldLabel ();

  public String getCurrentFieldName () {
    return getFieldLabel();
  }

  public abstract Callback<Form, String> getLabelCallback ();

  /**
   * Replaces the #Form# and #Field# tokens of a message with this server's words for them.
   */
  public String resolveTokens (String text) {
    if (text == null) {
      return null;
    }
    // Every occurrence is replaced, and the tokens are case-sensitive. With a form label of
    // "Table", "Select a #Form#" becomes "Select a Table".
    return text.replace("#Form#", getFormLabel()).replace("#Field#", getFieldLabel());
  }

  /**
   * Capability bits for mappings: 1 as source, 2 as target (ID List mappings).
   */
  public int getCapabilities () {
    return 0;
  }

  /**
   * Capability bits for mappings: 1 as source, 2 as target (ID Replace mappings).
   */
  public int getFeatures () {
    return 0;
  }

  /**
   * @return true if Reference mappings can be read from this server.
   */
  public boolean getSupportedTypes () {
    return true;
  }

  public boolean isIdSupported () {
    return false;
  }

  public boolean hasAttachments (Form form) {
    return false;
  }

  public boolean acceptsAttachments (Form form) {
    return false;
  }

  public boolean supportsMaxAttachmentSize () {
    return false;
  }

  // ==============- Queries -==============-

  public abstract QueryContext buildQualifier (String form, Map<String, VariableProperty> variableValues, String qual) throws Exception;

  public abstract QueryContext buildQualifier (String form, DataMappingDefinition dmd, String qual, boolean isTarget) throws Exception;

  public abstract QueryContext buildCachedQualifier (FormCache currentValueCache, String form, String qual, boolean isTarget) throws Exception;

  public QueryContext buildQualifier (FormCache currentValueCache, String form, String qual, boolean isTarget) throws Exception {
    return buildCachedQualifier(currentValueCache, form, qual, isTarget);
  }

  /**
   * Parses a qualification only to check it.
   */
  public QueryContext buildQualifierText (String form, Map<String, VariableProperty> variableValues, String qual) throws Exception {
    return buildQualifier(form, variableValues, qual);
  }

  public abstract ProjectVariables buildFilter (Map<String, FieldDef> currentFields, Qualifier qual) throws Exception;

  public abstract int countQualified (String form, QueryContext qual) throws Exception;

  public abstract RecordSet fetchRecords (Form form, QueryContext qual, int start, int size, LinkedHashMap<String, FieldDef> fields) throws Exception;

  public RecordSet queryEntries (Form form, QueryContext qual, int start, int size, LinkedHashMap<String, FieldDef> fields) throws Exception {
    return fetchRecords(form, qual, start, size, fields);
  }

  public abstract RecordSet fetchRecordsById (String form, List<String> idList, int start, int size, LinkedHashMap<String, FieldDef> fields) throws Exception;

  public RecordSet queryEntriesByIds (String form, List<String> idList, int start, int size, LinkedHashMap<String, FieldDef> fields) throws Exception {
    return fetchRecordsById(form, idList, start, size, fields);
  }

  public abstract void applyInclusion (QueryContext qual, ValueSetCursor inclusion, FieldDef valueSetField, boolean includeNulls) throws Exception;

  public void applyValueSet (QueryContext qual, ValueSetCursor inclusion, FieldDef valueSetField, boolean includeNulls) throws Exception {
    applyInclusion(qual, inclusion, valueSetField, includeNulls);
  }

  public abstract int getMaxRecords ();

  public int getMaxBatchSize () {
    return getMaxRecords();
  }

  public abstract boolean matchesValue (String form, String id) throws Exception;

  public abstract Object lookup (String id);

  public abstract boolean supportsFunction (FunctionSupport function);

  public abstract boolean isNullOrTimestamp (KeywordName keyword);

  public boolean supportsKeyword (KeywordName keyword) {
    return isNullOrTimestamp(keyword);
  }

  public Operand evaluateKeyword (Keyword keyword) throws Exception {
    // Servers that evaluate keywords override this. By default every keyword fails, with its name
    // in the message.
    throw new Exception(String.format("Keyword '%s' not supported", keyword.getName2().name()));
  }

  public Expression createAssignment (FormCache targetCache, DataMappingDefinition dmd, String assignment, DataType2 dataType) throws Exception {
    Expression expression = new Expression(assignment);
    // Types are resolved against this server's cache as the source and the given cache as the
    // target, in the mapping's source form.
    expression.resolveType(getCache(), targetCache, dmd.getSourceForm(), dataType);
    return expression;
  }

  // ==============- Values -==============-

  public abstract boolean isNullValue (Object value);

  public abstract Object getNullValue ();

  public abstract Object parseValue (String value, int dataType) throws Exception;

  public Object convertValue (String value, int dataType) throws Exception {
    return parseValue(value, dataType);
  }

  public abstract Object toTargetValue (String value, int dataType) throws Exception;

  public Object toNativeValue (String value, int dataType) throws Exception {
    return toTargetValue(value, dataType);
  }

  public abstract Object normalizeValue (String value, int dataType) throws Exception;

  public void formatValue (String value, int dataType) throws Exception {
    normalizeValue(value, dataType);
  }

  public abstract String fieldValueToString (FieldDef field, Object value);

  public String formatFieldValue (FieldDef field, Object value) {
    return fieldValueToString(field, value);
  }

  public abstract Operand toTypedValue (String form, String field, FieldValue value) throws Exception;

  public Operand evaluateField (String form, String field, FieldValue value) throws Exception {
    return toTypedValue(form, field, value);
  }

  public Operand getVariableValue (String form, String field, FieldValue value) throws Exception {
    return toTypedValue(form, field, value);
  }

  public SimpleDateFormat getDateTimeFormat () {
    return DATE_TIME_FORMAT;
  }

  public SimpleDateFormat getDateFormat () {
    return DATE_FORMAT;
  }

  public SimpleDateFormat getTimeFormat () {
    return TIME_FORMAT;
  }

  // ==============- Migration -==============-

  public abstract Result.Action migrateEntry (MigrationMethod method, String form, Record entry, List<FieldDef> fields) throws ServerConnectException;

  public Result.Action migrateEntry (MigrationMethod method, String createOption, Record entry, String updateOption) throws Exception {
    // Servers that cannot write inherit these defaults, which throw rather than skip the entry.
    throw new UnsupportedOperationException("Updates and Inserts are not Supported.");
  }

  public MigrationTarget2 buildMigrationInfo (AppSettings settings, MigrationMethod method, String createOption, String updateOption,
          int optionFlags, Form form, List<String> fieldNames) throws Exception {
    throw new UnsupportedOperationException("Updates and Inserts are not Supported.");
  }

  public int getBatchSize () {
    return 0;
  }

  public int getMaxBatchRows () {
    return 0;
  }

  public Object prepareBatch (int size, String form, List<Record> entries, List<FieldDef> fields) throws Exception {
    throw new UnsupportedOperationException("Batch updates are not Supported.");
  }

  public Object executeBatch (int size, Object[] batch, String form, List<Record> entries, List<FieldDef> fields) throws Exception {
    throw new UnsupportedOperationException("Batch updates are not Supported.");
  }

  public Object insertBatch (List<Record> entries, MigrationTarget2 target) throws Exception {
    throw new UnsupportedOperationException("Batch updates are not Supported.");
  }

  public Object updateBatch (List<Record> entries, MigrationTarget2 target) throws Exception {
    throw new UnsupportedOperationException("Batch updates are not Supported.");
  }

  public boolean supportsMethod (MigrationMethod method) {
    // Base servers accept only DEFAULT and NONE; other methods must be enabled by overriding this.
    return method == MigrationMethod.DEFAULT || method == MigrationMethod.NONE;
  }

  public boolean isMigrationMethodSupported (MigrationMethod method) {
    return supportsMethod(method);
  }

  public MigrationMethod getDefaultMethod (boolean allowDefault, boolean isVirtual) {
    return allowDefault ? MigrationMethod.DEFAULT : MigrationMethod.NONE;
  }

  public Collection<String> getMigrationMethodLabels (boolean allowDefault, boolean isVirtual) {
    List<String> l = new ArrayList<>();
    for (MigrationMethod m : MigrationMethod.values()) {
      // Labels come in enum order, filtered by supportsMethod, so overriding supportsMethod
      // changes this list too.
      if ((m != MigrationMethod.DEFAULT || allowDefault) && supportsMethod(m)) {
        l.add(getMethodLabel(m));
      }
    }
    return l;
  }

  /**
   * The value of migration option 0 (run business rules) or 1 (migrate sys ids) for a method; NONE where the
   * server has no such option.
   */
  public OptionValue getOptionValue (int option, MigrationMethod method, boolean allowDefault, boolean isScripted) {
    // The base server reports NONE for every option and method.
    return OptionValue.NONE;
  }
}
