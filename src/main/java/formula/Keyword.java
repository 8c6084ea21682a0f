package formula;

import migration.MigrationServer;

import mapping.VariableProperty;

import app.form.FormCache;
import formula.Expression.DataType2;
import records.Record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents the use of a Keyword
 */
public class Keyword extends Fragment implements Operand2, ServerEvaluable {

    /**
     * the list of possible keyword names
     */
    public enum KeywordName {
        // engine specific values
        NULL,
        TIMESTAMP,
        DATE,
        TIME,

        // contextual data extraction
        MONTHSAGO,
        YEARSAGO,
        DAYSAGO,
        HOURSAGO,
        MINUTESAGO,

        TRUE,
        FALSE,

        USER, //current user

        USER_SYS_ID
    }

    /**
     * the supported keywords, by keyword name
     */
    protected static final Map<KeywordName, KeywordDefinition> keywords = new HashMap<>();

    private KeywordDefinition definition = null;
    /**
     * Stays null when no '(' follows the name or when the keyword takes no argument.
     */
    private KeywordParameters parameter = null;

    /**
     * Constructor - creates a new instance
     * @param parent the parent fragment
     * @throws Exception if there were syntax errors
     */
    public Keyword(Fragment parent) throws Exception {
        super(parent);
        chars = parent.chars;
        length = parent.length;
        offset = parent.offset;

        // Consumes the keyword name; afterwards offset sits on '(' or at the end, and the
        // definition is never null once construction succeeds.
        definition = buildRegistry();

        if (definition == null)
            throw new Exception(String.format("Keyword not recognised. [position %d]%n%s", offset+1, describePosition(offset+1)));

        // A positive length means a '(' was found, so a parameter list is parsed only then.
        if (length>0)
            parameter = getRegisteredIterator();
    }

    @Override
    public DataType2 getDataType(){
        return definition.dataType;
    }

    @Override
    public Operand evaluate(FormCache fieldCache, FormCache variableCache, String form, Record sourceEntry, Record targetEntry, DataType2 targetDataType) throws Exception {
        Operand result;
        // USER and USER_SYS_ID are answered from the variable cache's connection; every other
        // keyword is delegated to the field cache's connection.
        switch (this.getName2()) {

            case USER:
                result = new Operand(variableCache.getConnection().getUserName());
                break;

            case USER_SYS_ID:
                result = new Operand(variableCache.getConnection().getUserId());
                break;

            default:
                result = fieldCache.getConnection().evaluateKeyword(this);
                break;
        }
        return result;
    }

    @Override
    public Operand evaluateOnServer(MigrationServer svr) throws Exception {
        return svr.evaluateKeyword(this);
    }

    @Override
    public void collectIdentifiers(Set<String> identifiers){

    }

    @Override
    public DataType2 resolveType(FormCache sourceCache, FormCache targetCache, String catalog, DataType2 targetDataType) throws Exception {

        FormCache cache;
        // A keyword is checked against the server that evaluates it: the target for USER and
        // USER_SYS_ID, the source for all others.
        if (definition.targetKeyword) cache = targetCache;
        else cache = sourceCache;

        if (!cache.getConnection().supportsKeyword(definition.type)) {
            throw new Exception(String.format("The Keyword '%s' is not supported by this server", definition.keyword));
        }


        DataType2 dt = null;
        if (parameter != null) {
            switch (parameter.type) {
                case VALUE:
                    // The declared argument type is passed as the expected type so the parameter
                    // can resolve against it, e.g. INTEGER for DAYSAGO.
                    dt = parameter.asValue().resolveType(sourceCache, targetCache, catalog, definition.argumentDataType);
                    break;
                case VARIABLE:
                    dt = parameter.asVariable().resolveType(sourceCache, targetCache, catalog, definition.argumentDataType);
                    break;
                default:
                    throw new Exception(String.format("Keyword '%s' only supports a value or keyword parameter", definition.keyword));
            }
        }
        // The resolved parameter type must equal the declared argument type. A null result, such
        // as from a variable with no bound value, skips this check.
        if (dt != null && dt != this.getReturnType()) {
            throw new Exception(String.format("incorrect paraneter data type for Keyword '%s' ", definition.keyword));
        }

        // The keyword's own result type is returned, not the parameter's, so DAYSAGO(#n#) resolves
        // to TIMESTAMP.
        return this.getDataType();

    }


    @Override
    public String toString(){
        // A keyword with no argument type, or with no parameter given, prints as its bare name.
        if (definition.argumentDataType == DataType2.NULL || parameter == null)
            return definition.keyword;
        return String.format("%s(%s)", definition.keyword, parameter.toString());
    }


    /**
     * gets the keyword name
     * @return the keyword name
     */
    public KeywordName getName2(){
        return definition.type;
    }

    /**
     * get the data type expected for the keyword parameter
     * @return the data type expected for the keyword parameter
     */
    public DataType2 getReturnType(){
        return definition.argumentDataType;
    }

