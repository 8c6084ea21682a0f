package mapping;

import app.util.AppConstants;
import app.util.FileUtils;
import diagnostics.Logger;
import diagnostics.Logger.LogLevel;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URISyntaxException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import migration.MigrationServer;
import migration.MigrationServer.MigrationMethod;
import migration.MigrationServer.OptionValue;
import migration.report.FilteredReport;
import migration.report.FilteredReport.FilterLevel;

public class AppSettings {

    // Options for how the migration should proceed if entries already exist in the target table.
    public static enum UpdateOption { DEFAULT, ERROR, SKIP, UPDATE, NA }
    // Options for how the migration should proceed if entries do not already exist in the target table.
    public static enum CreateOption { DEFAULT, ERROR, SKIP, CREATE, NA }
    // Options for how the migration should proceed if attempting to migrate outside of permitted times.
    public static enum MigrationAction { SKIP, ABORT, OVERRIDE, PROMPT }
    // Options for how the migration should proceed when a connection problem occurs
    public static enum ConnectErrorAction { ABORT, PROMPT }
    // Priority levels
    public static enum Priority { HIGH, MEDIUM, LOW }
    // When to start the execution
    public static enum ScheduleType { ASAP, SPECIFICTIME }
    // Coordinate with other executions
    public static enum CoordinationType { NONE, ALL, SAMETARGET }
    // String versions of log level enums
    public static final String[] LOG_LEVEL_NAMES = { "Errors and Warnings", "Unmigrated Entries and Warnings", "All Entries" };
    // String versions of migration action enums
    public static final String[] MIGRATION_ACTION_NAMES = { "Skip Migration", "Abort Execution", "Override", "Prompt for Action" };
    // String versions of connection error action enums
    private final static String[] CONNECT_ERROR_ACTION_NAMES = {"Abort Execution", "Prompt User"};
    // String versions of priority enums
    public static String[] PRIORITY_NAMES = { "High", "Medium", "Low"};
    // String versions of schedule type enums
    public static String[] SCHEDULE_TYPE_NAMES = { "As Soon As Possible", "At Specific Time"};
    // String versions of coordination type enums
    public static String[] COORDINATION_TYPE_NAMES = { "None", "Coordinate All Executions", "Coordinate Same Target Executions"};

    public static final String SETTINGS_FILE = "Settings.dat";              // Name for the settings file.

    /*************************
     Application Settings
     *************************/
    public static final String LAST_PROJECT = "Last_Project";                               // Last project file opened or saved
    public static final String RECENT_PROJECT = "Recent_Project";                           // Recently opened project file
    public static final String LAST_TEMPLATE = "Last_Template";                             // Last template file opened or saved
    public static final String LAST_TC_REPORT_FOLDER = "Last_TC_Report_Folder";             // Last folder used for TC reports
    public static final String LAST_DIFF_REPORT_FOLDER = "Last_Diff_Report_Folder";         // Last folder the data diff report was written to
    // Logging
    public static final String LOG_LEVEL = "Log_Level";                                     // Initial Main Log Level
    public static final String LOG_INC_DEBUG = "Log_Inc_Debug";                             // Initial Include Debug setting
    public static final String LOG_OVERWRITE_OPTION = "Log_Overwrite_Option";               // Whether the user can overwrite Main Log files
    public static final String EXEC_LOG_FILE = "Exec_Log_File";                             // Default log to use for separate execution logs
    public static final String EXEC_LOG_LEVEL = "Exec_Log_Level";
    public static final String EXEC_LOG_INC_DEBUG = "Exec_Log_Inc_Debug";
    public static final String WRITE_MIGRATE_RPT = "Write_Migrate_Rpt";                     // Write the migration report during execution
    public static final String MIGRATE_RPT_LEVEL = "Migrate_Rpt_Level";                     // What entries to report during execution
    // Migration
    public static final String EXEC_UPDATE_OPTION = "Exec_Update_Option";                   // What action to take for existing target entries
    public static final String EXEC_CREATE_OPTION = "Exec_Create_Option";                   // What action to take for new target entries
    public static final String EXEC_MIGRATE_CHUNK_SIZE = "Exec_Migrate_Chunk_Size";
    public static final String EXEC_REFRESH_OBJECT_CACHE = "Exec_Refresh_Object_Cache";
    public static final String EXEC_MIGRATE_METHOD = "Exec_Migrate_Method";
    public static final String EXEC_MIGRATE_OPTION_VALUES = "Exec_Migrate_Option_Values";
    public static final String EXEC_APPLICATION_SCOPE = "Exec_Application_Scope";
    public static final String EXEC_ALLOW_IMPORT_SET_WS_CREATION = "Exec_Allow_Import_Set_WS_Creation";
    public static final String EXEC_IMPORT_SET_APPLICATION = "Exec_Import_Set_Application";
    public static final String EXEC_USE_S2S_ATTACHMENT_MIGRATION = "Exec_Use_S2S_Attachment_Migration";
    public static final String EXEC_MAX_ATTACH_SIZE_MB = "Exec_Max_Attach_Size_MB";
    public static final String BUSINESS_HOURS_RESTRICT_ACTION = "Business_Hours_Restrict_Action";
    public static final String MISSING_TARGET_FIELD_CHECK = "Missing_Target_Field_Check";
    public static final String UNMAPPED_TARGET_FIELD_CHECK = "Unmapped_Target_Field_Check";
    public static final String REMOVE_MISSING_TARGET_MAPPINGS = "Remove_Missing_Target_Mappings";
    public static final String LAST_EXEC_IDENTIFIER = "Last_Exec_Identifier";               // Identifier of last execution
    public static final String LAST_MIGRATION_REPORT = "Last_Migration_Report";             // Last migration report file opened
    public static final String SCH_TYPE = "Sch_Type";
    public static final String SCH_EARLIEST_DATE = "Sch_Earliest_Date";
    public static final String SCH_LATEST_DATE = "Sch_Latest_Date";
    public static final String SCH_EARLIEST_TIME = "Sch_Earliest_Time";
    public static final String SCH_LATEST_TIME = "Sch_Latest_Time";
    public static final String SCH_PRIORITY = "Sch_Priority";
    public static final String SCH_DEP_PROJECT = "Sch_Dep_Project";
    public static final String SCH_COORD_TYPE = "Sch_Coord_Type";
    public static final String CONNECT_ERROR_RETRY_COUNT = "Connect_Error_Retry_Count";
    public static final String CONNECT_ERROR_ACTION = "Connect_Error_Action";
    // Licensing
    public static final String LICENCE_KEY = "Licence_Key";
    public static final String LICENCE_HOST_ID = "Licence_Host_ID";
    public static final String LICENCE_ACTIVE_DATE = "Licence_Active_Date";
    public static final String OPTIONS = "Options";
    public static final String LICENCE_EXPIRY_DATE = "LicenceE Expiry Date";
    public static final String LICENCE_TYPE = "Licence_Type";
    public static final String LICENCE_COMPANY = "Licence_Company";
    public static final String LICENCE_CONTACT = "Licence_Contact";
    public static final String LICENCE_PHONE = "Licence_Phone";
    // Variables
    public static final String VARIABLE_VALUE = "Variable_Value";                        // Prefix to indicate a Variable=Value pair
    private static final String[] UPDATE_OPTION_LABELS =                                  // Display descriptions of enums
            new String[] { "Define at Execution", "Error & Continue", "Skip Entry", "Update Entry", "Not Applicable"};
    private static final String[] CREATE_OPTION_LABELS =                                  // Display descriptions of enums
            new String[] { "Define at Execution", "Error & Continue", "Skip Entry", "Create New Entry", "Not Applicable"};

