/*
 * Holds one migration project in memory: name, location, version, template status, source and
 * target connections, an ordered observable list of form mappings, variables, business hours and a
 * logger. A model built from a file path only takes its name and location from that path;
 * setProjectFiles must then supply the Project, and loadXml fills the model from a DOM element and
 * clears the change state. saveToFile writes the model through appendXml, renames ID cache files
 * whose mapping identifier changed, and then calls afterLoad to clear the change flags. After each
 * add, remove or move, renumberFormMappings sets each mapping's order to its 1-based position, and
 * many queries compare list positions to decide which mappings come before another.
 */
package mapping;

import Controls.TreeDataModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Observer;
import java.util.Set;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.Callback;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.util.FileUtils;
import app.util.LicenceKeys;
import diagnostics.Identifiable;
import diagnostics.LogEntry;
import diagnostics.Logger;
import migration.report.difference.Difference;

/**
 * Root node of the project tree. It also observes the KeyMapping of each mapping it holds, so that
 * key mapping changes appear as list updates.
 */
public class ProjectModel extends BaseItem implements TreeDataModel<ProjectModel>, Identifiable, ValidationNode, Observer {
    /**
     * Supplies folder paths, log paths and cache renames. It is null until setProjectFiles runs,
     * and loadXml, getExecutionCount, saveToFile and describe all dereference it.
     */
    private Project project;

    private final SimpleStringProperty projectName = new SimpleStringProperty();
    private String projectLocation = null;
    private final SimpleIntegerProperty projectVersion = new SimpleIntegerProperty();
    private final SimpleStringProperty appVersion = new SimpleStringProperty();
    /**
     * Backs isTemplate and setTemplate, and decides whether appendXml writes Type="Template" or
     * Type="Standard".
     */
    private final SimpleBooleanProperty templateFlag = new SimpleBooleanProperty(false);
    private final BooleanProperty templateProperty = new SimpleBooleanProperty(false);
    private ConnectParameters source = null;
    private ConnectParameters target = null;
    private final ProjectVariables variables;
    private final BusinessHours businessHours;
    private String notes;
    private final ObservableList<DataMappingDefinition> formMappings;
    /**
     * Private change marker kept beside the inherited change state. setChanged and setAppVersion
     * set it, isConfigured reports it, and in this class only afterLoad resets it.
     */
    private boolean changedFlag = false;

    private Logger log;

    /**
     * Holds null while no difference results are loaded. setDiffList and clearDiffs keep it in
     * step with the per-mapping difference data.
     */
    private final SimpleObjectProperty<List<Difference>> diffList = new SimpleObjectProperty<>(null);

    /**
     * Extractor for the observable list: a change to a mapping's enabled, order or identifier
     * property is reported as a list update, so views bound to the list refresh without a
     * structural change. Only the file constructor uses it.
     */
    private final Callback<DataMappingDefinition, Observable[]> formMappingObservables = 
            (DataMappingDefinition dmd)-> new Observable[] 
                { dmd.enabledProperty(), 
                  dmd.orderProperty(),
                  dmd.identifierProperty() };
    

    //------------------------------------------------------------------\\
    // Constructor (Invoked when the user opens an existing .xml file)
    //------------------------------------------------------------------\\
    public ProjectModel(File xmlFile, boolean enableLogging) throws Exception {
        // The list must exist before ProjectVariables and BusinessHours receive this model, in
        // case they look at it.
        formMappings = FXCollections.observableArrayList(formMappingObservables);
        variables = new ProjectVariables(this);
        businessHours = new BusinessHours(this);
        projectVersion.setValue(1);
        appVersion.setValue("UNKNOWN");
       
        boolean isTemplate = false;
        // The XML file sits inside the project folder. The folder's name is the project name and
        // its parent is the location. For example, /work/projects/_TEM_Demo/project.xml gives the
        // location /work/projects, the name Demo and the template status true.
        String pLoc = new File(xmlFile.getParent()).getParent();
        String pName = new File(xmlFile.getParent()).getName();
        // The prefix only steers the log file path here. templateFlag itself stays false until
        // loadXml reads the Type attribute.
        if (pName.startsWith("_TEM_")) {
            pName = pName.substring("_TEM_".length());
            isTemplate = true;
        }
        // The logger must exist before setLocation below, because setLocation logs without a null
        // check.
        if (enableLogging) {
            this.createProjectLog(pLoc, pName, isTemplate);
        }
        else {
            // With logging disabled a no-argument Logger is still assigned, so later log calls
            // have an object to call.
            log = new Logger();
        }
        this.setName(pName);
        this.setLocation(pLoc);
    }

    //
    // Constructor for New Projects
    public ProjectModel(String name, String location, ConnectParameters source, ConnectParameters target) throws Exception {
        // This list has no extractor, so only structural changes are reported for new projects.
        formMappings = FXCollections.observableArrayList();
        // setName runs before any logger exists. Its getLog() null check is what skips the log
        // line here.
        this.setName(name);
        // The location is assigned directly rather than through setLocation, because setLocation
        // logs unconditionally and the logger is created on the next line.
        this.projectLocation = location;
        this.createTempLog();
        this.source = source;
        this.target = target;
        variables = new ProjectVariables(this);
        businessHours = new BusinessHours(this);
        projectVersion.setValue(1);
        // New projects record the running application's version string, while the file constructor
        // starts at "UNKNOWN" until loadXml reads the AppVersion attribute.
        appVersion.setValue(LicenceKeys.getVersionString());
    }

    @Override
    public Logger getLog() {
        return log;
    }

    /**
     * Call this after the name, location or template status changes. It recomputes the path from
     * those three values and moves the logger only when it already writes to a file and the path
     * differs.
     */
    public void updateLogPath() {
        if (log.getFile() != null) {
            String newPath = Project.getLogFilePath(projectLocation, projectName.getValue(), isTemplate());
            if (!log.getFile().equals(newPath)) {
                log.setFile(newPath);
            }
        }
    }

    /**
     * Closes any current logger and opens one in the user settings folder. On any failure it
     * prints the message to standard error and falls back to a no-argument Logger, so log is not
     * left null on either path.
     */
    private Logger createTempLog() {
        if (log != null) {
            log.close();
            log = null;
        }
        try {
            log = new Logger(AppSettings.getUserSettingsFolder() + File.separator + "ITSMBridge_templog.log"
                            ,AppSettings.getInstance().getLogLevel(), false);
            return log;
        }
        catch (Exception ex) {
            System.err.println(ex.getMessage());
            log = new Logger();
            return log;
        }
    }

    /**
     * Takes ownership of the given logger. The current one is closed first, so callers must not
     * keep using it.
     */
    public void setLog(Logger logger) {
        if (log != null) {
            log.close();
        }
        log = logger;
    }

    /**
     * With closeOld false the previous logger is left open, and whoever still holds it is
     * responsible for closing it.
     */
    public void setLog(Logger logger, boolean closeOld) {
        if (closeOld) {
            setLog(logger);
        }
        else {
            log = logger;
        }
    }

