/*
 * Stores one form mapping's field mappings in an insertion-ordered observable map keyed by each
 * mapping's target field name, so a target field or variable has at most one mapping. putMapping
 * and removeMapping detach the displaced mapping's observers, mark the set changed and notify
 * observers with a ChangeEvent, and update forwards events from observed objects in the same way.
 * Form lookups go through the owning form mapping, which must be set with setDataMappingDefinition
 * before those methods are used. XML output, error collection, configuration state and validation
 * are delegated to each mapping in map order.
 */
package mapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.form.FieldDef;
import app.form.Form;
import app.util.XmlSupport;
import diagnostics.LogEntry;

/**
 * The field mappings of one form mapping (XML element FieldMappingsDefinition): an ordered set of
 * FieldMappings keyed by target field or variable. Observers are told of each change.
 */
public class MappingDefinition extends Observable implements ConnectionConfig, ValidationNode, Observer {

    private final Project project;
    private DataMappingDefinition owner;
    private String sourceForm;
    private String targetForm;
    /**
     * Keys are the names returned by getTargetField; the LinkedHashMap keeps insertion order for
     * XML output and listings, and the JavaFX wrapper also reports changes to map listeners.
     */
    private final ObservableMap<String, FieldMapping> mappings = FXCollections.observableMap(new LinkedHashMap<>());

    public MappingDefinition(Project project) {
        this.project = project;
    }

    public MappingDefinition(Project project, String sourceForm, String targetForm) {
        this.project = project;
        this.sourceForm = sourceForm;
        this.targetForm = targetForm;
    }

    //------------------------------------------------------------------\\
    // Owner and forms
    //------------------------------------------------------------------\\

    public void setDataMappingDefinition(DataMappingDefinition dmd) {
        this.owner = dmd;
    }

    /**
     * @return The form mapping this set belongs to.
     */
    public DataMappingDefinition getDataMappingDefinition() {
        return owner;
    }

    public DataMappingDefinition getOwner() {
        return getDataMappingDefinition();
    }

    public DataMappingDefinition getParent() {
        return getDataMappingDefinition();
    }

    /**
     * Returns the owning form mapping like the other aliases here, not the project; getScope gives
     * the project.
     */
    public DataMappingDefinition getProject() {
        return getDataMappingDefinition();
    }

    public DataMappingDefinition getProjectModel() {
        return getDataMappingDefinition();
    }

    /**
     * @return The open project.
     */
    public Project getScope() {
        return project;
    }

    public String getSourceForm() {
        return sourceForm;
    }

    public String getSourceFormName() {
        return getSourceForm();
    }

    public String getTargetForm() {
        return targetForm;
    }

    public String getTargetFormName() {
        return getTargetForm();
    }

    public String getFormName() {
        return getTargetForm();
    }

    public void setSourceForm(String form) {
        this.sourceForm = form;
    }

    public void setTargetForm(String form) {
        this.targetForm = form;
    }

    //------------------------------------------------------------------\\
    // The set
    //------------------------------------------------------------------\\

    public List<FieldMapping> getMappings() {
        // Returns a snapshot copy, so callers may keep iterating it while the set changes, as
        // renameIdentifier does.
        return new ArrayList<>(mappings.values());
    }

    public List<FieldMapping> getAll() {
        return getMappings();
    }

    public List<FieldMapping> asList() {
        return getMappings();
    }

    public ObservableMap<String, FieldMapping> getMap() {
        return mappings;
    }

    public ObservableMap<String, FieldMapping> getMappingMap() {
        return getMap();
    }

    public int getCount() {
        return mappings.size();
    }

    /**
     * @return The mapping of a target field or variable, or null.
     */
    public FieldMapping findMapping(String target) {
        return target == null ? null : mappings.get(target);
    }

    public FieldMapping getMapping(String target) {
        return findMapping(target);
    }

    public FieldMapping findByTargetField(String target) {
        return findMapping(target);
    }

    public boolean isMapped(String target) {
        return findMapping(target) != null;
    }

    public boolean containsTarget(String target) {
        return isMapped(target);
    }

    public boolean containsTargetField(String target) {
        return isMapped(target);
    }