    /*************************
     Static Singleton Instance
     *************************/
    private static AppSettings instance = null;

    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
            instance.loadSettings((Project)null, String.format("%s%s%s", getUserSettingsFolder(), File.separator, SETTINGS_FILE));
        }
        return instance;

    }

    /*************************
     Application Settings
     *************************/
    // Default settings at project level
    private UpdateOption updateOption = UpdateOption.UPDATE;             // What action to take if entries exist in target
    private CreateOption createOption = CreateOption.CREATE;             // What action to take if entries do not exist in target
    private MigrationAction migrationAction = MigrationAction.ABORT;
    private boolean missingTargetFieldCheck = false;
    private boolean unmappedTargetFieldCheck = false;
    private boolean removeMissingTargetMappings = false;
    private String executionLogFile = null;                              // Separate log file to use for execution
    private LogLevel executionLogLevel = LogLevel.INFO;                  // Separate log level to use for execution
    private boolean executionLogIncDebug = false;                        // Separate include debug level to use for execution
    private FilterLevel migrateReportLevel = FilterLevel.ERROR_AND_WARNING;     // Filter level for filtering data in migration reports
    private boolean writeMigrateReport = true;                           // Write a migration report during execution
    private int migrateChunkSize = 10000;                                // Number of entries to process per chunk
    private boolean refreshObjectCache = false;
    // Default settings at application level
    private String lastMigrationReport = "";                             // Migration report opened previously
    private String lastTcReportFolder = "";                              // Last folder used for TC reports
    private String lastDiffReportFolder = "";                            // Last folder the data diff report was written to
    private String lastProject = "";                                     // Project opened previously
    private List<String> recentProjects = new ArrayList<>();             // All recently opened projects
    private String lastTemplate = "";                                    // Template opened previously
    private LogLevel logLevel = LogLevel.ERROR;                          // The log level for the Main Log
    private boolean logOverwriteOption = false;                          // Default action for pre-existing Main Log files
    private boolean logIncDebug = true;                                  // Include debug messages in log
    private boolean settingsLoaded = false;                              // Whether the settings have been successfully loaded
    private MigrationMethod migrateMethod = MigrationMethod.DEFAULT;     // Default migration method.
    private final OptionValue[] migrateOptionValues = new OptionValue[] { OptionValue.NONE, OptionValue.NONE};    // Port specific configuration values
    private String applicationScope = "{default}";                       // Application Scope to use when migrating (optional)
    private boolean allowImportSetWsCreation = true;                     // Whether import set web service creation is allowed
    private String importSetApplication = "global";                      // Application to use for the prototype import set.
    private boolean useS2SAttachmentMigration = true;                    // Use S2S to migrate the attachment files
    private int maxAttachSizeMb = 32;                                    // Maximum size of an attachment to migrate by file copying; larger attachments use S2S.

    private final Licence licence = new Licence();                       // Current licence information
    private final Map<String, String> variables = new HashMap<>();       // Variable values defined for export scripts
    private Priority schPriority = Priority.MEDIUM;                      // Scheduler priority value
    private ScheduleType schType = ScheduleType.ASAP;                    // Scheduling type for executions
    private String schDepProject = "";                                   // Project we depend on for scheduling (optional)
    private LocalDate schEarliestDate = null;                            // Earliest date for scheduling
    private LocalDate schLatestDate = null;                              // Latest date for Scheduling
    private LocalTime schEarliestTime = null;                            // Earliest time for scheduling
    private LocalTime schLatestTime = null;                              // Latest time for scheduling
    private CoordinationType schCoordType = CoordinationType.NONE;     // Coordinate with other executions
    private ConnectErrorAction connectErrorAction = ConnectErrorAction.ABORT;  // Whether to abort or prompt on connection errors
    private int connectErrorRetryCount = 20;                             // How many times to retry a failed connect during execution

    public AppSettings(AppSettings settings) {

        updateOption = settings.updateOption;
        createOption = settings.createOption;
        migrationAction = settings.migrationAction;
        missingTargetFieldCheck = settings.missingTargetFieldCheck;
        unmappedTargetFieldCheck = settings.unmappedTargetFieldCheck;
        removeMissingTargetMappings = settings.removeMissingTargetMappings;
        executionLogFile = settings.executionLogFile;
        executionLogLevel = settings.executionLogLevel;
        executionLogIncDebug = settings.executionLogIncDebug;
        migrateReportLevel = settings.migrateReportLevel;
        writeMigrateReport = settings.writeMigrateReport;
        migrateChunkSize = settings.migrateChunkSize;
        refreshObjectCache = settings.refreshObjectCache;

        lastMigrationReport = settings.lastMigrationReport;
        lastTcReportFolder = settings.lastTcReportFolder;
        lastDiffReportFolder = settings.lastDiffReportFolder;
        lastProject = settings.lastProject;
        recentProjects = settings.recentProjects;
        lastTemplate = settings.lastTemplate;
        logLevel = settings.logLevel;
        logOverwriteOption = settings.logOverwriteOption;
        logIncDebug = settings.logIncDebug;
        settingsLoaded = settings.settingsLoaded;
        migrateMethod = settings.migrateMethod;
        migrateOptionValues[0] = settings.migrateOptionValues[0];
        migrateOptionValues[1] = settings.migrateOptionValues[1];

        applicationScope = settings.applicationScope;
        allowImportSetWsCreation = settings.allowImportSetWsCreation;
        importSetApplication = settings.importSetApplication;
        useS2SAttachmentMigration = settings.useS2SAttachmentMigration;
        maxAttachSizeMb = settings.maxAttachSizeMb;
        for (Map.Entry<String, String> entry : settings.variables.entrySet())
            variables.put(entry.getKey(), entry.getValue());

        schPriority = settings.schPriority;
        schType = settings.schType;
        schDepProject = settings.schDepProject;
        schEarliestDate = settings.schEarliestDate;
        schLatestDate = settings.schLatestDate;
        schEarliestTime = settings.schEarliestTime;
        schLatestTime = settings.schLatestTime;
        schCoordType = settings.schCoordType;

        connectErrorAction = settings.connectErrorAction;
        connectErrorRetryCount = settings.connectErrorRetryCount;
    }

    public AppSettings() {
    }

    /**
     * Whether the settings have been loaded (initially false)
     */
    public boolean isLoaded() {
        return settingsLoaded;
    }

    /**
     * Forgets that the settings were loaded, keeping their values
     */
    public void clearLoaded() {
        settingsLoaded = false;
    }

    /**
     * List of available log levels
     */
    public static List<String> getLogLevelNames() {
        List<String> l = new ArrayList<>();
        l.addAll(Arrays.asList(LOG_LEVEL_NAMES));
        return l;
    }

    /**
     * List of available business hours actions
     */
    public static List<String> getMigrationActionNames() {
        List<String> l = new ArrayList<>();
        l.addAll(Arrays.asList(MIGRATION_ACTION_NAMES));
        return l;
    }

    /**
     * List of available connection error actions
     */
    public static List<String> getConnectErrorActionNames() {
        List<String> l = new ArrayList<>();
        l.addAll(Arrays.asList(CONNECT_ERROR_ACTION_NAMES));
        return l;
    }

    /**
     * Gets the current update option label
     */
    public String getUpdateOptionLabel() {
        return UPDATE_OPTION_LABELS[updateOption.ordinal()];
    }

    /**
     * Gets the current update option enum
     */
    public UpdateOption getUpdateOption() {
        return updateOption;
    }

    /**
     * Sets the current update option
     */
    public void setUpdateOption(UpdateOption val, boolean allowDefault) {
        if ((val != null) &&
            (allowDefault || (val != UpdateOption.DEFAULT)))
            updateOption = val;
    }

    /**
     * Converts an enum key into its corresponding update option type
     */
    public static UpdateOption parseUpdateOption(String optionDesc, boolean allowDefault) {
        for (int i = (allowDefault ? 0 : 1); i < UPDATE_OPTION_LABELS.length; ++i)
            if (UPDATE_OPTION_LABELS[i].equals(optionDesc)) {
                return UpdateOption.values()[i];
            }

        try {
            final UpdateOption e = UpdateOption.valueOf(optionDesc);
            if (!allowDefault && (e == UpdateOption.DEFAULT))
                return null;
            else
                return UpdateOption.valueOf(optionDesc);
        }
        catch (IllegalArgumentException e) {
            return null;
        }

    }

    /**
     * Gets the current migration action label
     */
    public String getMigrationActionLabel() {
        return MIGRATION_ACTION_NAMES[migrationAction.ordinal()];
    }

    /**
     * Gets the current migration action enum
     */
    public MigrationAction getMigrationAction() {
        return migrationAction;
    }

    /**
     * Sets the current migration action
     */
    public void setMigrationAction(MigrationAction val) {
        if (val != null)
            migrationAction = val;
    }

    /**
     * Sets the current migration action by Name
     */
    public boolean setMigrationAction(String name) {
        MigrationAction e = parseMigrationAction(name);
        if (e == null)
            return false;
        else {
            migrationAction = e;
            return true;
        }
    }

    /**
     * Parses a migration action string
     * @param actionDesc Action label or name
     * @return MigrationAction value if found, otherwise null
     */
    public static MigrationAction parseMigrationAction(String actionDesc) {
        for (int i = 0; i < MIGRATION_ACTION_NAMES.length; ++i)
            if (MIGRATION_ACTION_NAMES[i].equals(actionDesc)) {
                return MigrationAction.values()[i];
            }

        try {
            return MigrationAction.valueOf(actionDesc);
        }
        catch (IllegalArgumentException e) {
            return null;
        }

    }

    /**
     * Returns the current connect error retry count
     */
    public int getConnectErrorRetryCount() {
        return connectErrorRetryCount;
    }

    /**
     * Sets the current connect error retry count
     */
    public void setConnectErrorRetryCount(int rc) {
        connectErrorRetryCount = rc;
    }

    /**
     * Gets the current connect error action label
     */
    public String getConnectErrorActionLabel() {
        return CONNECT_ERROR_ACTION_NAMES[connectErrorAction.ordinal()];
    }

    /**
     * Gets the current connect error action enum
     */
    public ConnectErrorAction getConnectErrorAction() {
        return connectErrorAction;
    }

    /**
     * Sets the current connect error action
     */
    public void setConnectErrorAction(ConnectErrorAction val) {
        if (val != null)
            connectErrorAction = val;
    }

    /**
     * Sets the current connect error action by Name
     */
    public boolean setConnectErrorAction(String name) {
        ConnectErrorAction e = parseConnectErrorAction(name);
        if (e == null)
            return false;
        else {
            connectErrorAction = e;
            return true;
        }
    }

    /**
     * Parses a connect error action string
     * @param actionDesc Action label or name
     * @return ConnectErrorAction value if found, otherwise null
     */
    public static ConnectErrorAction parseConnectErrorAction(String actionDesc) {
        for (int i = 0; i < CONNECT_ERROR_ACTION_NAMES.length; ++i)
            if (CONNECT_ERROR_ACTION_NAMES[i].equals(actionDesc))
                return ConnectErrorAction.values()[i];

        try {
            return ConnectErrorAction.valueOf(actionDesc);
        }
        catch (IllegalArgumentException e) {
            return null;
        }

    }


    /**
     * Whether missing target fields should be considered during migration
     */
    public boolean isMissingTargetFieldCheck() {
        return missingTargetFieldCheck;
    }

    /**
     * Sets whether missing target fields will be considered during migration
     */
    public void setMissingTargetFieldCheck(boolean v) {
        missingTargetFieldCheck = v;
    }

    /**
     * Whether any unmapped target fields should be migrated using a default value.
     */
    public boolean isUnmappedTargetFieldCheck() {
        return unmappedTargetFieldCheck;
    }

    /**
     * Sets whether any unmapped target fields should be migrated using a default value, when available.
     */
    public void setUnmappedTargetFieldCheck(boolean v) {
        unmappedTargetFieldCheck = v;
    }

    /**
     * Whether to remove mappings for fields that no longer exist on the target table.
     */
    public boolean isRemoveMissingTargetMappings() {
        return removeMissingTargetMappings;
    }

    /**
     * If checked, mappings for target fields that no longer exist will be deleted.
     */
    public void setRemoveMissingTargetMappings(boolean v) {
        removeMissingTargetMappings = v;
    }


    /**
     * Parses a report filter level string
     * @param level Level label or name
     * @return Filter level value if found, otherwise null
     */
    public static FilteredReport.FilterLevel parseReportLevel(String level) {
        for (int i = 0; i < LOG_LEVEL_NAMES.length; ++i)
            if (LOG_LEVEL_NAMES[i].equals(level))
                return FilterLevel.values()[i];

        try {
            return FilterLevel.valueOf(level);
        }
        catch (IllegalArgumentException e) {
        }

        // Check for old values
        switch (level) {
            case "ERROR":
                return FilterLevel.ERROR_AND_WARNING;
            case "ALL_FAILED":
                return FilterLevel.FAILED_AND_WARNING;
            default:
                return null;
        }

    }

    /**
     * Sets the current update option by Name
     */
    public boolean setUpdateOption(String name, boolean allowDefault) {
        UpdateOption e = parseUpdateOption(name, allowDefault);
        if (e == null)
            return false;
        else if (!allowDefault && (e == UpdateOption.DEFAULT))
            return false;
        else {
            updateOption = e;
            return true;
        }
    }

    /**
     * Lists the available update option labels
     */
    public static List<String> getUpdateOptionNames(boolean includeDefault, boolean isNotApplicable) {
        List<String> l = new ArrayList<>();
        if (isNotApplicable == false) {
            for (int i = includeDefault ? 0 : 1; i < UPDATE_OPTION_LABELS.length - 1; ++i)
                l.add(UPDATE_OPTION_LABELS[i]);
        }
        return l;
    }

    /**
     * Gets the current create option enum
     */
    public CreateOption getCreateOption() {
        return createOption;
    }

    /**
     * Gets the current create option label
     */
    public String getCreateOptionLabel() {
        return CREATE_OPTION_LABELS[createOption.ordinal()];
    }

    /**
     * Gets the label string for a create option enum
     * @param e Enum to convert
     * @param allowDefault Whether Default is permitted as a valid value
     * @return The corresponding label string, or null if outside permitted values
     */
    public static String getCreateOptionLabel(CreateOption e, boolean allowDefault) {
        try {
            if (e == CreateOption.DEFAULT)
                if (!allowDefault)
                    return null;

            return CREATE_OPTION_LABELS[e.ordinal()];
        }
        catch (Exception ex) {
            return null;
        }

    }

    /**
     * Returns an integer as a string, if it is positive, otherwise returns null.
     */
    public static String formatPositiveInt(int val) {
        if (val > 0)
            return Integer.toString(val);
        else
            return null;
    }

    /**
     * Gets the label string for an update option enum
     * @param e Enum to convert
     * @param allowDefault Whether Default is permitted as a valid value
     * @return The corresponding label string, or null if outside permitted values
     */
    public static String getUpdateOptionLabel(UpdateOption e, boolean allowDefault) {
        try {
            if (e == UpdateOption.DEFAULT)
                if (!allowDefault)
                    return null;

            return UPDATE_OPTION_LABELS[e.ordinal()];
        }
        catch (Exception ex) {
            return null;
        }

    }

    /**
     * Converts a label key to its equivalent enum value
     * @param option The create option label to search for
     * @param allowDefault Whether to permit a DEFAULT option
     * @return The CreateOption value if found, or null if not found
     */
    public static CreateOption parseCreateOption(String option, boolean allowDefault) {
        for (int i = allowDefault ? 0 : 1; i < CREATE_OPTION_LABELS.length; ++i)
            if (CREATE_OPTION_LABELS[i].equals(option))
                return CreateOption.values()[i];

        try {
            final CreateOption e = CreateOption.valueOf(option);
            if (!allowDefault && (e == CreateOption.DEFAULT))
                return null;
            return CreateOption.valueOf(option);
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Sets the current create option
     */
    public void setCreateOption(CreateOption val, boolean allowDefault) {
        if ((val != null) &&
            (allowDefault || (val != CreateOption.DEFAULT)))
            createOption = val;
    }

    /**
     * Sets the current create option by Name
     */
    public boolean setCreateOption(String name, boolean allowDefault) {
        CreateOption e = parseCreateOption(name, allowDefault);
        if (e == null)
            return false;
        else if (!allowDefault && (e == CreateOption.DEFAULT))
            return false;
        else {
            createOption = e;
            return true;
        }
    }

    /**
     * Returns the migration method
     */
    public MigrationMethod getMigrateMethod() {
        return migrateMethod;
    }

    public static int parseIntOrDefault(String val, int defaultVal) {
        try {
            return Integer.parseInt(val);
        }
        catch (NumberFormatException n) {
            return defaultVal;
        }
    }

    /**
     * Returns the name of the current default migration method
     */
    public String getMigrateMethodName() {
        return migrateMethod.name();
    }

    public static String formatMigrateOptions(OptionValue[] migrateOptions) {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < 2; ++i)
            str.append(migrateOptions[i] == null ? "" : migrateOptions[i].name()).append(", ");
        return str.substring(0, str.length() - 2);
    }

    /**
     * Returns the display label for the (potentially defaulted) migrate method
     * @param serverType Server type (0 or 1)
     * @return The migrate method label
     */
    public String getMigrateMethodLabel(int serverType) {
        switch (serverType) {
            case 0:
            case 1:
                return MigrationServer.getMethodLabel(migrateMethod);
            default:
                return null;
        }
    }

    /**
     * Returns the display label for a migrate option value
     * @param serverType Server type (0 or 1)
     * @param optionIdentifier 0-based index of Migrate Option to apply
     * @return The migrate option label
     */
    public String getMigrateOptionLabel(int serverType, int optionIdentifier) {
        switch (serverType) {
            case 0:
            case 1:
                if (optionIdentifier >= migrateOptionValues.length)
                    return null;
                else
                    return MigrationServer.getOptionLabel(migrateOptionValues[optionIdentifier]);
            default:
                return null;
        }
    }

    /**
     * Returns the stored migrate option value
     * @param optionIdentifier 0-based index of Migrate Option to apply
     * @return The migrate option value
     */
    public OptionValue getMigrateOptionValue(int optionIdentifier) {
        if (optionIdentifier >= migrateOptionValues.length)
            return OptionValue.NONE;
        else
            return migrateOptionValues[optionIdentifier];
    }

    /**
     * Sets the migrate method to use.
     * @param svr Current target server
     * @param val The migration method
     * @param allowDefault Whether the value is permitted to be DEFAULT
     */
    public void setMigrateMethod(MigrationServer svr, MigrationMethod val, boolean allowDefault) {
        if (svr == null)
            migrateMethod = MigrationMethod.NONE;
        else if ((val == null) ||
                 (!allowDefault && (val == MigrationMethod.DEFAULT)) ||
                 (!svr.supportsMethod(val)))
            migrateMethod = svr.getDefaultMethod(allowDefault, false);
        else
            migrateMethod = val;
    }

    /**
     * Sets the migrate method to use.
     * @param svr Current target server
     * @param name The migration method name
     * @param allowDefault Whether the value is permitted to be DEFAULT
     */
    public void setMigrateMethod(MigrationServer svr, String name, boolean allowDefault) {
        MigrationMethod m = MigrationServer.parseMigrationMethod(name, allowDefault);
        setMigrateMethod(svr, m, allowDefault);
    }

    /**
     * Parses a migrate option values string
     * @param project Currently defined project
     * @param migrateMethod Migrate method currently in use for project
     * @param migrateOptionValues The resulting option values
     * @param valueArray A comma-delimited list corresponding to options
     * @param allowDefault Whether the value is permitted to be DEFAULT
     */
    public static void applyMigrateOptionValues(Project project, MigrationMethod migrateMethod, OptionValue[] migrateOptionValues, String valueArray,
                                                boolean allowDefault) {

        String[] values = (valueArray == null) ? new String[0] : valueArray.split(",");
        if (values.length != 2)
            for (int i = 0; i < 2; ++i)
                applyMigrateOption(project, migrateMethod, migrateOptionValues, i, null, allowDefault);
        else
            for (int i = 0; i < 2; ++i) {
                OptionValue m = MigrationServer.parseOptionValue(values[i].trim(), allowDefault);
                migrateOptionValues[i] = m;
            }
    }

    /**
     * Sets the identified migrate option value to use.
     * @param project Currently defined project
     * @param migrateMethod Migrate method currently in use for project
     * @param migrateOptions Array of migrate option values
     * @param optionIdentifier 0-based Option identifier
     * @param val Migrate option value
     * @param allowDefault Whether the value is permitted to be DEFAULT
     */
    public static void applyMigrateOption(Project project, MigrationMethod migrateMethod, OptionValue[] migrateOptions, int optionIdentifier, OptionValue val,
                                          boolean allowDefault) {
        if (project == null)
            migrateOptions[optionIdentifier] = OptionValue.NONE;
        else if ((val == null) ||
                (!allowDefault && (val == OptionValue.DEFAULT)))
            migrateOptions[optionIdentifier] = project.getDefaultMigrationOption(migrateMethod, optionIdentifier, allowDefault, false);
        else
            migrateOptions[optionIdentifier] = val;
    }

    /**
     * Sets the identified migrate option value to use.
     * @param project Currently defined project
     * @param optionIdentifier 0-based Option identifier
     * @param val Migrate option value
     * @param allowDefault Whether the value is permitted to be DEFAULT
     */
    public void setMigrateOption(Project project, int optionIdentifier, OptionValue val, boolean allowDefault) {
        applyMigrateOption(project, migrateMethod, migrateOptionValues, optionIdentifier, val, allowDefault);
    }

    /**
     * Lists the available create option labels
     */
    public static List<String> getCreateOptionNames(boolean includeDefault, boolean isNotApplicable) {
        List<String> l = new ArrayList<>();
        if (isNotApplicable)
            l.add(CREATE_OPTION_LABELS[CREATE_OPTION_LABELS.length - 1]);
        else
            for (int i = includeDefault ? 0 : 1; i < CREATE_OPTION_LABELS.length - 1; ++i)
                l.add(CREATE_OPTION_LABELS[i]);
        return l;
    }

    /**
     * Get the current application scope
     */
    public String getApplicationScope() {
        return applicationScope;
    }

    /**
     * Sets the current application scope
     */
    public void setApplicationScope(String app) {
        if ((app == null) || app.isEmpty())
            applicationScope = "{default}";
        else
            applicationScope = app;
    }

    /**
     * Whether web service entity creation in import sets is permitted
     */
    public boolean isAllowImportSetWsCreation() {
        return allowImportSetWsCreation;
    }

    /**
     * Sets whether import set web service creation is permitted
     */
    public void setAllowImportSetWsCreation(boolean allow) {
        allowImportSetWsCreation = allow;
    }

    /**
     * Returns the scope name for import set creation
     */
    public String getImportSetApplication() {
        return importSetApplication;
    }

    /**
     * Sets the scope name for import set creation
     */
    public void setImportSetApplication(String appName) {
        importSetApplication = appName;
    }

    /**
     * Check whether attachments should use S2S or file migration
     */
    public boolean isUseS2SAttachmentMigration() {
        return useS2SAttachmentMigration;
    }

    /**
     * Sets whether attachments should use S2S or file migration
     */
    public void setUseS2SAttachmentMigration(boolean val) {
        useS2SAttachmentMigration = val;
    }

    /**
     * Gets the maximum size of an attachment to migrate by file copying. Larger files will use S2S.
     */
    public int getMaxAttachSizeMb() {
        return maxAttachSizeMb;
    }

    /**
     * Sets the maximum size of an attachment to migrate by file copying. Larger files will use S2S.
     */
    public void setMaxAttachSizeMb(int val) {
        maxAttachSizeMb = val;
    }


    /**
     * Sets the default log file for use during execution.
     */
    public void setExecutionLogFile(String f) {
        if (f != null)
            executionLogFile = f;
    }

    /**
     * Gets the default log file for use during execution.
     */
    public String getExecutionLogFile() {
        return executionLogFile;
    }

    /**
     * Sets the current default log level for use during execution.
     * @param l New level
     */
    public void setExecutionLogLevel(LogLevel l) {
        if (l != null)
            executionLogLevel = l;
    }

    /**
     * Gets the default log level for use during execution.
     */
    public LogLevel getExecutionLogLevel() {
        return executionLogLevel;
    }

    /**
     * Sets whether to include debug messages in the log during execution
     */
    public void setExecutionLogIncDebug(boolean b) {
        executionLogIncDebug = b;
    }

    /**
     * Whether a migration report should be written during execution
     */
    public void setWriteMigrateReport(boolean b) {
        writeMigrateReport = b;
    }

    /**
     * Sets the current default report filter level for use during execution
     * @param level Filter level to set
     */
    public void setMigrateReportLevel(FilterLevel level) {
        if (level != null)
            migrateReportLevel = level;
    }

    /**
     * Whether a migration report should be written during execution
     */
    public boolean isWriteMigrateReport() {
        return writeMigrateReport;
    }

    /**
     * Gets the current default report filter level for use during execution
     */
    public FilterLevel getMigrateReportLevel() {
        return migrateReportLevel;
    }

    /**
     * Gets the label for the current default report filter level used during execution
     */
    public String getMigrateReportLevelLabel() {
        return LOG_LEVEL_NAMES[migrateReportLevel == null ? FilterLevel.ERROR_AND_WARNING.ordinal() : migrateReportLevel.ordinal()];
    }

    /**
     * Gets the chunk size used during execution
     */
    public int getMigrateChunkSize() {
        return migrateChunkSize;
    }

    /**
     * Whether to refresh the object cache during execution
     */
    public boolean isRefreshObjectCache() {
        return refreshObjectCache;
    }

    /**
     * Sets the chunk size used during execution
     */
    public void setMigrateChunkSize(int cs) {
        migrateChunkSize = cs;
    }

    /**
     * Sets whether to refresh the object cache during execution
     */
    public void setRefreshObjectCache(boolean r) {
        refreshObjectCache = r;
    }

    /**
     * Whether to include debug messages in the log during execution
     */
    public boolean isExecutionLogIncDebug() {
        return executionLogIncDebug;
    }

    /**
     * Stores the name of the last opened file
     */
    public void setLastFile(String f, boolean isTemplate) {
        if (f != null)
            if (isTemplate)
                lastTemplate = f;
            else
                lastProject = f;
    }

    /**
     * Returns the name of the last file opened
     */
    public String getLastFile(boolean isTemplate) {
        if (isTemplate)
            return (lastTemplate == null) ? "" : lastTemplate;
        else
            return (lastProject == null) ? "" : lastProject;
    }

    /**
     * Returns the name of the last folder used to open a file of the given type
     */
    public String getLastFolder(boolean isTemplate) {
        File f = null;
        if (isTemplate) {
            if (lastTemplate != null)
                f = new File(lastTemplate).getParentFile();
            if ((f == null) || !f.exists())
                f = new File(FileUtils.getBridgeProjectFolder("Templates", true));
        }
        else {
            if (lastProject != null)
                f = new File(lastProject).getParentFile();
            if ((f == null) || !f.exists())
                f = new File(FileUtils.getBridgeProjectFolder("Projects", true));
        }

        if (f.exists())
            return f.toString();
        else
            return "";
    }

    /**
     * Returns a map of project file paths to the displayed name, based on the recent projects history
     */
    public Map<String, String> getRecentProjectNames() {
        Map<String, String> map = new LinkedHashMap<>();

        for (String projectFile : recentProjects) {
            String fileName = new File(projectFile).getName();
            if (fileName.startsWith("_TEM_"))
                fileName = fileName.replace("_TEM_", "[Template] ");
            map.put(projectFile, fileName);
        }
        return map;
    }

    /**
     * Adds a newly opened project to the recent projects history
     */
    public void addRecentProject(String projectFolderPath) {
        replaceRecentProject(projectFolderPath, projectFolderPath);
    }

    /**
     * Replaces a project in the recent projects history
     */
    public void replaceRecentProject(String oldProjectPath, String newProjectPath) {
        int index = recentProjects.indexOf(oldProjectPath);
        recentProjects.add(newProjectPath);
        if (index >= 0)
            recentProjects.remove(index);
        else if (recentProjects.size() > 10)
            recentProjects.remove(0);
    }

    /**
     * Stores the name of the last opened migration report
     */
    public void setLastMigrationReport(String f) {
        if (f != null)
            lastMigrationReport = f;
    }

    /**
     * Returns the name of the last migration report opened
     */
    public String getLastMigrationReport() {
        return (lastMigrationReport == null) ? "" : lastMigrationReport;
    }

    /**
     * Stores the name of the last folder the TC report was added to
     */
    public void setLastTcReportFolder(String f) {
        if (f != null)
            lastTcReportFolder = f;
    }

    /**
     * Returns the name of the TC report folder
     */
    public String getLastTcReportFolder() {
        return (lastTcReportFolder == null) ? "" : lastTcReportFolder;
    }

    /**
     * Stores the name of the last folder the diff report was written to
     */
    public void setLastDiffReportFolder(String f) {
        if (f != null)
            lastDiffReportFolder = f;
    }

    /**
     * Returns the name of the diff report folder
     */
    public String getLastDiffReportFolder() {
        return (lastDiffReportFolder == null) ? "" : lastDiffReportFolder;
    }

    /**
     * Sets the current master log level
     */
    public void setLogLevel(LogLevel l) {
        if (l != null)
            logLevel = l;
    }

    /**
     * Gets the current master log level
     */
    public LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Sets whether to include debug messages in the log
     */
    public void setLogIncDebug(boolean b) {
        logIncDebug = b;
    }

    /**
     * Whether to include debug messages in the log
     */
    public boolean isLogIncDebug() {
        return logIncDebug;
    }

    /**
     * Sets whether the user can overwrite an existing Log file
     */
    public void setLogOverwriteOption(boolean b) {
        logOverwriteOption = b;
    }

    /**
     * Whether the user can overwrite an existing Log file
     */
    public boolean isLogOverwriteOption() {
        return logOverwriteOption;
    }

    /**
     * Get the Licence Information
     */
    public Licence getLicence() {
        return licence;
    }

    /**
     * Get the current set of Variables
     */
    public Map<String, String> getVariables() {
        return Collections.unmodifiableMap(variables);
    }

    /**
     * Gets the current value of a variable
     */
    public String getVariable(String identifier) {
        return variables.get(identifier);
    }

    /**
     * Clear the set of Variables
     */
    public void clearVariables() {
        variables.clear();
    }

    /**
     * Sets a variable to a value
     */
    public void setVariable(String id, String value) {
        variables.put(id, value);
    }

    /**
     * Writes the global settings to the settings file
     */
    public static void saveGlobalSettings() throws Exception {
        if (instance != null)
            instance.writeSettings(String.format("%s%s%s", AppSettings.getUserSettingsFolder(), File.separator, AppSettings.SETTINGS_FILE), true);
    }

    /*
     * Builds the path of the user guide file in the documentation folder beside the application jar.
     */
    public static String getRootPath() throws Exception {
        String rootPath;
        String documentPath;

        try {
            File f = new File(AppSettings.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
            rootPath = f.getParentFile().getAbsolutePath();
            documentPath = String.format("%s%s%s%s%s", rootPath, File.separator, AppConstants.DOCUMENTATION_FOLDER, File.separator, AppConstants.USER_GUIDE_FILE);
        }
        catch (URISyntaxException ex) {
            throw new Exception(String.format("Unable to obtain URI", ex.getMessage()), ex);
        }

        return documentPath;
    }

    /**
     * Writes the saveable settings to the given file
     */
    public void saveSettings(String fileName) throws Exception {
        writeSettings(fileName, false);
    }

    /**
     * Writes the saveable settings to the given file
     * @param fileName Name of the file to write
     * @param isGlobalSettings Whether this is a permanently stored settings file. If so, the application level settings are written instead.
     */
    private void writeSettings(String fileName, boolean isGlobalSettings) throws Exception {
        File file = new File(fileName);

        try (final Writer output = new BufferedWriter(new FileWriter(file))) {
            if (!isGlobalSettings) {
                if (executionLogFile != null)
                    output.write(String.format("%20s:%s%n", AppSettings.EXEC_LOG_FILE, executionLogFile));
                output.write(String.format("%20s:%s%n", AppSettings.EXEC_LOG_LEVEL, executionLogLevel.name()));
                output.write(String.format("%20s:%s%n", AppSettings.EXEC_LOG_INC_DEBUG, executionLogIncDebug ? "TRUE" : "FALSE"));
                output.write(String.format("%20s:%s%n", AppSettings.WRITE_MIGRATE_RPT, writeMigrateReport ? "TRUE" : "FALSE"));
                output.write(String.format("%20s:%s%n", AppSettings.MIGRATE_RPT_LEVEL, migrateReportLevel.name()));
                output.write(String.format("%20s:%s%n", AppSettings.EXEC_UPDATE_OPTION, updateOption.name()));
                output.write(String.format("%20s:%s%n", AppSettings.EXEC_CREATE_OPTION, createOption.name()));
                output.write(String.format("%20s:%s%n", AppSettings.BUSINESS_HOURS_RESTRICT_ACTION, migrationAction.name()));
                output.write(String.format("%20s:%d%n", AppSettings.CONNECT_ERROR_RETRY_COUNT, connectErrorRetryCount));
                output.write(String.format("%20s:%s%n", AppSettings.CONNECT_ERROR_ACTION, connectErrorAction.name()));
                output.write(String.format("%20s:%s%n", AppSettings.MISSING_TARGET_FIELD_CHECK, missingTargetFieldCheck ? "TRUE" : "FALSE"));
                output.write(String.format("%20s:%s%n", AppSettings.UNMAPPED_TARGET_FIELD_CHECK, unmappedTargetFieldCheck ? "TRUE" : "FALSE"));
                output.write(String.format("%20s:%s%n", AppSettings.REMOVE_MISSING_TARGET_MAPPINGS, removeMissingTargetMappings ? "TRUE" : "FALSE"));
                output.write(String.format("%20s:%s%n", AppSettings.EXEC_MIGRATE_METHOD, getMigrateMethodName()));
                output.write(String.format("%20s:%s%n", AppSettings.EXEC_MIGRATE_OPTION_VALUES, formatMigrateOptions(migrateOptionValues)));
                output.write(String.format("%20s:%s%n", AppSettings.EXEC_APPLICATION_SCOPE, getApplicationScope()));
                output.write(String.format("%20s:%s%n", AppSettings.EXEC_ALLOW_IMPORT_SET_WS_CREATION, allowImportSetWsCreation ? "TRUE" : "FALSE"));
                output.write(String.format("%20s:%s%n", AppSettings.EXEC_IMPORT_SET_APPLICATION, importSetApplication));
                output.write(String.format("%20s:%s%n", AppSettings.EXEC_USE_S2S_ATTACHMENT_MIGRATION, useS2SAttachmentMigration ? "TRUE" : "FALSE"));
                output.write(String.format("%20s:%d%n", AppSettings.EXEC_MAX_ATTACH_SIZE_MB, getMaxAttachSizeMb()));
                output.write(String.format("%20s:%d%n", AppSettings.EXEC_MIGRATE_CHUNK_SIZE, getMigrateChunkSize()));
                output.write(String.format("%20s:%s%n", AppSettings.EXEC_REFRESH_OBJECT_CACHE, refreshObjectCache ? "TRUE" : "FALSE"));
                output.write(String.format("%20s:%s%n", AppSettings.LAST_MIGRATION_REPORT, lastMigrationReport));
                output.write(String.format("%20s:%s%n", AppSettings.LAST_TC_REPORT_FOLDER, lastTcReportFolder));
                output.write(String.format("%20s:%s%n", AppSettings.LAST_DIFF_REPORT_FOLDER, lastDiffReportFolder));
                output.write(String.format("%20s:%s%n", AppSettings.SCH_TYPE, getScheduleTypeName(schType)));
                output.write(String.format("%20s:%s%n", AppSettings.SCH_EARLIEST_DATE, schEarliestDate == null ? "" : schEarliestDate.format(DateTimeFormatter.ISO_DATE)));
                output.write(String.format("%20s:%s%n", AppSettings.SCH_EARLIEST_TIME, schEarliestTime == null ? "" : schEarliestTime.format(DateTimeFormatter.ISO_LOCAL_TIME)));
                output.write(String.format("%20s:%s%n", AppSettings.SCH_LATEST_DATE, schLatestDate == null ? "" : schLatestDate.format(DateTimeFormatter.ISO_DATE)));
                output.write(String.format("%20s:%s%n", AppSettings.SCH_LATEST_TIME, schLatestTime == null ? "" : schLatestTime.format(DateTimeFormatter.ISO_LOCAL_TIME)));
                output.write(String.format("%20s:%s%n", AppSettings.SCH_PRIORITY, getPriorityName(schPriority)));
                output.write(String.format("%20s:%s%n", AppSettings.SCH_DEP_PROJECT, schDepProject == null ? "" : schDepProject));
                output.write(String.format("%20s:%s%n", AppSettings.SCH_COORD_TYPE, getCoordinationTypeName(schCoordType)));

                for (final String id : variables.keySet())
                    output.write(String.format("%20s:%s=%s%n", AppSettings.VARIABLE_VALUE, id, variables.get(id)));
            }

            if (isGlobalSettings) {
                output.write(String.format("%20s:%s%n", AppSettings.LOG_LEVEL, logLevel.name()));
                output.write(String.format("%20s:%s%n", AppSettings.LOG_INC_DEBUG, logIncDebug ? "TRUE" : "FALSE"));
                output.write(String.format("%20s:%s%n", AppSettings.LOG_OVERWRITE_OPTION, logOverwriteOption ? "TRUE" : "FALSE"));
                output.write(String.format("%20s:%s%n", LAST_PROJECT, lastProject));
                for (String projectFolderName : recentProjects)
                    output.write(String.format("%20s:%s%n", RECENT_PROJECT, projectFolderName));
                output.write(String.format("%20s:%s%n", LAST_TEMPLATE, lastTemplate));
                output.write(String.format("%20s:%s%n", LICENCE_COMPANY, licence.getCompany()));
                output.write(String.format("%20s:%s%n", LICENCE_CONTACT, licence.getContactName()));
                output.write(String.format("%20s:%s%n", LICENCE_PHONE, licence.getContactPhone()));
                output.write(String.format("%20s:%s%n", LICENCE_KEY, licence.getLicenceKey()));
                output.write(String.format("%20s:%d%n", LICENCE_TYPE, licence.getType()));
                output.write(String.format("%20s:%s%n", LICENCE_HOST_ID, licence.getMacAddress()));
                output.write(String.format("%20s:%s%n", LICENCE_ACTIVE_DATE, licence.getActiveDate().format(DateTimeFormatter.ISO_DATE)));
                output.write(String.format("%20s:%d%n", OPTIONS, licence.getOptionFlags()));

                if (licence.getExpiryDate() != null)
                    output.write(String.format("%20s:%s%n", LICENCE_EXPIRY_DATE, licence.getExpiryDate().format(DateTimeFormatter.ISO_DATE)));
            }
        }
        catch (Exception ex) {
            throw new Exception(String.format("Failed to write the settings file %s.%n%s", fileName, ex.getMessage()), ex);
        }
    }

    /**
     * Loads the global settings from persistent storage
     * @param project Current project
     * @param fileName Name of the file to read
     * @return Whether the settings were found and loaded
     */
    public boolean loadSettings(Project project, String fileName) {
        try {
            setMigrateMethod(project == null ? null : project.getTargetServer(), MigrationMethod.DEFAULT, false);
        }
        catch (Exception e) {
        }

        if (project != null)
            for (int i = 0; i < migrateOptionValues.length; ++i)
                migrateOptionValues[i] = project.getDefaultMigrationOption(migrateMethod, i, false, false);

        String optionValuesText = null;
        BufferedReader reader;
        try {
            reader = new BufferedReader(new FileReader(fileName));
        }
        catch (FileNotFoundException ex) {
            return false;
        }

        try {
            // Read each setting line
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] parts = line.split(":", 2);

                if ((parts.length < 2) || (parts[0] == null) || (parts[1] == null))
                    continue;                                                   // ignore malformed lines

                String header = parts[0].trim();
                String value = parts[1].trim();

                switch (header) {
                    case LOG_LEVEL:
                        setLogLevel(Logger.parseLevel(value));
                        break;
                    case LOG_INC_DEBUG:
                        setLogIncDebug(value.equals("TRUE"));
                        break;
                    case LOG_OVERWRITE_OPTION:
                        setLogOverwriteOption(value.equals("TRUE"));
                        break;
                    case AppSettings.EXEC_LOG_FILE:
                        setExecutionLogFile(value);
                        break;
                    case AppSettings.EXEC_LOG_LEVEL:
                        setExecutionLogLevel(Logger.parseLevel(value));
                        break;
                    case AppSettings.EXEC_LOG_INC_DEBUG:
                        setExecutionLogIncDebug(value.equals("TRUE"));
                        break;
                    case AppSettings.WRITE_MIGRATE_RPT:
                        setWriteMigrateReport(value.equals("TRUE"));
                        break;
                    case AppSettings.MIGRATE_RPT_LEVEL:
                        setMigrateReportLevel(AppSettings.parseReportLevel(value));
                        break;
                    case AppSettings.EXEC_UPDATE_OPTION:
                        setUpdateOption(value, true);
                        break;
                    case AppSettings.EXEC_CREATE_OPTION:
                        setCreateOption(value, true);
                        break;
                    case AppSettings.EXEC_MIGRATE_CHUNK_SIZE:
                        setMigrateChunkSize(AppSettings.parseIntOrDefault(value, 0));
                        break;
                    case AppSettings.EXEC_REFRESH_OBJECT_CACHE:
                        setRefreshObjectCache(value.equalsIgnoreCase("TRUE"));
                        break;
                    case AppSettings.BUSINESS_HOURS_RESTRICT_ACTION:
                        setMigrationAction(value);
                        break;
                    case AppSettings.CONNECT_ERROR_RETRY_COUNT:
                        setConnectErrorRetryCount(AppSettings.parseIntOrDefault(value, 20));
                        break;
                    case AppSettings.CONNECT_ERROR_ACTION:
                        setConnectErrorAction(value);
                        break;
                    case AppSettings.MISSING_TARGET_FIELD_CHECK:
                        setMissingTargetFieldCheck(value.equalsIgnoreCase("TRUE"));
                        break;
                    case AppSettings.UNMAPPED_TARGET_FIELD_CHECK:
                        setUnmappedTargetFieldCheck(value.equalsIgnoreCase("TRUE"));
                        break;
                    case AppSettings.REMOVE_MISSING_TARGET_MAPPINGS:
                        setRemoveMissingTargetMappings(value.equalsIgnoreCase("TRUE"));
                        break;
                    case AppSettings.EXEC_MIGRATE_METHOD:
                        // Back compatibility
                        if (value.equals("IMPORT_SET")) {
                            value = MigrationMethod.IMPORT_SET_WITH_FIELD_MAPPINGS.name();
                            optionValuesText = "Yes,None";
                        }
                        else if (value.equals("IMPORT_SET_NO_BR")) {
                            value = MigrationMethod.IMPORT_SET_WITH_FIELD_MAPPINGS.name();
                            optionValuesText = "No,None";
                        }

                        try {
                            setMigrateMethod(project == null ? null : project.getTargetServer(), value, false);
                        }
                        catch (Exception e) {
                        }
                        break;
                    case AppSettings.EXEC_MIGRATE_OPTION_VALUES:
                        optionValuesText = value;
                        break;
                    case AppSettings.EXEC_APPLICATION_SCOPE:
                        setApplicationScope(value);
                        break;
                    case AppSettings.EXEC_ALLOW_IMPORT_SET_WS_CREATION:
                        setAllowImportSetWsCreation(value.equalsIgnoreCase("TRUE"));
                        break;
                    case AppSettings.EXEC_IMPORT_SET_APPLICATION:
                        setImportSetApplication(value);
                        break;
                    case AppSettings.EXEC_USE_S2S_ATTACHMENT_MIGRATION:
                        setUseS2SAttachmentMigration(value.equalsIgnoreCase("TRUE"));
                        break;
                    case AppSettings.EXEC_MAX_ATTACH_SIZE_MB:
                        setMaxAttachSizeMb(AppSettings.parseIntOrDefault(value, 0));
                        break;
                    case AppSettings.LAST_MIGRATION_REPORT:
                        setLastMigrationReport(value);
                        break;
                    case LAST_PROJECT:
                        setLastFile(value, false);
                        break;
                    case RECENT_PROJECT:
                        addRecentProject(value);
                        break;
                    case AppSettings.LAST_TEMPLATE:
                        setLastFile(value, true);
                        break;
                    case LAST_TC_REPORT_FOLDER:
                        setLastTcReportFolder(value);
                        break;
                    case LAST_DIFF_REPORT_FOLDER:
                        setLastDiffReportFolder(value);
                        break;
                    case AppSettings.LICENCE_COMPANY:
                        licence.setCompany(value);
                        break;
                    case AppSettings.LICENCE_CONTACT:
                        licence.setContactName(value);
                        break;
                    case AppSettings.LICENCE_PHONE:
                        licence.setContactPhone(value);
                        break;
                    case AppSettings.LICENCE_KEY:
                        licence.applyKey(value);
                        break;
                    case AppSettings.LICENCE_HOST_ID:
                        licence.setMacAddress(value);
                        break;
                    case AppSettings.LICENCE_EXPIRY_DATE:
                        try {
                            licence.setExpiryDate(LocalDate.parse(value));
                        }
                        catch (DateTimeParseException ex) {
                            licence.setExpiryDate(LocalDate.now());
                        }
                        break;
                    case AppSettings.LICENCE_ACTIVE_DATE:
                        try {
                            licence.setActiveDate(LocalDate.parse(value));
                        }
                        catch (DateTimeParseException ex) {
                            licence.setActiveDate(LocalDate.now());
                        }
                        break;
                    case AppSettings.OPTIONS:
                        try {
                            licence.setOptionFlags(Byte.valueOf(value));
                        }
                        catch (NumberFormatException n) {
                            licence.setOptionFlags((byte) 0);
                        }
                        break;
                    case AppSettings.LICENCE_TYPE:
                        try {
                            licence.setType(Byte.parseByte(value));
                        }
                        catch (NumberFormatException ex) {
                            licence.setType((byte) 0);
                        }
                        break;
                    case AppSettings.VARIABLE_VALUE:
                        int delim = value.indexOf('=');
                        if ((delim > 0) && (delim < value.length() - 1)) {
                            String varID = value.substring(0, delim);
                            String varValue = value.substring(delim + 1).trim();
                            variables.put(varID, varValue);
                        }
                        break;
                    case AppSettings.SCH_TYPE:
                        setScheduleType(parseScheduleType(value));
                        break;
                    case AppSettings.SCH_PRIORITY:
                        setPriority(parsePriority(value));
                        break;
                    case AppSettings.SCH_COORD_TYPE:
                        setCoordinationType(parseCoordinationType(value));
                        break;
                    case AppSettings.SCH_EARLIEST_DATE:
                        if ((value == null) || value.isEmpty())
                            setSchEarliestDate((LocalDate)null);
                        else
                            try {
                                setSchEarliestDate(LocalDate.parse(value, DateTimeFormatter.ISO_DATE));
                            }
                            catch (Exception e) {
                                setSchEarliestDate((LocalDate)null);
                            }

                        break;
                    case AppSettings.SCH_EARLIEST_TIME:
                        if ((value == null) || value.isEmpty())
                            setSchEarliestTime((LocalTime)null);
                        else
                            try {
                                setSchEarliestTime(LocalTime.parse(value, DateTimeFormatter.ISO_LOCAL_TIME));
                            }
                            catch (Exception e) {
                                setSchEarliestTime((LocalTime)null);
                            }

                        break;
                    case AppSettings.SCH_LATEST_DATE:
                        if ((value == null) || value.isEmpty())
                            setSchLatestDate((LocalDate)null);
                        else
                            try {
                                setSchLatestDate(LocalDate.parse(value, DateTimeFormatter.ISO_DATE));
                            }
                            catch (Exception e) {
                                setSchLatestDate((LocalDate)null);
                            }

                        break;
                    case AppSettings.SCH_LATEST_TIME:
                        if ((value == null) || value.isEmpty())
                            setSchLatestTime((LocalTime)null);
                        else
                            try {
                                setSchLatestTime(LocalTime.parse(value, DateTimeFormatter.ISO_LOCAL_TIME));
                            }
                            catch (Exception e) {
                                setSchLatestTime((LocalTime)null);
                            }

                        break;
                    case AppSettings.SCH_DEP_PROJECT:
                        setSchDepProject(value);
                        break;
                }

            }

            settingsLoaded = true;

            // Apply the option values once the migrate method is known.
            applyMigrateOptionValues(project, migrateMethod, migrateOptionValues, optionValuesText, false);
        }
        catch (IOException ex) {
            return false;
        }
        finally {
            try {
                reader.close();
            }
            catch (IOException ex) {
            }
        }

        return settingsLoaded;
    }

    /**
     * Returns the full path to a user folder in which to store user settings
     */
    public static String getUserSettingsFolder() {
        File itsmBridgeUserHome;

        if (System.getProperty("os.name").startsWith("Windows"))
            itsmBridgeUserHome = new File(String.format("%s%sAppData%sLocal%sPrecisionBridge",
                    System.getProperty("user.home"),
                    File.separator,
                    File.separator,
                    File.separator));
        else
            itsmBridgeUserHome = new File(String.format("%s%sPrecisionBridge",
                    System.getProperty("user.home"),
                    File.separator));

        if (!itsmBridgeUserHome.exists())
            if (!itsmBridgeUserHome.mkdir())
                return "";
        return itsmBridgeUserHome.getPath();
    }

    /**
     * Consolidates all predefined behaviour flags into a flag set.
     */

    public int getExecutableOptionFlags(OptionValue[] dmdMigrateOptionValues) {
        int executableOptionFlags = 0;
        for (int i = 0; i < 2; ++i)
            switch (dmdMigrateOptionValues[i]) {
                // Send global directive for these options.
                case YES:
                    executableOptionFlags += 1 << i;
                    break;
                // Don't do anything for these options.
                case NO:
                case NONE:
                    break;
                // Check the project level directive for all remaining options.
                default:
                    if (migrateOptionValues[i] == OptionValue.YES)
                        executableOptionFlags += 1 << i;
                    break;
            }

        return executableOptionFlags;
    }

    public CreateOption resolveCreateOption(CreateOption dmdOption) {
        return (dmdOption == CreateOption.DEFAULT) ? createOption : dmdOption;
    }

    public UpdateOption resolveUpdateOption(UpdateOption dmdOption) {
        return (dmdOption == UpdateOption.DEFAULT) ? updateOption : dmdOption;
    }

    /**
     * Gets the label string for a schedule type enum
     * @param o Enum to convert
     */
    public static String getScheduleTypeLabel(ScheduleType o) {
        if (o == null)
            return null;
        return SCHEDULE_TYPE_NAMES[o.ordinal()];
    }

    /**
     * Gets the key string for the enum
     * @param o Enum to convert
     */
    public static String getScheduleTypeName(ScheduleType o) {
        if (o == null)
            return "";
        return o.name();
    }

    /**
     * Parses a schedule type enum from a name or label, if found
     */
    public static ScheduleType parseScheduleType(String value) {
        try {
            for (int i = 0; i < SCHEDULE_TYPE_NAMES.length; ++i)
                if (value.equals(SCHEDULE_TYPE_NAMES[i]) ||
                    value.equals(ScheduleType.values()[i].name()))
                    return ScheduleType.values()[i];
        }
        catch (Exception e) {
        }

        return null;
    }

    /**
     * Current schedule type enum
     */
    public ScheduleType getScheduleType() {
        return schType;
    }

    public void setScheduleType(ScheduleType o) {
        schType = o;
    }

    /**
     * Gets the label string for a priority enum
     * @param o Enum to convert
     */
    public static String getPriorityLabel(Priority o) {
        if (o == null)
            return null;
        return PRIORITY_NAMES[o.ordinal()];
    }

    /**
     * Gets the key string for the enum
     * @param o Enum to convert
     */
    public static String getPriorityName(Priority o) {
        if (o == null)
            return "";
        return o.name();
    }

    /**
     * Parses a priority enum from a name or label, if found
     */
    public static Priority parsePriority(String value) {
        try {
            for (int i = 0; i < PRIORITY_NAMES.length; ++i)
                if (value.equals(PRIORITY_NAMES[i]) ||
                        value.equals(Priority.values()[i].name()))
                    return Priority.values()[i];
        }
        catch (Exception e) {
        }

        return null;
    }

    /**
     * Current priority enum
     */
    public Priority getPriority() {
        return schPriority;
    }

    public void setPriority(Priority o) {
        schPriority = o;
    }

    /**
     * Gets the label string for a coordination type enum
     * @param o Enum to convert
     */
    public static String getCoordinationTypeLabel(CoordinationType o) {
        if (o == null)
            return null;
        return COORDINATION_TYPE_NAMES[o.ordinal()];
    }

    /**
     * Gets the key string for a coordination type enum
     * @param o Enum to convert
     */
    public static String getCoordinationTypeName(CoordinationType o) {
        if (o == null)
            return "";
        return o.name();
    }

    /**
     * Parses a coordination type enum from a name or label, if found
     */
    public static CoordinationType parseCoordinationType(String value) {
        try {
            for (int i = 0; i < COORDINATION_TYPE_NAMES.length; ++i)
                if (value.equals(COORDINATION_TYPE_NAMES[i]) ||
                        value.equals(CoordinationType.values()[i].name()))
                    return CoordinationType.values()[i];
        }
        catch (Exception e) {
        }

        return null;
    }

    /**
     * Current coordination type enum
     */
    public CoordinationType getCoordinationType() {
        return schCoordType;
    }

    public void setCoordinationType(CoordinationType o) {
        schCoordType = o;
    }

    /**
     * Starting date for a scheduled migration
     */
    public LocalDate getSchEarliestDate() {
        return schEarliestDate;
    }

    public void setSchEarliestDate(LocalDate d) {
        schEarliestDate = d;
    }

    /**
     * Starting time for a scheduled migration
     */
    public LocalTime getSchEarliestTime() {
        return schEarliestTime;
    }

    public void setSchEarliestTime(LocalTime t) {
        schEarliestTime = t;
    }

    /**
     * Latest possible starting date for a scheduled migration
     */
    public LocalDate getSchLatestDate() {
        return schLatestDate;
    }

    public void setSchLatestDate(LocalDate d) {
        schLatestDate = d;
    }

    /**
     * Latest possible starting time for a scheduled migration
     */
    public LocalTime getSchLatestTime() {
        return schLatestTime;
    }

    public void setSchLatestTime(LocalTime t) {
        schLatestTime = t;
    }

    /**
     * Current dependent project file
     */
    public String getSchDepProject() {
        return schDepProject;
    }

    public void setSchDepProject(String p) {
        if (p == null)
            p = "";
        schDepProject = p;
    }

}
