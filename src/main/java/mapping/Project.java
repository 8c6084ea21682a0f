package mapping;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.form.FieldDef;
import app.form.FormCache;
import app.util.AppConstants;
import app.util.FileUtils;
import diagnostics.Identifiable;
import formula.Expression;
import formula.Expression.DataType2;
import diagnostics.Logger;
import migration.ArServer;
import migration.DocumentStoreStreams;
import migration.MigrationServer;
import migration.MigrationServer.MigrationMethod;
import migration.MigrationServer.OptionValue;
import migration.OracleConnector;
import migration.SqlServerSource;
import migration.ServiceNowMigrator;

/**
 * The open project: its model (ProjectModel), its folder and files (project XML, log, backups,
 * ID-cache history, execution reports and logs), its saved state, and the live source and target
 * servers with their form caches.
 */
public class Project implements Identifiable {

    /**
     * Prefix of the folder name of a template.
     */
    public static final String TEMPLATE_PREFIX = "_TEM_";

    private ProjectModel settings;
    private AppSettings state = new AppSettings();
    private Project parent = null;

    private MigrationServer sourceServer = null;
    private MigrationServer targetServer = null;
    private FormCache sourceSession = null;
    private FormCache targetSession = null;
    private final BooleanProperty connected = new SimpleBooleanProperty(false);

    /**
     * @param settings The project's model; null for the empty placeholder shown while no project is open.
     */
    public Project(ProjectModel settings) {
        this.settings = settings;
        if (settings != null) {
            settings.setProjectFiles(this);
        }
    }

    //------------------------------------------------------------------\\
    // Loading and finding projects
    //------------------------------------------------------------------\\

    /**
     * Loads a project from its XML file.
     *
     * @param xmlFile       The project XML file, <location>/<name>/<name>.xml.
     * @param enableLogging Whether to write the project log.
     * @param loadState     Whether to load the saved project state (execution options).
     */
    public static Project load(File xmlFile, boolean enableLogging, boolean loadState) throws Exception {
        ProjectModel model = new ProjectModel(xmlFile, enableLogging);
        Project project = new Project(model);
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // project files carry no DOCTYPE; refusing it blocks external entities
        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = dbFactory.newDocumentBuilder().parse(xmlFile);
        Element root = doc.getDocumentElement();
        model.loadXml(doc, root);
        model.afterLoad();
        // the servers exist, unconnected, for an execution made of the loaded project
        if (model.getSource() != null) {
            project.sourceServer = project.createServer(model.getSource());
            project.sourceSession = new FormCache(project.sourceServer);
        }
        if (model.getTarget() != null) {
            project.targetServer = project.createServer(model.getTarget());
            project.targetSession = new FormCache(project.targetServer);
        }
        if (loadState) {
            project.state.loadSettings(project, project.getStateFile());
        }
        return project;
    }

    /**
     * Finds the project file in a project folder: the file named after the folder, else the first
     * file with the given extension.
     *
     * @param folder    The project folder.
     * @param name      Name of the file (without extension); empty to use the folder name.
     * @param extension File extension, without the dot.
     * @param mustExist When true, throws if no file is found.
     */
    public static File findProjectFile(File folder, String name, String extension, boolean mustExist) throws Exception {
        String folderName = folder.getName();
        if (name == null || name.isEmpty()) {
            name = folderName.startsWith(TEMPLATE_PREFIX) ? folderName.substring(TEMPLATE_PREFIX.length()) : folderName;
        }
        File file = new File(folder, name + "." + extension);
        if (file.isFile()) {
            return file;
        }
        File[] files = folder.listFiles((dir, n) -> n.toLowerCase().endsWith("." + extension.toLowerCase()));
        if (files != null && files.length > 0) {
            return files[0];
        }
        if (mustExist) {
            throw new Exception(String.format("No project file (.%s) found in %s", extension, folder.getAbsolutePath()));
        }
        return null;
    }

    /**
     * @return The folder of a project: <location>/<name>, or <location>/_TEM_<name> for a template.
     */
    public static String buildProjectFolder(String location, String name, boolean isTemplate) {
        return String.format("%s%s%s%s", location, File.separator, isTemplate ? TEMPLATE_PREFIX : "", name);
    }

    //------------------------------------------------------------------\\
    // Paths
    //------------------------------------------------------------------\\