    /**
     * Same close-then-replace pattern as createTempLog. The path comes from
     * Project.getLogFilePath, the append argument is the inverse of the overwrite setting, and
     * debug inclusion follows the application settings.
     */
    private Logger createProjectLog(String projectLocation, String projectName, boolean isTemplate) {
        if (log != null) {
            log.close();
            log = null;
        }
        try {
            String logFilePath = Project.getLogFilePath(projectLocation, projectName, isTemplate);
            log = new Logger(logFilePath
                        ,AppSettings.getInstance().getLogLevel()
                        , !AppSettings.getInstance().isLogOverwriteOption());
            log.setIncludeDebug(AppSettings.getInstance().isLogIncDebug());
            return log;
        }
        catch (Exception ex) {
            System.err.println(ex.getMessage());
            log = new Logger();
            return log;
        }
    }

    public String getName() {
        return projectName.getValue();
    }

    public boolean isTemplate() {
        return templateFlag.getValue();
    }

    public SimpleObjectProperty<List<Difference>> getDifferenceResultsProperty() {
        return diffList;
    }

    /**
     * The change is marked only when the value actually differs, so reapplying the same flag
     * during a load leaves the model clean.
     */
    public void setTemplate(boolean isTemplate) {
        if (isTemplate != templateFlag.getValue()) {
            templateFlag.setValue(isTemplate);
            setChanged();
        }
    }

    // ==========================================================================
    // This method returns an observable list of DMDs that contain mappings for
    // key fields and are referenced by the passed 'dependentDMD'
    // ==========================================================================
    public ObservableList<DataMappingDefinition> buildMappingOptions(DataMappingDefinition dependentDMD, boolean onlySameSourceAndTarget, Set<KeyMapping.KeyType> requiredTypes) {
        // Returns a fresh list on every call. Callers that want a list which stays bound to a view
        // should call refreshMappingOptions on their own list instead.
        ObservableList<DataMappingDefinition> list = FXCollections.observableArrayList();
        refreshMappingOptions(list, dependentDMD, onlySameSourceAndTarget, requiredTypes);
        return list;
    }

    // ==========================================================================
    // This method returns an observable list of all DMDs that precede the
    // passed DataMappingDefinition in the project
    // ==========================================================================
    public ObservableList<DataMappingDefinition> findPriorMappings(DataMappingDefinition dependentDMD) {
        ObservableList<DataMappingDefinition> list = FXCollections.observableArrayList();
        fillPriorMappings(list, dependentDMD, null);
        return list;
    }

    // ==========================================================================
    // This method clears the passed 'list' and fills it with all the DataMappingDefinitions
    // that precede the 'dependentDMD' and have a key mapping
    // ==========================================================================
    public void refreshMappingOptions(ObservableList<DataMappingDefinition> list, DataMappingDefinition dependentDMD, boolean sameSourceAndTargetOnly, Set<KeyMapping.KeyType> requiredTypes) {
        // A mapping qualifies only when all of these hold: its target form resolves and is not
        // disabled, its key mapping mode is not None, it sits before dependentDMD in the list, its
        // source and target form names match the dependent's when sameSourceAndTargetOnly is set,
        // and its mode is in requiredTypes, where null means any mode. Example: for [A, B, C] with
        // C dependent, only A and B are tested. If dependentDMD is not in the list, its indexOf is
        // -1 and nothing qualifies.
        list.clear();
        for (DataMappingDefinition dmd : formMappings) {
            if (dmd.findTargetForm() != null
                    && dmd.getKeyMappingMode() != KeyMapping.KeyType.None
                    && this.formMappings.indexOf(dmd) < this.formMappings.indexOf(dependentDMD)
                    && !dmd.findTargetForm().isDisabled()
                    && (!sameSourceAndTargetOnly 
                            || (dmd.getSourceForm().equals(dependentDMD.getSourceForm())
                                    && dmd.getTargetForm().equals(dependentDMD.getTargetForm())))
                    && (requiredTypes == null || requiredTypes.contains(dmd.getKeyMappingMode()))) {
                list.add(dmd);
            }
        }
    }

    // ==========================================================================
    // This method removes from the passed 'list' every mapping that does not precede
    // the 'dependentDMD', adds the missing preceding mappings, sorts the list by
    // identifier and makes sure 'alwaysIncludeDMD' is present
    // ==========================================================================
    public void fillPriorMappings(ObservableList<DataMappingDefinition> list, DataMappingDefinition dependentDMD, DataMappingDefinition alwaysIncludeDMD) {
        // Raw iterator, so removal can happen in place without replacing the caller's list
        // instance, which may be bound to a control.
        Iterator itr = list.iterator();
        while (itr.hasNext()) {
            DataMappingDefinition dmd = (DataMappingDefinition) itr.next();
            int index = formMappings.indexOf(dmd);
            if (index < 0 || index >= formMappings.indexOf(dependentDMD) && !dmd.equals(alwaysIncludeDMD)) {
                itr.remove();
            }
        }
        // Adds the preceding mappings that are not yet listed and whose target form resolves and
        // is enabled. Entries kept by the loop above are not re-checked for a disabled target.
        for (DataMappingDefinition dmd : formMappings) {
            if (!list.contains(dmd)
                    && this.formMappings.indexOf(dmd) < this.formMappings.indexOf(dependentDMD)
                    && (dmd.findTargetForm() != null && !dmd.findTargetForm().isDisabled())) {
                list.add(dmd);
            }
        }
        // Sorts with String.compareTo, which is case-sensitive, so "Zeta" sorts before "alpha".
        // Every identifier in the list must be non-null here, or compareTo throws a
        // NullPointerException.
        list.sort(new Comparator() {
            @Override
            public int compare(Object o, Object o1) {
                return compareIdentifiers((DataMappingDefinition) o, (DataMappingDefinition) o1);
            }
            
            public int compareIdentifiers(DataMappingDefinition o1, DataMappingDefinition o2) {
                return o1.getIdentifier().compareTo(o2.getIdentifier());
            }
        });
        // When it is missing, alwaysIncludeDMD is inserted after sorting, so it stays at index 0
        // instead of taking its identifier position.
        if (alwaysIncludeDMD != null && !list.contains(alwaysIncludeDMD)) {
            list.add(0, alwaysIncludeDMD);
        }
    }
    
    // ==========================================================================
    //  This method clears the passed 'list' and fills it with all the Form Mappings
    //  that have a key mapping option of 'Use Record ID'
    // ==========================================================================
    public int collectIdCacheUsers(List<DataMappingDefinition> list) {
        // Clears the caller's list first, so the returned count equals the list size and holds
        // only mappings whose mode is RecordID.
        list.clear();
        for (DataMappingDefinition dmd : formMappings) {
            if (dmd.getKeyMappingMode() == KeyMapping.KeyType.RecordID) {
                list.add(dmd);
            }
        }
        return list.size();
    }

    public String getLocation() {
        return projectLocation;
    }

    public String getNotes() {
        return notes;
    }

    public int getVersion() {
        return projectVersion.getValue();
    }

    public SimpleIntegerProperty versionProperty() {
        return projectVersion;
    }

    public String getAppVersion() {
        return appVersion.getValue();
    }

    public ReadOnlyStringProperty appVersionProperty() {
        return appVersion;
    }

    public SimpleStringProperty nameProperty() {
        return projectName;
    }

    public ConnectParameters getSource() {
        return source;
    }

    /**
     * Alias of getSource, kept for callers that use the mapping-oriented name. getTargetMappings
     * mirrors it for the target.
     */
    public ConnectParameters getSourceMappings() {
        return getSource();
    }

