/*
 * Keeps an ordered list of typed project variables and, beside it, a map from each identifier to a
 * VariableProperty that holds the variable's default value. The add, rename and remove methods
 * change the list and the map together; the single-variable add, rename and remove also log
 * through the owning log source and notify Observable listeners with a ChangeEvent. Identifiers
 * must be unique regardless of case, and types must come from a fixed set. The list round-trips
 * through XML as a VariableList element of Variable children, and loading rebuilds the list
 * through addVariable. The nested Variable checks string values against its type and supplies
 * type-specific defaults.
 */
package mapping;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Observable;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.form.ChoiceOption;
import diagnostics.Identifiable;
import diagnostics.LogEntry;
import diagnostics.Logger.LogLevel;
import formula.Expression.DataType2;
import formula.Value2;
import migration.MigrationServer;

public class ProjectVariables extends Observable implements ConnectionConfig, ValidationNode {

    /**
     * The order here sets the order of getSupportedTypes and getSupportedTypeNames; parseType and
     * validateType accept only these constants.
     */
    private final static DataType2[] supportedTypes = {
        DataType2.BOOLEAN,
        DataType2.CURRENCY,
        DataType2.DATE,
        DataType2.DECIMAL,
        DataType2.INTEGER,
        DataType2.TIMESTAMP,
        DataType2.TIME,
        DataType2.STRING
    };

    /**
     * Each call builds a new list from the array and wraps it read-only, so callers cannot change
     * the supported set.
     */
    public static ObservableList<DataType2> getSupportedTypes() {
        return FXCollections.unmodifiableObservableList(FXCollections.observableArrayList(supportedTypes));
    }

    /**
     * Labels are produced in array order, so index i here names the type at index i of
     * getSupportedTypes.
     */
    public static ObservableList<String> getSupportedTypeNames() {
        ObservableList<String> l = FXCollections.observableArrayList();
        for (DataType2 d : supportedTypes) {
            l.add(ProjectVariables.typeLabel(d));
        }
        return FXCollections.unmodifiableObservableList(l);
    }

    /**
     * A type whose toString is INTEGER gives "TMP [INTEGER]".
     */
    public static String typeLabel(DataType2 type) {
        return String.format("TMP [%s]", type.toString());
    }

    /**
     * The match is on the enum name and ignores case, so "decimal" gives DECIMAL; unknown text, an
     * empty string or null all fall back to STRING, because equalsIgnoreCase(null) is false.
     */
    static DataType2 parseType(String typeName) {
        for (DataType2 t : supportedTypes) {
            if (t.name().equalsIgnoreCase(typeName)) {
                return t;
            }
        }
        return DataType2.STRING;
    }
    /**
     * The list is the ordered record that lookups scan; the map is keyed by the exact identifier
     * string, while lookups and duplicate checks ignore case.
     */
    private final ObservableList<Variable> variables;
    private final ObservableMap<String, VariableProperty> variableMap;

    /**
     * Set by setChanged and cleared by afterLoad; isConfigured reports it.
     */
    private boolean changed = false;
    /**
     * The add, remove and rename methods log through this, so it must be non-null before they are
     * called.
     */
    private final Identifiable logSource;

    /**
     * Stays null for the Identifiable constructor; getParent2 returns it.
     */
    private final ValidationNode parent;

    public ProjectVariables(Identifiable logSrc) {
        variables = FXCollections.observableArrayList();
        variableMap = FXCollections.observableHashMap();
        logSource = logSrc;
        parent = null;
    }

    public ProjectVariables(DataMappingDefinition dmd) {
        variables = FXCollections.observableArrayList();
        variableMap = FXCollections.observableHashMap();
        logSource = dmd;
        parent = dmd;
    }

    public ProjectVariables(ProjectModel p) {
        variables = FXCollections.observableArrayList();
        variableMap = FXCollections.observableHashMap();
        logSource = p;
        parent = p;
    }

    /**
     * Only null and the empty string are rejected; an identifier of spaces passes.
     */
    public static void validateIdentifier(String id) throws Exception {
        if (id == null || id.isEmpty()) {
            throw new Exception("Variable Identifier cannot be empty");
        }
    }

