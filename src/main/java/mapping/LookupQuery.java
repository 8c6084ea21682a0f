package mapping;

import java.util.List;
import java.util.Observable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.form.FormCache;
import app.util.XmlSupport;
import diagnostics.LogEntry;
import diagnostics.Logger;
import formula.Fragment;
import formula.Qualifier;

/**
 * A named query of a form mapping (XML element LookupQuery): it searches a form on the source or
 * the target server, and the lookup mappings that use it take a field of the record it finds.
 * The lookup mappings observe it and are told when it is replaced.
 */
public class LookupQuery extends Observable implements ConnectionConfig, ValidationNode, Referenceable, Validator {

    /**
     * What to do when the query finds no record.
     */
    public enum NoMatchAction {Set_Null, Skip_Record, Log_Error, Set_Default}

    /**
     * What to do when the query finds more than one record.
     */
    public enum ConcatMode {Use_First, Set_Null, Skip_Record, Log_Error, Set_Default, Concatenate_CSV}

    public static final String SOURCE = "Source";
    public static final String TARGET = "Target";

    private final DataMappingDefinition owner;
    private String identifier;
    // "Source" or "Target": the server the search form is on
    private String type = SOURCE;
    private String searchForm;
    private String query;

    public LookupQuery(DataMappingDefinition owner) {
        this.owner = owner;
    }

    //------------------------------------------------------------------\\
    // Actions
    //------------------------------------------------------------------\\

    /**
     * @return The action named by the text ("Set Default" or "Set_Default"), or null.
     */
    public static NoMatchAction parseNoMatchAction(String text) {
        for (NoMatchAction action : NoMatchAction.values()) {
            if (action.name().equalsIgnoreCase(text == null ? null : text.trim().replace(' ', '_'))) {
                return action;
            }
        }
        return null;
    }

    /**
     * @return The action named by the text ("Concatenate CSV" or "Concatenate_CSV"), or null.
     */
    public static ConcatMode parseConcatMode(String text) {
        for (ConcatMode action : ConcatMode.values()) {
            if (action.name().equalsIgnoreCase(text == null ? null : text.trim().replace(' ', '_'))) {
                return action;
            }
        }
        return null;
    }

    public static String describeNoMatchAction(NoMatchAction action) {
        return action == null ? "" : action.name().replace('_', ' ');
    }

    public static String describeConcatMode(ConcatMode action) {
        return action == null ? "" : action.name().replace('_', ' ');
    }

    //------------------------------------------------------------------\\
    // Properties
    //------------------------------------------------------------------\\

    public String getIdentifier() {
        return identifier;
    }

    /**
     * @return "Source" or "Target": the server the search form is on.
     */
    public String getType() {
        return type;
    }

    public String getSearchForm() {
        return searchForm;
    }

    /**
     * @return The qualification text of the query.
     */
    public String getQuery() {
        return query;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
        setChanged();
    }

    public void setType(String type) {
        this.type = TARGET.equalsIgnoreCase(type) ? TARGET : SOURCE;
        setChanged();
    }

    public void setSearchForm(String searchForm) {
        this.searchForm = searchForm;
        setChanged();
    }

    public void setQuery(String query) {
        this.query = query;
        setChanged();
    }

    /**
     * @return The parsed qualification, or null when there is no query text.
     */
    public Qualifier getQualifier() throws Exception {
        if (query == null || query.isEmpty()) {
            return null;
        }
        return new Qualifier(TARGET.equals(type) ? Fragment.Purpose.TARGET_LOOKUP : Fragment.Purpose.SOURCE_LOOKUP, query);
    }