    public ConnectParameters getTargetMappings() {
        return getTarget();
    }

    /**
     * @return The number of executions whose reports are kept in the project folder.
     */
    public int getExecutionCount() {
        // Each subdirectory of the storage folder counts as one execution. listFiles returns null
        // when the folder is missing or unreadable, and that case gives 0. project must be set
        // first.
        File[] runs = new File(Project.getStorageFolder(project.getProjectFolder())).listFiles(File::isDirectory);
        return runs == null ? 0 : runs.length;
    }

    public ConnectParameters getTarget() {
        return target;
    }

    public int getFormMappingCount() {
        return formMappings.size();
    }

    public ObservableList<DataMappingDefinition> getFormMappings() {
        return formMappings;
    }

    /**
     * Shallow copy: callers can iterate it while the live list changes, but the mapping objects
     * are shared.
     */
    public List<DataMappingDefinition> copyFormMappings() {
        return new ArrayList<>(formMappings);
    }

    public DataMappingDefinition findFormMappingFrom(String targetForm, int startIndex) {
        // A negative start is clamped to 0. To walk all mappings for one target form, pass the
        // previous match's index plus 1. For [X, Y, X] and target X, start 0 finds index 0 and
        // start 1 finds index 2.
        for (int index = Math.max(startIndex, 0); index < formMappings.size(); index++) {
            String tgt = formMappings.get(index).getTargetForm();
            if (tgt != null && tgt.equals(targetForm)) {
                return formMappings.get(index);
            }
        }
        return null;
    }

    public DataMappingDefinition findMapping(String dmdIdentifier) {
        for (DataMappingDefinition dmd : formMappings) {
            // Mappings without an identifier are skipped. The first match in list order wins.
            if (dmd.getIdentifier() != null && dmd.getIdentifier().equals(dmdIdentifier)) {
                return dmd;
            }
        }
        return null;
    }

    public void replaceFormMapping(DataMappingDefinition dmd) {
        // indexOf uses equals, so this puts dmd in place of the first equal element. The set call
        // also fires a replace event that refreshes bound views.
        int index = formMappings.indexOf(dmd);
        if (index >= 0) {
            formMappings.set(index, dmd);
        }
    }

    /**
     * Returns the first mapping whose target and source form names both match.
     */
    public DataMappingDefinition findMapping(String tgt, String src) {
        for (DataMappingDefinition dmd : formMappings) {
            if (dmd.getTargetForm().equals(tgt) && dmd.getSourceForm().equals(src)) {
                return dmd;
            }
        }
        return null;
    }

    public DataMappingDefinition getFormMapping(int index) {
        return formMappings.get(index);
    }

    /**
     * Must run before loadXml, which passes project into every ConnectParameters and
     * DataMappingDefinition it creates. Connections that already exist get the reference pushed
     * into their project field here.
     */
    public void setProjectFiles(Project dp) {
        project = dp;
        if (source != null) {
            source.project = dp;
        }
        if (target != null) {
            target.project = dp;
        }
    }

    public final void setName(String name) throws Exception {
        // Null-safe comparison: validation and logging happen only when the name really changes.
        // An invalid name throws before assignment, so the previous name is kept.
        if (!(projectName.getValue() == null ? name == null : projectName.getValue().equals(name))) {
            if (!FileUtils.isValidFileName(name)) {
                throw new Exception("Project Name contains one or more invalid characters, or ends with a . or a space");
            }
            projectName.setValue(name);
            if (getLog() != null) {
                getLog().log(Logger.LogLevel.DETAIL, "Project Name=%s", projectName.getValue());
            }
        }
    }

    public final void setLocation(String location) {
        // Logs through getLog() without a null check, so a logger must already be assigned when
        // the location changes.
        if (!(projectLocation == null ? location == null : projectLocation.equals(location))) {
            projectLocation = location;
            getLog().log(Logger.LogLevel.DETAIL, "Project Location=%s", projectLocation);
        }
    }

    public void setNotes(String notesText) {
        if (!(notes == null ? notesText == null : notes.equals(notesText))) {
            notes = notesText;
            setChanged();
        }
    }

    /**
     * Raises the version by exactly one and logs the new value at INFO. For example, version 3
     * becomes 4.
     */
    public void incrementVersion() {
            projectVersion.setValue(getVersion() + 1);
            log.log(Logger.LogLevel.INFO, "Setting Project Version to %d", getVersion());
    }

    /**
     * A value Integer.valueOf cannot parse, such as "7a", throws and resets the version to 1
     * without logging. "7" sets 7.
     */
    public void setVersion(String version) {
        try {
            projectVersion.setValue(Integer.valueOf(version));
            log.log(Logger.LogLevel.DETAIL, "Project Version=%d", projectVersion.getValue());        
        }
        catch (Exception ex) {
            projectVersion.setValue(1);
        }
    }

    /**
     * Sets changedFlag directly rather than through setChanged, so only isConfigured sees the
     * change. Any exception, including one from a null current value, is swallowed and leaves the
     * version unchanged.
     */
    private void setAppVersion(String version) {
        try {
            if (!this.appVersion.getValue().equals(version)) {
                this.appVersion.setValue(version);
                this.changedFlag = true;
                log.log(Logger.LogLevel.DETAIL, "Set Application Version=%s", this.appVersion.getValue());            
            }
        }
        catch (Exception ex) {
        }
    }

    public void setSource(ConnectParameters connection) {
        // The change is marked only when the new connection differs by equals or replaces a null.
        // The field is assigned in every case.
        if (source == null ? connection != null : !source.equals(connection)) {
            setChanged();
        }
        source = connection;
    }

    public void setTarget(ConnectParameters connection) {
        if (target == null ? connection != null : !target.equals(connection)) {
            setChanged();
        }
        target = connection;
    }

    /**
     * An index outside 0..size-1, including size itself, appends. The return value is then the new
     * size, which is the 1-based position; an insertion returns the 0-based index. Example: with 3
     * mappings, index -1 appends and returns 4, while index 1 inserts and returns 1. In both
     * branches the model starts observing the key mapping, so update() receives its notifications.
     */
    public int addMapping(DataMappingDefinition dmd, int index) {
        if (index < 0 || index >= formMappings.size()) {
            this.formMappings.add(dmd);
            dmd.getKeyMapping().addObserver(this);
            renumberFormMappings();
            setChanged();
            return formMappings.size();
        }
        else {
            this.formMappings.add(index, dmd);
            dmd.getKeyMapping().addObserver(this);
            renumberFormMappings();
            setChanged();
            return index;
        }
    }

    /**
     * Checks for references before touching the list. If any remain, it throws a message listing
     * at most five of them and leaves the mapping in place. It returns false for null or for a
     * mapping not in the list. On success it stops observing the key mapping and renumbers the
     * rest.
     */
    public boolean removeFormMapping(DataMappingDefinition dmd) throws Exception {
        if (dmd != null) {
            List<String> references = findInvalidReferences(dmd, true, (KeyMapping.KeyType) null);
            if (!references.isEmpty()) {
                StringBuilder str = new StringBuilder(200);
                str.append("This Form Mapping is referenced in other areas of the project:\n\n");
                references.stream().limit(5).forEach((reference) -> {
                    str.append("\t").append(reference).append("\n");
                });
                str.append("\nRemove these references before removing the mapping.");
                throw new Exception(str.toString());
            }
            if (this.formMappings.remove(dmd)) {
                dmd.getKeyMapping().deleteObserver(this);
                renumberFormMappings();
                setChanged();
                return true;
            }
        }
        return false;
    }