    /**
     * The check compares by identity against supportedTypes, so a DataType2 constant left out of
     * that array is rejected with its name in the message.
     */
    public static void validateType(DataType2 t) throws Exception {
        if (t == null) {
            throw new Exception("Variable Type cannot be empty");
        }
        for (DataType2 type : supportedTypes) {
            if (type == t) {
                return;
            }
        }
        throw new Exception(String.format("Invalid Variable Type '%s'", t));
    }

    /**
     * Read-only view; changes must go through this class so the map stays in step with the list.
     */
    public ObservableList<Variable> getVariables() {
        return FXCollections.unmodifiableObservableList(variables);
    }

    public ObservableMap<String, VariableProperty> getVariableMap() {
        return FXCollections.unmodifiableObservableMap(variableMap);
    }

    public int getVariableCount() {
        return variables.size();
    }

    /**
     * Marks the set as changed but does not notify observers itself.
     */
    public void clearVariables() {
        variables.clear();
        variableMap.clear();
        setChanged();
    }

    /**
     * The lookup ignores case, but the map entry is removed under the stored identifier, so "ABC"
     * removes a variable stored as "abc". Returns null and changes nothing when no variable
     * matches.
     */
    public Variable removeVariable(String id) {
        Variable v = findVariable(id);
        if (v != null) {
            variables.remove(v);
            logSource.getLog().log(LogLevel.DETAIL, "Remove Project Variable [%s]", v.describe());
            variableMap.remove(v.identifier);
            setChanged();
            // Observable delivers only while its changed flag is set, which setChanged above
            // ensures.
            notifyObservers(new ChangeEvent(v, ChangeEvent.ChangeKind.REMOVE));
            return v;

        }
        return null;
    }

    /**
     * Linear scan returning the first match, ignoring case; a null id never matches, so it returns
     * null.
     */
    public Variable findVariable(String id) {
        for (Variable v : variables) {
            if (v.identifier.equalsIgnoreCase(id)) {
                return v;
            }
        }
        return null;
    }

    public Variable getVariable(String id) {
        return findVariable(id);
    }

    // Looks up a variable whose identifier is wrapped in the given delimiter; adds nothing.
    public Variable addVariable(String id, String delimitStr) {
        // For id "X" and delimiter "$" the search is for "$X$".
        id = delimitStr + id + delimitStr;
        for (Variable v : variables) {
            if (v.identifier.equalsIgnoreCase(id)) {
                return v;
            }
        }
        return null;
    }

    /**
     * All three checks run before any state changes, so a failure leaves the list and map
     * untouched.
     */
    public Variable addVariable(String id, DataType2 t) throws Exception {
        Variable v = new Variable();
        ProjectVariables.validateIdentifier(id);
        ProjectVariables.validateType(t);
        // With a null old identifier, any existing variable whose name matches ignoring case
        // causes a throw.
        validateRename(null, id);
        v.identifier = id;
        v.type = t;
        logSource.getLog().log(LogLevel.DETAIL, "Add Project Variable [%s]", v.describe());
        v.setChanged();
        setChanged();
        // The ADD event is sent before the variable is appended, so an observer that reads
        // getVariables during the event does not yet see it.
        notifyObservers(new ChangeEvent(v, ChangeEvent.ChangeKind.ADD));
        variables.add(v);
        // The default is computed now; for DATE, TIME and TIMESTAMP it is the clock at the moment
        // of adding.
        variableMap.put(v.identifier, new VariableProperty(v, v.defaultValue()));
        return v;
    }

    /**
     * Same checks as the typed overload, but nothing is logged, the changed flag is not set and no
     * event is sent.
     */
    public void addVariable(Variable v) throws Exception {
        ProjectVariables.validateIdentifier(v.identifier);
        ProjectVariables.validateType(v.type);
        validateRename(null, v.identifier);
        variables.add(v);
        variableMap.put(v.identifier, new VariableProperty(v, v.defaultValue()));
    }

