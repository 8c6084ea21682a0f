package migration;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.ArithmeticOperationInfo;
import com.bmc.arsys.api.ArithmeticOrRelationalOperand;
import com.bmc.arsys.api.AttachmentValue;
import com.bmc.arsys.api.CurrencyValue;
import com.bmc.arsys.api.DataType;
import com.bmc.arsys.api.DateInfo;
import com.bmc.arsys.api.DiaryItem;
import com.bmc.arsys.api.DiaryListValue;
import com.bmc.arsys.api.EnumItem;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.Field;
import com.bmc.arsys.api.OutputInteger;
import com.bmc.arsys.api.QualifierInfo;
import com.bmc.arsys.api.RelationalOperationInfo;
import com.bmc.arsys.api.SelectionFieldLimit;
import com.bmc.arsys.api.Time;
import com.bmc.arsys.api.Timestamp;
import com.bmc.arsys.api.Value;

import app.form.FieldDef;
import app.form.Form;
import app.form.FormCache;
import diagnostics.Logger;
import formula.Arithmetic;
import formula.Expression;
import formula.Expression.DataType2;
import formula.FieldReference;
import formula.Fragment;
import formula.Keyword;
import formula.Keyword.KeywordName;
import formula.Operand;
import formula.Qualifier;
import formula.Relational;
import formula.Value2;
import formula.Variable;
import mapping.AppSettings;
import mapping.ConnectParameters;
import mapping.DataMappingDefinition;
import mapping.ProjectVariables;
import mapping.RemedyConnection;
import mapping.VariableProperty;
import records.FieldValue;
import records.Record;
import records.RecordSet;
import records.Result;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.util.Callback;

/**
 * The Remedy server: a session with an AR System server through the AR System Java API (ARServerUser).
 * <p>
 * Qualifications are written in the AR qualification syntax and parsed by the server into a QualifierInfo. A value
 * taken from the current entry (or a temporary variable) is written as a marker value; the parsed operand holding
 * it is bound to a {@link QualBinder.ValueSlot}, which the template's EvaluatedValue holds and QualBinder fills per
 * entry. The slot values are copied into the operands when the query is run.
 */
public class ArServer extends AbstractMigrationServer {

    /**
     * Slot i is written as the string literal "{#i#}", e.g. slot 0 as "{#0#}". collectSlots finds
     * the parsed operand again by this exact text.
     */
    private static final String MARKER_FORMAT = "{#%d#}";
    private static final int ENTRY_ID_FIELD = 1;
    private static final Set<Integer> CORE_READ_ONLY_FIELDS = new HashSet<>(Arrays.asList(1, 3, 5, 6, 15));
    private static final Pattern DIARY_HEADER = Pattern.compile("^\\[(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}) - (.*)\\]$");

    private ARServerUser session = null;
    private String serverName = null;
    private String userName = null;
    private int port = 0;
    private MigrationTarget2 migrationTarget = null;
    private Callback<Form, String> formLabelCallback;

    /** The value slots of each parsed qualification template: the operand and the slot that fills it. */
    private final Map<QualifierInfo, List<Object[]>> slotBindings = new WeakHashMap<>();

    /** The form each parsed qualification template is for. */
    private final Map<QualifierInfo, String> queryForms = new WeakHashMap<>();

    /**
     * The result of a lookup query: status -1 error, 0 no match, 1 one match, 2 several matches.
     */
    public class MappingType {

        public int status;
        public Entry entry;
        public Entry[] entries;
        public String error;

        public MappingType(String error) {
            this.status = -1;
            this.error = error;
        }

        MappingType(List<Entry> matches, int matchCount) {
            // The status comes from the server's total count, not from the matches returned; with
            // maxMatches 1 and three hits it is 2 with one entry.
            this.status = (matchCount == 0) ? 0 : (matchCount == 1) ? 1 : 2;
            this.entries = matches.toArray(new Entry[0]);
            // The first match, or null when there is none.
            this.entry = matches.isEmpty() ? null : matches.get(0);
        }
    }

    public ArServer(Logger log, boolean isTarget) {
        super(log, isTarget);
    }

    // ==============- Lifecycle and Identity -==============-

    /**
     * Logs in to the AR System server.
     *
     * @param port The server's port; 0 to use the portmapper
     */
    public void connect(String server, String user, String pwd, int port) throws Exception {
        // A new connection first logs out the old session.
        disconnect();
        ARServerUser s = new ARServerUser(user, pwd, "", server);
        s.setPort(port);
        s.login();
        // The session is kept only after login succeeds, so a failed login leaves the server
        // disconnected.
        session = s;
        serverName = server;
        userName = user;
        this.port = port;
        if (log != null && log.isDetailEnabled()) {
            log.log(Logger.LogLevel.DETAIL, "Connected to AR System server %s as %s", server, user);
        }
    }

    @Override
    public void connect(ConnectParameters connectParameters) throws Exception {
        RemedyConnection rc = (RemedyConnection) connectParameters;
        connect(rc.getServerName(), rc.getUserName(), rc.getPassword(), rc.getPort());
    }

    @Override
    public void disconnect() {
        if (session != null) {
            session.logout();
            session = null;
        }
    }

    @Override
    public boolean isConnected() {
        return session != null;
    }

    private ARServerUser getSession() throws ServerConnectException {
        if (session == null) {
            throw new ServerConnectException(this, String.format("Not connected to the AR System server %s", serverName));
        }
        return session;
    }

    @Override
    public String getConnectionString() {
        // Port 0 uses the portmapper, so the server name alone is shown.
        return (port == 0) ? serverName : String.format("%s:%d", serverName, port);
    }

    @Override
    public int getServerKind() {
        return REMEDY_SERVER;
    }