    private static String logFilePattern(boolean isTemplate) {
        return "%s" + File.separator + (isTemplate ? TEMPLATE_PREFIX : "") + "%s" + File.separator
                + AppConstants.LOGS_FOLDER + File.separator + "%s." + AppConstants.LOG_EXTENSION;
    }

    /**
     * @return The path of the project log.
     */
    public static String getLogFilePath(String location, String name, boolean isTemplate) {
        return String.format(logFilePattern(isTemplate), location, name, name);
    }

    /**
     * @return The path of the log file in use.
     */
    public String getProjectLogFile() {
        return getLogFile();
    }

    /**
     * @return The path of the log file in use.
     */
    public String getLogFile() {
        return getLog() == null || getLog().getFile() == null ? getProjectFolder() : getLog().getFile();
    }

    public String getProjectFolder() {
        return buildProjectFolder(settings.getLocation(), settings.getName(), settings.isTemplate());
    }

    public String getProjectXmlFile() {
        return String.format("%s%s%s.xml", getProjectFolder(), File.separator, settings.getName());
    }

    private String getStateFile() {
        return String.format("%s%s%s%s.dat", getProjectFolder(), File.separator, settings.getName(), AppConstants.SETTINGS_SUFFIX);
    }

    /**
     * @return The folder of the execution reports of a project folder.
     */
    public static String getStorageFolder(String projectFolder) {
        return String.format("%s%s%s", projectFolder, File.separator, AppConstants.REPORTS_FOLDER);
    }

    public String getStoragePath() {
        return getStorageFolder(getProjectFolder());
    }

    private static String timestampFolder(String projectFolder, String timestamp) {
        return String.format("%s%s%s%s", getStorageFolder(projectFolder), File.separator, AppConstants.EXECUTION_PREFIX, timestamp);
    }

    public String getTimestampFolder(String timestamp) {
        return timestampFolder(getProjectFolder(), timestamp);
    }

    public static String getExecutionLogPath(String projectFolder, String timestamp) {
        return String.format("%s%s%s%s.%s", timestampFolder(projectFolder, timestamp), File.separator,
                AppConstants.EXECUTION_PREFIX, timestamp, AppConstants.LOG_EXTENSION);
    }

    /**
     * @return Path of the form mapping summary report of an execution.
     */
    public static String getPrimaryCsvPath(String projectFolder, String timestamp) {
        return String.format("%s%s%s.csv", timestampFolder(projectFolder, timestamp), File.separator, AppConstants.FORM_MAPPING_SUMMARY_NAME);
    }

    /**
     * @return Path of the summary report of an execution.
     */
    public static String getSecondaryCsvPath(String projectFolder, String timestamp) {
        return String.format("%s%s%s.csv", timestampFolder(projectFolder, timestamp), File.separator, AppConstants.SUMMARY_REPORT_NAME);
    }

    /**
     * @return Path of the migration report of one form mapping in an execution.
     */
    public static String getDmdCsvPath(String projectFolder, String timestamp, String dmdIdentifier) {
        return String.format("%s%s%s%s.csv", timestampFolder(projectFolder, timestamp), File.separator,
                AppConstants.MIGRATION_REPORT_PREFIX, FileUtils.sanitizeFileName(dmdIdentifier));
    }

    public String getPrimaryCsvFile(String timestamp) {
        return getPrimaryCsvPath(getProjectFolder(), timestamp);
    }

    public String getSecondaryCsvFile(String timestamp) {
        return getSecondaryCsvPath(getProjectFolder(), timestamp);
    }

    public String getDmdCsvFile(String timestamp, String dmdIdentifier) {
        return getDmdCsvPath(getProjectFolder(), timestamp, dmdIdentifier);
    }

    public boolean hasExecutionFiles(String timestamp) {
        return new File(getTimestampFolder(timestamp)).exists();
    }

    /**
     * @return Folder of the ID-cache history files.
     */
    public String getHistoryFolder() {
        return String.format("%s%s%s", getProjectFolder(), File.separator, AppConstants.ID_HISTORY_FOLDER);
    }

    public String getIdCacheDirectory() {
        return getHistoryFolder();
    }

    private File[] cacheFiles(String cacheName) {
        File[] files = new File(getHistoryFolder()).listFiles((dir, n) -> cacheName == null
                || n.equals(cacheName) || n.startsWith(cacheName + "."));
        return files == null ? new File[0] : files;
    }

    /**
     * @return True if an ID-cache history exists for the cache name.
     */
    public boolean hasCache(String cacheName) {
        return cacheName != null && cacheFiles(FileUtils.sanitizeFileName(cacheName)).length > 0;
    }

