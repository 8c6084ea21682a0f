/*
 * Holds one project mapping from a source form to a target form: the form names, a source
 * qualification, enabled and attachment options, business-hours and create, update and migration
 * settings, plus the owned parts that carry the detail (field mappings, key mapping, delete
 * options, inclusion filter, lookup queries, variables and attachment set). Several parts and
 * migration settings start as null and are created or defaulted on first read, with defaults taken
 * from MigrationServer for the target server type and target form. appendXml and loadXml
 * round-trip everything through one DOM element, and loadXml loads some parts only after the other
 * children are read. Setters mark the definition changed only when the value really differs, and
 * isConfigured reads that flag together with each part's own state. Identifiers are kept unique
 * across the project by appending a three-digit "_NNN" suffix.
 */
package mapping;

import Controls.TreeDataModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import diagnostics.Identifiable;
import diagnostics.LogEntry;
import diagnostics.Logger;
import app.form.Form;
import formula.Fragment;
import formula.Qualifier;
import migration.MigrationServer;
import migration.report.difference.Difference;
import app.util.AppConstants;

/*
 * Data Mapping Definition.
 * <p>Each definition consists of
 * <ul>
 * <li>Basic mapping properties such as source and target form, source filter
 * <li>Field Mappings i.e. mappings of individual source field to target fields
 * <li>Key Mappings (Lookup Criteria)
 * <li>Delete Criteria
 * <li>Variable Mappings
 * </ul>
 */
