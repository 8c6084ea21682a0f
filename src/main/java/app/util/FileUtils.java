package app.util;

import migration.WebServiceInstaller;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

public class FileUtils {

    public static final String ERROR_LOG_FILE = "error.log";


    /**
     * Validates whether a string is a valid Windows file name.
     *
     * @param name The file name to be tested
     * @return <code>true</code> if the supplied string is a valid Windows
     * filename, <code>false</code> otherwise.
     */
    public static boolean isValidFileName(String name) {

        Pattern pattern = Pattern.compile(
                  "# Match a valid Windows filename (unspecified file system).          \n"
                + "^                                # Anchor to start of string.        \n"
                + "[^<>:\"/\\\\|?*\\x00-\\x1F]*     # Zero or more valid filename chars.\n"
                + "[^<>:\"/\\\\|?*\\x00-\\x1F\\ .]  # Last char is not a space or dot.  \n"
                + "$                                # Anchor to end of string.            "
                , Pattern.COMMENTS | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

        Matcher matcher = pattern.matcher(name);
        boolean isMatch = matcher.matches();
        return isMatch;
    }


    /**
     * Returns a string consisting of the last 'n' elements of the path of the file specified.
     * So for filePath = 'C:\Test\Folder1\Folder2\Folder3\FileA.txt' and n=2 it will return
     * '\Folder3\FileA.txt'
     *
     * @param file the File that you wish to extract the last n elements from
     * @param maxElements the number of elements that should be used to form the suffix.
     * @return a string of the last <code>maxElements</code> names of the path, each
     * preceded by a file separator.
     */
    public static String toPathSuffix(File file, int maxElements) {

        File[] fileElements = new File[maxElements];
        StringBuilder builder = new StringBuilder();

        fileElements[0] = file;

        for (int i=1; i<maxElements; i++) {

            if (fileElements[i-1] == null) {

                break;
            }
            else {
                fileElements[i] = fileElements[i - 1].getParentFile();
            }
        }

        // Append the constituent paths & file separators in reverse order

        for (int i=maxElements-1; i>= 0; i--) {

            if (fileElements[i] != null) {

                builder.append(String.format("%s%s", File.separator, fileElements[i].getName()));
            }
        }

        return builder.toString();
    }

    /**
     * Returns a unique file name from the proposed one.  To do this, it
     * will search the folder for a filename <code>prefix.type</code> and if
     * the file does not exist it will return <code>prefix.type</code>. Otherwise
     * it will search for files in the format of <code>prefix_N.type</code>.
     * It will return the first name that is unique. If it fails to find a suitable
     * file name after 1000 attempts, it will return the last name tried.
     *
     * @param folder the folder where the file is required to be unique
     * @param prefix the prefix that will be part of the name of the file.
     * @param type the file type extension.
     * @return A new unique file name based on the proposed prefix and type.
     */
    public static String uniqueFileName(File folder, String prefix, String type) {

        File f;
        boolean isUnique = true;

        if (folder.isDirectory()) {

            f = new File(String.format("%s%s%s.%s", folder.getPath(), File.separator, prefix, type));

            if (f.exists()) {

                isUnique = false;
            }

        }

        if (isUnique) {

            return String.format("%s.%s", prefix, type);
        }
        else {

            // Find the next available name with the pattern prefix_N with (N = 1, 2, ..)

            int val = 1;

            do {

                f = new File(String.format("%s%s%s_%d.%s", folder.getPath(), File.separator, prefix, val, type));

            } while (++val < 1000 && f.exists());

            return f.getName();
        }

    }

    /**
     * Returns the application directory relative to the jar directory by 3 levels.
     * <p>Eg: <code>C:\Precision Bridge\app(jar)</code></p>
     *
     * @return the path of the app directory (Eg: <code>C:\Precision Bridge\app</code>)
     */
    public static String getAppDirectory() {

        File f;

        f = new File(getJarLocation());

        if (f != null) {

            // Move up to the parent directory

            if (f.getParent() != null) {

                f = f.getParentFile();
            }

            if (f.getParent() != null) {

                f = f.getParentFile();
            }

            if (f.getParent() != null) {

                f = f.getParentFile();
            }

            return f.toString();
        }

        return null;
    }

    /**
     * There are two ways to get the jar directory. The usual way is to use
     * <code>AppConstants.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()</code>;
     * the resource URI from <code>getResource</code> is used as a fallback.
     *
     * @return the directory where the jar file is located, or null if it cannot be determined.
     */
    public static String getJarLocation() {

        File f = null;

        // This usually works

        try {
            f = new File(AppConstants.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
        } catch (URISyntaxException ex) {
            System.err.printf("WARNING: Unable to obtain URI using getProtectionDomain\n%s\n", ex.getMessage());
            ex.printStackTrace(System.err);
        }

        // Try another method if the above fails

        if (f == null) {
            try {
                f = new File(AppConstants.class.getResource("").toURI().getPath());
            } catch (URISyntaxException ex) {
                System.err.printf("ERROR: Unable to obtain URI using getResource\n%s\n", ex.getMessage());
                ex.printStackTrace(System.err);
            }
        }


        if (f != null) {

            return f.getParent();
        } else {
            return null;
        }
    }

    /**
     * Replaces all characters in a file name that are invalid on common
     * O/S platforms with a hash or pound (#) symbol.
     * <p>
     * Control characters (below 32 and from 127 to 159) are also replaced
     * with a hash, and spaces are replaced with underscores.
     *
     * @param identifier the object from which to extract the name
     * @return the file name sanitized as according to the criteria above
     */
    public static String sanitizeFileName(String identifier) {

        // Format the identifier to protect against nulls.

        String fileName = String.format("%s", identifier);

        // Replace any illegal characters to avoid errors when
        // creating the text files.

        char[] chars =  fileName.toCharArray();

        for (int i=0; i<chars.length; i++) {

            if (AppConstants.ILLEGAL_FILENAME_CHARS.indexOf(chars[i]) >= 0) {

                chars[i] = '#';
            }
            else {

                // Exclude any non-printable characters

                if (chars[i] < (char)32) {

                    chars[i] = '#';
                }
                else if (chars[i] > (char)126 && chars[i] < (char)160) {

                    chars[i] = '#';;
                }

            }
        }

        // Return a sanitised filename with spaces replaced with
        // underscores also.

        return  String.copyValueOf(chars).replace(" ", "_");

    }
    /**
     * Displays a DirectoryChooser to allow the selection of a Project Folder
     * @param parentStage the Stage on which the dialog will be opened
     * @param startLocation the location on which the DirectoryChooser will start
     * @param projectName the name of the project to be imported
     * @return the Project Location
     * @throws Exception
     */
    public static String chooseProjectPath(Stage parentStage, String startLocation, String projectName) throws Exception {

        String location = startLocation;
        DirectoryChooser dc = new DirectoryChooser();
        dc.setTitle("Select Project Location");

        if (startLocation != null && !startLocation.isEmpty()) {

            File initialFolder = new File(startLocation);

            if (initialFolder.isDirectory()) {

                dc.setInitialDirectory(initialFolder);
            }
        }

        File f = dc.showDialog(parentStage);

        if (f != null) {

            if (projectName != null && f.getName().equals(projectName)) {

                if (f.isDirectory()) {

                    File[] fList = f.listFiles();
                    
                    for (File fList1 : fList) {
                        if (fList1.getName().equals(String.format("%s.xml", projectName))) {

                            return f.getParent();
                        }
                    }                          
                }

            }
            
            return f.getPath();
        }

        return startLocation;
    }

    /**
     * Displays a DirectoryChooser to allow the selection of a Project Folder
     * @param parentStage the Stage on which the dialog will be opened
     * @param startLocation the location on which the DirectoryChooser will start
     * @return The selected Project Folder
     * @throws Exception if the selected folder is not a valid Project Folder.
     */
    public static File chooseProjectFolder(Stage parentStage, String startLocation) throws Exception {

        String location = startLocation;
        DirectoryChooser dc = new DirectoryChooser();
        dc.setTitle("Select Project Location");

        if (startLocation != null && !startLocation.isEmpty()) {

            File initialFolder = new File(startLocation);

            if (initialFolder.isDirectory()) {

                dc.setInitialDirectory(initialFolder);
            }
        }

        File f = dc.showDialog(parentStage);

        if (f != null) {

            // Check for the presence of a reports folder in this project folder

            File reportsFolder = new File(String.format("%s%sreports", f.getPath(), File.separatorChar));

            if (reportsFolder.isDirectory()) {

                return f;
            }
            else {

                throw new Exception("The selected project folder does not contain a 'reports' folder");
            }
        }

        return null;
    }

    /**
     * Displays a DirectoryChooser to allow the selection of an Execution Folder.
     * This method checks for the presence of the file <i>summary_report.csv</i>
     * @param parentStage the Stage on which the dialog will be opened
     * @param startLocation the location on which the DirectoryChooser will start
     * @return The selected Execution Folder
     * @throws Exception if the selected folder does not contain the file <i>summary_report.csv</i>
     */
    public static File chooseExecutionFolder(Stage parentStage, String startLocation) throws Exception {

        String location = startLocation;
        DirectoryChooser dc = new DirectoryChooser();
        dc.setTitle("Select Report Execution Folder");

        if (startLocation != null && !startLocation.isEmpty()) {

            File initialFolder = new File(startLocation);

            if (initialFolder.isDirectory()) {

                dc.setInitialDirectory(initialFolder);
            }
        }


        File f = dc.showDialog(parentStage);

        if (f != null) {

            // Check for the presence of the summary report file in this folder

            File summaryReportFile = new File(String.format("%s%ssummary_report.csv", f.getPath(), File.separatorChar));

            if (summaryReportFile.isFile()) {

                return f;
            }
            else {

                throw new Exception("The selected folder does not contain the file 'summary_report.csv");
            }
        }

        return null;
    }

    /**
     * Returns the path to a project folder to store application data.
     * On Windows this returns a path in the Documents folder of the
     * user.  On other operating systems, it shall revert to the user
     * home folder.
     * <p>This method will return a <b>BlankString</b> if the project folder
     * does not exist, or the folder cannot be created.
     *
     * @param folderName the name of the folder for a project
     * @param create <code>true</code> to attempt to create the folder if it does not exist, <code>false</code> otherwise.
     * @return the path to a project folder such as
     * <code>C:\Users\&lt;user&gt;\Documents\Precision Bridge Projects\MyProject</code>,
     * or a BlankString if the project folder does not exist or cannot be created.
     */
    public static String getBridgeProjectFolder(String folderName, boolean create) {

        try {

            File itsmBridgeFolder;

            if (System.getProperty("os.name").startsWith("Windows")) {

                itsmBridgeFolder = new File(String.format("%s%sDocuments%sPrecision Bridge Projects%s%s",
                        System.getProperty("user.home"),
                        File.separator,
                        File.separator,
                        File.separator,
                        folderName));
            }
            else {

                itsmBridgeFolder =  new File(String.format("%s%sPrecision Bridge Projects%s%s",
                        System.getProperty("user.home"),
                        File.separator,
                        File.separator,
                        folderName));
            }

            // If the project folder does not exist, create it.

            if (!itsmBridgeFolder.exists()) {

                if (!create) {

                    return "";
                }

                if (itsmBridgeFolder.mkdirs()) {

                    if (itsmBridgeFolder.exists()) {

                        return itsmBridgeFolder.getPath();
                    }

                }

                return "";
            }

            return itsmBridgeFolder.getPath();
        }
        catch (Exception ex) {

        }

        return "";
    }

/**
     * Returns the path to a user home folder to store application data.
     * On Windows this returns a path in the AppData/Local folder of the
     * local user.  On other operating systems, it shall revert to the user
     * home folder.
     *
     * @return the path to a folder such as
     * <code>C:\Users\&lt;user&gt;\AppData\Local\PrecisionBridge</code>, or a BlankString if the folder cannot be created.
     */
    public static String getUserHomeFolder() {

        File itsmBridgeUserHome;

        if (System.getProperty("os.name").startsWith("Windows")) {

            itsmBridgeUserHome = new File(String.format("%s%sAppData%sLocal%sPrecisionBridge",
                    System.getProperty("user.home"),
                    File.separator,
                    File.separator,
                    File.separator));
        }
        else {

            itsmBridgeUserHome =  new File(String.format("%s%sPrecisionBridge", System.getProperty("user.home"), File.separator));
        }

        // If the folder does not exist, create it.

        if (!itsmBridgeUserHome.exists()) {

            if (!itsmBridgeUserHome.mkdir()) {

                return "";
            }

        }
        return itsmBridgeUserHome.getPath();
    }

    /**
     * Returns the text content from a script resource file that is packaged in the application JAR.
     * @param fileName the name of the script file
     * @return the text content of the file.
     * @throws Exception if the file does not exist or cannot be read.
     */
    public static String readScriptResource(String fileName) throws Exception {

        Scanner scn = null;

        try {

            URL resourceURL = WebServiceInstaller.class.getResource(String.format("/resources/scripts/%s",
                    fileName));

            scn = new Scanner(resourceURL.openStream(), "UTF-8");

            return scn.useDelimiter("\\A").next();
        }
        finally {

            if (scn != null) {

                scn.close();
            }

        }

    }

}