    /**
     * @return True if the mapping is one of this set.
     */
    public boolean references(FieldMapping m) {
        // Checks identity, so a different object stored under the same target field does not
        // count.
        return m != null && mappings.get(m.getTargetField()) == m;
    }

    /**
     * @return The target fields that are mapped (variables excluded).
     */
    public List<String> getMappedTargetFields() {
        List<String> list = new ArrayList<>();
        for (FieldMapping m : mappings.values()) {
            if (m.getTargetKind() == FieldMapping.TargetType.FIELD) {
                list.add(m.getTargetField());
            }
        }
        return list;
    }

    public List<String> getFieldNames() {
        return getMappedTargetFields();
    }

    public Set<String> getMappedFieldNames() {
        return new HashSet<>(getMappedTargetFields());
    }

    /**
     * @return The fields of the target form that are not mapped, system fields left out when asked.
     */
    public List<String> getMappedFieldNames(boolean excludeSystemFields) {
        // The list holds the target form's fields that have no mapping. If the target form is not
        // found, the list is empty; if an exception occurs, it is logged and the fields gathered
        // so far are returned.
        List<String> list = new ArrayList<>();
        try {
            Form form = owner.findTargetForm();
            if (form != null) {
                for (FieldDef f : form.getFields()) {
                    if (!isMapped(f.getName()) && !(excludeSystemFields && f.isSystem())) {
                        list.add(f.getName());
                    }
                }
            }
        } catch (Exception ex) {
            owner.getLog().logException(ex);
        }
        return list;
    }

    /**
     * @return The field mappings whose target field does not exist on the target form.
     */
    public List<FieldMapping> getUnresolvedMappings() throws Exception {
        List<FieldMapping> list = new ArrayList<>();
        Form form = owner.findTargetForm();
        for (FieldMapping m : mappings.values()) {
            // Only field targets are checked, and variables never count; when the target form is
            // not found, every field mapping is returned.
            if (m.getTargetKind() == FieldMapping.TargetType.FIELD && (form == null || form.getField(m.getTargetField()) == null)) {
                list.add(m);
            }
        }
        return list;
    }

    /**
     * @return The target fields of the form mapping dmd that the reference mappings of this set
     * take their values from (dmd being their key mapping).
     */
    public Set<String> getSharedFieldNames(DataMappingDefinition dmd) {
        Set<String> set = new HashSet<>();
        for (FieldMapping m : mappings.values()) {
            // Only reference mappings whose key mapping is dmd by identity and that have a
            // referenced mapping contribute, and duplicate names collapse in the set.
            if (m instanceof ReferenceFieldMapping && ((ReferenceFieldMapping) m).getKeyMapping() == dmd
                    && ((ReferenceFieldMapping) m).getReferencedMapping() != null) {
                set.add(((ReferenceFieldMapping) m).getReferencedMapping().getTargetField());
            }
        }
        return set;
    }

    /**
     * Adds the reference mappings that a change to (or the removal of) changedDMD makes invalid.
     */
    public void collectInvalid(List<String> invalidList, DataMappingDefinition changedDMD, boolean isRemoved) {
        for (FieldMapping m : mappings.values()) {
            // A null changedDMD adds nothing. When it is removed, every reference mapping keyed on
            // it is listed; otherwise only those whose isValidKeyMapping rejects it are listed.
            if (m instanceof ReferenceFieldMapping && ((ReferenceFieldMapping) m).getKeyMapping() == changedDMD && changedDMD != null
                    && (isRemoved || !((ReferenceFieldMapping) m).isValidKeyMapping(changedDMD))) {
                invalidList.add(String.format("%s: Field Mapping [%s] : Key Mapping", owner.getIdentifier(), m.getTargetField()));
            }
        }
    }

    /**
     * Collects the warnings of the key mappings that the reference mappings of the set use.
     *
     * @return True if a warning was added.
     */
    public boolean validateSourceMappings(String source, DataMappingDefinition inclusionDMD, List<LogEntry> warnings) {
        boolean added = false;
        for (FieldMapping m : mappings.values()) {
            if (m instanceof ReferenceFieldMapping) {
                // Uses |= rather than || so that every reference mapping adds its warnings, not
                // just those before the first warning.
                added |= ((ReferenceFieldMapping) m).validateKeyMapping(source, inclusionDMD, warnings);
            }
        }
        return added;
    }