    //------------------------------------------------------------------\\
    // Write the XML data that describes this Project 
    //------------------------------------------------------------------\\ 
    @Override
    public Element appendXml(Document doc, Element parent) {
        // With no parent the Project element becomes the document root, which is how saveToFile
        // calls it.
        Element prj = doc.createElement("Project");
        if (parent != null) {
            parent.appendChild(prj);
        }
        else {
            doc.appendChild(prj);
        }
        Element ver = doc.createElement("version");
        ver.appendChild(doc.createTextNode(Integer.toString(getVersion())));
        prj.appendChild(ver);

        if (isTemplate()) {
            prj.setAttribute("Type", "Template");
        }
        else {
            prj.setAttribute("Type", "Standard");
        }         
        // The attribute always records the running application's version number, not the
        // appVersion value read at load.
        prj.setAttribute("AppVersion", LicenceKeys.getVersionNumber());
        if (notes != null && !notes.isEmpty()) {
            Element eNotes = doc.createElement("Notes");
            eNotes.appendChild(doc.createTextNode(notes));
            prj.appendChild(eNotes);
        }
        if (source != null) {
            // The ConnectionType attribute is what lets loadXml tell the two Connection elements
            // apart.
            Element sc = source.appendXml(doc, prj);
            sc.setAttribute("ConnectionType", "Source");
        }
        if (target != null) {
            Element tc = target.appendXml(doc, prj);
            tc.setAttribute("ConnectionType", "Target");
        }
        // DMDList is written in list order even when empty. loadXml rebuilds the order from
        // document order.
        if (formMappings != null) {
            Element dList = doc.createElement("DMDList");
            prj.appendChild(dList);
            for (DataMappingDefinition dmdList1 : formMappings) {
                dmdList1.appendXml(doc, dList);
            }
        }
        // Empty variable and business hours sets are omitted. loadXml then simply finds no
        // matching element.
        if (variables.getVariableCount() > 0) {
            variables.appendXml(doc, prj);
        }
        if (businessHours.size() > 0) {
            businessHours.appendXml(doc, prj);
        }
        return prj;
    }

    //------------------------------------------------------------------\\
    // Static - check if an XML Project File is a Template
    //------------------------------------------------------------------\\
    public static boolean isTemplateElement(Document doc, Element root) {
        // The DOM returns an empty string for a missing attribute, so an untyped root counts as
        // not a template.
        return Objects.equals("Template", root.getAttribute("Type"));
    }   

    //------------------------------------------------------------------\\
    //  Load data from an XML Project file into this project
    //------------------------------------------------------------------\\
    @Override
    public void loadXml(Document doc, Element root) {
        // Resets the version and connections but not formMappings, so the mappings read here are
        // appended to any already in the list. Call it on a model whose list is empty, after
        // setProjectFiles.
        projectVersion.setValue(1);
        source = null;
        target = null;
        NodeList nl = root.getChildNodes();
        // The template status is only ever turned on here, never cleared.
        if (Objects.equals("Template", root.getAttribute("Type"))) {
            setTemplate(true);
        }
        // getAttribute gives "" when AppVersion is absent, which is stored as "UNKNOWN".
        String applicationVersion = root.getAttribute("AppVersion");
        if (applicationVersion.isEmpty()) {
            applicationVersion = "UNKNOWN";
        }
        setAppVersion(applicationVersion);
        // Only direct children are examined. Text, comment and other non-element nodes are
        // skipped.
        for (int index = 0; index < nl.getLength(); index++) {
            if (nl.item(index).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element)nl.item(index);
            String nodeName = element.getNodeName();
            // getTextContent joins the text of all descendants. Only the version and Notes cases
            // use it.
            String textContent = element.getTextContent();
            nodeName.equals("BusinessHoursSet");
            switch (nodeName) {
                case "version":
                    if (textContent != null && !textContent.isEmpty()) {
                        setVersion(textContent);
                    }
                    break;
                case "Connection":
                    // The role match is case-insensitive, and Connection elements with any other
                    // role are ignored. The ServerType attribute picks the concrete connection
                    // class before its own loadXml reads the rest.
                    if (element.getAttribute("ConnectionType") != null
                            && element.getAttribute("ConnectionType").equalsIgnoreCase("Source")) {
                        source = ConnectParameters.create(project, ConnectParameters.ConnectionRole.SOURCE, element.getAttribute("ServerType"), false);
                        getLog().log(Logger.LogLevel.DETAIL, "Load Source Connection (%s)", source.getServerType().toString());
                        source.loadXml(doc, element);
                    }
                    else if (element.getAttribute("ConnectionType") != null && element.getAttribute("ConnectionType").equalsIgnoreCase("Target")) {
                        target = ConnectParameters.create(project, ConnectParameters.ConnectionRole.TARGET, element.getAttribute("ServerType"), false);
                        log.log(Logger.LogLevel.DETAIL, "Load Target Connection (%s)", target.getServerType().toString());
                        target.loadXml(doc, element);
                    }
                    break;
                case "DMDList":
                    // getElementsByTagName searches every descendant in document order, so nesting
                    // inside DMDList does not change the sequence.
                    NodeList dmdElements = element.getElementsByTagName("DataMappingsDefinition");
                    for (int dmdIndex = 0; dmdIndex < dmdElements.getLength(); dmdIndex++) {
                        if (dmdElements.item(dmdIndex).getNodeType() == Node.ELEMENT_NODE) {
                            DataMappingDefinition dmd = new DataMappingDefinition(project);
                            log.log(Logger.LogLevel.INFO, "Load DMD [%d]", formMappings.size());
                            dmd.setOrder(formMappings.size());
                            dmd.loadXml(doc, (Element)dmdElements.item(dmdIndex));
                            formMappings.add(dmd);
                            // Registers the same key mapping observer that addMapping adds, so
                            // loaded mappings behave like added ones.
                            dmd.getKeyMapping().addObserver(this);
                        }
                    }
                    renumberFormMappings();
                    break;
                case "VariableList":
                    variables.loadXml(doc, element);
                    break;
                case "BusinessHoursSet":
                    businessHours.loadXml(doc, element);
                    break;
                case "Notes":
                    notes = textContent;
                    break;
                default:
                    break;
            }
        }
        // Clears the inherited change state set by setTemplate during loading. Child change flags
        // and changedFlag are reset by afterLoad, not here.
        clearChanged();
    }