    /**
     * get the data type of the keyword parameter
     * @return the data type of the keyword parameter, or NULL if there is no parameter
     * @throws Exception if the parameter's data type is unknown
     */
    public DataType2 getParamTypes() throws Exception {
        // NULL is returned both when there is no parameter and when the parameter is neither a
        // value nor a variable.
        if (parameter == null)
        {
            return DataType2.NULL;
        } else {
            switch (parameter.type) {
                case VALUE:
                    return parameter.asValue().getDataType();
                case VARIABLE:
                    return  parameter.asVariable().getDataType();
                default:
                    return  DataType2.NULL;
            }
        }

    }

    /**
     * parses the keyword parameter
     * @return the parameter, or null if the keyword does not take a parameter
     * @throws Exception if there is an attempt to parse an invalid keyword name or parameter sequence
     */
    private KeywordParameters getRegisteredIterator() throws Exception {
        KeywordParameters param;
        // The remaining text starts at '(' when this runs.
        trimParens();

        trimWhitespace();

        param = new KeywordParameters(this);

        switch (definition.argumentDataType) {
            case NULL:
                if (param.type != KeywordParameters.ParameterType.NONE) throw new Exception(String.format("Keyword '%s' not take any parameters", definition.type.name()));
                return null;
            default:
                return param;
        }
    }

    /**
     * get the keyword parameter
     * @return the keyword parameter
     */
    public KeywordParameters getParamCount(){
        return parameter;
    }

    /**
     * passes control to the parameter to bind variables (parameter may compose of variables)
     * @param variableList the list of available variables
     */
    @Override
    public void bindVariables(Map<String, Variable> variableList) throws Exception {
        if (parameter != null) parameter.bindVariables(variableList);
    }

    @Override
    public void bindValues(Map<String, VariableProperty> variableValues) throws EvalException {
        if (parameter != null) parameter.bindValues(variableValues);
    }


    protected static void getParamTypeNames() {
        // Clearing first makes the map hold exactly this table on every call. Only USER and
        // USER_SYS_ID are target keywords, and only the *AGO keywords take an INTEGER argument and
        // return TIMESTAMP.
        keywords.clear();
        keywords.put(KeywordName.NULL      ,  new KeywordDefinition("NULL"        , KeywordName.NULL      , DataType2.NULL , DataType2.NULL , false ));
        keywords.put(KeywordName.TIMESTAMP ,  new KeywordDefinition("TIMESTAMP"   , KeywordName.TIMESTAMP , DataType2.TIMESTAMP , DataType2.NULL , false ));
        keywords.put(KeywordName.DATE      ,  new KeywordDefinition("DATE"        , KeywordName.DATE      , DataType2.DATE , DataType2.NULL , false ));
        keywords.put(KeywordName.TIME      ,  new KeywordDefinition("TIME"        , KeywordName.TIME      , DataType2.TIME , DataType2.NULL , false));
        keywords.put(KeywordName.DAYSAGO   ,  new KeywordDefinition("DAYSAGO"     , KeywordName.DAYSAGO   , DataType2.TIMESTAMP , DataType2.INTEGER , false ));
        keywords.put(KeywordName.MONTHSAGO ,  new KeywordDefinition("MONTHSAGO"   , KeywordName.MONTHSAGO , DataType2.TIMESTAMP , DataType2.INTEGER , false ));
        keywords.put(KeywordName.YEARSAGO  ,  new KeywordDefinition("YEARSAGO"    , KeywordName.YEARSAGO  , DataType2.TIMESTAMP , DataType2.INTEGER , false ));
        keywords.put(KeywordName.HOURSAGO  ,  new KeywordDefinition("HOURSAGO"    , KeywordName.HOURSAGO  , DataType2.TIMESTAMP , DataType2.INTEGER , false ));
        keywords.put(KeywordName.MINUTESAGO,  new KeywordDefinition("MINUTESAGO"  , KeywordName.MINUTESAGO, DataType2.TIMESTAMP , DataType2.INTEGER , false ));
        keywords.put(KeywordName.TRUE,        new KeywordDefinition("TRUE"  , KeywordName.TRUE, DataType2.BOOLEAN , DataType2.NULL , false ));
        keywords.put(KeywordName.FALSE,       new KeywordDefinition("FALSE"  , KeywordName.FALSE, DataType2.BOOLEAN , DataType2.NULL , false ));
        keywords.put(KeywordName.USER,        new KeywordDefinition("USER"  , KeywordName.USER, DataType2.STRING , DataType2.NULL , true ));
        keywords.put(KeywordName.USER_SYS_ID, new KeywordDefinition("USER_SYS_ID"  , KeywordName.USER_SYS_ID, DataType2.STRING , DataType2.NULL , true ));
    }