    /**
     * Maps each target field that has a source field of the same name (matchType 0), id (2) or label
     * (otherwise) to it with a simple mapping.
     *
     * @return The number of mappings made.
     */
    public int findFieldMatches(int matchType, boolean canOverwrite, boolean includeSystemFields) throws Exception {
        Form target = owner.findTargetForm();
        Form source = owner.findSourceForm();
        // Without both forms nothing can be matched, so 0 is returned.
        if (target == null || source == null) {
            return 0;
        }
        int count = 0;
        for (FieldDef tgt : target.getFields()) {
            if ((tgt.isSystem() && !includeSystemFields) || (isMapped(tgt.getName()) && !canOverwrite)) {
                continue;
            }
            for (FieldDef src : source.getFields()) {
                // matchType 0 compares names ignoring case, 2 compares labels exactly, and any
                // other value compares kinds ignoring case. Example: with target fields Status,
                // already mapped, and Note, and canOverwrite false, only Note is tried; if source
                // field NOTE exists under type 0, one SimpleMapping Note from NOTE is made and 1
                // is returned.
                if (matchType == 0 ? src.getName().equalsIgnoreCase(tgt.getName())
                        : matchType == 2 ? src.getLabel() != null && src.getLabel().equals(tgt.getLabel())
                        : src.getKind() != null && src.getKind().equalsIgnoreCase(tgt.getKind())) {
                    SimpleMapping m = new SimpleMapping(project, this);
                    m.setTarget(tgt.getName(), FieldMapping.TargetType.FIELD);
                    m.setSourceField(src.getName());
                    putMapping(m);
                    count++;
                    // Stops at the first match, so a later source field with the same name, label
                    // or kind is not used.
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Adds or replaces the mapping of its target field or variable.
     */
    public void putMapping(FieldMapping m) {
        // Map.put returns the earlier mapping for the same target field, and its presence makes
        // the event UPDATE, including when m itself was already stored.
        FieldMapping old = mappings.put(m.getTargetField(), m);
        ChangeEvent.ChangeKind kind = old == null ? ChangeEvent.ChangeKind.ADD : ChangeEvent.ChangeKind.UPDATE;
        // A different mapping that is replaced loses its observers when it leaves the set; m keeps
        // its own observers when it replaces itself.
        if (old != null && old != m) {
            old.removeObservers();
        }
        // java.util.Observable notifies only when setChanged was called first, and notifyObservers
        // then clears that mark.
        setChanged();
        notifyObservers(new ChangeEvent(m, kind));
    }

    public void updateFieldMapping(FieldMapping m) {
        putMapping(m);
    }

    public void updateAssignment(AssignmentMapping m) {
        putMapping(m);
    }

    public void updateMapping(IdReplaceMapping m) {
        putMapping(m);
    }

    public void refreshMapping(IdListMapping m) {
        putMapping(m);
    }

    public void applyMapping(ValueMapping m) {
        putMapping(m);
    }

    /**
     * Removes a mapping from the set.
     *
     * @return True if it was removed.
     */
    public boolean removeMapping(FieldMapping m) {
        // Map.remove(key, value) removes only when the mapping stored under m's target field
        // equals m, so a mapping not stored under that key is left in place and false is returned;
        // null also returns false.
        if (m != null && mappings.remove(m.getTargetField(), m)) {
            m.removeObservers();
            setChanged();
            notifyObservers(new ChangeEvent(m, ChangeEvent.ChangeKind.REMOVE));
            return true;
        }
        return false;
    }

    public boolean removeTargetField(String target) {
        // An unmapped target gives null from findMapping, which removeMapping treats as nothing to
        // remove.
        return removeMapping(findMapping(target));
    }

    public boolean removeFieldMapping(String target) {
        return removeTargetField(target);
    }

    /**
     * Renames an identifier (variable or form mapping) in every mapping of the set.
     *
     * @return The number of replacements.
     */
    public int renameIdentifier(String oldIdentifier, String newIdentifier) {
        int count = 0;
        // Iterates a copy so the map can be re-keyed inside the loop without a
        // ConcurrentModificationException.
        for (FieldMapping m : getMappings()) {
            int n = m.renameTarget(oldIdentifier, newIdentifier);
            // A mapping stored under the old identifier is moved to its new target name, and put
            // appends it, so it moves to the end of the order. Other replacements leave the key
            // unchanged. No event is sent here; only the change mark is set.
            if (n > 0 && mappings.get(oldIdentifier) == m) {
                mappings.remove(oldIdentifier);
                mappings.put(m.getTargetField(), m);
            }
            count += n;
        }
        if (count > 0) {
            setChanged();
        }
        return count;
    }

    //------------------------------------------------------------------\\
    // Observer: the variables of the form mapping changed
    //------------------------------------------------------------------\\

    @Override
    public void update(Observable o, Object arg) {
        // Passes the argument on unchanged, so observers of the set see events from the objects it
        // observes as if they came from the set.
        setChanged();
        notifyObservers(arg);
    }

    //------------------------------------------------------------------\\
    // XML and state
    //------------------------------------------------------------------\\

    @Override
    public Element appendXml(Document doc, Element parent) {
        Element set = doc.createElement(XmlSupport.FIELD_MAPPINGS_DEFINITION);
        // The set element is attached to parent first, and each mapping then appends its own
        // element to it.
        parent.appendChild(set);
        for (FieldMapping m : mappings.values()) {
            m.appendXml(doc, set);
        }
        return set;
    }

    @Override
    public void loadXml(Document doc, Element source) {
        // Clearing and loading send no Observable events, though listeners on the JavaFX map still
        // see each removal and put.
        mappings.clear();
        NodeList nl = source.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            // Only direct FieldMapping child elements are read; text nodes and other elements are
            // skipped.
            if (nl.item(i).getNodeType() != Node.ELEMENT_NODE
                    || !XmlSupport.FIELD_MAPPING.equals(nl.item(i).getNodeName())) {
                continue;
            }
            Element e = (Element) nl.item(i);
            FieldMapping m = FieldMapping.create(project, this, FieldMapping.parseType(e.getAttribute(XmlSupport.MAPPING_TYPE)));
            // An element for which create returns null is dropped, and when two elements share a
            // target field, only the later one remains.
            if (m != null) {
                m.loadXml(doc, e);
                mappings.put(m.getTargetField(), m);
            }
        }
    }

    @Override
    public boolean collectErrors(List<LogEntry> errorList, String source) {
        boolean ok = true;
        for (FieldMapping m : mappings.values()) {
            // Uses &= rather than && so that every mapping adds its errors, even after one fails.
            ok &= m.collectErrors(errorList, source);
        }
        return ok;
    }

    @Override
    public void afterLoad() {
        // Runs every mapping's afterLoad before clearing this set's own change mark.
        for (FieldMapping m : mappings.values()) {
            m.afterLoad();
        }
        clearChanged();
    }

    @Override
    public String describe() {
        return String.format("%d Field Mappings [%s -> %s]", mappings.size(), sourceForm, targetForm);
    }

    @Override
    public boolean isConfigured() {
        // Returns true when the set itself or any one of its mappings has changed since its mark
        // was last cleared.
        if (hasChanged()) {
            return true;
        }
        for (FieldMapping m : mappings.values()) {
            if (m.isConfigured()) {
                return true;
            }
        }
        return false;
    }

    //------------------------------------------------------------------\\
    // Validation
    //------------------------------------------------------------------\\

    @Override
    public boolean validate(MessageLog validationResults, int options) throws Exception {
        boolean error = false;
        for (FieldMapping m : mappings.values()) {
            // Validates every mapping even after a failure, so all messages reach
            // validationResults.
            error |= !m.validate(validationResults, options);
        }
        return !error;
    }

    @Override
    public String getName4() {
        return "Field Mappings";
    }

    @Override
    public ValidationNode getParent2() {
        return owner;
    }
}
