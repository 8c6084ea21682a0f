/*
 * Lets the user pick a project or template folder, either through a directory dialog or from a
 * folder passed in, then finds and loads its XML project definition and runs checks after loading.
 * Each public open or select method first loads through loadProject, then rejects the wrong kind
 * of folder, then calls finishLoad. finishLoad warns about a newer saved version, reconciles the
 * template flag with the "_TEM_" folder prefix, and repairs naming mismatches. The loaded flag,
 * folder, file, definition and template flag are instance state shared by these steps, and every
 * getter reports nothing unless the last load succeeded.
 */
package UI.dialogs;

import mapping.AppSettings;
import mapping.Project;
import app.util.LicenceKeys;

import java.io.File;

import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

public class ProjectSelector
{

    /**
     * Owner of every directory and message dialog this selector opens.
     */
    private final Stage ownerStage;
    private File selectedRootFolder = null;   // The selected folder.
    private File projectFile = null;
    private Project projectDefinition = null;
    /**
     * Set from the "_TEM_" folder-name prefix in loadProject; checkTemplateFlag may change it to
     * match the user's choice.
     */
    private boolean isTemplate = false;
    /**
     * Cleared at the start of every load attempt, so a failed or cancelled attempt leaves the
     * getters returning null or false rather than an earlier project.
     */
    private boolean loaded = false;

    public ProjectSelector(Stage stage)
    {
        this.ownerStage = stage;
    }

    /**
     * Display a directory dialog and return the selected folder.
     * The default directory will be the last used projec root directory.
     *
     * @param stage The dialog owner stage.
     * @return The selected folder or null if no folder selected
     */
    private static File chooseRootFolder(Stage stage,boolean isTemplate)
    {
        final DirectoryChooser dc = new DirectoryChooser();
        dc.setTitle(
                isTemplate? TEMPLATE_DIALOG_TITLE : PROJECT_DIALOG_TITLE);

        // The start folder always comes from the non-template last-folder setting, even when the
        // dialog title asks for a template.
        final File lastProjectDir = new File(AppSettings.getInstance().getLastFolder(false));
        dc.setInitialDirectory(lastProjectDir);

        // Blocks until the dialog closes and yields null if the user cancels, which callers treat
        // as "nothing chosen".
        File projectDirectroy = dc.showDialog(stage);

        return projectDirectroy;
    }

    /**
     * Any failure in the search is rethrown as a plain Exception whose message names the folder,
     * e.g. folder /work/Alpha gives "Unable to find the file /work/Alpha.xml".
     */
    public static File findProjectFile(File projectDirectory) throws Exception
    {
        File projFile = null;

        try
        {
            projFile = Project.findProjectFile(projectDirectory,"","xml",true);
        }
        catch (Exception ex)
        {
            throw new Exception(String.format("Unable to find the file %s.xml",projectDirectory));
        }

        return projFile;
    }

    /**
     * Utility to present a directory dialog and return the project file found in the selected folder
     *
     * @param stage
     * @return
     */
    public static File chooseProjectFile(Stage stage,boolean isTemplate) throws Exception
    {
        // A cancelled dialog returns null instead of searching.
        File dir = chooseRootFolder(stage, isTemplate);
        if (dir == null)
        {
            return null;
        }

        return findProjectFile(dir);
    }

