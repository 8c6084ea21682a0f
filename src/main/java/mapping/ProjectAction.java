package mapping;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import app.util.AppConstants;

/**
 * Copies, moves or renames the folder of the open project, then points the project at its new folder.
 */
public class ProjectAction {

    public static enum TransferType { COPY, MOVE, RENAME }

    public final TransferType type;
    private final Project project;
    private final String location;
    private final String name;
    private final boolean template;
    public final String targetDirectory;
    public final boolean copyIdCache;
    /**
     * True when the target folder is the project's own folder.
     */
    public final boolean inPlace;
    private boolean retainVersion = true;
    private boolean copyHistory = true;
    private boolean copyProjectSettings = true;
    private boolean copyProjectLog = true;
    private boolean copyExecutionLogs = true;
    private boolean copyExecutionReports = true;

    private ProjectAction(TransferType type, Project project, String location, String name, Boolean template, boolean copyIdCache) {
        this.type = type;
        this.project = project;
        this.location = location;
        this.name = name;
        // A null template keeps the project's current template setting; createMove always passes
        // null.
        this.template = template == null ? project.getSettings().isTemplate() : template;
        this.copyIdCache = copyIdCache;
        this.targetDirectory = Project.buildProjectFolder(location, name, this.template);
        // The absolute paths are compared as written, not resolved to canonical paths.
        this.inPlace = new File(targetDirectory).getAbsoluteFile().equals(new File(project.getProjectFolder()).getAbsoluteFile());
    }

    public static ProjectAction createCopy(Project project, String location, String name, Boolean template, boolean retainVersion,
            boolean copyHistory, boolean copyProjectSettings, boolean copyIdCache, boolean copyProjectLog,
            boolean copyExecutionLogs, boolean copyExecutionReports) {
        ProjectAction action = new ProjectAction(TransferType.COPY, project, location, name, template, copyIdCache);
        action.retainVersion = retainVersion;
        action.copyHistory = copyHistory;
        action.copyProjectSettings = copyProjectSettings;
        action.copyProjectLog = copyProjectLog;
        action.copyExecutionLogs = copyExecutionLogs;
        action.copyExecutionReports = copyExecutionReports;
        return action;
    }

    public static ProjectAction createMove(Project project, String location) {
        // A move keeps the project's name and template setting.
        return new ProjectAction(TransferType.MOVE, project, location, project.getSettings().getName(), null, true);
    }

    public static ProjectAction createRename(Project project, String name, Boolean template) {
        // A rename keeps the project's location.
        return new ProjectAction(TransferType.RENAME, project, project.getSettings().getLocation(), name, template, true);
    }

    public static String getActionName(TransferType type) {
        switch (type) {
            case COPY:
                return "Copy";
            case MOVE:
                return "Move";
            default:
                return "Rename";
        }
    }

    /**
     * Checks that the action can be done.
     */
    public void validate() throws Exception {
        if (name == null || name.trim().isEmpty()) {
            throw new Exception("Project Name is empty");
        }
        if (location == null || !new File(location).isDirectory()) {
            throw new Exception(String.format("Folder %s does not exist", location));
        }
        // Checked before the exists test; otherwise the project's own folder would be reported as
        // already existing.
        if (inPlace) {
            throw new Exception(String.format("The project is already in %s", targetDirectory));
        }
        if (new File(targetDirectory).exists()) {
            throw new Exception(String.format("Folder %s already exists", targetDirectory));
        }
    }