    /**
     * Validation runs first, so a bad type or a clashing newID throws even when oldID does not
     * exist. Renaming "total" to "Total" passes because validateRename ignores a clash with oldID
     * itself. The map entry is rebuilt with a fresh default, replacing the earlier
     * VariableProperty, and sourceElement must be non-null because it is asked to rename its own
     * references.
     */
    public Variable renameVariable(BaseItem sourceElement, String oldID, String newID, DataType2 t) throws Exception {
        ProjectVariables.validateType(t);
        ProjectVariables.validateIdentifier(newID);
        validateRename(oldID, newID);
        for (Variable v : variables) {
            if (v.identifier.equalsIgnoreCase(oldID)) {
                variableMap.remove(v.identifier);
                v.identifier = newID;
                v.type = t;
                // Setting the same object back at its index raises a replace change on the
                // observable list, so list listeners see the edit.
                variables.set(variables.indexOf(v), v);
                logSource.getLog().log(LogLevel.DETAIL, "Change Variable [%s]", v.describe());
                variableMap.put(v.identifier, new VariableProperty(v, v.defaultValue()));
                sourceElement.renameIdentifier(oldID, newID);
                v.setChanged();
                setChanged();
                notifyObservers(new ChangeEvent(v, ChangeEvent.ChangeKind.UPDATE));
                return v;
            }
        }
        throw new Exception(String.format("The variable does not exist in the list [%s]", oldID));
    }

    /**
     * Throws when another variable already has newID ignoring case, unless that variable also
     * matches oldID. With "Total" and "Count" present, renaming Count to "total" throws, while
     * renaming Total to "TOTAL" passes.
     */
    public void validateRename(String oldID, String newID) throws Exception {
        for (Variable v : variables) {
            if (v.identifier.equalsIgnoreCase(newID)) {
                if (!v.identifier.equalsIgnoreCase(oldID)) {
                    throw new Exception(String.format("A variable with this identifier already exists in the list [%s]", newID));
                }
            }
        }
    }

    @Override
    public Element appendXml(Document doc, Element parent) {

        // Each Variable writes one child into this element, and the element is returned to the
        // caller.
        Element fm = doc.createElement("VariableList");
        parent.appendChild(fm);

        for (Variable v : variables) {
            v.appendXml(doc, fm);
        }
        return fm;
    }