    /**
     * Returns true only when the warning dialog was shown; finishLoad ignores the result, and any
     * exception here counts as no warning, so loading still goes ahead.
     */
    private boolean warnIfNewerVersion(Project project)
    {
        try
        {
            // Inform the user if this project was last saved by a later version of application
            if (!LicenceKeys.isVersionAfter(project.getSettings().getAppVersion(), true))
            {
                return false;
            }
            Dialogs.showWarning("Compatibility Warning",
                    String.format("This Project was created using a later version of Lattice Relay.\n"
                            + "You are advised to edit and execute and edit this project using Lattice Relay version %s or later.\n"
                            + "If you continue using the current product version [%s] to edit and execute, please review the project carefully before execution.",
                    project.getSettings().getVersion(), LicenceKeys.getVersionNumber()));
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     *  If the project definition is marked as a Template but no Template prefix then query user and change.
     *  Ditto if not marked but has Template prefix.
     * @return
     * @throws Exception
     */
    private boolean checkTemplateFlag() throws Exception
    {
        // Before a successful load there is no definition to compare against.
        if (!loaded) return false;

        // Compares the flag taken from the folder prefix with the flag stored in the project
        // settings.
        if (isTemplate != projectDefinition.getSettings().isTemplate())
        {
            if (projectDefinition.getSettings().isTemplate())
            {
                // Only a dialog result of 1 applies the change; any other answer leaves the folder
                // flag and the stored flag different.
                if (Dialogs.showConfirm("Project Folder Prefix is inconsistent",
                        String.format("The project folder does not have the prefix '%s', however the"
                        + " project definition indicates that this is a template project.\n"
                        + "Do you want to remove the template flag from this project?", "_TEM_", "_TEM_")) == 1)
                {
                    // Both the stored setting and the local field change, and the settings are
                    // saved so the next load finds the two in agreement.
                    projectDefinition.getSettings().setTemplate(false);
                    isTemplate = false;
                    projectDefinition.getSettings().saveToFile(projectDefinition.getProjectXmlFile());
                }
            }
            else
            {
                if (Dialogs.showConfirm("Project Folder Prefix is inconsistent",
                        String.format("The project folder has the prefix '%s', however the "
                        + "project definition indicates that this is is NOT a template project.\n"
                        + "Do you want to add the template flag to this project?", "_TEM_", "_TEM_")) == 1)

                {
                    projectDefinition.getSettings().setTemplate(true);
                    isTemplate = true;
                    projectDefinition.getSettings().saveToFile(projectDefinition.getProjectXmlFile());
                }
            }
        }
        // Returns true whenever a project is loaded, whether or not the user accepted the change.
        return true;
    }


    /**
     * Check that the project folder name, and Project.xml / Project.bcs are consistent.
     *  - Templates should have _TEM_ prefix
     *  - File names should match the project "Name" field
     * @throws Exception
     */
    public void checkProjectNameConsistency() throws Exception
    {
        // Needs projectFile, selectedRootFolder and projectDefinition, which are set only after a
        // successful load. The folder is compared with the one built from the selected folder's
        // parent, the project name and the stored template flag, so a flag updated by
        // checkTemplateFlag changes the expected path.
        final String projectRootFolder = projectFile.getParentFile().getAbsolutePath();
        if (!projectRootFolder.equals(Project.buildProjectFolder(selectedRootFolder.getParent(), projectDefinition.getSettings().getName(), projectDefinition.getSettings().isTemplate())))
        {
            Dialogs.showWarning("Project File Name is Inconsistent",
                    "The project folder location,file name and project do not match.\n"
                    + "The project file names will be updated to be consistent.");
            // The rename result is not checked; the settings are saved whether or not the rename
            // succeeded.
            if (projectDefinition.renameProject(selectedRootFolder.getAbsolutePath()))
            {
            }
            projectDefinition.getSettings().saveToFile(projectDefinition.getProjectXmlFile());
        }

    }

    /**
     *
     * @param isTemplateSearch
     * @return
     * @throws Exception
     */
    private boolean chooseAndLoad(boolean isTemplateSearch) throws Exception
    {
        // loadProject resets this too, but resetting here also clears it when the dialog is
        // cancelled.
        loaded = false;

        selectedRootFolder = chooseRootFolder(ownerStage, isTemplateSearch);
        if (selectedRootFolder == null)
        {
            return false;
        }

        return loadProject(selectedRootFolder);


    }

    private boolean chooseProject() throws Exception
    {
        return chooseAndLoad(false);
    }

    private boolean chooseTemplate() throws Exception
    {
        return chooseAndLoad(true);
    }

    /**
     * Order matters: the name check runs last so it sees any template flag changed by
     * checkTemplateFlag.
     */
    private boolean finishLoad() throws Exception
    {
        if (!loaded) return false;
        warnIfNewerVersion(projectDefinition);
        checkTemplateFlag();
        checkProjectNameConsistency();
        return true;
    }

    public boolean loadProject(File projectDirectory) throws Exception
    {
        loaded = false;

        // The folder is stored before the null check, but getRootFolder still returns null because
        // loaded stays false.
        this.selectedRootFolder = projectDirectory;

        if (projectDirectory == null)
        {
            return false;
        }

        // A failed search throws instead of returning, so this null check only covers a null
        // result from the search itself.
        projectFile = findProjectFile(projectDirectory);
        if (projectFile == null)
        {
            return false;
        }

        String projectRootFolderName = projectFile.getParentFile().getName();
        // For example, a folder named "_TEM_Invoices" gives true and "Invoices" gives false.
        isTemplate = projectRootFolderName.startsWith("_TEM_");

        // Records the folder as last used for its kind before the definition is parsed.
        AppSettings.getInstance().setLastFile(projectDirectory.getAbsolutePath(), isTemplate);

        // Load the project
        projectDefinition = Project.load(projectFile, true, true);
        AppSettings.getInstance().addRecentProject(projectDefinition.getProjectFolder());
        // Success is true only when Project.load returned an object.
        loaded = projectDefinition != null;
        return loaded;
    }

    public boolean openProject(File pDirectory,boolean noTemplates) throws Exception
    {
        loaded = false;
        // With no folder given, the user picks one; a cancel makes loadProject return false.
        if (pDirectory == null) pDirectory = chooseRootFolder(ownerStage,false);
        if (!loadProject(pDirectory)) return false;
        // The check runs after loading, so when it throws, the template is already loaded, loaded
        // is true and the settings already record it.
        if (noTemplates&&isTemplate) throw new Exception("This is a Template (_TEM_). Please Select a Project");
        return finishLoad();
    }

    public boolean openTemplate(File pDirectory,boolean noProjects) throws Exception
    {
        loaded = false;
        if (pDirectory == null) pDirectory = chooseRootFolder(ownerStage,true);
        if (!loadProject(pDirectory)) return false;
        if (noProjects&&!isTemplate) throw new Exception("This is a Project Folder. Please Select a Template");
        return finishLoad();
    }

    /**
     * Always opens the dialog and applies the same kind check and finishLoad steps as openProject.
     */
    public boolean selectProject(boolean noTemplates) throws Exception
    {
        if (!chooseProject()) return false;
        if (noTemplates&&isTemplate) throw new Exception("This is a Template (_TEM_). Please Select a Project");
        return finishLoad();
    }

    public boolean selectTemplate(boolean noProjects) throws Exception
    {
        if (!chooseTemplate()) return false;
        if (noProjects&&!isTemplate) throw new Exception("This is a Project Folder. Please Select a Template");
        return finishLoad();
    }

    public Project getProjectDefinition()
    {
        // Getters hide stale state: each returns null unless the most recent load succeeded.
        return !loaded ? null : projectDefinition;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public boolean isTemplate()
    {
        // Reports false when nothing is loaded, even if the field still holds an earlier value.
        return loaded && isTemplate;
    }

    public File getProjectFile()
    {
        return !loaded ? null : projectFile;
    }

    public File getRootFolder()
    {
        return !loaded ? null : selectedRootFolder;
    }

    private static final String TEMPLATE_DIALOG_TITLE = "Select Template Root Folder";
    private static final String PROJECT_DIALOG_TITLE = "Select Project Root Folder";


}