    /**
     * Copies, moves or renames the project folder, and points the project at the new folder.
     */
    public void execute() throws Exception {
        // Validation runs first, so an invalid action changes nothing on disk.
        validate();
        File source = new File(project.getProjectFolder());
        File target = new File(targetDirectory);
        String oldName = project.getSettings().getName();
        if (type == TransferType.COPY) {
            // The target folder is created before copying, because copySelected resolves each
            // entry into it.
            target.mkdirs();
            copySelected(source, target);
        }
        else {
            // The project log is closed before its folder is moved, because an open file can stop
            // the move or the delete on some platforms.
            project.getLog().close();
            try {
                // Without options this only renames. A non-empty folder that must go to another
                // file store throws DirectoryNotEmptyException, which the catch handles.
                Files.move(source.toPath(), target.toPath());
            }
            catch (DirectoryNotEmptyException e) {
                // Fallback move: the whole tree is copied, not filtered as copySelected does, and
                // the source is deleted only after the copy succeeds. If the copy fails, the
                // source stays intact.
                copyTree(source.toPath(), target.toPath());
                deleteTree(source.toPath());
            }
        }
        renameFiles(target, oldName, name);
        project.renameProject(target.getAbsolutePath());
        if (type == TransferType.COPY) {
            // Only a copy can reset the version; a move or rename keeps the settings file as it
            // is.
            if (!retainVersion) {
                project.getSettings().setVersion("1");
            }
            // The project now points at the target folder, so the settings are written into the
            // copy, not the source.
            project.getSettings().saveToFile(project.getProjectXmlFile());
        }
    }

    private void copySelected(File source, File target) throws IOException {
        File[] files = source.listFiles();
        // listFiles returns null when the source is not a readable folder; nothing is copied then.
        if (files == null) {
            return;
        }
        for (File f : files) {
            String n = f.getName();
            boolean copy;
            if (n.equals(AppConstants.ID_HISTORY_FOLDER)) {
                // The id history folder is copied if either the id cache or the history is wanted.
                copy = copyIdCache || copyHistory;
            }
            else if (n.equals(AppConstants.LOGS_FOLDER)) {
                copy = copyProjectLog;
            }
            else if (n.equals(AppConstants.REPORTS_FOLDER)) {
                // Reports and execution logs share one folder, so either option copies all of it.
                copy = copyExecutionReports || copyExecutionLogs;
            }
            else if (n.endsWith(".dat")) {
                copy = copyProjectSettings;
            }
            else {
                // Backup folders and .xml files are never copied. The copy's project XML comes
                // only from saveToFile after the copy.
                copy = !n.equals(AppConstants.BACKUPS_FOLDER) && !n.endsWith(".xml");
            }
            if (copy) {
                // copyTree also takes a plain file: walk yields only the file, relativize gives
                // "", and the file lands at target/n.
                copyTree(f.toPath(), target.toPath().resolve(n));
            }
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // The relative part is resolved as text, e.g. from p and p/x/y.txt give
                // to/x/y.txt.
                Path dest = to.resolve(from.relativize(p).toString());
                // Files.walk visits a folder before its contents, so each folder is created before
                // files are copied into it.
                if (Files.isDirectory(p)) {
                    Files.createDirectories(dest);
                }
                else {
                    Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void deleteTree(Path root) throws IOException {
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse order puts every path before its parent, e.g. p/x/y.txt, then p/x, then p,
            // so each folder is empty when it is deleted.
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }

    /**
     * Files named after the project (xml, log, settings) take the new name.
     */
    private static void renameFiles(File folder, String oldName, String newName) throws IOException {
        // With the same name there is nothing to rename.
        if (oldName.equals(newName)) {
            return;
        }
        // Only the project folder and its logs folder are searched, not deeper folders.
        for (File dir : new File[] { folder, new File(folder, AppConstants.LOGS_FOLDER) }) {
            // Only names with "." or the settings suffix right after the old name match. With old
            // name "Alpha", "Alpha.xml" matches and "AlphaB.xml" does not.
            File[] files = dir.listFiles((d, n) -> n.startsWith(oldName + ".") || n.startsWith(oldName + AppConstants.SETTINGS_SUFFIX));
            if (files != null) {
                for (File f : files) {
                    // The part after the old name is kept, so "Alpha.v2.log" becomes
                    // "Beta.v2.log". The move throws if that name already exists.
                    Files.move(f.toPath(), new File(dir, newName + f.getName().substring(oldName.length())).toPath());
                }
            }
        }
    }
}