    @Override
    public String getDescription() {
        return "Remedy AR System";
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public boolean isTransactional() {
        return true;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        return isConnected();
    }

    @Override
    public boolean hasMultipleTables() {
        return false;
    }

    @Override
    public boolean isCaseSensitive() {
        return false;
    }

    @Override
    public boolean isPagingSupported() {
        return true;
    }

    @Override
    public String getDatabaseName() {
        return serverName;
    }

    @Override
    public boolean isIdSupported() {
        return true;
    }

    // ==============- Metadata -==============-

    @Override
    public Map<String, Form> buildFormMap() throws Exception {
        if (log != null && log.isDetailEnabled()) {
            log.log(Logger.LogLevel.DETAIL, "Build Form Map started...");
        }
        Map<String, Form> fMap = new TreeMap<>();
        for (String name : getSession().getListForm(0, 0)) {
            int formType = getSession().getForm(name).getFormType();
            // Display-only forms store no entries, so they cannot be a source or target.
            boolean hasEntries = formType != com.bmc.arsys.api.Form.AR_SCHEMA_DIALOG;
            Form frm = new Form(this, name, formTypeName(formType), null, hasEntries, hasEntries);
            frm.setStringifier(getLabelCallback());
            fMap.put(name, frm);
        }
        return fMap;
    }

    private static String formTypeName(int formType) {
        switch (formType) {
            case com.bmc.arsys.api.Form.AR_SCHEMA_JOIN:
                return "Join";
            case com.bmc.arsys.api.Form.AR_SCHEMA_VIEW:
                return "View";
            case com.bmc.arsys.api.Form.AR_SCHEMA_DIALOG:
                return "Display-Only";
            case com.bmc.arsys.api.Form.AR_SCHEMA_VENDOR:
                return "Vendor";
            default:
                return "Regular";
        }
    }

    /**
     * The data fields of a form, by name: the id, the data type name (its code is the position) and the choices of
     * selection fields.
     */
    @Override
    public Map<String, FieldDef> buildFieldMap(String formName) throws Exception {
        Map<String, FieldDef> fMap = new LinkedHashMap<>();
        try {
            for (Field f : getSession().getListFieldObjects(formName)) {
                // Display-only fields store no data and are left out.
                if (f.getFieldOption() == Field.AR_FIELD_OPTION_DISPLAY) {
                    continue;
                }
                FieldDef fld = new FieldDef(f.getName(), Integer.toString(f.getFieldID()),
                        DataType.toDataType(f.getDataType()).toString(), f.getFieldOption() == Field.AR_FIELD_OPTION_REQUIRED);
                // The position holds the AR data type code; mapFieldType, isAttachmentField and
                // fetchRecords read it back.
                fld.setPosition(f.getDataType());
                fld.setLabels(f.getName(), null);
                fld.setAttribute("Entry Mode", entryModeName(f.getFieldOption()));
                if (f.getFieldLimit() instanceof SelectionFieldLimit) {
                    // Choices keep the server's order. The value is the item number as text, and
                    // only listed values are allowed.
                    int order = 0;
                    for (EnumItem item : ((SelectionFieldLimit) f.getFieldLimit()).getValues()) {
                        fld.addChoice(Integer.toString(item.getEnumItemNumber()), item.getEnumItemName(), order++);
                    }
                    fld.setFixedValuesOnly(true);
                }
                fMap.put(f.getName(), fld);
            }
        } catch (ARException ex) {
            throw new Exception(String.format("Failure while obtaining Field List [%s]\n%s", formName, ex.getMessage()), ex);
        }
        return fMap;
    }

    private static String entryModeName(int fieldOption) {
        switch (fieldOption) {
            case Field.AR_FIELD_OPTION_REQUIRED:
                return "Required";
            case Field.AR_FIELD_OPTION_SYSTEM:
                return "System";
            default:
                return "Optional";
        }
    }

    /**
     * @return The form types, for the form filter.
     */
    @Override
    public List<String> getFormNames() {
        return new ArrayList<>(Arrays.asList("Regular", "Join", "View", "Display-Only", "Vendor"));
    }

    /**
     * @return The data type names, for the field filter.
     */
    @Override
    public List<String> getSqlTypeNames() {
        return new ArrayList<>(Arrays.asList("", "CHAR", "INTEGER", "REAL", "DECIMAL", "ENUM", "TIME", "DATE", "TIME_OF_DAY",
                "DIARY", "CURRENCY", "ATTACHMENT"));
    }

    @Override
    public Set<String> getRequiredFields(String formName) throws Exception {
        Set<String> names = new HashSet<>();
        for (Field f : getSession().getListFieldObjects(formName)) {
            if (f.getFieldOption() == Field.AR_FIELD_OPTION_REQUIRED) {
                names.add(f.getName());
            }
        }
        return names;
    }

    /**
     * @return The Request ID field (1), the entry id.
     */
    @Override
    public FieldDef getSequenceField(Form form) throws Exception {
        return form.getFieldById(Integer.toString(ENTRY_ID_FIELD));
    }

    @Override
    public FieldDef getOwnerField(Form form) throws Exception {
        return form.getFieldById(Integer.toString(ENTRY_ID_FIELD));
    }

    @Override
    public DataType2 mapFieldType(String form, FieldDef field) {
        // Codes not listed, e.g. 4, map to STRING. Both 3 and 10 give DECIMAL.
        switch (field.getPosition()) {
            case 0:
                return DataType2.NULL;
            case 2:
                return DataType2.INTEGER;
            case 3:
            case 10:
                return DataType2.DECIMAL;
            case 6:
                return DataType2.ENUM;
            case 7:
                return DataType2.TIMESTAMP;
            case 11:
                return DataType2.BINARY;
            case 12:
                return DataType2.CURRENCY;
            case 13:
                return DataType2.DATE;
            case 14:
                return DataType2.TIME;
            default:
                return DataType2.STRING;
        }
    }

    @Override
    public int getNativeType(DataType2 type) {
        switch (type) {
            case NULL:
                return 0;
            case INTEGER:
                return 2;
            case DECIMAL:
                return 10;
            case ENUM:
            case BOOLEAN:
                return 6;
            case TIMESTAMP:
                return 7;
            case DATE:
                return 13;
            case TIME:
                return 14;
            case CURRENCY:
                return 12;
            case BINARY:
                return 11;
            default:
                return 4;
        }
    }

    /**
     * @return The AR data type a value of the formula type is written as into a field of the target data type.
     */
    @Override
    public int convertToNative(DataType2 type, int targetDataType) {
        // A known target type wins, e.g. (INTEGER, 10) gives 10; 0 means none, so (INTEGER, 0)
        // gives 2.
        return (targetDataType == 0) ? getNativeType(type) : targetDataType;
    }

    @Override
    public boolean canCompareFields(FieldDef field1, FieldDef field2) {
        // A field without a label cannot be compared.
        return field1.getLabel() != null && field1.getLabel().equals(field2.getLabel());
    }

    @Override
    public boolean canBeTargetForm(Form form) {
        return form.supportsTargetMapping();
    }

    @Override
    public boolean canBeSourceForm(Form form) {
        return form.supportsSourceMapping();
    }

    @Override
    public boolean canSearchForm(Form form) {
        return form.supportsSourceMapping();
    }

    @Override
    public boolean isFieldVirtual(FieldDef field) {
        return false;
    }

    @Override
    public boolean isSearchable(FieldDef field) {
        return !isAttachmentField(field);
    }

    @Override
    public boolean isWritable(FieldDef field) {
        // The label is read as the numeric field id; a non-numeric label throws
        // NumberFormatException.
        return !CORE_READ_ONLY_FIELDS.contains(Integer.parseInt(field.getLabel()));
    }

    @Override
    public boolean isFieldUpdatable(FieldDef field) {
        return isWritable(field);
    }

    public boolean isAttachmentField(FieldDef field) {
        return field.getPosition() == 11;
    }

    /**
     * Attachments are read with the source entry id.
     */
    @Override
    public boolean isIdField(FieldDef field) {
        // Attachment contents are fetched by the source entry id, so these fields count as id
        // fields.
        return isAttachmentField(field);
    }

    @Override
    public boolean hasAttachments(Form form) {
        // If the fields cannot be listed, the form is reported as having no attachments.
        try {
            for (FieldDef f : form.getFields()) {
                if (isAttachmentField(f)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            // no fields: no attachments
        }
        return false;
    }

    @Override
    public boolean acceptsAttachments(Form form) {
        return hasAttachments(form);
    }

    @Override
    public boolean hasForm(String form) {
        try {
            // Any failure, including no connection, reports the form as missing.
            getSession().getForm(form);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public int getMaxFieldLength() {
        return 500;
    }

    @Override
    public int getMaxFormLength() {
        return 100;
    }

    @Override
    public int getMaxNameLength() {
        return 254;
    }

    @Override
    public String getFormLabel() {
        return "Form";
    }

    @Override
    public String getFieldLabel() {
        return "Field";
    }

    @Override
    public Callback<Form, String> getLabelCallback() {
        if (formLabelCallback == null) {
            formLabelCallback = (Form form) -> form.getName();
        }
        return formLabelCallback;
    }

    // ==============- Queries -==============-

    @Override
    public QueryContext buildQualifier(String form, Map<String, VariableProperty> variableValues, String qual) throws Exception {
        // A null qualification is treated as empty text.
        Qualifier qualifier = new Qualifier(Fragment.Purpose.SOURCE_FILTER, qual == null ? "" : qual);
        if (variableValues != null) {
            qualifier.bindValues(variableValues);
        }
        return buildQuery(form, qualifier, null, null, null, null, null);
    }

    @Override
    public QueryContext buildQualifier(String form, DataMappingDefinition dmd, String qual, boolean isTarget) throws Exception {
        Qualifier qualifier = new Qualifier(isTarget ? Fragment.Purpose.TARGET_LOOKUP : Fragment.Purpose.SOURCE_LOOKUP, qual);
        FormCache sourceCache = dmd.getProject().getSourceServer().getCache();
        FormCache targetCache = dmd.getProject().getTargetServer().getCache();
        return buildQuery(form, qualifier, sourceCache, dmd.getSourceForm(), targetCache, dmd.getTargetForm(), dmd.getVariableMap());
    }

    @Override
    public QueryContext buildCachedQualifier(FormCache currentValueCache, String form, String qual, boolean isTarget) throws Exception {
        Qualifier qualifier = new Qualifier(isTarget ? Fragment.Purpose.TARGET_LOOKUP : Fragment.Purpose.SOURCE_LOOKUP, qual);
        // Both current-entry sides use the same cache and form.
        return buildQuery(form, qualifier, currentValueCache, form, currentValueCache, form, null);
    }

    /**
     * Writes the qualifier in the AR syntax and has the server parse it. Current entry values (of the source or
     * target form) and temporary variables become value slots.
     */
    private QueryContext buildQuery(String form, Qualifier qualifier, FormCache sourceCache, String sourceForm, FormCache targetCache,
            String targetForm, Map<String, ProjectVariables.Variable> tempVariables) throws Exception {
        Map<EvaluatedValue, String> variableMap = new HashMap<>();
        List<QualBinder.ValueSlot> slots = new ArrayList<>();
        String text = "";
        // An incomplete qualifier is sent as empty text.
        if (qualifier.isComplete()) {
            QualWriter writer = new QualWriter(form, sourceCache, sourceForm, targetCache, targetForm, tempVariables, variableMap, slots);
            text = writer.writeCondition(qualifier.getCondition());
        }
        if (log != null && log.isDetailEnabled()) {
            log.log(Logger.LogLevel.DETAIL, "Create Remedy Qualification [%s]: %s", form, text);
        }
        QualifierInfo qualInfo = getSession().parseQualification(form, text);
        // The form is remembered so applyInclusion can parse an extended qualification against the
        // same form.
        queryForms.put(qualInfo, form);
        // Only templates with markers get bindings; without them bindSlots changes nothing.
        if (!slots.isEmpty()) {
            List<Object[]> bindings = new ArrayList<>();
            collectSlots(qualInfo, slots, bindings);
            slotBindings.put(qualInfo, bindings);
        }
        return new QueryContext(this, qualifier, qualInfo, variableMap);
    }

    /**
     * Finds the operands holding the slot markers of a parsed qualification.
     */
    private static void collectSlots(QualifierInfo q, List<QualBinder.ValueSlot> slots, List<Object[]> bindings) {
        if (q == null) {
            return;
        }
        // Both sub-qualifications are searched, then a relational condition's two operands, so
        // markers are found at any depth.
        collectSlots(q.getLeftOperand(), slots, bindings);
        collectSlots(q.getRightOperand(), slots, bindings);
        if (q.getRelationalOperationInfo() != null) {
            collectSlots(q.getRelationalOperationInfo().getLeftOperand(), slots, bindings);
            collectSlots(q.getRelationalOperationInfo().getRightOperand(), slots, bindings);
        }
    }

    private static void collectSlots(ArithmeticOrRelationalOperand operand, List<QualBinder.ValueSlot> slots, List<Object[]> bindings) {
        if (operand == null) {
            return;
        }
        ArithmeticOperationInfo arith = operand.getArithmeticOperation();
        if (arith != null) {
            collectSlots(arith.getLeftOperand(), slots, bindings);
            collectSlots(arith.getRightOperand(), slots, bindings);
        }
        Value v = operand.getValue();
        if (v != null && v.getValue() instanceof String) {
            for (int i = 0; i < slots.size(); i++) {
                // Every slot index is tried, so the marker "{#1#}" binds the operand to
                // slots.get(1).
                if (v.getValue().equals(String.format(MARKER_FORMAT, i))) {
                    bindings.add(new Object[]{operand, slots.get(i)});
                }
            }
        }
    }

    /**
     * Copies the values bound to the slots of a qualification into it.
     */
    private QualifierInfo bindSlots(QualifierInfo q) {
        List<Object[]> bindings = (q == null) ? null : slotBindings.get(q);
        if (bindings != null) {
            for (Object[] b : bindings) {
                // A slot with no value binds an empty Value. The operands are changed in place, so
                // the template holds the last bound values until the next bind.
                Value v = ((QualBinder.ValueSlot) b[1]).getValue();
                ((ArithmeticOrRelationalOperand) b[0]).setValue(v == null ? new Value() : v);
            }
        }
        return q;
    }

    /**
     * @return The qualification a query runs: the resolved (inclusion) one if set, else the template's.
     */
    private QualifierInfo queryQualifier(QueryContext qual) {
        if (qual == null) {
            return null;
        }
        // A qualification parsed by applyInclusion never enters slotBindings, so bindSlots returns
        // it as it is.
        if (qual.cachedValue instanceof QualifierInfo) {
            return bindSlots((QualifierInfo) qual.cachedValue);
        }
        return bindSlots((QualifierInfo) qual.serverQualifier);
    }

    /**
     * Writes a formula qualifier in the AR qualification syntax.
     */
    private class QualWriter {

        private final String form;
        private final FormCache sourceCache;
        private final String sourceForm;
        private final FormCache targetCache;
        private final String targetForm;
        private final Map<String, ProjectVariables.Variable> tempVariables;
        private final Map<EvaluatedValue, String> variableMap;
        private final List<QualBinder.ValueSlot> slots;

        QualWriter(String form, FormCache sourceCache, String sourceForm, FormCache targetCache, String targetForm,
                Map<String, ProjectVariables.Variable> tempVariables, Map<EvaluatedValue, String> variableMap, List<QualBinder.ValueSlot> slots) {
            this.form = form;
            this.sourceCache = sourceCache;
            this.sourceForm = sourceForm;
            this.targetCache = targetCache;
            this.targetForm = targetForm;
            this.tempVariables = tempVariables;
            this.variableMap = variableMap;
            this.slots = slots;
        }

        String writeCondition(Qualifier.Condition condition) throws Exception {
            switch (condition.getKind()) {
                case AND:
                    // Every binary condition is parenthesized, so the nesting of the formula
                    // survives, e.g. (A AND (B OR C)).
                    return "(" + writeCondition(condition.getLeft()) + " AND " + writeCondition(condition.getRight()) + ")";
                case OR:
                    return "(" + writeCondition(condition.getLeft()) + " OR " + writeCondition(condition.getRight()) + ")";
                case NOT:
                    return "NOT (" + writeCondition(condition.getLeft()) + ")";
                default:
                    return writeRelational((Relational) condition.getPayload());
            }
        }

        private String writeRelational(Relational relational) throws Exception {
            DataType2 leftType = typeOf(relational.getLeft());
            DataType2 rightType = typeOf(relational.getRight());
            String op = relational.getOperator().getSymbol();
            // Each side is written with the other side's type, so a slot compared with a field
            // takes the field's type.
            return writeOperand(relational.getLeft(), rightType) + " " + op + " " + writeOperand(relational.getRight(), leftType);
        }

        /**
         * @return The data type of a field operand of the search form, otherwise null.
         */
        private DataType2 typeOf(Expression operand) throws Exception {
            if (operand.buildRegistry() != Expression.AssignmentType.FIELD) {
                return null;
            }
            return mapFieldType(form, findField(operand.getReturnType()));
        }

        private FieldDef findField(FieldReference reference) throws Exception {
            FieldDef field = getCache().getField(form, reference.getName2());
            if (field == null) {
                throw new Exception(String.format("Field [%s] not found.", reference.getName2()));
            }
            return field;
        }

        private String writeOperand(Expression operand, DataType2 otherType) throws Exception {
            switch (operand.buildRegistry()) {
                case FIELD:
                    return "'" + findField(operand.getReturnType()).getLabel() + "'";
                case VALUE:
                    return literal(operand.getName2());
                case KEYWORD:
                    return keyword(operand.getParamTypes());
                case TEMP_VARIABLE:
                    Map<String, Variable> vars = new HashMap<>();
                    operand.bindVariables(vars);
                    Variable var = vars.values().iterator().next();
                    if (!var.getName2() && !var.getReturnType() && !var.getParamTypes()) {
                        // an execution variable, replaced by its value
                        return literal(var.getParamCount());
                    }
                    // Without a field on the other side, the slot's type is the variable's own
                    // type.
                    DataType2 type = (otherType != null) ? otherType : variableType(var);
                    QualBinder.ValueSlot slot = new QualBinder.ValueSlot();
                    // The marker's index is the slot's position in the list, so it is formatted
                    // before the slot is added.
                    String marker = String.format(MARKER_FORMAT, slots.size());
                    slots.add(slot);
                    // QualBinder finds the variable's value per entry through this map and fills
                    // the slot.
                    variableMap.put(new EvaluatedValue(slot, type, var.getName2()), var.buildRegistry());
                    // The marker is written as a quoted string, so the server parses it into a
                    // String value that collectSlots can match.
                    return "\"" + marker + "\"";
                case ARITH:
                    Arithmetic arith = operand.getParamCount();
                    // MOD is written as "%"; the other operators use their own symbols.
                    String symbol = (arith.getOperator() == Arithmetic.Operator.MOD) ? "%" : arith.getOperator().getSymbol();
                    return "(" + writeOperand(arith.getLeft(), otherType) + " " + symbol + " " + writeOperand(arith.getRight(), otherType) + ")";
                default:
                    // Function calls and any other operand kind cannot be written and are
                    // rejected.
                    throw new Exception(String.format("Functions are not supported in Remedy qualifications [%s]", operand));
            }
        }

        /**
         * @return The type of a current entry field or temporary variable, STRING if unknown.
         */
        private DataType2 variableType(Variable var) throws Exception {
            if (var.getName2()) {
                ProjectVariables.Variable temp = (tempVariables == null) ? null : tempVariables.get(var.buildRegistry());
                return (temp == null) ? DataType2.STRING : temp.getType();
            }
            // The flag picks the current entry of the source side, else of the target side.
            FormCache cache = var.getReturnType() ? sourceCache : targetCache;
            String currentForm = var.getReturnType() ? sourceForm : targetForm;
            FieldDef field = (cache == null) ? null : cache.getField(currentForm, var.buildRegistry());
            if (field == null) {
                throw new Exception(String.format("Current Entry Field #%s# was not found ", var.buildRegistry()));
            }
            return cache.getConnection().getDataType(currentForm, field);
        }

        private String literal(Value2 value) throws Exception {
            // A missing value, a NULL type or missing text are all written as $NULL$.
            if (value == null || value.getDataType() == DataType2.NULL || value.getStringValue() == null) {
                return "$NULL$";
            }
            switch (value.getDataType()) {
                case INTEGER:
                case DECIMAL:
                    return value.getStringValue();
                case BOOLEAN:
                    return value.getBooleanValue() ? "1" : "0";
                default:
                    // Inner double quotes are doubled, e.g. say "hi" becomes "say ""hi""".
                    return "\"" + value.getStringValue().replace("\"", "\"\"") + "\"";
            }
        }

        private String keyword(Keyword keyword) throws Exception {
            switch (keyword.getName2()) {
                case NULL:
                    return "$NULL$";
                case TIMESTAMP:
                    return "$TIMESTAMP$";
                case DATE:
                    return "$DATE$";
                case TIME:
                    return "$TIME$";
                case USER:
                    return "$USER$";
                case TRUE:
                    // TRUE and FALSE are written as 1 and 0, as literal writes boolean values.
                    return "1";
                case FALSE:
                    return "0";
                default:
                    throw new Exception(String.format("Keyword '%s' not supported", keyword.getName2().name()));
            }
        }
    }

    /**
     * @return The current entry variables of a lookup qualifier, with the types of their fields.
     */
    @Override
    public ProjectVariables buildFilter(Map<String, FieldDef> currentFields, Qualifier qual) throws Exception {
        if (!qual.supportsCurrentFields()) {
            throw new Exception("Qualification does not support Current Field values.");
        }
        ProjectVariables vList = new ProjectVariables(this);
        for (Map.Entry<String, Variable> e : qual.getVariableMap().entrySet()) {
            // Temporary variables are skipped; only current-entry fields are looked up and typed.
            if (e.getValue().getName2()) {
                continue;
            }
            FieldDef field = currentFields.get(e.getKey());
            if (field == null) {
                throw new Exception(String.format("Current Entry Field #%s# was not found ", e.getKey()));
            }
            vList.addVariable(e.getKey(), mapFieldType(null, field));
        }
        return vList;
    }

    @Override
    public int countQualified(String form, QueryContext qual) throws Exception {
        OutputInteger count = new OutputInteger();
        try {
            // Only one entry with only field 1 is fetched; the count comes from the OutputInteger.
            getSession().getListEntryObjects(form, queryQualifier(qual), 0, 1, null, new int[]{ENTRY_ID_FIELD}, false, count);
        } catch (ARException ex) {
            throw new Exception(String.format("Count of [%s] failed\n%s", form, ex.getMessage()), ex);
        }
        return count.intValue();
    }

    @Override
    public RecordSet fetchRecords(Form form, QueryContext qual, int start, int size, LinkedHashMap<String, FieldDef> fields) throws Exception {
        return fetchRecords(form.getName(), queryQualifier(qual), start, size, fields, true);
    }

    @Override
    public RecordSet fetchRecordsById(String form, List<String> idList, int start, int size, LinkedHashMap<String, FieldDef> fields) throws Exception {
        StringBuilder qual = new StringBuilder();
        for (String id : idList) {
            // The ids are ORed on field 1 with inner quotes doubled, e.g. ids A and B give '1' =
            // "A" OR '1' = "B".
            qual.append(qual.length() == 0 ? "" : " OR ").append("'1' = \"").append(id.replace("\"", "\"\"")).append("\"");
        }
        // An empty id list returns an empty set without a server call.
        if (qual.length() == 0) {
            return new RecordSet(new ArrayList<>(fields.keySet()), 0);
        }
        // Contents are not loaded here; the attachment steps load them.
        return fetchRecords(form, getSession().parseQualification(form, qual.toString()), start, size, fields, false);
    }

    /**
     * @param withContents Whether the attachments' contents are loaded, which the entry list leaves out: the records
     * migrated carry them, the attachment steps load them by themselves within the size limit.
     */
    private RecordSet fetchRecords(String form, QualifierInfo qualInfo, int start, int size, LinkedHashMap<String, FieldDef> fields, boolean withContents) throws Exception {
        List<String> fieldNames = new ArrayList<>(fields.keySet());
        int[] fieldIds = new int[fields.size()];
        int[] fieldTypes = new int[fields.size()];
        List<Integer> attachFieldIds = new ArrayList<>();
        int i = 0;
        for (FieldDef f : fields.values()) {
            fieldIds[i] = Integer.parseInt(f.getLabel());
            if (withContents && isAttachmentField(f)) {
                attachFieldIds.add(fieldIds[i]);
            }
            fieldTypes[i++] = f.getPosition();
        }
        List<Entry> entries;
        try {
            entries = getSession().getListEntryObjects(form, qualInfo, start, size, null, fieldIds, false, null);
        } catch (ARException ex) {
            throw new Exception(String.format("Retrieve from [%s] failed\n%s", form, ex.getMessage()), ex);
        }
        RecordSet result = new RecordSet(fieldNames, 10 + entries.size());
        for (Entry e : entries) {
            // Each attachment without content costs one blob call per entry.
            loadAttachments(e, attachFieldIds, form);
            Record r = new Record(fieldNames);
            for (i = 0; i < fieldIds.length; i++) {
                Value v = e.get(fieldIds[i]);
                // A field the entry lacks becomes an empty Value, so each record has all columns.
                r.setValue(i, (v == null) ? new Value() : v, fieldTypes[i]);
            }
            r.setEntryId(e.getEntryId());
            result.putEntry(r);
        }
        return result;
    }

    /**
     * Runs a lookup qualification (its slots bound for the current entry).
     *
     * @param maxMatches The number of matches returned at most
     */
    public MappingType queryEntries(String form, QualifierInfo qualInfo, int[] fieldIds, int maxMatches) throws Exception {
        OutputInteger count = new OutputInteger();
        // maxMatches limits the entries returned; count still receives the total number of
        // matches.
        List<Entry> matches = getSession().getListEntryObjects(form, bindSlots(qualInfo), 0, maxMatches, null, fieldIds, false, count);
        return new MappingType(matches, count.intValue());
    }

    /**
     * Loads the contents of the entry's attachments in the given fields.
     */
    public void loadAttachments(Entry entry, List<Integer> fieldIds, String form) throws Exception {
        for (Integer id : fieldIds) {
            Value v = entry.get(id);
            // Content already present is not fetched again.
            if (v != null && v.getValue() instanceof AttachmentValue && ((AttachmentValue) v.getValue()).getContent() == null) {
                ((AttachmentValue) v.getValue()).setContent(getSession().getEntryBlob(form, entry.getEntryId(), id));
            }
        }
    }

    /**
     * @return The values of the fields of an entry, or null if there is no entry with the id.
     */
    public FieldValue[] fetchValues(String form, String id, int[] ids, int[] types) throws Exception {
        Entry e = getSession().getEntry(form, id, ids);
        if (e == null) {
            return null;
        }
        FieldValue[] values = new FieldValue[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = new FieldValue(e.get(ids[i]), types[i]);
        }
        return values;
    }

    /**
     * Restricts the query to the entries whose field holds one of the next values of the inclusion set (or none).
     */
    @Override
    public void applyInclusion(QueryContext qual, ValueSetCursor inclusion, FieldDef valueSetField, boolean includeNulls) throws Exception {
        String base = (qual.serverQualifier == null) ? "" : qual.serverQualifier.toString();
        StringBuilder inclusionQual = new StringBuilder();
        String field = "'" + valueSetField.getLabel() + "'";
        if (includeNulls) {
            inclusionQual.append(field).append(" = $NULL$");
        }
        int count = 0;
        // At most 50 values go into one qualification; the rest stay in the cursor for the next
        // call.
        while (count++ < 50 && inclusion.hasMore()) {
            Object v = inclusion.nextValue().value;
            inclusionQual.append(inclusionQual.length() == 0 ? "" : " OR ").append(field);
            String text = (v instanceof Value) ? fieldValueToString(valueSetField, v) : (v == null) ? null : v.toString();
            if (v == null || isNullValue(v)) {
                inclusionQual.append(" = $NULL$");
            } else if (valueSetField.getPosition() == 6 && v instanceof Value) {
                inclusionQual.append(" = ").append(((Value) v).getIntValue());
            } else {
                // Other values are quoted with inner quotes doubled. A Value's text comes from
                // fieldValueToString, so timestamps are in DATE_TIME_FORMAT.
                inclusionQual.append(" = \"").append(text.replace("\"", "\"\"")).append("\"");
            }
        }
        // With an empty base only the inclusion terms are used; otherwise both sides are wrapped
        // in parentheses before AND.
        String text = base.trim().isEmpty() ? inclusionQual.toString() : "(" + base + ") AND (" + inclusionQual + ")";
        // Parsed against the form recorded for the template in buildQuery. The result replaces any
        // earlier inclusion qualification, and queryQualifier prefers it.
        qual.cachedValue = getSession().parseQualification(queryForms.get((QualifierInfo) qual.serverQualifier), text);
    }

    @Override
    public int getMaxRecords() {
        return 100;
    }

    /**
     * Deletes an entry.
     */
    @Override
    public boolean matchesValue(String form, String id) throws Exception {
        // Returns true whenever deleteEntry does not throw.
        getSession().deleteEntry(form, id, 0);
        return true;
    }

    /**
     * @return The value of a reference to the entry id.
     */
    @Override
    public Object lookup(String id) {
        // A null id gives an empty Value.
        return (id == null) ? new Value() : new Value(id);
    }

    @Override
    public boolean supportsFunction(FunctionSupport function) {
        return true;
    }

    @Override
    public boolean isNullOrTimestamp(KeywordName keyword) {
        switch (keyword) {
            case NULL:
            case TIMESTAMP:
            case DATE:
            case TIME:
            case USER:
            case TRUE:
            case FALSE:
                return true;
            default:
                return false;
        }
    }

    // ==============- Values -==============-

    @Override
    public boolean isNullValue(Object value) {
        return value == null || (value instanceof Value && ((Value) value).getValue() == null);
    }

    @Override
    public Object getNullValue() {
        return new Value();
    }

    /**
     * Reads text as a value of the AR data type.
     */
    @Override
    public Object parseValue(String value, int dataType) throws Exception {
        // Null, "" and "{Null}" in any case give an empty Value.
        if (value == null || value.isEmpty() || value.equalsIgnoreCase("{Null}")) {
            return new Value();
        }
        String text = value.trim();
        switch (dataType) {
            case 2:
                return new Value(Integer.parseInt(text));
            case 3:
                return new Value(Double.parseDouble(text));
            case 10:
                return new Value(new BigDecimal(text));
            case 6:
                // Digits give an enum number; any other text is kept as it is, untrimmed.
                return text.matches("-?\\d+") ? new Value(Integer.valueOf(text), DataType.toDataType(6)) : new Value(value);
            case 7:
                if (text.matches("-?\\d+")) {
                    return new Value(new Timestamp(Long.parseLong(text)));
                }
                // The shared SimpleDateFormat instances are not thread-safe. DATE_FORMAT is used
                // under the DATE_TIME_FORMAT lock too. Text over 10 characters is read as date and
                // time.
                synchronized (DATE_TIME_FORMAT) {
                    return new Value(new Timestamp(text.length() > 10 ? DATE_TIME_FORMAT.parse(text) : DATE_FORMAT.parse(text)));
                }
            case 13:
                // Only the first 10 characters are read as an ISO date, so a trailing time is
                // ignored.
                LocalDate d = LocalDate.parse(text.substring(0, Math.min(10, text.length())));
                return new Value(new DateInfo(d.getYear(), d.getMonthValue(), d.getDayOfMonth()));
            case 14:
                // Digits are seconds; other text is an ISO time turned into seconds, e.g. "01:30"
                // gives 5400.
                return new Value(new Time(text.matches("\\d+") ? Long.parseLong(text) : LocalTime.parse(text).toSecondOfDay()));
            case 12:
                return new Value(new CurrencyValue(text));
            case 5:
                // The untrimmed text is read as a diary.
                return new Value(toArValue(value));
            default:
                return new Value(value);
        }
    }

    @Override
    public Object toTargetValue(String value, int dataType) throws Exception {
        return parseValue(value, dataType);
    }

    @Override
    public Object normalizeValue(String value, int dataType) throws Exception {
        return parseValue(value, dataType);
    }

    /**
     * @return The value as text: choice labels for selection fields, formatted dates and diaries; "" for no value.
     */
    @Override
    public String fieldValueToString(FieldDef field, Object value) {
        if (isNullValue(value)) {
            return "";
        }
        if (!(value instanceof Value)) {
            return value.toString();
        }
        Object v = ((Value) value).getValue();
        if (v instanceof Timestamp) {
            synchronized (DATE_TIME_FORMAT) {
                return DATE_TIME_FORMAT.format(((Timestamp) v).toDate());
            }
        } else if (v instanceof Time) {
            // The modulo wraps to a time of day, e.g. 90000 seconds gives 01:00.
            return LocalTime.ofSecondOfDay(((Time) v).getValue() % 86400).toString();
        } else if (v instanceof DiaryListValue) {
            return formatDiary((DiaryListValue) v, DATE_TIME_FORMAT);
        } else if (v instanceof AttachmentValue) {
            return ((AttachmentValue) v).getName();
        } else if (((Value) value).getDataType().toInt() == 6 && field != null) {
            String label = field.getLabelForValue(v.toString());
            return (label == null) ? v.toString() : label;
        }
        return v.toString();
    }

    @Override
    public Operand toTypedValue(String form, String field, FieldValue value) throws Exception {
        if (value == null || isNullValue(value.value)) {
            return new Operand();
        }
        Object v = (value.value instanceof Value) ? ((Value) value.value).getValue() : value.value;
        if (v instanceof Timestamp) {
            return new Operand(((Timestamp) v).toDate(), DataType2.TIMESTAMP);
        } else if (v instanceof DateInfo) {
            // Subtracting 2440588 turns the DateInfo value into an epoch day count for
            // LocalDate.ofEpochDay.
            return new Operand(java.sql.Date.valueOf(LocalDate.ofEpochDay(((DateInfo) v).getValue() - 2440588L)), DataType2.DATE);
        } else if (v instanceof Time) {
            synchronized (TIME_FORMAT) {
                return new Operand(TIME_FORMAT.parse(LocalTime.ofSecondOfDay(((Time) v).getValue() % 86400).toString()), DataType2.TIME);
            }
        } else if (v instanceof Integer) {
            return new Operand(((Integer) v).intValue());
        } else if (v instanceof Double) {
            // valueOf uses the double's shortest decimal text, so 0.1 stays 0.1.
            return new Operand(BigDecimal.valueOf((Double) v));
        } else if (v instanceof BigDecimal) {
            return new Operand((BigDecimal) v);
        } else if (v instanceof CurrencyValue) {
            return new Operand(((CurrencyValue) v).getValue());
        } else if (v instanceof DiaryListValue) {
            return new Operand(((DiaryListValue) v).getAppendedText());
        } else if (v instanceof AttachmentValue) {
            return new Operand(((AttachmentValue) v).getName());
        }
        return new Operand(v.toString());
    }

    /**
     * Formats a diary, newest entry first: "[date - user]", then the text, for each entry.
     */
    public static String formatDiary(DiaryListValue diary, SimpleDateFormat dateFormat) {
        StringBuilder builder = new StringBuilder();
        // Items are written from the last one back. toArValue inserts each parsed item at index 0,
        // so text written here reads back in the same order.
        for (int i = diary.size() - 1; i >= 0; i--) {
            DiaryItem item = diary.get(i);
            String date;
            synchronized (dateFormat) {
                date = dateFormat.format(item.getTimestamp().toDate());
            }
            builder.append(String.format("[%s - %s]%n%s%n", date, item.getUser(), item.getText()));
        }
        // Drops the line separator after the last item; an empty diary stays "".
        if (builder.length() > 1) {
            builder.delete(builder.length() - System.lineSeparator().length(), builder.length());
        }
        return builder.toString();
    }

    /**
     * Builds a diary from text: the entries of text written by {@link #formatDiary}, or else one entry of the
     * whole text, by this server's user, now.
     */
    public DiaryListValue toArValue(String text) {
        DiaryListValue diary = new DiaryListValue();
        String user = null;
        Date date = null;
        StringBuilder itemText = null;
        // The -1 limit keeps trailing empty lines as part of the last item's text.
        for (String line : text.split("\\r?\\n", -1)) {
            Matcher m = DIARY_HEADER.matcher(line);
            Date headerDate = null;
            if (m.matches()) {
                try {
                    synchronized (DATE_TIME_FORMAT) {
                        headerDate = DATE_TIME_FORMAT.parse(m.group(1));
                    }
                } catch (java.text.ParseException ex) {
                    // A header-shaped line whose date does not parse is treated as text.
                    headerDate = null;
                }
            }
            if (headerDate != null) {
                if (itemText != null) {
                    diary.add(0, new DiaryItem(itemText.toString(), user, new Timestamp(date)));
                }
                user = m.group(2);
                date = headerDate;
                itemText = new StringBuilder();
            } else if (itemText != null) {
                // Lines are joined with "\n" whatever separator the text used.
                itemText.append(itemText.length() == 0 ? "" : "\n").append(line);
            } else {
                // not a formatted diary: one entry
                diary.clear();
                diary.add(new DiaryItem(text, userName, new Timestamp()));
                return diary;
            }
        }
        if (itemText != null) {
            diary.add(0, new DiaryItem(itemText.toString(), user, new Timestamp(date)));
        }
        return diary;
    }

    /**
     * Builds a diary from text; the same as {@link #toArValue(String)}.
     */
    public DiaryListValue executeQuery(String text) {
        return toArValue(text);
    }

    // ==============- Migration -==============-

    @Override
    public boolean supportsMethod(MigrationMethod method) {
        return method == MigrationMethod.DEFAULT || method == MigrationMethod.NONE || method == MigrationMethod.MERGE;
    }

    @Override
    public MigrationTarget2 buildMigrationInfo(AppSettings settings, MigrationMethod method, String createOption, String updateOption,
            int optionFlags, Form form, List<String> fieldNames) throws Exception {
        // The last target built is the one the four-argument migrateEntry writes to.
        migrationTarget = new MigrationTarget2(form.getName(), MigrationTarget2.TargetType.FORM, form.getFieldList(fieldNames), false,
                createOption, updateOption, optionFlags);
        return migrationTarget;
    }

    @Override
    public Result.Action migrateEntry(MigrationMethod method, String createOption, Record entry, String updateOption) throws Exception {
        if (migrationTarget == null) {
            throw new Exception("No target form prepared for the migration");
        }
        return writeEntry(method, migrationTarget.targetName, migrationTarget.fields, createOption, entry, updateOption);
    }

    @Override
    public Result.Action migrateEntry(MigrationMethod method, String form, Record entry, List<FieldDef> fields) throws ServerConnectException {
        // This form of migrateEntry always allows both create and update.
        return writeEntry(method, form, fields, AppSettings.CreateOption.CREATE.name(), entry, AppSettings.UpdateOption.UPDATE.name());
    }

    /**
     * Writes an entry: an entry with an entry id is updated, one without is created, as the options allow; MERGE
     * writes the values as they are (system fields and whole diaries included).
     */
    private Result.Action writeEntry(MigrationMethod method, String form, List<FieldDef> fields, String createOption, Record entry,
            String updateOption) throws ServerConnectException {
        ARServerUser s = getSession();
        String id = entry.getEntryId();
        // A record with the new-entry marker as its id is created, not updated.
        boolean isUpdate = id != null && !id.equals(RecordSet.NEW_ENTRY_MARKER);
        String option = isUpdate ? updateOption : createOption;
        // Both the create and the update option are matched against the UpdateOption names SKIP
        // and ERROR.
        if (AppSettings.UpdateOption.SKIP.name().equals(option)) {
            entry.setSkip(isUpdate ? String.format("Entry %s exists: updates are skipped", id) : "No matching entry: creation is skipped");
            return Result.Action.INCOMPLETE;
        }
        if (AppSettings.UpdateOption.ERROR.name().equals(option)) {
            entry.setError(isUpdate ? String.format("Entry %s already exists", id) : "No matching entry exists");
            return Result.Action.INCOMPLETE;
        }
        try {
            Entry arEntry = new Entry();
            for (FieldDef f : fields) {
                FieldValue fv = entry.getValue(f.getName());
                // Fields the record lacks are left out of the entry, so the server keeps or
                // defaults them.
                if (fv == null) {
                    continue;
                }
                Object v = fv.value;
                // Values pass through; other objects are parsed by the field's AR type; null
                // becomes an empty Value.
                arEntry.put(Integer.parseInt(f.getLabel()), (v instanceof Value) ? (Value) v
                        : (v == null) ? new Value() : (Value) parseValue(v.toString(), f.getPosition()));
            }
            if (method == MigrationMethod.MERGE) {
                if (isUpdate) {
                    arEntry.put(ENTRY_ID_FIELD, new Value(id));
                }
                // an existing entry gets the values (AR_MERGE_ENTRY_DUP_MERGE), a new one a new id (AR_MERGE_ENTRY_DUP_NEW_ID)
                entry.setEntryId(s.mergeEntry(form, arEntry, isUpdate ? 4 : 2));
            } else if (isUpdate) {
                // Field 1 is taken out, because setEntry addresses the entry by id.
                arEntry.remove(ENTRY_ID_FIELD);
                s.setEntry(form, id, arEntry, null, 0);
            } else {
                // Field 1 is taken out, so the server assigns the new entry's id.
                arEntry.remove(ENTRY_ID_FIELD);
                entry.setEntryId(s.createEntry(form, arEntry));
            }
            // A merge counts as UPDATED or CREATED, depending on whether the record had an id.
            Result.Action action = isUpdate ? Result.Action.UPDATED : Result.Action.CREATED;
            entry.setAction(action);
            return action;
        } catch (Exception ex) {
            entry.setError(String.format("%s of [%s] failed: %s", isUpdate ? "Update" : "Create", form, ex.getMessage()));
            if (log != null) {
                log.log(entry.getMessage(), ex);
            }
            return Result.Action.INCOMPLETE;
        }
    }
}