    /**
     * get the supported keywords
     * @return the supported keywords, by keyword name
     */
    public static Map<KeywordName, KeywordDefinition> describe() {
        // The registry is filled on first use, so lookups through this method never see it empty.
        if (keywords.isEmpty()) {
            getParamTypeNames();
        }
        // Callers get a read-only view, so they cannot change the shared registry.
        return Collections.unmodifiableMap(keywords);
    }

    /**
     * lists keywords supported by the source and target server
     * @param sourceServer the source server
     * @param targetServer the target server
     * @param includeParameterisedKeywords false if parameterised keywords are not supported (source keywords only)
     * @return the list of supported keyword
     */
    public static List<KeywordDefinition> listAvailable(MigrationServer sourceServer, MigrationServer targetServer, boolean includeParameterisedKeywords) {
        List<KeywordDefinition> available = new ArrayList<>();

        for (KeywordDefinition definition : describe().values()) {
            if(definition.targetKeyword) {
                if (targetServer.supportsKeyword(definition.type)) {
                    // When parameterised keywords are excluded, only entries whose argument type
                    // is NULL are listed, so DAYSAGO is left out.
                    if (includeParameterisedKeywords || definition.argumentDataType == DataType2.NULL) available.add(definition);
                }
            } else {
                if (sourceServer.supportsKeyword(definition.type)) {
                    if (includeParameterisedKeywords || definition.argumentDataType == DataType2.NULL) available.add(definition);
                }
            }
        }

        return available;
    }

    /**
     * parses the keyword name at the current position and looks up its definition
     * @return the keyword, or null if no match
     */
    public final KeywordDefinition buildRegistry() {
        // Scans forward to the first '(' or the end of the fragment and leaves offset and length
        // there, so the constructor can tell from length whether a parameter list follows. For
        // "DAYSAGO (3)" the header is "DAYSAGO" and offset stops on '('.
        int startPos = offset;

        //advance to the opening parenthesis:
        while (length>0 && chars[offset]!='('){
            offset++;
            length--;
        }

        //find matching keyword:
        String keywordHeader = String.copyValueOf(chars, startPos, offset-startPos).trim();
        for (KeywordDefinition candidate: describe().values()){
            // The match is exact and case-sensitive, so "daysago" finds no definition and the
            // constructor throws.
            if (candidate.keyword.equals(keywordHeader)) return candidate;
        }

        //no match
        return null;
    }

    /**
     * An immutable description of one keyword. Its constructor is private, so only Keyword builds
     * the registry entries.
     */
    public static class KeywordDefinition{
        public final String keyword;
        /**
         * the keyword type
         */
        public final KeywordName type;
        /**
         * the data type returned by the keyword (e.g. DataType.TIME)
         */
        public final DataType2 dataType;
        /**
         * the data type of the parameter
         */
        public final DataType2 argumentDataType;
        /**
         * true if the keyword is evaluated by the target
         */
        public final boolean targetKeyword;
        /**
         * simple definition
         * @param name the name (e.g. DATE)
         * @param type the keyword interpretation (e.g. DATE)
         * @param dataType the data type returned by the keyword (e.g. DataType.DATE)
         * @param argumentDataType the data type of the parameter if applicable (e.g. DataType.INTEGER)
         * @param isTargetKeyword true if the keyword should be sources from the target
         */
        private KeywordDefinition(String name, KeywordName type, DataType2 dataType, DataType2 argumentDataType, boolean isTargetKeyword){
            // The check runs only when assertions are enabled.
            assert dataType != null && argumentDataType != null;
            this.keyword = name;
            this.type = type;
            this.dataType = dataType;
            this.argumentDataType = argumentDataType;
            this.targetKeyword = isTargetKeyword;
        }

        @Override
        public String toString(){
            // For example "DAYSAGO(INTEGER)"; keywords without an argument print as the bare name.
            return argumentDataType != DataType2.NULL
                    ?String.format("%s(%s)", keyword, argumentDataType.name())
                    :keyword;
        }

        public String describe(){
            // For example "DAYSAGO(<<INTEGER>>)", which marks where the argument goes.
            return argumentDataType != DataType2.NULL
                    ?String.format("%s(<<%s>>)", keyword, argumentDataType.name())
                    :keyword;
        }
    }

    @Override
    public int renameIdentifier(String oldIdentifier, String newIdentifier){
      if (parameter!=null) return parameter.renameIdentifier(oldIdentifier, newIdentifier);
      return 0;
    }

    @Override
    public boolean hasVariableReference(){
        if (parameter!=null) return parameter.hasVariableReference();
        return false;
    }

    @Override
    public boolean hasVariable(String variableIdentifier) {
        if (parameter!=null) return parameter.hasVariable(variableIdentifier);
        return false;
    }

    /**
     * Returns whether the keyword is evaluated by the target, not a name.
     */
    public boolean getNameArray() {
        return definition.targetKeyword;
    }
}