    @Override
    public boolean collectErrors(List<LogEntry> errorList, String source) {
        int ec = errorList.size();
        if (projectName.getValue() == null || projectName.getValue().isEmpty()) {
            errorList.add(new LogEntry("Project Name is empty", Logger.LogLevel.WARNING));
        }
        if (projectLocation == null || projectLocation.isEmpty()) {
            errorList.add(new LogEntry("Project Path is empty", Logger.LogLevel.WARNING));
        }
        if (this.source == null) {
            errorList.add(new LogEntry("Source Connection is not defined", Logger.LogLevel.WARNING));
        }
        else {
            this.source.collectErrors(errorList, "[Source Connection] ");
        }
        if (target == null) {
            errorList.add(new LogEntry("Target Connection is not defined", Logger.LogLevel.WARNING));
        }
        else {
            target.collectErrors(errorList, "[Target Connection] ");
        }
        if (formMappings == null) {
            errorList.add(new LogEntry("DMD List is not defined", Logger.LogLevel.WARNING));
        }
        else {
            for (DataMappingDefinition dmdList1 : formMappings) {
                dmdList1.collectErrors(errorList, "");
            }
        }
        if (errorList.size() > ec) {
            return false;
        }
        return true;
    }

    /**
     * Builds a fresh DOM, serialises it with indentation, and only then renames the ID caches. If
     * writing fails, no rename or flag clearing happens.
     */
    public void saveToFile(String fileName) throws Exception {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        appendXml(doc, null);
        
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // This local named source shadows the connection field for the rest of the method.
        DOMSource source = new DOMSource(doc);

        // File.mkdir creates only the last folder level, so the location folder must already
        // exist. createNewFile does nothing if the file is already there.
        File root = new File(fileName).getParentFile();
        root.mkdir();        

        File xmlFile = new File(fileName);   
        xmlFile.createNewFile();
        StreamResult result = new StreamResult(xmlFile);
        transformer.transform(source, result);
        log.log(Logger.LogLevel.INFO, "Project Saved to %s", fileName);
        
        try {
            //
            // If the identifier for the form mapping has changed since it was loaded, 
            // rename the history file for the ID Cache
            //
            for (DataMappingDefinition dmd : formMappings) {
                // A non-null source cache name marks a mapping whose cache file still carries an
                // older name. It is cleared only after a successful rename, so a failed rename is
                // retried on the next save.
                String oldCacheName = dmd.getKeyMapping().getSourceCacheName();
                if (oldCacheName != null 
                    && dmd.getIdentifier() != null
                    && project.renameCacheFile(oldCacheName, dmd.getIdentifier())) {
                    log.log(Logger.LogLevel.INFO, "IDCache '%s' has been renamed '%s'", oldCacheName, dmd.getIdentifier());
                    dmd.getKeyMapping().clearSourceCacheName();
                }
            }
        }
        catch (Exception ex) {
            // The XML is already on disk at this point. The exception only reports the rename
            // failure, and afterLoad is skipped, so the model still reads as changed.
            throw new Exception("Project Saved, but failed to rename ID Cache History Files following changes to Form Mapping Identifiers", ex);
        }
        // Clearing flags after a good save makes hasChanged false. Observers are notified after
        // the flags are cleared.
        afterLoad();
        notifyObservers();
    }

    @Override
    public String toString() {
        // For example, name "Payroll" at version 3 gives "Payroll v3".
        return String.format("%s v%d", getName(), getVersion());
    }

    //
    //   Children nodes of a Mapping in the main Treeview are a set 
    // Form Mappings
    //
    @Override
    public ObservableList getChildren() {
        // The tree shows the live list, so adds, removes and extractor updates reach the view
        // directly.
        return formMappings;
    }

    /**
     * Order is 1-based: [A, B, C] become 1, 2, 3. Views and identifiers can rely on order matching
     * position plus one.
     */
    private void renumberFormMappings() {
        for (int index = 0; index < formMappings.size(); index++) {
            formMappings.get(index).setOrder(1 + index);
        }
    }

    //
    // --------------------------------------------------------------------------
    //  Test all the fields within the project to see if they have a reference to 
    //  the 'changedDMD' element that is now invalid because of a rename or delete
    // --------------------------------------------------------------------------
    public List<String> findInvalidReferences(DataMappingDefinition changedDMD,boolean isRemoved, KeyMapping.KeyType changedType) {
        // Asks every mapping, including changedDMD itself, to check its key mapping, field
        // mappings and inclusion filter. Messages come back in list order.
        List<String> invalidList = new ArrayList<>();
        for (DataMappingDefinition dmd : formMappings) {
            dmd.getKeyMapping().collectInvalid(invalidList, changedDMD, isRemoved, changedType);
            dmd.getFieldMappings().collectInvalid(invalidList, changedDMD, isRemoved);
            dmd.getInclusionFilter().addInvalidMappings(invalidList, changedDMD, isRemoved);
        }
        return invalidList;
    }

    /**
     * Returns true when nothing is invalid. Otherwise it builds a single message with the trailing
     * newline removed, marks the model changed, and hands observers an INVALIDATE_MAPPING
     * ChangeEvent carrying that text.
     */
    public boolean validateChange(DataMappingDefinition changedDMD,boolean withRemove, KeyMapping.KeyType changedType, String message) {
        List<String> invalidList = findInvalidReferences(changedDMD, withRemove, changedType);
        if (!invalidList.isEmpty()) {
            StringBuilder str = new StringBuilder();
            str.append(message).append("\n\n");
            for (String invalid : invalidList) {
                str.append("   ").append(invalid).append("\n");
            }
            str.delete(str.length() - 1, str.length());
            setChanged();
            this.notifyObservers(new ChangeEvent(this, ChangeEvent.ChangeKind.INVALIDATE_MAPPING, str.toString()));
        }
        return invalidList.isEmpty();
    }

    /**
     * Throws only when no business hours exist while some mapping has a restriction. The message
     * names at most five of those mappings.
     */
    public int checkBusinessHours() throws Exception {
        int invalidCount = 0;
        if (getBusinessHours() == null || getBusinessHours().size() == 0) {
            String restrictedDMDs = restrictedMappingsSummary(5);
            if (restrictedDMDs.length() > 0) {
                throw new Exception("No Business Hours have been defined, and Business Hours Restrictions have been set on the following mappings:\n" + restrictedDMDs);
            }
        }
        return invalidCount;
    }

    /**
     * Stops at the first mapping whose option is not NONE.
     */
    public boolean isBusinessHoursRestrictionEnabled() {
        for (DataMappingDefinition dmd : formMappings) {
            if (dmd.getBusinessHoursOption() != DataMappingDefinition.BusinessHoursRestriction.NONE) {
                return true;
            }
        }
        return false;
    }