    /**
     * @return True if the query refers to a variable.
     */
    public boolean usesVariable() {
        try {
            Qualifier qualifier = getQualifier();
            return qualifier != null && qualifier.hasVariableReference();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Takes the definition of another query (the editor's copy) and tells the lookup mappings.
     */
    public void copyFrom(LookupQuery other) {
        this.identifier = other.identifier;
        this.type = other.type;
        this.searchForm = other.searchForm;
        this.query = other.query;
        setChanged();
        notifyObservers(new ChangeEvent(this, ChangeEvent.ChangeKind.UPDATE_LOOKUP_QUERY));
    }

    /**
     * Renames a variable or form mapping identifier in the query text.
     *
     * @return The number of replacements.
     */
    public int renameIdentifier(String oldIdentifier, String newIdentifier) {
        try {
            Qualifier qualifier = getQualifier();
            int count = qualifier == null ? 0 : qualifier.renameIdentifier(oldIdentifier, newIdentifier);
            if (count > 0) {
                query = qualifier.toString();
                setChanged();
            }
            return count;
        } catch (Exception ex) {
            return 0;
        }
    }

    //------------------------------------------------------------------\\
    // XML and state
    //------------------------------------------------------------------\\

    @Override
    public Element appendXml(Document doc, Element parent) {
        Element e = doc.createElement(XmlSupport.LOOKUP_QUERY);
        e.setAttribute(XmlSupport.ID_ATTRIBUTE, identifier == null ? "" : identifier);
        e.setAttribute(XmlSupport.SOURCE_TYPE, type);
        if (searchForm != null) {
            Element form = doc.createElement(XmlSupport.FORM);
            form.appendChild(doc.createTextNode(searchForm));
            e.appendChild(form);
        }
        if (query != null) {
            Element q = doc.createElement(XmlSupport.SEARCH_QUERY);
            q.appendChild(doc.createTextNode(query));
            e.appendChild(q);
        }
        parent.appendChild(e);
        return e;
    }

    @Override
    public void loadXml(Document doc, Element source) {
        identifier = source.getAttribute(XmlSupport.ID_ATTRIBUTE);
        type = TARGET.equalsIgnoreCase(source.getAttribute(XmlSupport.SOURCE_TYPE)) ? TARGET : SOURCE;
        searchForm = null;
        query = null;
        NodeList nl = source.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (XmlSupport.FORM.equals(n.getNodeName())) {
                searchForm = n.getTextContent();
            } else if (XmlSupport.SEARCH_QUERY.equals(n.getNodeName())) {
                query = n.getTextContent();
            }
        }
        clearChanged();
    }

    @Override
    public boolean collectErrors(List<LogEntry> errorList, String source) {
        int count = errorList.size();
        if (identifier == null || identifier.isEmpty()) {
            errorList.add(new LogEntry(String.format("%s: Lookup Query has no identifier", source), Logger.LogLevel.ERROR));
        }
        if (searchForm == null || searchForm.isEmpty()) {
            errorList.add(new LogEntry(String.format("%s: Lookup Query [%s] has no search form", source, identifier), Logger.LogLevel.ERROR));
        }
        return errorList.size() == count;
    }

    @Override
    public void afterLoad() {
        clearChanged();
    }

    @Override
    public String describe() {
        return String.format("%s [%s: %s] %s", identifier, type, searchForm, query == null ? "" : query);
    }

    @Override
    public boolean isConfigured() {
        return hasChanged();
    }

    @Override
    public String toString() {
        return identifier;
    }

    //------------------------------------------------------------------\\
    // Validation and references
    //------------------------------------------------------------------\\

    @Override
    public boolean validate(MessageLog validationResults, int options) throws Exception {
        boolean error = false;
        if (identifier == null || identifier.isEmpty()) {
            error |= validationResults.addFailure(false, this, "Lookup Query has no identifier");
        }
        if (searchForm == null || searchForm.isEmpty()) {
            error |= validationResults.addFailure(false, this, "The search form is not defined");
        } else {
            try {
                FormCache forms = TARGET.equals(type) ? owner.getProject().getTargetSession() : owner.getProject().getSourceSession();
                if (forms != null && !forms.hasForm(searchForm)) {
                    error |= validationResults.addFailure(false, this, String.format("The search form %s does not exist", searchForm));
                }
            } catch (Exception ex) {
                error |= validationResults.addFailure(false, this, String.format("Unable to check the search form [%s]", ex.getMessage()));
            }
        }
        try {
            getQualifier();
        } catch (Exception ex) {
            error |= validationResults.addFailure(false, this, String.format("Invalid Lookup Query [%s]", ex.getMessage()));
        }
        return !error;
    }

    @Override
    public String getName4() {
        return String.format("Lookup Query [%s]", identifier);
    }

    @Override
    public ValidationNode getParent2() {
        return owner;
    }

    /**
     * Adds a reference if the query uses the variable being searched for.
     */
    @Override
    public boolean validate(Referenceable object, String sourceDescription, List<ProjectRef> references, boolean deepSearch) {
        if (object instanceof ProjectVariables.Variable) {
            try {
                Qualifier qualifier = getQualifier();
                if (qualifier != null && qualifier.usesVariable(((ProjectVariables.Variable) object).getIdentifier())) {
                    if (references != null) {
                        references.add(new ProjectRef(this, sourceDescription));
                    }
                    return true;
                }
            } catch (Exception ex) {
            }
        }
        return false;
    }
}
