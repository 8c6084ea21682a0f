/*
 * Holds the settings for starting a java executable (heap sizes, the executable path, an arapi
 * library folder, two JDBC driver jar paths and extra runtime parameters) and moves them to and
 * from a plain "key : value" text file. The constructor fills in defaults. loadConfig resolves the
 * file and calls readConfigFile, which overwrites only the fields whose keys appear. validate
 * checks the current values and reports into a StringBuilder the caller supplies. saveConfig
 * rewrites the whole file at configFilePath, which loadConfig sets even when the file is absent,
 * so a later save creates the file where loading looked. Every setter and the reader keep the
 * string fields non-null.
 */
package TalneRo.model;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class ConfigurationSettings {

    /**
     * Keys as they appear before the first colon of a config line; readConfigFile matches them
     * exactly and case-sensitively after trimming, and saveConfig writes them in the same form.
     */
    public static final String MEMORY_MAX_KEY = "Memory_Max_MB";
    public static final String MEMORY_INITIAL_KEY = "Memory_Initial_MB";
    public static final String ARAPI_LIB_PATH_KEY = "Path_To_ARAPI_LIB";
    public static final String ORACLE_DRIVER_KEY = "Oracle_Driver_Location";
    public static final String MSSQL_DRIVER_KEY = "MSSQL_Driver_Location";
    public static final String OTHER_RT_PARAMS_KEY = "Other_RT_Params";
    public static final String JAVA_EXEC_KEY = "Path_To_Java_Exec";
    public static final String CONFIG_VERSION_KEY = "ConfigVersion";

    /**
     * A relative name, so it resolves against the process working directory when loadConfig is
     * given null or setConfigFilePath falls back to it.
     */
    public static final String DEFAULT_CONFIG_FILE_NAME = "config.cfg";
    /**
     * The only ConfigVersion value isConfigVersionSupported accepts; saveConfig writes whatever
     * configVersion holds, so a file read with another version keeps that version when saved.
     */
    public static final String SUPPORTED_CONFIG_VERSION = "3.7";

    private int maxMemoryMb;
    private int initialMemoryMb;
    private String arapiLibPath;
    private String oracleDriverPath;
    private String mssqlDriverPath;
    private String otherRtParams;
    private String javaExecPath;
    private String configFilePath;
    private String configVersion;

    public ConfigurationSettings() {

        // Defaults depend on Utility.is64BitOs: max/initial are 1024/512 MB on 64-bit and 512/128
        // MB otherwise; values read from the file replace them.
        maxMemoryMb = Utility.is64BitOs() ? 1024 : 512;
        initialMemoryMb = Utility.is64BitOs() ? 512 : 128;
        arapiLibPath = "";
        oracleDriverPath = "";
        mssqlDriverPath = "";
        otherRtParams = "";
        // A bare command name rather than a path; setJavaExecPath restores it when given null.
        javaExecPath = "java";
        configFilePath = DEFAULT_CONFIG_FILE_NAME;
        configVersion = SUPPORTED_CONFIG_VERSION;
    }

    public int getInitialMemoryMb() {

        return this.initialMemoryMb;
    }

    public void setInitialMemoryMb(int m) {

        this.initialMemoryMb = m;
    }

    public String getConfigFilePath() {

        return this.configFilePath;
    }

    public int getMaxMemoryMb() {
        return this.maxMemoryMb;
    }

    public void setMaxMemoryMb(int m) {
        this.maxMemoryMb = m;
    }

    public String getArapiLibPath() {
        return this.arapiLibPath;
    }

    /**
     * The has* methods test for empty rather than null because the setters, clear methods and
     * reader store "" in place of a missing path.
     */
    public boolean hasArapiLibPath() {

        return !arapiLibPath.isEmpty();
    }

    public String getOracleDriverPath() {

        return this.oracleDriverPath;
    }

    public String getMssqlDriverPath() {

        return this.mssqlDriverPath;
    }

    public boolean hasOracleDriverPath() {

        return !oracleDriverPath.isEmpty();
    }

    public boolean hasMssqlDriverPath() {

        return !mssqlDriverPath.isEmpty();
    }

    public void clearArapiLibPath() {

        this.arapiLibPath = "";
    }

    public void clearOracleDriverPath() {

        this.oracleDriverPath = "";
    }

    public void clearMssqlDriverPath() {

        this.mssqlDriverPath = "";
    }


    public String getJavaExecPath() {

        return this.javaExecPath;
    }

    /**
     * Null restores the "java" default instead of "", unlike the path setters that follow.
     */
    public void setJavaExecPath(String s) {
        if (s == null) {
            javaExecPath = "java";
        } else {
            javaExecPath = s;
        }
    }

    public void setArapiLibPathOrEmpty(String s) {
        if (s == null) {
            arapiLibPath = "";
        } else {
            arapiLibPath = s;
        }
    }

    public void setOracleDriverPath(String s) {
        if (s == null) {
            oracleDriverPath = "";
        } else {
            oracleDriverPath = s;
        }
    }

    public void setMssqlDriverPath(String s) {
        if (s == null) {
            mssqlDriverPath = "";
        } else {
            mssqlDriverPath = s;
        }
    }


    /**
     * A non-null path is stored exactly as given and is not made absolute, unlike the path
     * loadConfig stores.
     */
    public void setConfigFilePath(String s) {
        if (s == null) {
            configFilePath = DEFAULT_CONFIG_FILE_NAME;
        } else {
            configFilePath = s;
        }
    }

    public String getOtherRtParams() {

        return otherRtParams;
    }

    public void setOtherRtParams(String s) {
        if (s == null) {
            otherRtParams = "";
        } else {
            otherRtParams = s;
        }

    }


    /**
     * Null selects config.cfg in the working directory. The absolute path is stored before the
     * existence check, so a missing file or a directory still sets where saveConfig will write.
     * Returns false in that case with the defaults untouched, and true once the file has been
     * read.
     */
    public boolean loadConfig(File cfgFile) throws Exception {

        if (cfgFile == null) {
            cfgFile = new File(DEFAULT_CONFIG_FILE_NAME);
        }

        configFilePath = cfgFile.getAbsolutePath();

        if (!cfgFile.isFile()) {
            return false;
        }

        // readConfigFile signals failure only by throwing, so its boolean result needs no check.
        this.readConfigFile(cfgFile);

        return true;
    }

    /**
     * Applies each "key:value" line to its field. Lines without a colon and unknown keys are
     * skipped, and a key that appears twice keeps its last value. Throws a wrapping Exception if
     * the file cannot be opened or a read fails.
     */
    private boolean readConfigFile(File cfgFile) throws Exception {

        BufferedReader br;

        try {
            br = new BufferedReader(new FileReader(cfgFile));
        } catch (FileNotFoundException ex) {
            throw new Exception(String.format("ERROR: Unable to find config file [%s]\n", cfgFile.getAbsoluteFile()), ex);
        }

        try {
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                // The limit of 2 splits only at the first colon, so values that contain colons
                // stay whole: "Path_To_Java_Exec : C:\jre\bin\java.exe" gives header
                // "Path_To_Java_Exec" and value "C:\jre\bin\java.exe" after trimming.
                String[] parts = line.split(":", 2);
                if (parts.length >= 2) {
                    if (parts[0] != null && parts[1] != null) {
                        String header = parts[0].trim();
                        String value = parts[1].trim();
                        // Echoes every recognised-format pair to standard output, including
                        // unknown keys.
                        System.out.printf("%s:%s\n", header, value);

                        switch (header) {
                            case MEMORY_INITIAL_KEY:
                                // A non-numeric value leaves the previous number in place; for
                                // example "Memory_Initial_MB : 2g" keeps the default or an earlier
                                // line's value.
                                try {
                                    this.initialMemoryMb = Integer.parseInt(value);
                                } catch (NumberFormatException ex) {
                                }
                                break;
                            case MEMORY_MAX_KEY:
                                try {
                                    this.maxMemoryMb = Integer.parseInt(value);
                                } catch (NumberFormatException ex) {
                                }
                                break;
                            case ARAPI_LIB_PATH_KEY:
                                this.arapiLibPath = value;
                                break;
                            case ORACLE_DRIVER_KEY:
                                this.oracleDriverPath = value;
                                break;
                            case MSSQL_DRIVER_KEY:
                                this.mssqlDriverPath = value;
                                break;
                            case OTHER_RT_PARAMS_KEY:
                                this.otherRtParams = value;
                                break;
                            case JAVA_EXEC_KEY:
                                this.javaExecPath = value;
                                break;
                            case CONFIG_VERSION_KEY:
                                this.configVersion = value;
                                break;
                        }
                    }
                }
            }
        } catch (IOException ex) {
            throw new Exception(String.format("ERROR: Failure while reading config file %s\n", cfgFile.getAbsoluteFile()), ex);

        } finally {
            // Closing in finally releases the file whether reading finished or failed; a close
            // error is dropped so it cannot replace the read error.
            try {
                br.close();
            } catch (IOException ex) {
            }
        }
        return true;
    }

    /**
     * Appends one line per problem to messages and returns false only for errors: max memory below
     * initial, or a non-empty arapi path that is not a directory. Missing arapi jars and bad
     * driver jars only add warnings, so the result can be true while messages is non-empty. Empty
     * paths are skipped entirely.
     */
    public boolean validate(StringBuilder messages) {
        boolean hasErrors = false;

        // Equal values pass; initial 512 with max 512 is fine, while initial 1024 with max 512 is
        // an error.
        if (maxMemoryMb < initialMemoryMb) {
            messages.append("ERROR: Max Memory should not be less than Initial Memory.\n");
            hasErrors = true;
        }

        if (!arapiLibPath.isEmpty()) {
            File f = new File(arapiLibPath);
            if (!f.isDirectory()) {
                messages.append("ERROR: AR API Library path is not a valid directory.\n");
                hasErrors = true;
            } else {
                try {
                    Utility.validateArapiLibFolder(f);

                } catch (Exception ex) {
                    messages.append(String.format("WARNING: AR API Library directory indicated does not contain all required API files to support AR System interaction\n     [%s]\n", ex.getMessage()));
                }
            }
        }

        if (!oracleDriverPath.isEmpty()) {
            try {
                File f = new File(oracleDriverPath);
                Utility.validateOjdbcFile(f);
            } catch (Exception ex) {
                messages.append(String.format("WARNING: The Oracle Driver indicated is invalid. Select the location of file ojdbc6.jar or ojdbc7.jar\n     [%s]\n", ex.getMessage()));
            }
        }

        if (!mssqlDriverPath.isEmpty()) {
            try {
                File f = new File(mssqlDriverPath);
                Utility.validateSqlServerJdbcFile(f);
            } catch (Exception ex) {
                messages.append(String.format("WARNING: The SQL Server Driver indicated is invalid. Select the location of file sqljdbc42.jar or mssql-jdbc-6.2.2.jre8.jar\n     [%s]\n", ex.getMessage()));
            }
        }

        return !hasErrors;
    }

    /**
     * Tests the path as currently stored, which may be relative to the working directory.
     */
    public boolean configFileExists() {
        return (configFilePath != null && (new File(configFilePath).isFile()));
    }

    public boolean isConfigVersionSupported() {
        return configVersion.equals(SUPPORTED_CONFIG_VERSION);
    }

    /**
     * Creates the file if absent, then truncates it and writes all eight keys, so any other lines
     * in it are lost. Throws if the file cannot be created, is not writable, or a write fails;
     * otherwise returns true.
     */
    public boolean saveConfig() throws Exception {
        boolean success = true;
        File configFile = new File(configFilePath);
        if (!configFile.isFile()) {
            try {
                configFile.createNewFile();
            } catch (IOException ex) {
                throw new Exception(String.format("ERROR: Unable to create config file [%s]\n%s", configFile.getAbsolutePath(), ex.getMessage()));
            }
        }
        if (!configFile.canWrite()) {
            throw new Exception(String.format("ERROR: Unable to write to config file [%s]\n", configFile.getAbsolutePath()));
        }
        BufferedWriter bw;
        try {
            bw = new BufferedWriter(new FileWriter(configFile, false));
        } catch (IOException ex) {
            throw new Exception(String.format("ERROR: Error while writing to config file [%s]\n%s\n", configFile.getAbsolutePath(), ex.getMessage()), ex);
        }
        try {
            // The spaces around the colon are removed by readConfigFile's trim, so a saved file
            // reloads to the same values; an empty path is written as "Key : " and reads back as
            // "".
            bw.write(String.format("%s : %s%n", CONFIG_VERSION_KEY, configVersion));
            bw.write(String.format("%s : %d%n", MEMORY_INITIAL_KEY, initialMemoryMb));
            bw.write(String.format("%s : %d%n", MEMORY_MAX_KEY, maxMemoryMb));
            bw.write(String.format("%s : %s%n", JAVA_EXEC_KEY, javaExecPath));
            bw.write(String.format("%s : %s%n", ARAPI_LIB_PATH_KEY, arapiLibPath));
            bw.write(String.format("%s : %s%n", ORACLE_DRIVER_KEY, oracleDriverPath));
            bw.write(String.format("%s : %s%n", MSSQL_DRIVER_KEY, mssqlDriverPath));
            bw.write(String.format("%s : %s%n", OTHER_RT_PARAMS_KEY, otherRtParams));

        } catch (IOException ex) {
            throw new Exception(String.format("ERROR: Failure while writing config file %s\n", configFile.getAbsolutePath()), ex);
        } finally {
            try {
                bw.close();
            } catch (IOException ex) {
            }

        }

        return success;
    }
}
