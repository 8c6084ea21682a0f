package TalneRo.UI;

import TalneRo.model.ConfigurationSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * Main Application Class for The Precision Bridge Application.
 * <p/>
 * Controls running the application, by using JavaFX to show a configuration dialog if the configuration needs review,
 * else it passes in the various configuration settings to the command line when executing a new process of Java so the
 * application is run within the new process.
 * <p/>
 */
public class TalneRo_2 extends Application {

    public static final String ERROR_LOG_FILE_NAME = "error.log";
    public static final String CONFIG_ERROR_LOG_FILE_NAME = "configError.log";
    public static final String startupLogFileName = "startup.log";

    public static final String applicationJarName = "PrecisionBridge.jar";

    // Title of the configuration dialog window
    public static String configWindowTitle = "Precision Bridge - Configuration Options";
    public static String logoResourcePath = "/resources/images/SettingsLogo32.png";
    /**
     * Loaded lazily by loadLogoImage and shared by all instances.
     */
    public static Image logoImage = null;

    /**
     * Main Method, the entry point for the application.
     * <p/>
     * Arguments:<p/>
     * <ul>
     * <li><strong>-appPath "..."</strong> - if provided, then this is the Location (Full path + Jar File Name) of ITSMBridge Application
     * Jar.</li>
     * <li><strong>-cfgFilePath "..."</strong> - if provided, then this is the Config File Location</li>
     * <li><strong>-openConfig</strong> - show config first option, used from installer</li>
     * <li><strong>-noConfig</strong> - Never show config, always run</li>
     * <li><strong>-configOnly</strong> - Show Config and Exit, dont run application</li>
     * <li><strong>-promptForRestart</strong> - When Config is shown, the Prompt for restart option will be changed to default to true</li>
     * </ul>
     * <p/>
     *
     * @param args The command line arguments
     */
    public static void main(String[] args) {

        /*
            Initialise by Redirecting output to startup log
        */

        // Config File Path passed as Argument -cfgFilePath
        String configFilePath = null;
        // The Path of the Precision Bridge.jar , passed as an argument -appPath
        String appPath = null;
        // Whether to not run the app, if config already up to date for example
        boolean configOnly = false;
        // Whether the restart prompt option defaults to true in the config dialog
        boolean promptForRestart = false;
        // Open Config option, 0 = never, 1 = if config not supported, 2 = always
        int openConfigDialogOption = 1;

        String redirectDir = "";
        try {
            // Redirect stderr and stdout to application log
            try {
                redirectDir = getAppDataDirectory();
                if (redirectDir != null && new File(redirectDir).isDirectory()) {

                    String startupFilePath = String.format("%s%s%s", redirectDir, File.separator, startupLogFileName);
                    PrintStream startupLogStream = new PrintStream(startupFilePath);
                    System.setOut(startupLogStream);
                    // stderr shares the same stream as stdout, so both outputs land in startup.log
                    // in the order they were written.
                    System.setErr(System.out);
                }
                else {
                    // The empty string makes the default config path fall back to the working
                    // directory.
                    redirectDir = "";
                }
            }
            catch (FileNotFoundException ex) {
                System.err.printf("ERROR: Unable initialise output streams\n%s", ex.getMessage());
                ex.printStackTrace(System.err);
                redirectDir = "";
            }

            // Loop through arguments
            for (int i = 0; i < args.length; i++) {
                // Unrecognised arguments are ignored. Where both -openConfig and -noConfig are
                // given, the later one wins.
                switch (args[i]) {
                    case "-appPath":
                        // A value flag takes the next argument as its value and advances i past
                        // it. If the flag is the last argument, reading args[i + 1] throws, and
                        // main goes straight to the finally block.
                        appPath = args[i + 1];
                        i = i + 1;
                        break;
                    case "-cfgFilePath":
                        configFilePath = args[i + 1];
                        i = i + 1;
                        break;
                    case "-openConfig":
                        openConfigDialogOption = 2;
                        break;
                    case "-noConfig":
                        // Never show config, assume config file already exists
                        openConfigDialogOption = 0;
                        break;
                    case "-configOnly":
                        configOnly = true;
                        break;
                    case "-promptForRestart":
                        promptForRestart = true;
                        break;
                }
            }

            // If a value for the Location of Config File was not passed in as an argument, use the default value
            if (configFilePath == null) {
                // With no app data directory this yields the relative "config.cfg" in the working
                // directory. Otherwise it yields something like
                // "<home>/PrecisionBridge/config.cfg".
                configFilePath = String.format("%s%s%s", redirectDir, redirectDir.isEmpty() ? "" : File.separator, "config.cfg");
            }

            if (appPath == null) {
                File appFile = null;
                try {
                    try {
                        // This resolves to the jar, or the classes directory, that holds this
                        // class. toURI().getPath() decodes escapes such as %20 in the path.
                        appFile = new File(TalneRo_2.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
                    }
                    catch (URISyntaxException ex) {
                        System.err.printf(String.format("ERROR: Unable to obtain URI using Protection Domain \n%s\n", ex.getMessage()));
                        ex.printStackTrace(System.err);
                    }

                    if (appFile == null) {
                        try {
                            // This fallback runs only when the code source lookup above failed
                            // with a URISyntaxException.
                            appFile = new File(TalneRo_2.class.getResource("").toURI().getPath());
                        }
                        catch (URISyntaxException ex) {
                            System.err.printf("ERROR: Unable to obtain URI using getResource\n%s\n", ex.getMessage());
                            ex.printStackTrace(System.err);
                        }
                    }
                }
                catch (Exception ex) {
                    System.err.printf("ERROR: Unable to obtain URI using getResource\n");
                    ex.printStackTrace(System.err);
                }

                if (appFile == null) {
                    // Unable to locate the application jar, abort
                    return;
                }

                // The application jar is expected beside the launcher. For example,
                // /opt/pb/launcher.jar gives /opt/pb/PrecisionBridge.jar.
                appPath = String.format("%s%s%s", appFile.getParentFile().getAbsolutePath(), File.separator, applicationJarName);
            }

            System.out.println("Config File Location [" + configFilePath + "]");
            boolean cfgFileExists = false;
            // If the Configuration folder doesnt exist, or we cant access it, use defaults
            File configFolder = new File(configFilePath).getAbsoluteFile();
            // configFolder holds the config file itself, so its parent is the folder being
            // checked. If that folder is missing, the path is dropped and the dialog is suppressed
            // by setting the option to 0.
            if (!configFolder.getParentFile().isDirectory()) {
                System.err.print(String.format("ERROR: Unable to locate config file folder [%s]. Default settings will be used.\n", configFolder.getParent()));
                configFilePath = null;
                openConfigDialogOption = 0;
            }
            else
                cfgFileExists = configFolder.exists();

            launchWithArgs(openConfigDialogOption, !configOnly, promptForRestart, configFilePath, appPath);
        }
        finally {
            System.out.printf("Application Start and Config closing...");
            // Runs on every path out of main, including the early return when the jar cannot be
            // located and any exception thrown while parsing arguments, so the launcher JVM always
            // ends with status 0.
            System.exit(0);
        }

    }

    /**
     * Private method to run the static launch method that activates javafx, passing in parameters
     *
     * @param openConfigDialog 0 = never, 1 = if config not supported, 2 = always
     * @param runApplication Whether to run the application after configuration
     * @param promptForRestart Whether the restart prompt option defaults to true
     * @param configFilePath The config file path, or null for the default settings
     * @param appPath The application jar path
     */
    private static void launchWithArgs(int openConfigDialog, boolean runApplication, boolean promptForRestart, String configFilePath, String appPath) {
        // Use JFX and launch the config dialog box.
        String[] launchArgs = new String[5];
        // The arguments are positional, and start() reads them back by index 0 to 4, so the order
        // here must match. A null config path is sent as the marker "defaultConfigPath", which
        // start() turns back into null. A real path spelled exactly that way would also be read as
        // the default.
        launchArgs[0] = Integer.toString(openConfigDialog);
        launchArgs[1] = runApplication ? "runApp" : "skipApp";
        launchArgs[2] = promptForRestart ? "restartPrompt" : "noRestartPrompt";
        launchArgs[3] = configFilePath == null ? "defaultConfigPath" : configFilePath;
        launchArgs[4] = appPath;

        // Application.launch does not return until the JavaFX application exits, and start() ends
        // with System.exit, so in practice this call does not return.
        launch(launchArgs);
    }

    /**
     * JFX Implementation of the start method for Application Class, JavaFX child class.
     * <p/>
     * If required, shows Configuration dialog so config settings can be reviewed before running main application.
     * <p/>
     * Then passes the settings to the main application and runs it.
     *
     * @param primaryStage Required parameter for JavaFX start method.
     * @throws Exception
     */
    @Override
    public void start(Stage primaryStage) throws Exception {

        // Retrieve the arguments from the initial main(String[] args) method

        // Open Config Option, 0 = No, 1 = if not supported, 2 = Unconditional
        int openConfigOption = 0;
         // Any value other than "0" or "1" is treated as 2, meaning always show the dialog.
         switch (getParameters().getRaw().get(0)){
             case "0": openConfigOption = 0;
                 break;
             case "1": openConfigOption = 1;
                 break;
             default: openConfigOption = 2;
         }
        boolean openApplication = (getParameters().getRaw().get(1)).equals("runApp")
                ? true : false;

        boolean promptForRestart = (getParameters().getRaw().get(2)).equals("restartPrompt");

        String configPath = getParameters().getRaw().get(3);
        if (configPath.equals("defaultConfigPath"))
            configPath = null;
        String appPath = getParameters().getRaw().get(4);

        ConfigurationSettings configSettings = null;
        // The dialog can only be shown when there is a config path to load and save.
        if (openConfigOption != 0 && configPath != null) {
            try {
                System.out.println("Starting Precision Bridge Configuration Tool...");
                configSettings = showConfigDialog(promptForRestart, openConfigOption == 1, configPath);
            }
            catch (Exception ex) {
                System.out.println(String.format("Error Starting Precision Bridge Configuration Tool\n%s", ex.getMessage()));
                ex.printStackTrace(System.err);
            }
        }

        // configSettings is null here when the dialog was skipped, failed to load, or returned no
        // settings. The file is then loaded directly, and if loading fails the default settings
        // are kept.
        if (configSettings == null) {
            configSettings = new ConfigurationSettings();
            try {
                configSettings.loadConfig(new File(configPath));
            }
            catch (Exception ex) {
                System.err.println(String.format("Unable to load config file [%s]\n%s", configPath, ex.getMessage()));
                ex.printStackTrace(System.err);
            }
        }

        if (openApplication) {
            System.out.println("Starting Precision Bridge Application...");
            launchApplication(appPath, configSettings);
        }

        System.out.printf("Application Start and Config closing...");
        // Don't need this app to be running any more
        System.exit(0);
    }

    /**
     * Show the configuration dialog so the configuration settings can be edited.
     * <p/>
     * If exitIfSameVersion is set and a config file with a supported version is loaded, the dialog is not shown.
     *
     * @param configPath The Full Path and Filename of the Config File
     * @return The Config Settings, depending on user input.
     */
    private ConfigurationSettings showConfigDialog(boolean promptForRestart, boolean exitIfSameVersion, String configPath) {

        // Create FXML Loader using ConfigOptions.fxml layout
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("ConfigOptions.fxml"));
        Parent root;
        try {
            root = loader.load();
        }
        catch (IOException ex) {
            System.err.println(String.format("Unable to open configuration dialog\n%s", ex.getMessage()));
            ex.printStackTrace(System.err);
            // A null return makes start() fall back to loading the config file directly.
            return null;
        }
        ConfigOptionsController controller = loader.getController();

        // Create a new Stage for the dialog, pass it to the controller so it
        // can be closed later
        Stage stage = new Stage();

        // The controller is given the stage before it is shown, so the controller can close it.
        controller.setStage(stage);

        // Set the dialog scene and show the dialog and wait for it to close
        // before continuing.
        Scene scene = new Scene(root);
        stage.setScene(scene);

        // Initialise Controller
        try {
            // Pass in Configuration File path for initialising the Config Settings
            controller.loadSettings(promptForRestart, new File(configPath));
            // If the config file exists and its version is supported, nothing to do.
            if (exitIfSameVersion && controller.getSettings() != null && controller.getSettings().configFileExists() && controller.getSettings().isConfigVersionSupported()) {
                System.out.printf("Compatable Configuration Settings File loaded, no need to configure.\n");
                return controller.getSettings();
            }
        }
        catch (Exception ex) {
            System.err.print(String.format("Unable to initialise configuration settings [%s]\n%s", configPath, ex.getMessage()));
            ex.printStackTrace(System.err);
            return null;
        }

        // Set Window Title
        stage.setTitle(configWindowTitle);
        setStageIcon(stage);

        // Blocks until the user closes the dialog.
        stage.showAndWait();

        // Return the settings after the dialog has closed
        return controller.getSettings();
    }