    /**
     * @return True if any ID-cache history exists.
     */
    public boolean hasHistory() {
        return cacheFiles(null).length > 0;
    }

    /**
     * Renames the ID-cache history files of a form mapping whose identifier changed.
     *
     * @return True if files were renamed.
     */
    public boolean renameCacheFile(String oldName, String newName) throws Exception {
        if (oldName.equals(newName)) {
            return false;
        }
        String oldFile = FileUtils.sanitizeFileName(oldName);
        String newFile = FileUtils.sanitizeFileName(newName);
        boolean renamed = false;
        for (File f : cacheFiles(oldFile)) {
            File to = new File(f.getParentFile(), newFile + f.getName().substring(oldFile.length()));
            Files.move(f.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            renamed = true;
        }
        return renamed;
    }

    /**
     * Deletes the ID-cache history, so the next execution rebuilds it.
     */
    public void invalidateIdHistory() {
        for (File f : cacheFiles(null)) {
            if (!f.delete()) {
                getLog().log(Logger.LogLevel.WARNING, "Failed to delete ID Cache History file %s", f.getAbsolutePath());
            }
        }
    }

    //------------------------------------------------------------------\\
    // Save, backup, state
    //------------------------------------------------------------------\\

    /**
     * Copies the project XML file to the backups folder before it is overwritten, named with its version.
     */
    public void backupProject() throws Exception {
        File xml = new File(getProjectXmlFile());
        if (xml.isFile()) {
            File folder = new File(getProjectFolder(), AppConstants.BACKUPS_FOLDER);
            folder.mkdirs();
            Files.copy(xml.toPath(), new File(folder, String.format("%s_v%d.xml", settings.getName(), settings.getVersion())).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Writes the project state (execution options) to the project folder.
     */
    public void saveState() throws Exception {
        new File(getProjectFolder()).mkdirs();
        state.saveSettings(getStateFile());
    }

    /**
     * Puts the options last saved (the defaults where none were) in force, the state marked as not loaded: an
     * execution of the design project then follows it (ExecutionStagingProgressController.createExecution).
     */
    public void clearState() {
        state.loadSettings(this, getStateFile());
        state.clearLoaded();
    }

    /**
     * @return The project state (execution options, last settings).
     */
    public AppSettings getState() {
        return parent != null ? parent.getState() : state;
    }

    public AppSettings getAppSettings() {
        return getState();
    }

    /**
     * Renames the project after its folder was renamed to the given path.
     *
     * @return True if the project name changed.
     */
    public boolean renameProject(String folderPath) throws Exception {
        File folder = new File(folderPath);
        String name = folder.getName();
        boolean template = name.startsWith(TEMPLATE_PREFIX);
        if (template) {
            name = name.substring(TEMPLATE_PREFIX.length());
        }
        boolean changed = !name.equals(settings.getName());
        settings.setLocation(folder.getParent());
        settings.setName(name);
        settings.setTemplate(template);
        settings.updateLogPath();
        return changed;
    }

    /**
     * Binds a project loaded for execution to the open design project, whose state it shares.
     */
    public void bindParent(Project designProject, Logger log) {
        this.parent = designProject;
        settings.setLog(log);
    }

    /**
     * Switches the project log, e.g. to an execution log.
     *
     * @param closeOld Whether to close the log in use.
     */
    public void switchLog(Logger log, boolean closeOld) {
        settings.setLog(log, closeOld);
    }

    //------------------------------------------------------------------\\
    // Model accessors
    //------------------------------------------------------------------\\

    public ProjectModel getSettings() {
        return settings;
    }

    public ProjectModel getDefinition() {
        return getSettings();
    }

    public ProjectModel getFormMappings() {
        return getSettings();
    }

    public ProjectModel getMigrationSet() {
        return getSettings();
    }

    public ProjectModel getConfiguration() {
        return getSettings();
    }

    public ProjectModel getProjectModel() {
        return getSettings();
    }

    public ProjectModel getProjectInfo() {
        return getSettings();
    }

    @Override
    public Logger getLog() {
        return settings.getLog();
    }

    public boolean isConfigured() {
        return settings.isConfigured();
    }

    //------------------------------------------------------------------\\
    // Servers
    //------------------------------------------------------------------\\

    /**
     * Builds the server object for a connection, by server type.
     * This is the one place where the server classes join: the Remedy (ArServer), ServiceNow
     * (ServiceNowMigrator), Oracle (OracleConnector) and SQL Server servers.
     */
    private MigrationServer createServer(ConnectParameters parameters) throws Exception {
        switch (parameters.getServerType()) {
            case REMEDY:
                return new ArServer(getLog(), parameters.getRole() == ConnectParameters.ConnectionRole.TARGET);
            case SNOW:
                return new ServiceNowMigrator(getLog(), parameters.getRole() == ConnectParameters.ConnectionRole.TARGET);
            case ORACLE:
                return new OracleConnector(getLog());
            case SQL_SERVER:
                if (((SqlServerConnection) parameters).getDatabaseType() == SqlServerSource.ServerType.Sharepoint_2010) {
                    return new DocumentStoreStreams(getLog());
                }
                return new SqlServerSource(getLog());
            default:
                throw new Exception(String.format("No server is available for %s connections", parameters.getName()));
        }
    }

    /**
     * Connects the source server and its form cache.
     *
     * @param reset Reconnect and reload the forms.
     */
    public FormCache connectSource(boolean reset) throws Exception {
        if (settings.getSource() == null) {
            throw new Exception("Source Connection is not defined");
        }
        if (sourceServer == null) {
            sourceServer = createServer(settings.getSource());
            sourceSession = new FormCache(sourceServer);
        }
        sourceSession.connect(settings.getSource(), reset);
        connected.set(isConnected());
        return sourceSession;
    }

    /**
     * Connects the target server and its form cache.
     *
     * @param reset Reconnect and reload the forms.
     */
    public FormCache connectTarget(boolean reset) throws Exception {
        if (settings.getTarget() == null) {
            throw new Exception("Target Connection is not defined");
        }
        if (targetServer == null) {
            targetServer = createServer(settings.getTarget());
            targetSession = new FormCache(targetServer);
        }
        targetSession.connect(settings.getTarget(), reset);
        connected.set(isConnected());
        return targetSession;
    }

    /**
     * Drops the source server, so that the next connection uses the current source settings.
     */
    public void resetSource() {
        if (sourceServer != null) {
            sourceServer.disconnect();
        }
        sourceServer = null;
        sourceSession = null;
        connected.set(false);
    }

    /**
     * Drops the target server, so that the next connection uses the current target settings.
     */
    public void resetTarget() {
        if (targetServer != null) {
            targetServer.disconnect();
        }
        targetServer = null;
        targetSession = null;
        connected.set(false);
    }

    public void disconnect() {
        if (sourceServer != null) {
            sourceServer.disconnect();
        }
        if (targetServer != null) {
            targetServer.disconnect();
        }
        connected.set(false);
    }

    /**
     * Disconnects the servers and closes the log.
     */
    public void close() {
        disconnect();
        if (getLog() != null) {
            getLog().close();
        }
    }

    public boolean isConnected() {
        return sourceServer != null && sourceServer.isConnected() && targetServer != null && targetServer.isConnected();
    }

    public BooleanProperty connectedProperty() {
        return connected;
    }

    public MigrationServer getSourceServer() {
        return sourceServer;
    }

    public MigrationServer getTargetServer() {
        return targetServer;
    }

    public MigrationServer getQueryService() {
        return getSourceServer();
    }

    public MigrationServer getSourceQueryParser() {
        return getSourceServer();
    }

    public MigrationServer getTargetQueryParser() {
        return getTargetServer();
    }

    public MigrationServer getTargetOptions() {
        return getTargetServer();
    }

    public MigrationServer getServer() {
        return getTargetServer();
    }

    public MigrationServer getConnection() {
        return getTargetServer();
    }

    public FormCache getSourceSession() {
        return sourceSession;
    }

    public FormCache getTargetSession() {
        return targetSession;
    }

    public FormCache getForms() {
        return getSourceSession();
    }

    public FormCache getFormCatalog() {
        return getSourceSession();
    }

    public FormCache getSchema() {
        return getTargetSession();
    }

    /**
     * @return The number of differences the difference report found between the project's servers.
     */
    public int getDifferenceCount() {
        return settings.getDifferenceResultsProperty().get() == null ? 0 : settings.getDifferenceResultsProperty().get().size();
    }

    /**
     * @return True if the target is a ServiceNow instance.
     */
    public boolean isSnow() {
        return settings.getTarget() != null && settings.getTarget().getServerType() == ConnectParameters.ConnectionType.SNOW;
    }

    /**
     * @return The labels of the values a migrate option may take for the method on the target server.
     */
    public List<String> getMigrationOptions(MigrationMethod method, int optionIdentifier, boolean allowDefault, boolean isVirtual) {
        List<String> labels = new ArrayList<>();
        for (OptionValue v : OptionValue.values()) {
            if (isMigrationOptionAllowed(method, optionIdentifier, v, allowDefault, isVirtual)) {
                labels.add(MigrationServer.getOptionLabel(v));
            }
        }
        return labels;
    }

    /**
     * @return True if a migrate option may take the value: NONE alone where the target server has no such option
     * for the method, otherwise YES, NO and, when allowed, DEFAULT.
     */
    public boolean isMigrationOptionAllowed(MigrationMethod method, int optionIdentifier, OptionValue value, boolean allowDefault, boolean isVirtual) {
        boolean hasOption = getDefaultMigrationOption(method, optionIdentifier, allowDefault, isVirtual) != OptionValue.NONE;
        switch (value) {
            case NONE:
                return !hasOption;
            case DEFAULT:
                return hasOption && allowDefault;
            default:
                return hasOption;
        }
    }

    /**
     * @return The default value of a migrate option for the target server; option 1 (migrate sys ids) only from a
     * ServiceNow source, as the execution confirmation shows it.
     */
    public OptionValue getDefaultMigrationOption(MigrationMethod method, int optionIdentifier, boolean allowDefault, boolean isVirtual) {
        if (targetServer == null || (optionIdentifier == 1 && (settings.getSource() == null
                || settings.getSource().getServerType() != ConnectParameters.ConnectionType.SNOW))) {
            return OptionValue.NONE;
        }
        return targetServer.getOptionValue(optionIdentifier, method, allowDefault, isVirtual);
    }

    //------------------------------------------------------------------\\
    // Display helpers: replace the [#Form#] / [#Field#] tokens with the servers' own terms
    //------------------------------------------------------------------\\

    public String getSourceName(String text) {
        return sourceSession == null ? text : sourceSession.resolve(text);
    }

    public String getTargetName(String text) {
        return targetSession == null ? text : targetSession.resolve(text);
    }

    public String translateSourceTerms(String text) {
        return getSourceName(text);
    }

    public String translateTargetTerms(String text) {
        return getTargetName(text);
    }

    private static String fieldDisplay(FormCache session, String form, String field) {
        try {
            if (session != null) {
                return session.getFieldDisplay(form, field);
            }
        }
        catch (Exception ex) {
        }
        return field;
    }

    private static String formDisplay(FormCache session, String form) {
        try {
            if (session != null) {
                return session.getFormDisplay(form);
            }
        }
        catch (Exception ex) {
        }
        return form;
    }

    /**
     * @return Display name of a source field.
     */
    public String getFieldDisplayName(String form, String field) {
        return fieldDisplay(sourceSession, form, field);
    }

    public String getSourceMapping(String form, String field) {
        return getFieldDisplayName(form, field);
    }

    public String getTargetMapping(String form, String field) {
        return fieldDisplay(targetSession, form, field);
    }

    public String getSourceFormDisplayName(String form) {
        return formDisplay(sourceSession, form);
    }

    public String getSourceFormMapping(String form) {
        return getSourceFormDisplayName(form);
    }

    public String getTargetFormDisplayName(String form) {
        return formDisplay(targetSession, form);
    }

    public String getTargetFormMapping(String form) {
        return getTargetFormDisplayName(form);
    }

    /**
     * Parses the assignment expression of a form mapping and checks that its type can be cast to
     * the target field or variable.
     *
     * @return The expression text as parsed.
     */
    public String buildAssignment(DataMappingDefinition dmd, FieldMapping.TargetType kind, String target, String text) throws Exception {
        Expression expression = new Expression(text);
        DataType2 type;
        if (kind == FieldMapping.TargetType.VARIABLE) {
            ProjectVariables.Variable var = dmd.getDefinition().findVariable(target);
            if (var == null) {
                throw new Exception(String.format("Variable %s is not defined", target));
            }
            type = var.getType();
        } else {
            type = targetSession.readFieldDetails(dmd.getTargetForm(), target);
        }
        Expression.checkCompatibility(expression, sourceSession, sourceSession, dmd.getSourceForm(), type);
        return expression.toString();
    }

    @Override
    public String toString() {
        return settings == null ? "" : settings.toString();
    }
}
