/*
 * Static helpers that locate the arapi library folder, check its jars and the two JDBC driver
 * jars, and detect the operating system and whether it is 64-bit. The check methods report a
 * problem by throwing an Exception whose message describes it, and return normally on success;
 * ConfigurationSettings.validate turns those messages into warnings. findArapiPath combines the
 * folder lookup with the folder check and only searches on Windows.
 */
package TalneRo.model;

import java.io.File;
import java.io.FilenameFilter;

public class Utility {

    /**
     * Name prefixes used to match jars in the arapi folder; they are public and not final, so
     * changing them changes what validateArapiLibFolder accepts.
     */
    public static String arapiPrefix = "arapi";
    public static String arapiExtPrefix = "arapiext";
    public static String ardocPrefix = "ardoc";
    public static String log4jJarName = "log4j-1.2.14.jar";

    /**
     * Tries four fixed install folders under the 64-bit and 32-bit program files directories taken
     * from environment variables, keeping the first that is a directory, and returns null when
     * none is. An unset variable formats as "null", so that candidate simply fails the directory
     * test.
     */
    public static File findDefaultArapiPath() {
        File f = new File(String.format("%s\\BMC Software\\AR System\\arserver\\api\\lib", System.getenv("ProgramW6432")));
        System.out.printf("Default AR API Path: %s", f.getAbsolutePath());
        if (!f.isDirectory()) {
            f = new File(String.format("%s\\BMC Software\\AR System\\api\\lib", System.getenv("ProgramW6432")));
            System.out.printf("Default AR API Path: %s", f.getAbsolutePath());
        }
        if (!f.isDirectory()) {
            f = new File(String.format("%s\\BMC Software\\AR System\\arserver\\api\\lib", System.getenv("ProgramFiles(X86)")));
            System.out.printf("Default AR API Path: %s", f.getAbsolutePath());
        }
        if (!f.isDirectory()) {
            f = new File(String.format("%s\\BMC Software\\AR System\\api\\lib", System.getenv("ProgramFiles(X86)")));
            System.out.printf("Default AR API Path: %s", f.getAbsolutePath());
        }
        if (f.isDirectory()) {
            return f;
        } else {
            return null;
        }
    }

    /**
     * Derives a suffix from an arapiext*.jar and requires arapi and ardoc jars with the same
     * suffix, plus the fixed log4j jar. For example arapiext91.jar gives suffix "91.jar", so
     * arapi91.jar and ardoc91.jar must exist. listFiles has no guaranteed order, so with several
     * arapiext jars the one used is not fixed.
     */
    public static void validateArapiLibFolder(File libFolder) throws Exception {
        File[] files = libFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return (name.startsWith(Utility.arapiExtPrefix) && name.endsWith(".jar"));
            }
        });

        if (files.length == 0) {
            throw new Exception(String.format("Unable to detect the %s... jar file in the folder %s.", arapiExtPrefix, libFolder.getAbsolutePath()));
        }

        String fileSuffix = files[0].getName().substring(arapiExtPrefix.length());
        int vEnd = fileSuffix.indexOf(".jar");

        String version = fileSuffix.substring(0, vEnd);

        if (!hasFileNamed(libFolder, arapiPrefix + fileSuffix)) {
            throw new Exception(String.format("Unable to detect the %s file in the folder %s.", arapiPrefix + fileSuffix, libFolder.getAbsolutePath()));
        }

        if (!hasFileNamed(libFolder, ardocPrefix + fileSuffix)) {
            throw new Exception(String.format("Unable to detect the %s file in the folder %s.", ardocPrefix + fileSuffix, libFolder.getAbsolutePath()));
        }

        if (!hasFileNamed(libFolder, log4jJarName)) {
            throw new Exception(String.format("Unable to detect the %s file in the folder %s.", log4jJarName, libFolder.getAbsolutePath()));
        }

    }

    /**
     * Accepts any existing regular file whose name starts with "ojdbc" and ends with ".jar", so
     * names beyond the two in the message also pass.
     */
    public static void validateOjdbcFile(File ojdbcFile) throws Exception {
        if (!ojdbcFile.exists() || !ojdbcFile.isFile()) {
            throw new Exception(String.format("Unable to locate file %s", ojdbcFile));
        }
        if (!ojdbcFile.getName().endsWith(".jar") || !ojdbcFile.getName().startsWith("ojdbc")) {
            throw new Exception(String.format("Selected file must be named ojdbc6.jar or ojdbc7.jar", ojdbcFile));
        }
    }

    /**
     * Unlike the ojdbc check, the name must equal one of two exact file names.
     */
    public static void validateSqlServerJdbcFile(File ojdbcFile) throws Exception {
        if (!ojdbcFile.exists() || !ojdbcFile.isFile()) {
            throw new Exception(String.format("Unable to locate file %s", ojdbcFile));
        }
        if (!ojdbcFile.getName().endsWith(".jar") || (!ojdbcFile.getName().equals("sqljdbc42.jar") && !ojdbcFile.getName().equals("mssql-jdbc-6.2.2.jre8.jar"))) {
            throw new Exception(String.format("Selected file must be named sqljdbc42.jar.jar or mssql-jdbc-6.2.2.jre8.jar", ojdbcFile));
        }
    }


    /**
     * Matching is exact and case-sensitive; an entry with that name that is a directory does not
     * count.
     */
    private static boolean hasFileNamed(File dir, final String fileName) {
        FilenameFilter fnf = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.equals(fileName);
            }
        };

        File[] files = dir.listFiles(fnf);
        return (files.length > 0) && files[0].isFile();

    }

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }
    
        public boolean isMacOsX() {
        return System.getProperty("os.name").toLowerCase().startsWith("mac os x");
    }

    public static void printOsName() {
        System.out.printf("OS: %s\n", System.getProperty("os.name"));
    }

    /**
     * On Windows the environment variables decide instead of os.arch, because a 32-bit JVM on a
     * 64-bit system reports a 32-bit os.arch; PROCESSOR_ARCHITEW6432 is set for such 32-bit
     * processes.
     */
    public static boolean is64BitOs() {
        boolean is64Bit = System.getProperty("os.arch").endsWith("64");
        if (isWindows()){

            String arch = System.getenv("PROCESSOR_ARCHITECTURE");
            String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");

            return (arch.endsWith("64") || (wow64Arch != null && wow64Arch.endsWith("64")));
        }
        else{
            return is64Bit;
        }
    }

    /**
     * Returns "" off Windows or when no default folder exists, and the absolute path when one is
     * found and passes validateArapiLibFolder. A found folder that fails the check makes this
     * throw rather than return "".
     */
    public static String findArapiPath() throws Exception {

        if (isWindows()) {

            File f = findDefaultArapiPath();
            if (f != null) {
                validateArapiLibFolder(f);
                return f.getAbsolutePath();
            } else {
                return "";
            }

        } else {

            return "";
        }
    }

}