    @Override
    public void loadXml(Document doc, Element root) {
        // Both collections are emptied first, so loading replaces rather than merges.
        variables.clear();
        variableMap.clear();
        NodeList nl = root.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            String textContent = nl.item(i).getTextContent();
            // Only direct children named Variable that are elements, have non-empty text and carry
            // at least one attribute are read; a Variable written with a null identifier has no
            // text and is skipped.
            if (nl.item(i).getNodeName().equals("Variable") && nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                if (textContent != null && !textContent.isEmpty()) {
                    if (nl.item(i).hasAttributes()) {
                        Element e = (Element) nl.item(i);
                        // A missing Type attribute reads as an empty string, which parseType turns
                        // into STRING.
                        String type = e.getAttribute("Type");
                        String id = e.getTextContent();
                        try {
                            // Duplicates and invalid entries throw here and are dropped without a
                            // message; each accepted entry is logged and raises an ADD event.
                            addVariable(id, parseType(type));
                        } catch (Exception ex) {

                        }

                    }
                }
            }

        }
        // Clears the changed flag that each addVariable call set during the load.
        afterLoad();
    }

    @Override
    public boolean collectErrors(List<LogEntry> errorList, String source) {
        // Always reports success and adds no entries.
        return true;
    }

    @Override
    public void afterLoad() {
        changed = false;
    }

    @Override
    public String describe() {
        // Writes one describe line per variable, each preceded by a newline, then drops the first
        // newline: two variables give "a [INTEGER]\nb [STRING]", and an empty list gives "".
        StringBuilder str = new StringBuilder();
        for (Variable v : variables) {
            str.append("\n");
            str.append(v.describe());
        }
        if (str.length() > 0) {
            str.delete(0, 1);
        }
        return str.toString();
    }

    @Override
    public boolean isConfigured() {
        // Reports the changed flag, not whether any variables exist.
        return changed;
    }

    @Override
    public void setChanged() {
        super.setChanged();
        changed = true;
    }

    /**
     * Each element is checked against the variables already added, including earlier ones from
     * col, so duplicates inside col are caught too. A failure partway leaves the earlier elements
     * added, and no events are sent.
     */
    public void addAll(Collection<Variable> col) throws Exception {
        for (Variable v : col) {
            ProjectVariables.validateIdentifier(v.identifier);
            ProjectVariables.validateType(v.type);
            validateRename(null, v.identifier);
            variables.add(v);
            variableMap.put(v.identifier, new VariableProperty(v, v.defaultValue()));
        }
    }

    @Override
    public boolean validate(MessageLog validationResults, int options) throws Exception {
        boolean error = false;
        for (Variable v : variables) {
            if (v.identifier == null) {
                error |= validationResults.addFailure(false, this, "Variable has an empty identifier");
            } else if (v.type == null) {
                error |= validationResults.addFailure(false, this, String.format("%s has no type", v.identifier));
            }
        }
        return !error;
    }

    @Override
    public String getName4() {
        return "Variables";
    }

    @Override
    public ValidationNode getParent2() {
        return parent;
    }

    /**
     * A single named, typed variable; as a ConnectionSource it exposes only its identifier and
     * type label and gives fixed empty answers to catalog queries.
     */
    public static class Variable extends Observable implements ConnectionSource, ConnectionConfig, Referenceable {

        private String identifier;
        private DataType2 type;
        protected boolean changed = false;

        /**
         * Private, so only ProjectVariables can create instances, through addVariable(String,
         * DataType2).
         */
        private Variable() {

        }

        public String getIdentifier() {
            return identifier;
        }

        /**
         * With identifier "$X$" and delimiter "$" this gives "X"; if either end lacks the
         * delimiter, the identifier is returned unchanged.
         */
        public String stripDelimiters(String delimitStr) {
            if (identifier.startsWith(delimitStr) && identifier.endsWith(delimitStr)) {
                return identifier.substring(delimitStr.length(), identifier.length() - delimitStr.length());
            }
            return identifier;
        }

        public DataType2 getType() {
            return type;
        }

        /**
         * Each call returns a new property holding a copy of the current identifier; writing to it
         * does not rename the variable, and it does not follow later renames.
         */
        public StringProperty identifierProperty() {
            return new SimpleStringProperty(getIdentifier());
        }

        public StringProperty delimitedIdentifierProperty(String delimiter) {
            return new SimpleStringProperty(stripDelimiters(delimiter));
        }

        public ObjectProperty<DataType2> typeProperty() {
            return new SimpleObjectProperty<>(getType());
        }

        @Override
        public Element appendXml(Document doc, Element parent) {

            Element fm = doc.createElement("Variable");
            parent.appendChild(fm);
            // The enum name is written, which parseType reads back ignoring case.
            if (type != null) {
                fm.setAttribute("Type", type.name());
            } else {
                fm.setAttribute("Type", null);
            }
            // With no identifier the element has no text and loading skips it.
            if (identifier != null) {
                fm.appendChild(doc.createTextNode(identifier));
            }
            return fm;
        }

        @Override
        public void loadXml(Document doc, Element root) {
            // Reads TargetField children; the last one wins, empty text sets the identifier to
            // null, and the type is left unchanged.
            NodeList nl = root.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                String textContent = nl.item(i).getTextContent();
                if (nl.item(i).getNodeName().equals("TargetField")) {
                    if (!textContent.isEmpty()) {
                        identifier = textContent;
                    } else {
                        identifier = null;
                    }
                }
            }
        }

        @Override
        public boolean collectErrors(List<LogEntry> errorList, String source) {
            return true;
        }

        public String defaultValue() {
            // Switching on a null type throws NullPointerException. For example, INTEGER gives
            // "0", CURRENCY gives "0.00" and STRING gives "".
            switch (type) {
                case INTEGER:
                case DECIMAL:
                    return "0";
                case TIMESTAMP:
                    return MigrationServer.DATE_TIME_FORMAT.format(new Date());
                case DATE:
                    return MigrationServer.DATE_FORMAT.format(new Date());
                case TIME:
                    return MigrationServer.TIME_FORMAT.format(new Date());
                case BOOLEAN:
                    return "false";
                case CURRENCY:
                    return "0.00";
                default:
                    return "";
            }
        }

        /**
         * Empty values are always rejected, while the literal "{NULL}" is accepted for every type.
         * STRING values need no further check.
         */
        public void validateValue(String value) throws Exception {
            if (value == null || value.isEmpty()) {
                throw new Exception(String.format("Value cannot be empty"));
            }
            if (value.equals("{NULL}")) {
                return;
            }
            switch (type) {
                case BOOLEAN:
                    // Both branches accept, so any of true, false, yes, no, 1 or 0 passes,
                    // ignoring case; anything else throws.
                    if (value.equalsIgnoreCase("true") | value.equalsIgnoreCase("no") | value.equalsIgnoreCase("1")) {
                        //Do Nothing Code
                    } else if (value.equalsIgnoreCase("false") | value.equalsIgnoreCase("yes") | value.equalsIgnoreCase("0")) {
                        //Do Nothing Code
                    } else {
                        throw new Exception(String.format("Unable to convert value into a Boolean value (yes/no/true/false/1/0)"));
                    }
                    break;
                case DATE:
                    SimpleDateFormat format = MigrationServer.DATE_FORMAT;
                    try {
                        // SimpleDateFormat.parse reads from the start of the text and can succeed
                        // without consuming all of it.
                        format.parse(value);
                    } catch (ParseException ex) {
                        throw new Exception(String.format("Unable to convert value into a Date value with format %s", format.toPattern()));
                    }
                    break;
                case CURRENCY:
                    try {
                        // Only whether describeType throws matters; its result is discarded.
                        Value2.describeType(value);
                    } catch (Exception ex) {
                        throw new Exception(String.format("Unable to convert value into a Currency Value value <Decimal> <3 character currency code>"));
                    }
                    break;
                case TIMESTAMP:
                    // The format variable declared in the DATE case is reused, since all switch
                    // cases share one scope.
                    format = MigrationServer.DATE_TIME_FORMAT;
                    try {
                        format.parse(value);
                    } catch (ParseException ex) {
                        throw new Exception(String.format("Unable to convert value into a Date/Time value with format %s", format.toPattern()));
                    }
                    break;
                case TIME:
                    format = MigrationServer.TIME_FORMAT;
                    try {
                        format.parse(value);
                    } catch (ParseException ex) {
                        throw new Exception(String.format("Unable to convert value into a Time value with format %s", format.toPattern()));
                    }
                    break;
                case INTEGER:
                    try {
                        // Out-of-range text such as "2147483648" fails as well.
                        Integer.parseInt(value);
                    } catch (NumberFormatException ex) {
                        throw new Exception(String.format("Value must be an Integer"));
                    }
                    break;
                case DECIMAL:
                    try {
                        // Double.parseDouble also accepts forms such as "1e3" and "NaN".
                        Double.parseDouble(value);
                    } catch (NumberFormatException ex) {
                        throw new Exception(String.format("Value must be Numeric"));
                    }
                    break;
            }
        }

        @Override
        public void afterLoad() {
            changed = false;
        }

        @Override
        public String describe() {
            return String.format("%s [%s]", identifier, type);
        }

        @Override
        public boolean isConfigured() {
            return changed;
        }

        @Override
        public void setChanged() {
            super.setChanged();
            changed = true;
        }

        @Override
        public String toString() {
            return identifier;
        }

        @Override
        public String getName() {
            return identifier;
        }

        @Override
        public String getLabel() {
            return identifier;
        }

        @Override
        public String getKind() {
            return identifier;
        }

        @Override
        public boolean isSystem() {
            return false;
        }

        @Override
        public ChoiceOption findObject(String id) {
            return null;
        }

        @Override
        public String getSchemaName() {
            return String.format("TEMPORARY VARIABLE\nIdentifier: %s\nType: %s", identifier, getCatalogName());
        }

        @Override
        public String getCatalogName() {
            return ProjectVariables.typeLabel(type);
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @Override
        public boolean contains(String val) {
            return false;
        }

        @Override
        public boolean isLoaded() {
            return false;
        }

        @Override
        public List<ChoiceOption> listObjects() {
            return new ArrayList<>();
        }

        @Override
        public String getObjectKind(String val) {
            return null;
        }

        @Override
        public String getOwnerName() {
            return null;
        }
    }

}