public class DataMappingDefinition extends BaseItem
        implements TreeDataModel<DataMappingDefinition>, Identifiable, ValidationNode, Referenceable {

    /**
     * Regular expression for an underscore followed by exactly three digits. It is matched against
     * the last four characters of an identifier, the suffix that makeUniqueIdentifier appends and
     * that isIdentifierDistinct looks for.
     */
    private static String suffixPattern = "_\\d\\d\\d";

    /**
     * toLabel and fromLabel convert by ordinal position into optionLabels, so the constants here
     * and the labels below must stay in the same order and have the same count.
     */
    public enum BusinessHoursRestriction {
        NONE,
        MIGRATE_OUT_OF_HOURS_ONLY
    }

    /**
     * Display labels parallel to BusinessHoursRestriction: index i is the label of values()[i], so
     * NONE is index 0 and MIGRATE_OUT_OF_HOURS_ONLY is index 1.
     */
    public static final String optionLabels[] = {
            "None",
            "Migrate Out Of Hours Only"
    };

    /**
     * Attachment option codes. setAttachmentsOption clamps any int into the range 0..2. ATTACH_SET
     * takes its fields from attachmentSet, and ATTACH_ALL asks the source session for every
     * attachment field of the source form.
     */
    public static final int ATTACH_NONE = 0;
    public static final int ATTACH_SET = 1;
    public static final int ATTACH_ALL = 2;

    private final Project project;

    /**
     * Source form name, null until set or loaded. setSourceForm passes it on to fieldMappings, but
     * loadXml assigns it directly.
     */
    private String sourceForm = null;

    private String targetForm = null;

    /**
     * Bindable identifier. Values are meant to go through setIdentifier, which makes them unique
     * within the project before storing them.
     */
    private final StringProperty identifier = new SimpleStringProperty(this, "identifier");

    /**
     * Raw source filter text, with null meaning no filter. It is parsed into a Qualifier on demand
     * for variable lookups, renames and references, and validate checks it through the source
     * server.
     */
    private String sourceQualification;

    /**
     * Created lazily by getInclusionFilter. validate and getInclusionSourceDmd read this field
     * directly, so they see null until a getter or loadXml has created it.
     */
    private ValueSetInclusionFilter inclusionFilter;

    private final SimpleStringProperty notes = new SimpleStringProperty();

    /**
     * Created lazily by getKeyMapping, or replaced with a fresh instance when loadXml finds a
     * KeyMapping element.
     */
    private KeyMapping keyMapping;

    /**
     * Created lazily by getDeleteOptions, or replaced when loadXml finds a DeleteOption element.
     */
    private DeleteOption deleteOptions;

    /**
     * Backing list of lookup queries. It is shown to callers only as a read-only view, and changes
     * go through add, replace and remove, which keep identifiers distinct.
     */
    private final ObservableList<LookupQuery> lookupQueries = FXCollections.observableArrayList();

    private BusinessHoursRestriction businessHoursOption = BusinessHoursRestriction.NONE;

    /**
     * Null means not chosen yet. getUpdateOption fills in a server default on first read, and
     * appendXml writes the value only once it is non-null.
     */
    private AppSettings.UpdateOption updateOption = null;

    /**
     * Null until getCreateOption computes a default or setCreateOption stores a parsed value;
     * appendXml skips it while null.
     */
    private AppSettings.CreateOption createOption = null;

    /**
     * Null until first read or set. getMigrateOption needs it, because the server's option values
     * depend on the migration method.
     */
    private MigrationServer.MigrationMethod migrateMethod = null;

    /**
     * Exactly two option slots, indexed 0 and 1. Slot 0 being null is treated as not loaded, and
     * loadXml and setMigrateOption write into the slots in place.
     */
    private final MigrationServer.OptionValue[] migrateOptions = new MigrationServer.OptionValue[2];

    /**
     * Zero means no chunk size. appendXml writes it only when positive, and setMigrationChunkSize
     * turns text it cannot parse into 0.
     */
    private int migrationChunkSize = 0;

    /**
     * Defaults to true. changeListener marks the definition changed whenever this property is
     * invalidated.
     */
    private final SimpleBooleanProperty enabled = new SimpleBooleanProperty(this,"enabled", true);

    private final SimpleIntegerProperty attachmentsOption = new SimpleIntegerProperty(this,"incAttachments", ATTACH_NONE);

    /**
     * Set to true by setDifferences and back to false by clearDifferences, so the UI can tell "no
     * differences found" apart from "not loaded".
     */
    private final SimpleBooleanProperty differencesLoaded = new SimpleBooleanProperty(false);

    private final ObservableList<Difference> differences = FXCollections.observableArrayList();

    /**
     * Bound to the differences list, so it turns true and false as entries are added or cleared.
     */
    private final BooleanBinding differencesPresent = Bindings.isNotEmpty(differences);

    /**
     * Position among the mappings, changed only by setOrder, incrementOrder and decrementOrder;
     * none of them marks the definition changed and appendXml does not write it.
     */
    private int order = 0;

    /**
     * Assigned in both constructors, so it is never null once construction finishes.
     */
    private final MappingDefinition fieldMappings;

    private final ProjectVariables variables;

    private final AttachmentSet attachmentSet;

    /**
     * Local edit flag set by setChanged and cleared by afterLoad. isConfigured treats true as
     * configured, and setMigrateOption passes it to the project's default-option lookup.
     */
    private boolean changed = false;

    /**
     * Whether the target form uses a scripted import set. It is computed by the form-aware
     * constructor and again in loadXml, where it overrides the saved migration method.
     */
    private boolean importSetScripted = false;

    /**
     * Shared listener that calls setChanged on any invalidation of enabled or attachmentsOption,
     * including changes made directly through their exposed properties.
     */
    private final InvalidationListener changeListener = (InvalidationListener) (Observable observable) -> setChanged();

    /**
     * Used when forms are not yet known, for example before loadXml. importSetScripted stays false
     * here until loadXml recomputes it from the loaded target form.
     */
    public DataMappingDefinition(Project project) {
        variables = new ProjectVariables(this);
        attachmentSet = new AttachmentSet(this, false);
        fieldMappings = new MappingDefinition(project);
        fieldMappings.setDataMappingDefinition(this);
        this.project = project;
        // Registers the field mappings as an observer of this definition's variables.
        variables.addObserver(fieldMappings);
        addChangeListeners();
    }
    
    /**
     * setSourceForm and setTargetForm run before fieldMappings is assigned, so their null check
     * skips it, and the field mappings get src and tgt through their own constructor instead.
     * setIdentifier needs project to be set first, because it checks uniqueness against
     * project.getSettings(), and it may store uniqueIdentifier with a "_NNN" suffix added.
     */
    public DataMappingDefinition(Project project, String src, String tgt, String uniqueIdentifier) {
        this.variables = new ProjectVariables(this);
        this.attachmentSet = new AttachmentSet(this, false);
        this.project = project;
        this.setSourceForm(src);
        this.setTargetForm(tgt);
        this.setIdentifier(uniqueIdentifier);
        this.fieldMappings = new MappingDefinition(project, src, tgt);
        fieldMappings.setDataMappingDefinition(this);
        variables.addObserver(fieldMappings);
        // Depends on both the target server type and the target form name, so it is computed only
        // after tgt is known.
        importSetScripted = MigrationServer.isImportSetScripted(project.getSettings().getTarget().getServerType(), tgt);
        addChangeListeners();
    }

    /**
     * Only enabled and attachmentsOption get the listener. The other fields are plain values or
     * properties whose setters call setChanged themselves.
     */
    private void addChangeListeners() {
        enabled.addListener(changeListener);
        attachmentsOption.addListener(changeListener);
    }

    /**
     * Maps by ordinal, for example MIGRATE_OUT_OF_HOURS_ONLY (ordinal 1) gives "Migrate Out Of
     * Hours Only". A null restriction gives null.
     */
    public static String toLabel(BusinessHoursRestriction restriction) {
        if (restriction == null) {
            return null;
        }
        return optionLabels[restriction.ordinal()];
    }

    /**
     * Accepts either a display label or an enum constant name; appendXml writes name(), so saved
     * files arrive here as, for example, "MIGRATE_OUT_OF_HOURS_ONLY", which fails the label loop
     * and is then matched by valueOf. Any other text, including the empty string, returns null.
     */
    public static BusinessHoursRestriction fromLabel(String label) {
        if (label == null) {
            return null;
        }
        for (int i = 0; i < optionLabels.length; i++) {
            if (optionLabels[i].equals(label)) {
                return BusinessHoursRestriction.values()[i];
            }
        }
        try {
            return BusinessHoursRestriction.valueOf(label);
        } catch (Exception ignored) {
            return null;
        }

    }

    /**
     * Builds a new read-only list on each call, so callers cannot change the shared optionLabels
     * array through it.
     */
    public static ObservableList<String> getOptionLabels() {
        return FXCollections.unmodifiableObservableList(FXCollections.observableArrayList(optionLabels));
    }

    public String getSourceForm() {
        return sourceForm;
    }

    public String getTargetForm() {
        return targetForm;
    }

    public String getIdentifier() {
        return identifier.getValue();
    }

    public String getSourceQualification() {
        return sourceQualification;
    }

    public ValueSetInclusionFilter getInclusionFilter() {
        if (inclusionFilter == null) {
            inclusionFilter = new ValueSetInclusionFilter(this);
        }
        return inclusionFilter;
    }

    /**
     * A read-only view over the live list: callers see later additions and removals, but cannot
     * make their own.
     */
    public ObservableList<LookupQuery> getLookupQueries() {
        return FXCollections.unmodifiableObservableList(lookupQueries);

    }

    /**
     * Linear search that skips queries with a null identifier. Because String.equals(null) is
     * false, a null argument never matches.
     */
    public LookupQuery findLookupQuery(String identifier) {
        for (LookupQuery query : lookupQueries) {
            if (query.getIdentifier() == null) {
                continue;
            }
            if (query.getIdentifier().equals(identifier)) {
                return query;
            }
        }
        return null;
    }

    public String getNotes() {
        return notes.getValue();
    }

    public SimpleStringProperty notesProperty() {
        return notes;
    }

    public BusinessHoursRestriction getBusinessHoursOption() {
        return businessHoursOption;
    }

    /**
     * The default depends on the target server type and targetForm at the time of the first call.
     * It is then cached, and setTargetForm does not reset it.
     */
    public AppSettings.UpdateOption getUpdateOption() {
        if (updateOption == null) {
            updateOption = MigrationServer.getDefaultUpdateOption(project.getSettings().getTarget().getServerType(), targetForm);
        }
        return updateOption;
    }

    /**
     * Same lazy defaulting as getUpdateOption, keyed by target server type and target form.
     */
    public AppSettings.CreateOption getCreateOption() {
        if (createOption == null) {
            createOption = MigrationServer.getDefaultCreateOption(
                    project.getSettings().getTarget().getServerType(),
                    targetForm);
        }
        return createOption;
    }

    /**
     * Lazily defaulted from the target server type and form. getMigrateOption and setMigrateOption
     * both rely on this value.
     */
    public MigrationServer.MigrationMethod getMigrateMethod() {
        if (migrateMethod == null) {
            migrateMethod = MigrationServer.getDefaultMigrationMethod(project.getSettings().getTarget().getServerType(),
                    targetForm);
        }
        return migrateMethod;
    }

    /**
     * Calls getMigrateOption(0) only to trigger loading of both slots, then returns a copy so
     * callers cannot change the internal array.
     */
    public MigrationServer.OptionValue[] getMigrateOptionArray() {
        getMigrateOption(0);
        return migrateOptions.clone();
    }

    /**
     * Get one of the array of migration options, loading all of them on first use.
     */
    public MigrationServer.OptionValue getMigrateOption(int optionIdentifier) {
        // On first use both slots are filled from the target server using the current migration
        // method. If any lookup throws, NONE is returned for this call and the loop stops, leaving
        // the remaining slots as they were.
        if (migrateOptions[0] == null) {
            for (int i = 0; i < 2; i++) {
                try {
                    migrateOptions[i] = project.getTargetServer().getOptionValue(i, getMigrateMethod(),
                            false, importSetScripted);
                } catch (Exception e) {
                    return MigrationServer.OptionValue.NONE;
                }
            }
        }
        // optionIdentifier must be 0 or 1; any other index throws ArrayIndexOutOfBoundsException.
        return migrateOptions[optionIdentifier];
    }

    public int getMigrationChunkSize() {
        return migrationChunkSize;
    }

    /**
     * Falls back to the raw sourceForm name when the form cannot be found in the source session,
     * since findSourceForm returns null on any failure.
     */
    public String getSourceDisplayName() {
        if (findSourceForm() == null)
            return sourceForm;
        else
            return findSourceForm().toString();
    }

    /**
     * Same fallback as getSourceDisplayName, but resolved against the target session.
     */
    public String getTargetDisplayName() {
        if (findTargetForm() == null)
            return targetForm;
        else
            return findTargetForm().toString();
    }

    public KeyMapping getKeyMapping() {
        if (keyMapping == null) {
            keyMapping = new KeyMapping(this);
        }
        return keyMapping;
    }

    public void setKeyMapping(KeyMapping keyMapping) {
        this.keyMapping = keyMapping;
    }

    public DeleteOption getDeleteOptions() {
        if (deleteOptions == null) {
            deleteOptions = new DeleteOption(this);
        }
        return deleteOptions;
    }

    /**
     * Any exception from the session or the lookup is turned into null, so callers cannot tell "no
     * session" apart from "unknown form".
     */
    public Form findSourceForm() {
        try {
            return project.getSourceSession().findForm(sourceForm);
        } catch (Exception ex) {
            return null;
        }
    }

    public Form findTargetForm() {
        try {
            return project.getTargetSession().findForm(targetForm);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Union of the source field names this mapping reads: fields used by field mappings, key
     * fields, value set lookup fields, and attachment fields chosen by the attachments option. The
     * Set removes duplicates.
     */
    public Set<String> getMappedFields() {
        Set<String> mappedFields = new HashSet<>();
        mappedFields.addAll(FieldMapping.collectFields(fieldMappings.getMappings()));
        //Add in key fields
        mappedFields.addAll(getKeyMapping().getRequiredFields());
        //Add in value set look up fields
        mappedFields.addAll(project.getSettings().getValueSetFields(this));
        // ATTACH_NONE has no case, so no attachment fields are added. A failure to list fields
        // under ATTACH_ALL is logged, and the fields collected so far are still returned.
        switch (getAttachmentsOption()) {
            case ATTACH_SET:
                mappedFields.addAll(attachmentSet.getAttachmentFields());
                break;
            case ATTACH_ALL:
                try {
                    List<String> l = project.getSourceSession().getFieldNames(sourceForm, 
                            null, "Attachment", false, null, null);                 
                    mappedFields.addAll(l);
                } catch (Exception ex) {
                    getLog().logException(ex);
                }
                break;
        }           
        return mappedFields;
    }

    public int getOrder() {
        return order;
    }

    public boolean isEnabled() {
        return enabled.getValue();
    }

    public int getAttachmentsOption() {
        return attachmentsOption.getValue();
    }

    /**
     * Writes and marks the definition changed only when the value actually differs from the
     * current one.
     */
    public void setEnabled(boolean isEnabled) {
        if (isEnabled() != isEnabled) {
            enabled.setValue(isEnabled);
            setChanged();
        }
    }

    /**
     * Clamps out-of-range codes, for example 5 becomes ATTACH_ALL (2) and -1 becomes ATTACH_NONE
     * (0), and then marks changed only on a real change.
     */
    public void setAttachmentsOption(int attachOption) {
        if (attachOption < ATTACH_NONE)
            attachOption = ATTACH_NONE;
        if (attachOption > ATTACH_ALL)
            attachOption = ATTACH_ALL;
        if (getAttachmentsOption() != attachOption) {
            attachmentsOption.setValue(attachOption);
            setChanged();
        }
    }

    public AttachmentSet getAttachmentSet() {
        return attachmentSet;
    }

    /**
     * Returns a new snapshot property on each call; it does not follow later form or name changes.
     */
    public Property targetDisplayNameProperty() {
        return new SimpleStringProperty(getTargetDisplayName());
    }

    public Property identifierProperty() {
        return identifier;
    }

    /**
     * New snapshot on each call, holding the display name as it is now.
     */
    public Property sourceDisplayNameProperty() {
        return new SimpleStringProperty(getSourceDisplayName());
    }

    /**
     * Snapshot of order; it does not follow later incrementOrder or decrementOrder calls.
     */
    public Property orderProperty() {
        return new SimpleIntegerProperty(order);
    }

    public BooleanProperty enabledProperty() {
        return enabled;
    }

    public IntegerProperty attachmentsOptionProperty() {
        return attachmentsOption;
    }

    public Property differencesLoadedProperty() {
        return differencesLoaded;
    }

    public BooleanBinding hasDifferencesBinding() {
        return differencesPresent;
    }

    public MappingDefinition getFieldMappings() {
        return fieldMappings;
    }

    public Project getProject() {
        return project;
    }

    /**
     * No bounds check, so order can drop below zero through decrementOrder.
     */
    public void incrementOrder() {
        this.order += 1;
    }

    public void decrementOrder() {
        this.order -= 1;
    }

    /**
     * Writes one DataMappingsDefinition element with the id, enabled and attachmentsOption
     * attributes, then adds optional children only when their values are set. Lazily defaulted
     * options are therefore persisted only once they have been read or set. Key mapping, delete
     * options and the inclusion filter are created by their getters if needed, so they are always
     * written. loadXml reads back the same element and attribute names.
     */
    @Override
    public Element appendXml(Document doc, Element parent) {
        Element dmd = doc.createElement("DataMappingsDefinition");

        dmd.setAttribute("id", getIdentifier());
        // Written as "Yes" or "No", the two values loadXml recognises for this attribute.
        dmd.setAttribute("enabled", (isEnabled() ? "Yes" : "No"));
        dmd.setAttribute("attachmentsOption", Integer.toString(getAttachmentsOption()));
        parent.appendChild(dmd);

        if (targetForm != null) {
            Element tgtForm = doc.createElement("TargetForm");
            tgtForm.appendChild(doc.createTextNode(targetForm));
            dmd.appendChild(tgtForm);
        }

        if (sourceForm != null) {
            Element srcForm = doc.createElement("SourceForm");
            srcForm.appendChild(doc.createTextNode(sourceForm));
            dmd.appendChild(srcForm);
        }

        if (sourceQualification != null) {
            Element srcQuery = doc.createElement("SourceQuery");
            srcQuery.appendChild(doc.createTextNode(sourceQualification));
            dmd.appendChild(srcQuery);
        }

        // Notes are omitted when null or empty, so a reload leaves notes untouched in that case.
        if (getNotes() != null && !getNotes().isEmpty()) {
            Element eNotes = doc.createElement("Notes");
            eNotes.appendChild(doc.createTextNode(getNotes()));
            dmd.appendChild(eNotes);
        }

        // Writes the enum constant name, which fromLabel accepts through its valueOf fallback.
        if (businessHoursOption != null) {
            Element businessHrsOpt = doc.createElement("BusinessHoursOption");
            businessHrsOpt.appendChild(doc.createTextNode(businessHoursOption.name()));
            dmd.appendChild(businessHrsOpt);
        }

        if (createOption != null) {
            Element element = doc.createElement("CreateOption");
            element.appendChild(doc.createTextNode(createOption.name()));
            dmd.appendChild(element);
        }

        if (updateOption != null) {
            Element element = doc.createElement("UpdateOption");
            element.appendChild(doc.createTextNode(updateOption.name()));
            dmd.appendChild(element);
        }

        if (migrateMethod != null) {
            Element element = doc.createElement("MigrateMethod");
            element.appendChild(doc.createTextNode(migrateMethod.name()));
            dmd.appendChild(element);
        }

        if (migrateOptions != null) {
            Element element = doc.createElement("MigrateOptions");
            element.appendChild(doc.createTextNode(AppSettings.formatMigrateOptions(migrateOptions)));
            dmd.appendChild(element);
        }

        // A chunk size of 0 means unset and is not written, so it reloads as 0.
        if (migrationChunkSize > 0) {
            Element element = doc.createElement("MigrationChunkSize");
            element.appendChild(doc.createTextNode(Integer.toString(migrationChunkSize)));
            dmd.appendChild(element);
        }

        // The attachment set is written only under ATTACH_SET; under the other options its
        // contents are not saved.
        if (getAttachmentsOption() == ATTACH_SET) {
            dmd.appendChild(attachmentSet.appendXml(doc, parent));
        }

        // Each lookup query appends its own element under dmd.
        for (LookupQuery query : lookupQueries) {
            query.appendXml(doc, dmd);
        }

        dmd.appendChild(getKeyMapping().appendXml(doc, parent));
        dmd.appendChild(getDeleteOptions().appendXml(doc, parent));
        dmd.appendChild(getInclusionFilter().appendXml(doc, parent));
        if (fieldMappings != null) {
            fieldMappings.appendXml(doc, dmd);
        }

        // The variable list is written only when at least one variable exists.
        if (variables.getVariableCount() > 0) {
            variables.appendXml(doc, dmd);
        }

        return dmd;
    }

    /**
     * Resets the form names and qualification, reads the attributes, and then walks the direct
     * children. KeyMapping, DeleteOption and ValueSetInclusionFilter elements are only remembered
     * during the walk and loaded after it, and the migration method and options are resolved once
     * importSetScripted is known for the loaded target form.
     */
    @Override
    public void loadXml(Document doc, Element root) {

        // Cleared so that values from an earlier state do not survive when the element lacks them.
        this.sourceForm = null;
        this.targetForm = null;
        this.sourceQualification = null;

        Element keyMappingElement = null;
        Element deleteOptionsElement = null;
        Element sourceInclusionFilterElement = null;
        NodeList nl = root.getChildNodes();

        // DOM getAttribute returns an empty string for a missing attribute, so the empty check
        // skips absent ids. setIdentifier may add a "_NNN" suffix if another mapping already uses
        // the id.
        String id = root.getAttribute("id");
        if (id != null && !id.isEmpty())
            this.setIdentifier(id);

        // Any value other than Yes or No, including the empty string of a missing attribute,
        // leaves enabled unchanged.
        String strEnabled = root.getAttribute("enabled");
        if (strEnabled != null) {
            if (strEnabled.equalsIgnoreCase("No")) {
                setEnabled(false);
            } else if (strEnabled.equalsIgnoreCase("Yes")) {
                setEnabled(true);
            }
        }

        // A Yes/No includeAttachments attribute maps to ATTACH_ALL or ATTACH_NONE. A non-empty
        // attachmentsOption attribute is read afterwards and overrides it.
        String strIncAttach = root.getAttribute("includeAttachments");
        String migrateOptionValues = null;
        String migrateMethodValue = null;
        if (strIncAttach != null) {
            if (strIncAttach.equalsIgnoreCase("No")) {
                setAttachmentsOption(ATTACH_NONE);
            } else if (strIncAttach.equalsIgnoreCase("Yes")) {
                setAttachmentsOption(ATTACH_ALL);
            }
        }

        // Text that cannot be parsed falls back to ATTACH_NONE, and numbers outside the range are
        // clamped by the setter, for example "7" becomes ATTACH_ALL.
        String strAttachOption = root.getAttribute("attachmentsOption");
        if (strAttachOption != null && !strAttachOption.isEmpty()) {
            int attachOption = ATTACH_NONE;
            try {
                attachOption = Integer.parseInt(strAttachOption);
            } catch (NumberFormatException nfEx) {
            }
            setAttachmentsOption(attachOption);
        }

        // Only direct children are examined. Text and whitespace nodes have names such as "#text"
        // that match no case and are ignored.
        for (int i = 0; i < nl.getLength(); i++) {
            String textContent = nl.item(i).getTextContent();
            switch (nl.item(i).getNodeName()) {
                // Assigned directly rather than through setSourceForm, so fieldMappings receives
                // the name only in the FieldMappingsDefinition case. SourceForm must therefore
                // come before that element, which is the order appendXml writes.
                case "SourceForm":
                    if (textContent != null && !textContent.isEmpty()) {
                        this.sourceForm = textContent;
                    }
                    break;
                // Also a direct assignment; TargetForm must come before FieldMappingsDefinition
                // for the field mappings to see it.
                case "TargetForm":
                    if (textContent != null && !textContent.isEmpty()) {
                        this.targetForm = textContent;
                    }
                    break;
                case "SourceQuery":
                    if (textContent != null && !textContent.isEmpty())
                        this.setSourceQualification(textContent);
                    break;
                // fromLabel accepts either a label or an enum name. Unrecognised text becomes
                // null, and that null is then stored as the restriction.
                case "BusinessHoursOption":
                    if (textContent != null && !textContent.isEmpty())
                        this.setBusinessHoursOption(fromLabel(textContent));
                    break;
                case "UpdateOption":
                    if (textContent != null && !textContent.isEmpty())
                        this.setUpdateOption(textContent);
                    break;
                case "CreateOption":
                    if (textContent != null && !textContent.isEmpty())
                        this.setCreateOption(textContent);
                    break;
                // Only remembered here; the method is applied after the loop, once
                // importSetScripted is known.
                case "MigrateMethod":
                    if (textContent != null && !textContent.isEmpty())
                        migrateMethodValue = textContent;
                    break;
                // Raw option text is held until after the loop, where the migration method
                // resolution may overwrite it.
                case "MigrateOptions":
                    if (textContent != null && !textContent.isEmpty())
                        migrateOptionValues = textContent;
                    break;
                case "MigrationChunkSize":
                    if (textContent != null && !textContent.isEmpty())
                        this.setMigrationChunkSize(textContent);
                    break;
                // A fresh KeyMapping replaces any existing one, so settings loaded earlier do not
                // leak into the deferred load.
                case "KeyMapping":
                    keyMappingElement = (Element) nl.item(i);
                    this.keyMapping = new KeyMapping(this);
                    // Defer evaluation until all field mappings are loaded
                    break;
                case "DeleteOption":
                    deleteOptionsElement = (Element) nl.item(i);
                    this.deleteOptions = new DeleteOption(this);
                    // Defer evaluation until all field mappings are loaded
                    break;
                case "ValueSetInclusionFilter":
                    sourceInclusionFilterElement = (Element) nl.item(i);
                    this.inclusionFilter = new ValueSetInclusionFilter(this);
                    // Defer evaluation until all field mappings are loaded
                    break;
                // Each query is loaded and then added. A duplicate identifier makes addLookupQuery
                // throw, and that query is logged and skipped instead of aborting the whole load.
                case "LookupQuery":
                    Element queryElement = (Element) nl.item(i);
                    LookupQuery query = new LookupQuery(this);
                    query.loadXml(doc, queryElement);
                    try {
                        this.addLookupQuery(query);
                    } catch (Exception ex) {
                        project.getLog().logMessage(String.format("Cannot add Lookup Query [%s]\n%s",
                                query.getIdentifier(), ex.getMessage()), Logger.LogLevel.NONE);
                    }
                    break;
                // Pushes the form names read so far into the field mappings before they load, so
                // that field references resolve against the right forms.
                case "FieldMappingsDefinition":
                    Element fieldMappingsElement = (Element) nl.item(i);
                    fieldMappings.setSourceForm(this.sourceForm);
                    fieldMappings.setTargetForm(this.targetForm);

                    fieldMappings.loadXml(doc, fieldMappingsElement);
                    break;
                // Applied even when the text is empty, in which case notes become the empty
                // string.
                case "Notes":
                    setNotes(textContent);
                    break;
                case "VariableList":
                    Element variableListElement = (Element) nl.item(i);
                    variables.loadXml(doc, variableListElement);
                    break;
                // Only an attachment set whose Type attribute is "Source" is loaded. A missing
                // attribute reads as the empty string and is skipped.
                case "AttachmentSet":
                    Element attachmentElement = (Element) nl.item(i);                    
                    if (attachmentElement.getAttribute("Type").equals("Source")) {
                        attachmentSet.loadXml(doc, attachmentElement);
                    }
                    break;
            }
        }
        // Loaded after the child walk, when field mappings and variables are already present.
        if (keyMappingElement != null) {
            project.getLog().logMessage("Load Key Mapping", Logger.LogLevel.DETAIL);
            getKeyMapping().loadXml(doc, keyMappingElement);
        }

        if (deleteOptionsElement != null) {
            project.getLog().logMessage("Load Delete Options", Logger.LogLevel.DETAIL);
            getDeleteOptions().loadXml(doc, deleteOptionsElement);
        }

        // When the target form uses a scripted import set, the method is forced to
        // IMPORT_SET_SCRIPTED with options "No,No", whatever was saved. Otherwise a saved
        // IMPORT_SET gets options "Yes,No", and IMPORT_SET_NO_BR becomes
        // IMPORT_SET_WITH_FIELD_MAPPINGS with "No,No". Any exception in this block is swallowed,
        // so the remaining loading still runs.
        try {
            importSetScripted = MigrationServer.isImportSetScripted(project.getSettings().getTarget().getServerType(), targetForm);

            if (importSetScripted) {
                migrateMethodValue = MigrationServer.MigrationMethod.IMPORT_SET_SCRIPTED.name();
                migrateOptionValues = "No,No";
            } else if (migrateMethodValue != null) {
                if (migrateMethodValue.equals("IMPORT_SET")) {
                    if (importSetScripted)
                        migrateMethodValue = MigrationServer.MigrationMethod.IMPORT_SET_WITH_FIELD_MAPPINGS.name();
                    migrateOptionValues = "Yes,No";
                } else if (migrateMethodValue.equals("IMPORT_SET_NO_BR")) {
                    migrateMethodValue = MigrationServer.MigrationMethod.IMPORT_SET_WITH_FIELD_MAPPINGS.name();
                    migrateOptionValues = "No,No";
                }
            }

            // A null or unrecognised method name falls back to the target server's default method.
            setMigrateMethod(migrateMethodValue);
            // Writes the option text into the two migrateOptions slots in place, using the method
            // that was just resolved.
            AppSettings.applyMigrateOptionValues(project, this.migrateMethod, this.migrateOptions, migrateOptionValues, true);
        } catch (Exception nfEx) {
        }

        // Loaded last, after the field mappings and migration settings are in place.
        if (sourceInclusionFilterElement != null) {
            project.getLog().logMessage("Load Source Inclusion Filter", Logger.LogLevel.DETAIL);
            getInclusionFilter().loadXml(doc, sourceInclusionFilterElement);
        }

        // Clears the inherited change state so loading does not count as an edit. The local
        // changed flag set by the setters above stays true until afterLoad resets it.
        clearChanged();
    }

    /**
     * Appends log entries and returns false if this call added any, found by comparing the list
     * size before and after. Warnings count too: an empty target form adds an error and a warning,
     * the size grows by 2, and the result is false. Field mappings are checked only when a target
     * form is set.
     */
    @Override
    public boolean collectErrors(List<LogEntry> errorList, String source) {
        int ec = errorList.size();

        if (this.targetForm == null || this.targetForm.isEmpty()) {
            errorList.add(new LogEntry(String.format("%s: [DMD]: %s ", source, project.getTargetName("Target [#Form#] is empty")), Logger.LogLevel.ERROR));
            errorList.add(new LogEntry(String.format("%s: [DMD]: %s ", source, project.getTargetName("Unable to validate [#Field#] mappings")), Logger.LogLevel.WARNING));
        } else {
            if (this.sourceForm == null || this.sourceForm.isEmpty()) {
                errorList.add(new LogEntry(String.format("%s: [DMD] %s : %s ", source, sourceForm, project.getSourceName("Source [#Form#] is empty")), Logger.LogLevel.ERROR));
                errorList.add(new LogEntry(String.format("%s: [DMD] %s : %s ", source, sourceForm, project.getSourceName("Unable to validate source [#Field#] references")), Logger.LogLevel.WARNING));
            }
            // Validate field mappings
            if (fieldMappings != null) {
                fieldMappings.collectErrors(errorList, String.format("%s: [DMD] %s ", source, targetForm));
            }
        }
        if (getIdentifier() == null || getIdentifier().isEmpty()) {
            errorList.add(new LogEntry(String.format("%s: [DMD]: %s ", source, project.getTargetName("Identifier is empty")), Logger.LogLevel.ERROR));
        } else if (!isUniqueIdentifier(getIdentifier())) {
            errorList.add(new LogEntry(String.format("%s: [DMD]: %s ", source, project.getTargetName("Identifier is not unique in this project")), Logger.LogLevel.ERROR));
        }
        if (errorList.size() > ec) {
            return false;
        }
        return true;
    }

    /**
     * Throws when a restriction other than NONE is set but the project defines no business hours.
     * validate reports the same condition as a failure instead.
     */
    public void validateBusinessHours() throws Exception {
        if (this.businessHoursOption != BusinessHoursRestriction.NONE &&
                project.getSettings().getBusinessHours().size() == 0) {
            throw new Exception("A Business Hours Restriction has been defined for this mapping, but Business Hours are not defined at the project level");
        }
    }

    @Override
    public String toString() {
        return getIdentifier();
    }

    /**
     * Returns null, so this node has no children in the tree.
     */
    @Override
    public ObservableList getChildren() {
        return null;
    }

    /**
     * Clears the change state and then forwards afterLoad to every owned part, creating any lazy
     * part that does not exist yet. The local flag is reset again at the end, so it is false once
     * the part calls return.
     */
    @Override
    public void afterLoad() {
        clearChanged();
        fieldMappings.afterLoad();
        getKeyMapping().afterLoad();
        getDeleteOptions().afterLoad();
        getInclusionFilter().afterLoad();
        variables.afterLoad();
        attachmentSet.afterLoad();
        changed = false;
    }

    /**
     * Three labelled lines; a fourth "<Disabled>" line is added only when the mapping is disabled.
     */
    @Override
    public String describe() {
        return String.format("Identifier: %s%n"
                + "Target:     %s%n"
                + "Source:     %s"
                + "%s", getIdentifier(), getTargetDisplayName(), getSourceDisplayName(), (isEnabled() ? "" : "\n<Disabled>"));
    }

    /**
     * Name and visible Label of the resolved target form, or fixed text when the form cannot be
     * found.
     */
    public String getTargetFormSummary() {
        Form targetFormObj = findTargetForm();
        if (targetFormObj != null) {
            return String.format("Name: %s\nLabel: %s", targetFormObj.getName(), targetFormObj.getVisibleAttribute("Label", true));
        } else {
            return "Target Form Not found!";
        }
    }

    public String getSourceFormSummary() {
        Form sourceFormObj = findSourceForm();
        if (sourceFormObj != null) {
            return String.format("Name: %s\nLabel: %s", sourceFormObj.getName(), sourceFormObj.getVisibleAttribute("Label", true));
        } else {
            return "Source Form Not found!";
        }
    }

    /**
     * Besides the inherited change state, sets the local flag that isConfigured and
     * setMigrateOption read.
     */
    @Override
    public void setChanged() {
        super.setChanged();
        changed = true;
    }

    /**
     * Configured if locally changed or if any owned part reports configured, checked in this order
     * and stopping at the first true.
     */
    @Override
    public boolean isConfigured() {
        if (changed)
            return true;
        if (getKeyMapping().isConfigured())
            return true;
        if (getDeleteOptions().isConfigured())
            return true;
        if (getInclusionFilter().isConfigured())
            return true;
        if (variables.isConfigured())
            return true;
        if (attachmentSet.isConfigured())
            return true;
        return fieldMappings == null ? false : fieldMappings.isConfigured();
    }

    public KeyMapping.KeyType getKeyMappingMode() {
        return getKeyMapping().getKeyType();
    }

    /**
     * Each side is passed through AppConstants.substringFrom with 40. Display names are used when
     * useLabels is true and raw form names otherwise, giving for example "Src -> Tgt".
     */
    public String getLabel(boolean useLabels) {
        if (useLabels)
            return String.format("%s -> %s", AppConstants.substringFrom(getSourceDisplayName(), 40),
                    AppConstants.substringFrom(getTargetDisplayName(), 40));
        else
            return String.format("%s -> %s", AppConstants.substringFrom(getSourceForm(), 40),
                    AppConstants.substringFrom(getTargetForm(), 40));
    }

    public String getDisplayLabel() {
        return getLabel(true);
    }

    /**
     * Lists where the variable is used, as readable strings, searching only the source
     * qualification, the delete options and the inclusion filter. A qualification that cannot be
     * parsed is skipped without an entry.
     */
    public List<String> getVariableReferences(String variableIdentifier) {
        List<String> result = new ArrayList<>();
        if (sourceQualification != null) {
            try {
                Qualifier qual = new Qualifier(Fragment.Purpose.SOURCE_FILTER, sourceQualification);
                if (qual.usesVariable(variableIdentifier)) {
                    result.add(String.format("[%s] Source Filter Qualification", this.getDisplayLabel()));
                }
            } catch (Exception ex) {
            }
        }
        result.addAll(getDeleteOptions().getVariableReferences(variableIdentifier));
        result.addAll(getInclusionFilter().getVariableReferences(variableIdentifier));
        return result;
    }

    /**
     * Checks only the source qualification; a null qualification or a parse failure gives false.
     */
    public boolean isVariableUsed(String variableIdentifier) {
        if (sourceQualification != null) {
            try {
                Qualifier qual = new Qualifier(Fragment.Purpose.SOURCE_FILTER, sourceQualification);
                return qual.usesVariable(variableIdentifier);
            } catch (Exception ex) {
            }
        }
        return false;
    }

    /**
     * Renames the identifier in the source qualification (rewriting its text from the Qualifier),
     * the delete options, the inclusion filter, the field mappings and every lookup query, and
     * returns the total count. Each of the first three marks changed and sends a QUAL_CHANGE event
     * when it changed something, and their exceptions are swallowed so the remaining parts still
     * run.
     */
    @Override
    public int renameIdentifier(String oldIdentifier, String newIdentifier) {
        int totalChangeCount = 0;
        if (sourceQualification != null) {
            try {
                Qualifier qual = new Qualifier(Fragment.Purpose.SOURCE_FILTER, sourceQualification);
                int changeCount = qual.renameIdentifier(oldIdentifier, newIdentifier);
                if (changeCount > 0) {
                    this.sourceQualification = qual.toString();
                    setChanged();
                    notifyObservers(new ChangeEvent(this, ChangeEvent.ChangeKind.QUAL_CHANGE));
                    totalChangeCount += changeCount;
                }
            } catch (Exception ex) {
            }
        }
            try {
                int changeCount = getDeleteOptions().renameIdentifier(oldIdentifier, newIdentifier);
                if (changeCount > 0) {
                    setChanged();
                    notifyObservers(new ChangeEvent(this, ChangeEvent.ChangeKind.QUAL_CHANGE));
                    totalChangeCount += changeCount;
                }
            } catch (Exception ex) {
            }
            try {
                int changeCount = getInclusionFilter().renameIdentifier(oldIdentifier, newIdentifier);
                if (changeCount > 0) {
                    setChanged();
                    notifyObservers(new ChangeEvent(this, ChangeEvent.ChangeKind.QUAL_CHANGE));
                    totalChangeCount += changeCount;
                }
            } catch (Exception ex) {
            }
        // Exceptions from the field mappings and lookup query renames are not caught here and
        // reach the caller.
        totalChangeCount += fieldMappings.renameIdentifier(oldIdentifier, newIdentifier);

        for (LookupQuery query : lookupQueries) {
            totalChangeCount += query.renameIdentifier(oldIdentifier, newIdentifier);
        }
        return totalChangeCount;
    }

    @Override
    public Logger getLog() {
        return project.getLog();
    }

    /**
     * Delegates to the field mappings, which hold both forms and the existing mappings.
     */
    public int findFieldMatches(int matchType, boolean canOvewrite, boolean includeSystemFields) 
            throws Exception {
        return fieldMappings.findFieldMatches(matchType, canOvewrite, includeSystemFields);
    }

    /**
     * Asks every mapping in the project, this one included, for field names it shares with this
     * mapping. The HashSet removes duplicates, so the returned order is not defined.
     */
    public List<String> getSharedFieldNames() {
        Set<String> set = new HashSet<>();
        for (DataMappingDefinition d : project.getSettings().getFormMappings()) {
            set.addAll(d.getFieldMappings().getSharedFieldNames(this));
        }
        return new ArrayList<>(set);
    }

    /**
     * Rejects a query whose identifier already exists. Because findLookupQuery skips null
     * identifiers, queries with a null identifier are never treated as duplicates.
     */
    public void addLookupQuery(LookupQuery newQuery) throws Exception {
        if (hasLookupQuery(newQuery.getIdentifier())) {
            throw new Exception(String.format("Lookup Query with Identifier '%s' already exists",
                    newQuery.getIdentifier()));
        }
        lookupQueries.add(newQuery);
        setChanged();
    }

    public boolean hasLookupQuery(String identifier) {
        return findLookupQuery(identifier) != null;
    }

    /**
     * identifier names the query being replaced. It throws only when newQuery carries a different
     * identifier that another query already uses: replacing "A" with a query named "B" while "B"
     * exists throws, while replacing "A" with "A" does not. An existing entry is updated in place
     * through copyFrom, and set at the same index fires a list change for observers; if none is
     * found the query is added.
     */
    public void replaceLookupQuery(String identifier, LookupQuery newQuery) throws Exception {
        LookupQuery duplicateQuery = findLookupQuery(newQuery.getIdentifier());

        if (!AppConstants.equalsOrBothEmpty(identifier, newQuery.getIdentifier()) && duplicateQuery != null) {
            throw new Exception(String.format("Lookup Query with Identifier '%s' already exists",
                    newQuery.getIdentifier()));
        }

        LookupQuery oldQry = findLookupQuery(identifier);
        if (oldQry != null) {
            oldQry.copyFrom(newQuery);
            lookupQueries.set(lookupQueries.indexOf(oldQry), oldQry);
        } else {
            addLookupQuery(newQuery);
        }

        setChanged();
    }

    /**
     * Removes the query only if no field mapping refers to it. Otherwise it throws a message
     * listing up to five referring mappings. Returns false when no query has the identifier, and
     * returning right after the removal stops the iteration over the list that was just changed.
     */
    public boolean removeLookupQuery(String identifier) throws Exception {
        for (LookupQuery query : lookupQueries) {
            if (query.getIdentifier() == null)
                continue;
            if (query.getIdentifier().equals(identifier)) {
                List<FieldMapping> referencedMappings = getLookupMappings(query);
                if (referencedMappings.isEmpty()) {
                    lookupQueries.remove(query);
                    setChanged();
                    return true;
                } else {
                    StringBuilder message = new StringBuilder(200);
                    message.append("Lookup Query is Referenced in Field Mappings:\n\n");
                    referencedMappings.stream().limit(5).forEach((m)->{
                        message.append("\t").append(m.toString()).append("\n");
                    });
                    message.append("\nYou must remove these mappings before removing the Lookup Query.");
                    throw new Exception(message.toString());
                }
            }
        }
        return false;
    }
    
    /**
     * Removes every field mapping that uses the lookup query from the field mappings and returns
     * the removed mappings.
     */
    public List<FieldMapping> detachLookupMappings(LookupQuery lookup) {
        List<FieldMapping> mappings = getLookupMappings(lookup);
        
        mappings.stream().forEach((mapping)-> { fieldMappings.removeMapping(mapping);
        });                
        return mappings;
    }

    /**
     * Only mappings of type Lookup are considered, which is what makes the cast to LookupMapping
     * valid.
     */
    public List<FieldMapping> getLookupMappings(LookupQuery lookupQuery) {
        List<FieldMapping> mappings = new ArrayList<>();
        for (FieldMapping fieldMapping : fieldMappings.getMappings()) {
            if (fieldMapping.mappingType == FieldMapping.MappingType.Lookup) {
                if (((LookupMapping) fieldMapping).isLookupQuery(lookupQuery)) {
                    mappings.add(fieldMapping);
                }
            }
        }
        return mappings;
    }

    /**
     * An id counts as available when no mapping has it, or when the mapping that has it is
     * currentDMD itself, so a mapping can keep its own identifier.
     */
    public static boolean isIdentifierAvailable(ProjectModel currentProject, DataMappingDefinition currentDMD, String id) {
        DataMappingDefinition duplicate = currentProject.findMapping(id);
        return duplicate == null || duplicate == currentDMD;
    }

    public boolean isUniqueIdentifier(String id) {
        return isIdentifierAvailable(project.getSettings(), this, id);
    }

    /**
     * Tries numbered suffixes until the id is available. "Orders" when taken becomes "Orders_001";
     * if that is taken too, its "_001" matches suffixPattern and the next try is "Orders_002".
     * "Orders_005" when taken becomes "Orders_006". Ids of four characters or fewer just count up
     * from 1. The loop ends once the suffix reaches 1000 and returns the last candidate whether or
     * not it is free.
     */
    public static String makeUniqueIdentifier(ProjectModel currentProject,
            DataMappingDefinition currentDMD, String id) {
        int suffixInt = 0;
        String prefix = id;
        while (!isIdentifierAvailable(currentProject, currentDMD, id) && suffixInt < 1000) {
            if (id.length() > 4) {
                if (id.substring(id.length() - 4).matches(suffixPattern)) {
                    suffixInt = Integer.parseInt(id.substring(id.length() - 3)) + 1;
                    prefix = id.substring(0, id.length() - 4);
                } else {
                    suffixInt++;
                }
            } else {
                suffixInt++;
            }
            id = String.format("%s_%03d", prefix, suffixInt);
        }
        return id;
    }

    public String makeUniqueIdentifierFor(ProjectModel pd, String id) {
        return makeUniqueIdentifier(pd, this, id);
    }

    /**
     * Not distinct when id equals the form display name or is that name plus a "_NNN" suffix. For
     * form "Orders", "Orders_003" gives false and "Orders_x" gives true; ids shorter than 4
     * characters are true unless they equal the name.
     */
    public static boolean isIdentifierDistinct(String id, String formDisplayName) {
        if (id.equals(formDisplayName))
            return false;
        if (id.length() < 4)
            return true;
        String suffix = id.substring(id.length() - 4);
        String prefix = id.substring(0, id.length() - 4);

        if (prefix.equals(formDisplayName) && suffix.matches(suffixPattern))
            return false;
        return true;
    }

    /**
     * Adds a ProjectRef for every place here that references object, searching field mappings,
     * delete options, key mapping, inclusion filter, the source filter (for variables only) and
     * lookup queries. Returns true if any were added. The non-short-circuit |= runs every part
     * even after a match.
     */
    @Override
    public boolean validate(Referenceable object,
            String sourceDescription,
            List<ProjectRef> references, boolean deepSearch) {

        boolean added = false;
        if (sourceDescription == null)
            sourceDescription = "";

        for (FieldMapping fm : getFieldMappings().getMappings()) {
            // The description is prefixed with "sourceDescription: " only when that is non-empty,
            // for example "Proj: Temporary Variable Mapping [v1]" for a mapping whose target is
            // variable v1.
            added |= fm.validate(object, String.format("%s%s%s Mapping [%s]",
                    sourceDescription,
                    sourceDescription.isEmpty() ? "" : ": ",
                    (fm.getTargetKind() == FieldMapping.TargetType.VARIABLE ? "Temporary Variable" : "Field"),
                    fm.targetField),
                    references, deepSearch);
        }

        added |= getDeleteOptions().validate(object,
                String.format("%s%sDelete Options",
                        sourceDescription,
                        sourceDescription.isEmpty() ? "" : ": "),
                references, deepSearch);

        added |= getKeyMapping().validate(object,
                String.format("%s%sKey Mapping",
                        sourceDescription,
                        sourceDescription.isEmpty() ? "" : ": "),
                references, deepSearch);

        added |= getInclusionFilter().validate(object,
                String.format("%s%sInclusion Filter",
                        sourceDescription,
                        sourceDescription.isEmpty() ? "" : ": "),
                references, deepSearch);

        // Only a variable can be referenced from the source filter text, and a qualification that
        // cannot be parsed adds no reference.
        if (object instanceof ProjectVariables.Variable && sourceQualification != null) {
            try {
                Qualifier qual = new Qualifier(Fragment.Purpose.SOURCE_FILTER, sourceQualification);
                if (qual.usesVariable(((ProjectVariables.Variable) object).getIdentifier())) {
                    references.add(new ProjectRef(this, String.format("%s: Source Filter",
                            sourceDescription)));
                    added = true;
                }
            } catch (Exception ex) {
            }
        }
        for (LookupQuery query : lookupQueries) {
            added |= query.validate(object, String.format("%s%sLookup Query [%s]",
                    sourceDescription,
                    sourceDescription.isEmpty() ? "" : ": ",
                    query.getIdentifier()),
                    references, deepSearch);
        }

        return added;
    }

    /**
     * This definition's own variables serve as its definition for reference and validation
     * purposes.
     */
    @Override
    public ProjectVariables getDefinition() {
        return variables;

    }

    public ProjectVariables getVariables() {
        return getDefinition();
    }

    /**
     * True only when source and target are on the same server and the form names are equal;
     * sourceForm must be non-null here.
     */
    public boolean isSelfMapped() {
        return project.getSettings().sameServer() && sourceForm.equals(targetForm);
    }

    public List<String> getFieldNames() throws Exception {
        return fieldMappings.getFieldNames();
    }

    public List<String> getMappedFieldNames(boolean excludeSystemFields) {
        return  fieldMappings.getMappedFieldNames(excludeSystemFields);        
    }

    /**
     * A disabled mapping returns false without checking anything. It also returns false when the
     * inclusion filter takes its values from a migration whose source form is this mapping's
     * source form. Otherwise the check runs on the field mappings, passing on the mapping the
     * filter draws from, or null.
     */
    public boolean validateSourceMappings(String source, List<LogEntry> warnings) {
        if (!isEnabled())
            return false;

        if (getInclusionFilter().getFilterType() == ValueSetInclusionFilter.FilterType.FROM_MIGRATION &&
                getInclusionFilter().getValueSetMapping().getSourceForm().equals(sourceForm)) {
            return false;
        }
        DataMappingDefinition inclusionDMD = null;
        if (getInclusionFilter().getFilterType() == ValueSetInclusionFilter.FilterType.FROM_MIGRATION) {
            inclusionDMD = getInclusionFilter().getValueSetMapping();
        }
        return fieldMappings.validateSourceMappings(source, inclusionDMD, warnings);
    }

    /**
     * Also resets the loaded flag, so the UI treats the differences as not yet computed.
     */
    public void clearDifferences() {
        differences.clear();
        differencesLoaded.set(false);
    }

    /**
     * Replaces the current differences with those that apply to this pair of forms, either of
     * which may be null when not found. The loaded flag is set even when nothing matches.
     */
    public void setDifferences(List<Difference> differenceList) {
        clearDifferences();
        Form tgtForm = findTargetForm();
        Form srcForm = findSourceForm();
        for (Difference diff : differenceList) {
            if (diff.appliesTo(tgtForm, srcForm)) {
                differences.add(diff);
            }
        }
        differencesLoaded.set(true);
    }

    public boolean hasDifferences() {
        return !differences.isEmpty();
    }

    public ObservableList<Difference> getDifferences() {
        return FXCollections.unmodifiableObservableList(differences);
    }

    /**
     * Adds to the field mappings' unresolved list every mapping whose target is a variable that
     * this definition's variables do not define.
     */
    public List<FieldMapping> getUnresolvedMappings() throws Exception {
        List<FieldMapping> list = fieldMappings.getUnresolvedMappings();
        for (FieldMapping fm : fieldMappings.getMappings()) {
            if (fm.getTargetKind() == FieldMapping.TargetType.VARIABLE) {
                if (variables.findVariable(fm.targetField) == null) {
                    list.add(fm);
                }
            }
        }
        return list;
    }

    /**
     * Keyed by variable identifier, so several mappings that target the same variable give a
     * single entry; variables that cannot be found are left out.
     */
    public Map<String, ProjectVariables.Variable> getVariableMap() throws Exception {
        Map<String, ProjectVariables.Variable> map = new HashMap<>();
        for (FieldMapping fieldMapping : fieldMappings.getMappings()) {
            if (fieldMapping.targetKind == FieldMapping.TargetType.VARIABLE) {
                ProjectVariables.Variable variable = variables.findVariable(fieldMapping.targetField);
                if (variable != null)
                    map.put(variable.getIdentifier(), variable);
            }
        }
        return map;
    }

    /**
     * Returns 0 when the source form is not visible, the target form is not mapped, or any lookup
     * throws; otherwise returns the match type for the source and target server pair.
     */
    public int computeMatchType() {
        try {
            if (!project.getSourceServer().isFormVisible(findSourceForm()) || 
                    !project.getTargetServer().isMappedForm(findTargetForm())) {
                return 0;
            }
            return MigrationServer.getMatchType(project.getSourceServer(), project.getTargetServer());
        } catch (Exception ex) {}
        return 0;        
    }

    /**
     * Bit 0 of options selects the mode: with options 0 the field mappings are validated, and with
     * options 1 the variables and attachment set are validated instead. The form, identifier,
     * qualification, part, lookup query and business-hours checks run either way. Returns true
     * when no check reported a failure.
     */
    @Override
    public boolean validate(MessageLog validationResults, int options) throws Exception {
        boolean error = false;
        boolean validateFieldMappings = (options & 1) == 0;        
        if (this.targetForm == null || this.targetForm.isEmpty()) {
            error |= validationResults.addFailure(false, this, "Target Form is empty");
            if (validateFieldMappings)
                error |= validationResults.addFailure(true, this, "Unable to validate Field mappings");
        } else {
            // A target form the session does not have is reported by name, and field mappings are
            // then flagged as impossible to validate.
            if (!project.getTargetSession().hasForm(targetForm)) {
                error |= validationResults.addFailure(false, this,
                        String.format("Target Form Not found [%s]", targetForm));
                if (validateFieldMappings)
                    error |= validationResults.addFailure(true, this, "Unable to validate Field mappings");
            }
        }
        if (sourceForm == null || sourceForm.isEmpty()) {
            error |= validationResults.addFailure(false, this, "Source Form is empty");
            if (validateFieldMappings)
                validationResults.addFailure(false, this, "Unable to validate source Field references");
        } else if (!project.getSourceSession().hasForm(sourceForm)) {
            error |= validationResults.addFailure(false, this,
                    String.format("Source Form Not found [%s]", sourceForm));
            if (validateFieldMappings)
                error |= validationResults.addFailure(true, this, "Unable to validate Field mappings");
        }

        if (getIdentifier() == null || getIdentifier().isEmpty()) {
            error |= validationResults.addFailure(false, this, "Identifier is empty");
        } else if (!isUniqueIdentifier(getIdentifier())) {
            error |= validationResults.addFailure(false, this, "Identifier is not unique in this project");
        }

        if (fieldMappings != null && validateFieldMappings)
            error |= !fieldMappings.validate(validationResults, options);

        if (variables != null && ((options & 1) != 0))
            error |= !variables.validate(validationResults, options);

        // The qualification is tested by having the source server build its text with the
        // project's variable map, and any exception message is reported.
        if (sourceQualification != null) {
            try {
                project.getSourceServer().buildQualifierText(sourceForm,  project.getSettings().getDefinition().getVariableMap(), 
                        sourceQualification);
            } catch (Exception ex) {
                error |= validationResults.addFailure(false, this, 
                        String.format("Invalid Source Qualification [%s]", ex.getMessage()));
            }
        }

        // Lazily created parts are validated only if they exist, because this reads the fields
        // rather than the getters.
        if (inclusionFilter != null)
            error |= !inclusionFilter.validate(validationResults, options);

        if (keyMapping != null)
            error |= !keyMapping.validate(validationResults, options);

        if (deleteOptions != null)
            error |= !deleteOptions.validate(validationResults, options);

        for (LookupQuery query : lookupQueries) {
            error |= !query.validate(validationResults, options);
        }

        // Same rule as validateBusinessHours, reported as a validation failure instead of an
        // exception.
        if (this.businessHoursOption != BusinessHoursRestriction.NONE &&
                project.getSettings().getBusinessHours().size() == 0) {
            error |= validationResults.addFailure(false, this,
                    "A Business Hours Restriction has been defined for this mapping, but Business Hours are not defined at the project level");
        }

        if (attachmentSet != null && ((options & 1) != 0))
            error |= !attachmentSet.validate(validationResults, options);

        return !error;
    }

    @Override
    public String getName4() {
        return getIdentifier();
    }

    @Override
    public ValidationNode getParent2() {
        return project.getSettings();
    }

    /**
     * Returns the mapping the inclusion filter draws its values from, only when a filter exists
     * and its type is FROM_MIGRATION; otherwise null.
     */
    public DataMappingDefinition getInclusionSourceDmd() {
        if (inclusionFilter != null && inclusionFilter.getFilterType() == ValueSetInclusionFilter.FilterType.FROM_MIGRATION) {
                return inclusionFilter.getValueSetMapping();            
        }
        return null;
    }
    
    /**
     * Final because the constructor calls it. The null check covers the constructor, which runs
     * this before fieldMappings is assigned.
     */
    public final void setSourceForm(String sourceForm) {
        this.sourceForm = sourceForm;
        if (fieldMappings != null)
            fieldMappings.setSourceForm(sourceForm);
    }

    public final void setTargetForm(String targetForm) {
        this.targetForm = targetForm;
        if (fieldMappings != null)
            fieldMappings.setTargetForm(targetForm);
    }

    /**
     * Makes the id unique first, so "Orders" when another mapping uses it is stored as
     * "Orders_001". Returns the id actually used and marks changed only when it differs from the
     * current one.
     */
    public String setIdentifier(String id) {
        String uniqueID = makeUniqueIdentifierFor(project.getSettings(), id);
        if (getIdentifier() == null ? uniqueID != null : !getIdentifier().equals(uniqueID)) {
            identifier.setValue(uniqueID);
            project.getLog().logFormat(Logger.LogLevel.DETAIL, "DMD Identifier = (%s)", getIdentifier());
            setChanged();
        }
        return uniqueID;
    }

    /**
     * Null-aware comparison, so setting the same text again neither logs nor marks the definition
     * changed.
     */
    public final void setSourceQualification(String q) {
        if (sourceQualification == null ? q != null : !sourceQualification.equals(q)) {
            sourceQualification = q;
            project.getLog().logFormat(Logger.LogLevel.DETAIL, "Source Qualification = (%s)", sourceQualification);
            setChanged();
        }
    }

    public void setNotes(String n) {
        if (notes.getValue() == null ? n != null : !notes.getValue().equals(n)) {
            notes.setValue(n);
            setChanged();
        }
    }

    /**
     * Null is accepted and stored, which happens when fromLabel cannot match the loaded text.
     */
    public final void setBusinessHoursOption(BusinessHoursRestriction restriction) {
        if (businessHoursOption == null ? restriction != null : !businessHoursOption.equals(restriction)) {
            businessHoursOption = restriction;
            project.getLog().logFormat(Logger.LogLevel.DETAIL, "Business Hours Restriction = (%s)", toLabel(businessHoursOption));
            setChanged();
        }
    }

    /**
     * Text that is null or cannot be parsed becomes DEFAULT, so after this call the stored option
     * is never null.
     */
    public final void setUpdateOption(String opt) {
        AppSettings.UpdateOption option = AppSettings.parseUpdateOption(opt, true);
        if (option == null)
            option = AppSettings.UpdateOption.DEFAULT;
        if (updateOption == null ? option != null : !updateOption.equals(option)) {
            updateOption = option;
            project.getLog().logFormat(Logger.LogLevel.DETAIL, "Updates Option = (%s)", option.name());
            setChanged();
        }
    }

    /**
     * Same parsing and DEFAULT fallback as setUpdateOption, applied to the create option.
     */
    public final void setCreateOption(String opt) {
        AppSettings.CreateOption option = AppSettings.parseCreateOption(opt, true);
        if (option == null)
            option = AppSettings.CreateOption.DEFAULT;
        if (createOption == null ? option != null : !createOption.equals(option)) {
            createOption = option;
            project.getLog().logFormat(Logger.LogLevel.DETAIL, "New Entries Option = (%s)", option.name());
            setChanged();
        }
    }

    /**
     * A parse exception, a null result or DEFAULT all resolve to the default method for the target
     * server type and target form.
     */
    public final void setMigrateMethod(String optName) {
        MigrationServer.MigrationMethod option = null;
        try {
            option = MigrationServer.parseMigrationMethod(optName, true);
        } catch (Exception ex) {}
        if (option == null || option == MigrationServer.MigrationMethod.DEFAULT)
            option = MigrationServer.getDefaultMigrationMethod(project.getSettings().getTarget().getServerType(), targetForm);
        if (migrateMethod == null || !migrateMethod.equals(option)) {
            migrateMethod = option;
            project.getLog().logFormat(Logger.LogLevel.DETAIL, "Migration Method Option = (%s)", option.name());
            setChanged();
        }
    }

    /**
     * Text that is null or cannot be parsed, or DEFAULT, is replaced by the project's default for
     * the current method and slot, and by NONE if that lookup throws. optionIdentifier must be 0
     * or 1.
     */
    public final void setMigrateOption(int optionIdentifier, String value) {
        MigrationServer.OptionValue option = null;
        try {
            option = MigrationServer.parseOptionValue(value, true);
        } catch (Exception ex) {}
                
        if (option == null || option == MigrationServer.OptionValue.DEFAULT) {
            try {
                option = project.getDefaultMigrationOption(migrateMethod, optionIdentifier,
                        changed, importSetScripted);
            } catch (Exception ex) {
                option = MigrationServer.OptionValue.NONE;
            }
        }
        if (migrateOptions[optionIdentifier] != option) {
            migrateOptions[optionIdentifier] = option;
            project.getLog().logFormat(Logger.LogLevel.DETAIL, "Migration Option %s = (%s)", optionIdentifier, option.name());
            setChanged();
        }

    }

    /**
     * Text that is not numeric becomes 0, meaning unset: "500" stores 500 and "abc" stores 0.
     */
    public final void setMigrationChunkSize(String opt) {
        int val = 0;
        try {
            val = Integer.parseInt(opt);
        } catch (NumberFormatException ex) {}
        if (val != migrationChunkSize) {
            migrationChunkSize = val;
            project.getLog().logFormat(Logger.LogLevel.DETAIL, "Migration Chunk Size Option = (%d)", val);
            setChanged();
        }
    }

    /**
     * Sets the position directly without marking the definition changed.
     */
    public void setOrder(int order) {
        this.order = order;
    }

}