    public boolean isDeleteConfirmationEnabled() {
        for (DataMappingDefinition dmd : formMappings) {
            if (dmd.getDeleteOptions().getDeleteOption() != DeleteOption.DeleteType.NONE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists the labels of at most maxReturned restricted mappings, one per line, then notes how
     * many were left out. Example: with 7 restricted and max 5, you get five labels followed by
     * "\n and 2 more...". A maxReturned of 0 or less returns an empty string.
     */
    private String restrictedMappingsSummary(int maxReturned) {
        int restrictedCount = 0;
        StringBuilder restrictedDMDs = new StringBuilder();
        for (DataMappingDefinition dmd : formMappings) {
            if (dmd.getBusinessHoursOption() != DataMappingDefinition.BusinessHoursRestriction.NONE) {
                if (maxReturned > 0) {
                    if (restrictedCount < maxReturned) {
                        if (restrictedDMDs.length() > 0) {
                            restrictedDMDs.append("\n");
                        }
                        restrictedDMDs.append(dmd.getLabel(false));
                    }
                }
                restrictedCount++;
            }
        }
        if (maxReturned > 0 && restrictedCount > maxReturned) {
            restrictedDMDs.append(String.format("%n and %d more...", restrictedCount - maxReturned));
        }
        return restrictedDMDs.toString();
    }

    //========================================================================
    // This method indicates whether there have been unsaved changes made to
    // the ProjectModel since it was loaded or saved
    //========================================================================
    @Override
    public boolean hasChanged() {
        // Also counts isConfigured, so changedFlag and variable or business hours changes make the
        // project report unsaved changes.
        if (super.hasChanged()) {
            return true;
        }
        if (isConfigured()) {
            return true;
        }
        if (source != null && source.hasChanged()) {
            return true;
        }
        if (target != null && target.hasChanged()) {
            return true;
        }
        for (DataMappingDefinition dmd : formMappings) {
            if (dmd.hasChanged()) {
                return true;
            }
        }
        return false;
    }

    //========================================================================
    // This method clears all change flags. It should be called after a deep 
    // update or after the project has been loaded
    //========================================================================
    @Override
    public void afterLoad() {
        // Resets the model, both connections, every mapping, the variables and the business hours,
        // then changedFlag. After this, hasChanged and isConfigured have nothing set to report.
        clearChanged();
        if (source != null) {
            source.afterLoad();
        }
        if (target != null) {
            target.afterLoad();
        }
        for (DataMappingDefinition dmd : formMappings) {
            dmd.afterLoad();
        }
        this.variables.afterLoad();
        businessHours.afterLoad();
        this.changedFlag = false;
    }

    /**
     * A HashSet collapses mappings that share a form name. The order is unspecified.
     */
    public Set<String> getSourceFormNames() {
        Set<String> names = new HashSet<>();
        for (DataMappingDefinition dmd : formMappings) {
            names.add(dmd.getSourceForm());
        }
        return names;
    }

    public Set<String> getTargetFormNames() {
        Set<String> names = new HashSet<>();
        for (DataMappingDefinition dmd : formMappings) {
            names.add(dmd.getTargetForm());
        }
        return names;
    }

    @Override
    public ProjectVariables getDefinition() {
        return variables;
    }

    public BusinessHours getBusinessHours() {
        return businessHours;
    }

    //
    // ---------------------------------------------------------------
    // Is this mapping the first in the set, last in the set?
    // ---------------------------------------------------------------
    public boolean isFirstMapping(DataMappingDefinition dmd) {
        // An empty list, or a dmd not in it (indexOf -1), returns false.
        if (formMappings.size() == 0) {
            return false;
        }
        
        return formMappings.indexOf(dmd) == 0;
    }
    
    public boolean isLastMapping(DataMappingDefinition dmd) {
        if (formMappings.size() == 0) {
            return false;
        }
        // A dmd not in the list gives -1, which is never at least size-1 once the list has
        // members, so this returns false.
        return formMappings.indexOf(dmd) >= formMappings.size() - 1;
    }
    
    //
    // ---------------------------------------------------------------
    //         Move the Form Mappings up or down the list
    // ---------------------------------------------------------------
    public void moveFormMappingUp(DataMappingDefinition dmd) {
        // Swaps dmd with its predecessor, then validates the predecessor, which is now just below
        // dmd, because its references to dmd would now point forward. Example: moving C up in [A,
        // B, C] gives [A, C, B] and validates B. If validation fails, the swap and the numbering
        // are reversed.
        if (!this.isFirstMapping(dmd)) {
            Collections.swap(formMappings, formMappings.indexOf(dmd), formMappings.indexOf(dmd) - 1);
            renumberFormMappings();
            if (!validateChange(formMappings.get(formMappings.indexOf(dmd) + 1)
                                , false
                                , null
                                , String.format("Moving the Mapping for %s upwards would result in references in the following areas becoming invalid.", dmd.getIdentifier()))) {
                Collections.swap(formMappings, formMappings.indexOf(dmd) + 1, formMappings.indexOf(dmd));
                renumberFormMappings();
            }
            else {
                setChanged();
            }
        }
    }
    
    /**
     * Swaps dmd with its successor and validates dmd itself, since it now sits after a mapping it
     * may be referenced by. Example: moving A down in [A, B, C] gives [B, A, C]. If validation
     * fails, the swap is undone.
     */
    public void moveFormMappingDown(DataMappingDefinition dmd) {
        if (!isLastMapping(dmd)) {
            Collections.swap(formMappings, formMappings.indexOf(dmd), formMappings.indexOf(dmd) + 1);
            renumberFormMappings();
            if (!validateChange(dmd, false, null, String.format("Moving the Mapping for %s upwards would result in references in the following areas becoming invalid:", formMappings.get(formMappings.indexOf(dmd) - 1).getIdentifier()))) {
                Collections.swap(formMappings, formMappings.indexOf(dmd) - 1, formMappings.indexOf(dmd));
                renumberFormMappings();
            }
            else {
                setChanged();
            }
        }
    }

    @Override
    public String describe() {
        // Dereferences project, so it needs setProjectFiles first.
        return String.format("Project: %s%nVersion: %d%nSource: %s%nTarget: %s", project.getProjectFolder(), getVersion(), source == null ? "No Source Server" : source.describe(), target == null ? "No Target Server" : target.describe());
    }

    /**
     * Keeps both change markers in step, so hasChanged and isConfigured agree after any edit
     * through this method.
     */
    @Override
    public void setChanged() {
        super.setChanged();
        changedFlag = true;
    }

    /**
     * True if this model or any child has a pending change: connections, mappings, variables or
     * business hours.
     */
    @Override
    public boolean isConfigured() {
        if (changedFlag) {
            return true;
        }
        if (source != null && source.isConfigured()) {
            return true;
        }
        if (target != null && target.isConfigured()) {
            return true;
        }
        if (formMappings != null) {
            for (DataMappingDefinition dmd : formMappings) {
                if (dmd.isConfigured()) {
                    return true;
                }
            }
        }
        if (variables.isConfigured()) {
            return true;
        }
        if (businessHours.isConfigured()) {
            return true;
        }
        return false;
    }

    /**
     * When an observed KeyMapping reports a mapping that belongs to the list, setting the element
     * to itself fires a replace event. This refreshes bound views without changing the content.
     */
    @Override
    public void update(java.util.Observable o, Object arg) {
        if (o instanceof KeyMapping && arg instanceof DataMappingDefinition && formMappings.contains((DataMappingDefinition)arg)) {
            formMappings.set(formMappings.indexOf((DataMappingDefinition)arg), (DataMappingDefinition)arg);
        }
    }
    
    /**
     * Joins each mapping's references in list order, so duplicates across mappings are kept.
     */
    public List<String> getVariableReferences(String variableIdentifier) {
        List references = new ArrayList<>();
        for (DataMappingDefinition dmd : formMappings) {
                references.addAll(dmd.getVariableReferences(variableIdentifier));
        }
        return references;
    }

    /**
     * Collects, from every mapping's inclusion filter including dmd's own, the source field each
     * one uses for dmd's source form. The set removes duplicates and null results are skipped.
     */
    public Set<String> getValueSetFields(DataMappingDefinition dmd) {
        Set<String> valSetFieldSet = new HashSet<>(10);
        for (DataMappingDefinition other : formMappings) {
            String valSetField = other.getInclusionFilter().getSourceFieldFor(dmd.getSourceForm());
            if (valSetField != null) {
                valSetFieldSet.add(valSetField);
            }
        }
        return valSetFieldSet;
    }
    
    //
    // Replaces 'oldIdentifier' in every form mapping and returns the number of replacements
    //
    @Override
    public int renameIdentifier(String oldIdentifier, String newIdentifier) {
        // Sums the per-mapping replacement counts. For example, 2 in one mapping and 1 in another
        // returns 3.
        int replaceCount = 0;
        for (DataMappingDefinition dmd : formMappings) {
            replaceCount += dmd.renameIdentifier(oldIdentifier, newIdentifier);
        }
        return replaceCount;
    }
    
    @Override
    public boolean equals(Object obj) {
        // Identity is the name plus the location, the same two values hashCode uses. Renaming or
        // moving a model while it sits in a hash collection breaks later lookups.
        if (obj instanceof ProjectModel) {
            ProjectModel pd = (ProjectModel) obj;
            return (this.getName() == null ? pd.getName() == null : this.getName().equals(pd.getName()))
                    && (projectLocation == null ? pd.projectLocation == null : projectLocation.equals(pd.projectLocation));
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // Standard 7/97 combination of the name and location hashes. Objects.hashCode maps null to
        // 0.
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(this.projectName.getValue());
        hash = 97 * hash + Objects.hashCode(this.projectLocation);
        return hash;
    }

    /**
     * Both connections must be non-null. Returns true only when they share a type and that type is
     * one of the two listed.
     */
    public boolean isTargetFieldValidationEnabled() {
        return (this.source.getServerType() == this.target.getServerType())
                && (this.source.getServerType() == ConnectParameters.ConnectionType.REMEDY
                   || this.source.getServerType() == ConnectParameters.ConnectionType.SNOW);
    }

    /**
     * Both connections must be non-null. Returns true when both use the first connection type
     * named in the check above.
     */
    public boolean isRemedyToRemedy() {
        return this.source.getServerType() == ConnectParameters.ConnectionType.REMEDY
                && this.target.getServerType() == ConnectParameters.ConnectionType.REMEDY;
    }

    public boolean isRemedyToRemedyCopy() {
        return this.source.getServerType() == ConnectParameters.ConnectionType.REMEDY
                && this.target.getServerType() == ConnectParameters.ConnectionType.REMEDY;
    }

    /**
     * Package-private: returns every mapping whose field mappings reference m.
     */
    List<DataMappingDefinition> findMappingsUsing(FieldMapping m) {
        List<DataMappingDefinition> list = new ArrayList<>();
        for (DataMappingDefinition dmd : formMappings) {
            if (dmd.getFieldMappings().references(m)) {
                list.add(dmd);
            }
        }
        return list;
    }

    
    /**
     * Fills blank or null identifiers from the target display name. The returned list holds one
     * entry per mapping updated.
     */
    public List<String> autoAssignIdentifiers() {
        List<String> updateList = new ArrayList<>();
        for (DataMappingDefinition dmd : formMappings) {
            if (dmd.getIdentifier() == null || dmd.getIdentifier().isEmpty()) {
                dmd.setIdentifier(dmd.getTargetDisplayName());
                updateList.add(String.format("DMD Identifier Set : newID"));
            }
        }
        return updateList;
    }
    
    @Override
    public boolean validate(Referenceable object, String sourceDescription, List<ProjectRef> references, boolean deepSearch) {
        boolean added = false;
        for (DataMappingDefinition dmd : formMappings) {
            added |= dmd.validate(object, String.format("%s%sMapping [%s]", 
                                    sourceDescription, 
                                    sourceDescription.isEmpty() ? "" : ": ", 
                                    dmd.getIdentifier()), 
                                    references, 
                                    deepSearch);
        }
        return added;
    }

    /**
     * Starts at startDMD and includes it. If startDMD is not in the list, indexOf is -1 and
     * subList throws an IndexOutOfBoundsException.
     */
    public boolean validateFrom(Referenceable object, String sourceDescription, List<ProjectRef> references, DataMappingDefinition startDMD, boolean deepSearch) {
        boolean added = false;
        for (DataMappingDefinition dmd : formMappings.subList(formMappings.indexOf(startDMD), formMappings.size())) {
            added |= dmd.validate(object, String.format("%s%sMapping [%s]", 
                                    sourceDescription, 
                                    sourceDescription.isEmpty() ? "" : ": ", 
                                    dmd.getIdentifier()), 
                                    references, 
                                    deepSearch);
        }
        return added;
    }

    //
    // Count the number of mappings that are currently not enabled
    //
    public int countNonCompleteMappings() {
        // Counts the mappings whose enabled flag is off.
        int count = 0;
        for (DataMappingDefinition dmd : formMappings) {
            if (!dmd.isEnabled()) {
                count++;
            }
        }
        return count;
    }

    public boolean sameServer() {
        // Both connections must be set, or this throws a NullPointerException.
        return source.getServerType() == target.getServerType();
    }

    public List<DataMappingDefinition> getSameFormMappings() {
        if (sameServer()) {
            List<DataMappingDefinition> l = new ArrayList<>();
            for (DataMappingDefinition dmd : formMappings) {
                if (dmd.isSelfMapped()) {
                    l.add(dmd);
                }
            }
            return l;
        }
        // Collections.EMPTY_LIST is immutable, so callers must not add to the result.
        return Collections.EMPTY_LIST;
    }

    /**
     * Each mapping is updated before the property is set, so listeners of diffList find the
     * mappings already holding the new differences.
     */
    public void setDiffList(List<Difference> diffs) {
        for (DataMappingDefinition dmd : formMappings) {
            dmd.setDifferences(diffs);
        }
        diffList.setValue(diffs);
    }

    public void clearDiffs() {
        for (DataMappingDefinition dmd : formMappings) {
            dmd.clearDifferences();
        }
        diffList.setValue(null);
    }

    @Override
    public boolean validate(MessageLog validationResults, int options) throws Exception {
        boolean error = false;

        if (projectName.getValue() == null || projectName.getValue().isEmpty()) {
            error |= validationResults.addFailure(false, this, "Project Name is empty");
        }
        if (projectLocation == null || projectLocation.isEmpty()) {
            error |= validationResults.addFailure(false, this, "Project Path is empty");
        }
        if (source == null) {
            error |= validationResults.addFailure(false, this, "Source Connection is not defined");
        }
        else if ((options & 1) == 0) {
            error |= !source.validate(validationResults, options);
        }
        if (target == null) {
            error |= validationResults.addFailure(false, this, "Target Connection is not defined");
        }
        else if ((options & 1) == 0) {
            error |= !target.validate(validationResults, options);
        }
        if (formMappings == null) {
            error |= validationResults.addFailure(false, this, "Form Mapping List is not defined");
        }
        else if ((options & 1) == 0) {
            for (DataMappingDefinition dmd : formMappings) {
                error |= !dmd.validate(validationResults, options);
            }
        }
        error |= !variables.validate(validationResults, options);
        return !error;
    }

    @Override
    public String getName4() {
        return "";
    }

    @Override
    public ValidationNode getParent2() {
        return null;
    }

    /**
     * A mapping whose target form no longer resolves is removed whole, unless
     * leaveReferencedMappings is set and the project-wide search finds a reference.
     * removeFormMapping can still throw when references exist. Otherwise only field mappings whose
     * target field is missing and unreferenced are removed. Removed items are appended to
     * removedElements when it is given.
     */
    public boolean removeUnreferenced(DataMappingDefinition dmd, boolean leaveReferencedMappings, List<ConnectionConfig> removedElements) throws Exception {
        if (dmd.findTargetForm() == null) {
            if (leaveReferencedMappings && validate(dmd, "", null, false)) {
                return false;
            }
            removeFormMapping(dmd);
            if (removedElements != null) {
                removedElements.add(dmd);
            }
            return true;
        }
        boolean fieldsRemoved = false;
        for (FieldMapping m : dmd.getFieldMappings().getMappings()) {
            if (m.getTargetKind() == FieldMapping.TargetType.FIELD
                    && m.lookupTarget() == null // If the field does NOT exist
                    // on the server and 
                    && (!leaveReferencedMappings || !validate(m, "", null, false))) { // cannot be found referenced somewhere else
                dmd.getFieldMappings().removeTargetField(m.getTargetField());
                if (removedElements != null) {
                    removedElements.add(m);
                }
                fieldsRemoved |= true;
            }
        }
        return fieldsRemoved;
    }

    /**
     * Only applies when both connections share a type and there are self-mapped mappings.
     * Otherwise it returns "".
     */
    public String missingSourceFieldsReport(int maxFormsFound, int maxfieldsPerForm) {
        if (this.sameServer()) {
            List<DataMappingDefinition> sameFormDMDList = getSameFormMappings();
            if (!sameFormDMDList.isEmpty()) {
                StringBuilder str = new StringBuilder(50 * sameFormDMDList.size());
                int frmCount = 0;
                for (DataMappingDefinition dmd : sameFormDMDList) {
                    try {
                        List<String> fl = dmd.getFieldNames();
                        // A form heading is written only while frmCount is below the limit, but
                        // every form with fields is counted.
                        if (fl.size() > 0) {
                            if (frmCount < maxFormsFound) {
                                str.append(String.format(String.format("%s:\n", dmd.getTargetForm())));
                            }
                            frmCount++;
                        }
                        int fldCount = 0;
                        for (String fld : fl) {
                            // Lists up to maxfieldsPerForm names, then summarises the rest.
                            // Example: 8 fields with a limit of 5 list five names and then "\t3
                            // additional missing target fields found...".
                            if (fldCount >= maxfieldsPerForm) {
                                str.append(String.format("\t%d additional missing target field%s found...\n"
                                                , fl.size() - maxfieldsPerForm
                                                , (fl.size() - maxfieldsPerForm) > 1 ? "s" : ""));
                                break;
                            }
                            fldCount++;
                            str.append('\t').append(fld).append('\n');
                        }
                    }
                    catch (Exception ex) {
                        str.append("\t## Error while checking for missing fields [").append(dmd.getTargetForm()).append("]\n");
                    }
                    // Once the count passes the limit, a summary is appended and the loop stops.
                    // Example: with a limit of 2, the third form with fields adds "1 additional
                    // form found..." and ends the report.
                    if (frmCount > maxFormsFound) {
                        str.append(String.format("%d additional form%s found with unmapped target fields...\n"
                                        , frmCount - maxFormsFound
                                        , frmCount - maxFormsFound > 1 ? "s" : ""));
                        break;
                    }
                }
                // The header and closing prompt are added only when something was written, so a
                // clean project returns "".
                if (str.length() > 0) {
                    str.insert(0, "The Following Fields exist on the source server, but not on the target\n\n");
                    str.append("\nPlease confirm you want to continue.");
                }
                return str.toString();
            }
        }
        return "";
    }
    
    public String unmappedTargetFieldsReport(int maxFormsFound, int maxfieldsPerForm) {
        if (this.sameServer()) {
            List<DataMappingDefinition> sameFormDMDList = getSameFormMappings();
            if (!sameFormDMDList.isEmpty()) {
                StringBuilder str = new StringBuilder(50 * sameFormDMDList.size());
                int frmCount = 0;
                for (DataMappingDefinition dmd : sameFormDMDList) {
                    try {
                        // getMappedFieldNames(true) provides the names reported here as unmapped
                        // target fields.
                        List<String> fl = dmd.getMappedFieldNames(true);
                        if (fl.size() > 0) {
                            // Unlike the missing-fields report, both the heading and the field
                            // list are written only while the form count is below the limit.
                            if (frmCount < maxFormsFound) {
                                str.append(String.format(String.format("%s:\n", dmd.getTargetForm())));
                                int fldCount = 0;
                                for (String fld : fl) {
                                    if (fldCount >= maxfieldsPerForm) {
                                        str.append(String.format("\t%d additional unmapped target field%s found...\n"
                                                        , fl.size() - maxfieldsPerForm
                                                        , (fl.size() - maxfieldsPerForm) > 1 ? "s" : ""));
                                        break;
                                    }
                                    fldCount++;
                                    str.append('\t').append(fld).append('\n');
                                }
                            }
                            frmCount++;
                        }
                    }
                    catch (Exception ex) {
                        str.append("\t## Error while checking for unmapped fields [").append(dmd.getTargetForm()).append("]\n");
                    }
                    if (frmCount > maxFormsFound) {
                        str.append(String.format("%d additional form%s found with unmapped target fields...\n"
                                        , frmCount - maxFormsFound
                                        , frmCount - maxFormsFound > 1 ? "s" : ""));
                        break;
                    }
                }
                if (str.length() > 0) {
                    str.insert(0, "The Following Target Server fields are not mapped\n\n");
                    str.append("\nPlease confirm you want to continue.");
                }
                return str.toString();
            }
        }
        return "";
    }

    /**
     * Gathers each mapping's key mapping warnings, lists at most maxNumber messages, and then
     * summarises the rest. Example: 12 warnings with a limit of 10 list ten messages and then "2
     * additional warnings...". With no warnings it returns "".
     */
    public String keyMappingWarnings(int maxNumber) {
        List<LogEntry> warnings = new ArrayList<>();
        getFormMappings().forEach (m -> {
                    m.validateSourceMappings("", warnings);
                });
        if (warnings.size() > 0) {
            StringBuilder str = new StringBuilder(1000);
            str.append("Key mapping(s) have been identified that have restricted use in the reference\n");
            str.append("mappings that use them. If, during migration, an attempt is made to identify \n");
            str.append("a target record that has NOT been migrated earlier in this execution, the \n");
            str.append("reference mapping will be unable to look up the target value and the 'No Match' action will be followed.\n");
            str.append("The Key mappings and the reason(s) for this restriction are given below:\n\n");
            warnings.stream().limit(maxNumber).forEach((w) -> {
                str.append("  - ").append(w.getMessage()).append("\n");        
            });
            if (warnings.size() > maxNumber) {
                str.append(warnings.size() - maxNumber).append(" additional warning")
                        .append(warnings.size() - maxNumber == 1 ? "" : "s")
                        .append("...\n");        
            }            
            str.append("\nPlease confirm you want to continue.");
            return str.toString();
        }
        return "";
    }
}