    /**
     * Set the Stage Icon with the loaded Logo Image
     *
     * @param stage The stage to set the icon on
     */
    public void setStageIcon(Stage stage) {
        // If the logo image cannot be loaded, the stage is left without an icon.
        Image img = loadLogoImage();
        if (img != null)
            stage.getIcons().add(this.loadLogoImage());
    }

    /**
     * Launches the Precision Bridge Application
     *
     * @param appPath The application jar path
     * @param cfgSettings The settings used to build the command line
     */
    private void launchApplication(String appPath, ConfigurationSettings cfgSettings) {

        // Null settings mean the command is built entirely from default settings.
        if (cfgSettings == null)
            cfgSettings = new ConfigurationSettings();

        List<String> command = new ArrayList<>();
        // Java Path
        command.add(cfgSettings.getJavaExecPath());

        // Max Memory
        if (cfgSettings.getMaxMemoryMb() > 0)
            command.add(String.format("-Xmx%dm", cfgSettings.getMaxMemoryMb()));

        // Initial Memory
        if (cfgSettings.getInitialMemoryMb() > 0)
            command.add(String.format("-Xms%dm", cfgSettings.getInitialMemoryMb()));

        // Other runtime parameters, space separated
        if (!cfgSettings.getOtherRtParams().isEmpty())
            command.addAll(Arrays.asList(cfgSettings.getOtherRtParams().split(" ")));
        command.add("-noverify");

        // Build Class Path from remaining Config Settings
        command.add("-cp");
        command.add(buildClassPath(appPath, cfgSettings));

        // Main class of the application
        command.add("UI.ITSMBridge");
        // Send in Log Error Output Location
        String redirectDir = getAppDataDirectory();
        if (redirectDir != null && new File(redirectDir).isDirectory()) {
            // The error log path is passed as the only argument after the main class. It is added
            // only when the file exists or can be created, and is writable.
            String logFilePath = String.format("%s%s%s", redirectDir, File.separator, ERROR_LOG_FILE_NAME);
            if (logFilePath != null) {
                try {
                    File newLogFile = new File(logFilePath);
                    // The file is created empty first, so canWrite() checks a real file.
                    if (!newLogFile.exists())
                        newLogFile.createNewFile();

                    if (!newLogFile.canWrite())
                        System.err.print(String.format("WARNING: Unable to write error output to %s\nApplication Error Output will not be redirected.\n", newLogFile.getAbsolutePath()));
                    else
                        command.add(logFilePath);
                }
                catch (IOException ex) {
                    System.err.printf(String.format("WARNING: Error while obtaining error log file path. Application Error Output will not be redirected.\n%s\n", ex.getMessage()));
                    ex.printStackTrace(System.err);
                }
            }
        }

        // Execute the Java command and get Run Time process
        try {
            System.out.printf("Executing Java....\n ");
            for (String s : command)
                System.out.print(s + " ");
            System.out.printf("\n");

            Runtime runTime = Runtime.getRuntime();
            // exec with an array uses no shell, so each element is passed to the child as exactly
            // one argument.
            Process newProcess = runTime.exec(command.toArray(new String[0]));

            // Waits a fixed five seconds before draining output, so only what the child wrote in
            // that time is copied into the startup log. The child keeps running after this method
            // returns.
            Thread.sleep(5000);

            try (BufferedReader err = new BufferedReader(new InputStreamReader(newProcess.getErrorStream()))) {
                String s;
                // The ready() check means the loop never blocks waiting on the child. It stops at
                // the first moment no buffered data is available, even if the child writes more
                // later.
                while (err.ready() && (s = err.readLine()) != null)
                    System.err.println(s);
                err.close();
            }
            catch (Exception ex) {
                System.err.printf(String.format("WARNING: Unable to Collect error output.\ns\n", ex.getMessage()));
                ex.printStackTrace(System.err);
            }

            try (BufferedReader in = new BufferedReader(new InputStreamReader(newProcess.getInputStream()))) {
                String s;
                // The child's standard output is written to this process's stderr, which main
                // points at the startup log.
                while (in.ready() && (s = in.readLine()) != null)
                    System.err.println(s);
                in.close();
            }
            catch (Exception ex) {
                System.err.printf(String.format("WARNING: Unable to Collect system output.\ns\n", ex.getMessage()));
                ex.printStackTrace(System.err);
            }

        }
        catch (IOException | InterruptedException ex) {
            System.err.println(String.format("ERROR: Failed to run Precision Bridge [%s]\n%s\n", command.toString(), ex.getMessage()));
            ex.printStackTrace(System.err);
        }

        System.out.printf("Run Application Complete\n");
    }

    private static String getAppDataDirectory() {
        // Use Appdata folder if Windows, otherwise use PrecisionBridge in the user.home folder
        File itsmBridgeUserHome;
        // On Windows this gives <home>\AppData\Local\PrecisionBridge. On other systems it gives
        // <home>/PrecisionBridge.
        if (System.getProperty("os.name").startsWith("Windows")) {
            itsmBridgeUserHome = new File(String.format("%s%sAppData%sLocal%sPrecisionBridge", System.getProperty("user.home"), File.separator, File.separator, File.separator));
        }
        else
            itsmBridgeUserHome = new File(String.format("%s%sPrecisionBridge", System.getProperty("user.home"), File.separator));
        // mkdir creates only the final folder. If the parent is missing, this falls through and
        // returns an empty string.
        if (itsmBridgeUserHome.exists() || itsmBridgeUserHome.mkdir()) {
            return itsmBridgeUserHome.getPath();
        }

        // Returns an empty string, never null, when the folder cannot be used. Callers treat an
        // empty value as "no app data directory".
        return "";

    }

    public Image loadLogoImage() {

        if (logoImage == null) {
            try {
                // The leading slash resolves the path from the classpath root. The image is cached
                // in the static logoImage and loaded only once.
                logoImage = new Image(this.getClass().getResource(logoResourcePath).toExternalForm());
            }
            catch (Exception ex) {
                System.err.println(String.format("ERROR: Failed to load image [%s]\n%s\n", logoResourcePath, ex.getMessage()));
                ex.printStackTrace(System.err);
            }
        }
        return logoImage;
    }

    /**
     * Build a class path to be passed as a command line argument for executing a command, typically for java.
     *
     * @param appPath The application jar path, placed first
     * @param cfgSettings The settings holding the library and driver paths
     * @return The class path string
     */
    private String buildClassPath(String appPath, ConfigurationSettings cfgSettings) {
        StringBuilder classPath = new StringBuilder(300);
        // Application first
        classPath.append(appPath).append(File.pathSeparator);

        // If there is an Arapi folder, add that
        if (cfgSettings.hasArapiLibPath())
            classPath.append(cfgSettings.getArapiLibPath()).append(File.separator).append("*").append(File.pathSeparator);

        // The Oracle driver if provided
        if (cfgSettings.hasOracleDriverPath())
            classPath.append(cfgSettings.getOracleDriverPath()).append(File.pathSeparator);

        // The MSSQL driver if provided
        if (cfgSettings.hasMssqlDriverPath())
            classPath.append(cfgSettings.getMssqlDriverPath()).append(File.pathSeparator);

        // The string keeps a trailing path separator after the last entry.
        return classPath.toString();
    }

}
