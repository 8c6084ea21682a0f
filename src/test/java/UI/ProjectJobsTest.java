package UI;

import static UI.ShellWindows.button;
import static UI.ShellWindows.handle;
import static UI.ShellWindows.press;
import static UI.ShellWindows.set;
import static UI.ShellWindows.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;

import com.bmc.arsys.api.ARServerUser;
import javafx.beans.property.ObjectProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import mapping.Project;
import mapping.RemedyConnection;
import mapping.ServiceNowConnection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.snow.ServiceNowStandIn;
import testutil.Fx;

/**
 * The project jobs of the main window, started as ITSMBridge starts it (behind the licence check, which disables the
 * File and Project menus here): the handlers the menus call are called directly, and their dialogs answered.
 */
class ProjectJobsTest {

    /**
     * Shared by all tests and set up once: the AR data folder and the ServiceNowStandIn are
     * created before any test runs.
     */
    @TempDir
    static Path servers;
    /**
     * Started on port 0, so any free port is taken; tests build the URL from getPort.
     */
    private static ServiceNowStandIn snow;

    /**
     * A fresh folder for each test, so the project "Alpha", made by several tests, never finds a
     * folder left by another.
     */
    @TempDir
    Path projects;
    private MainController main;

    @BeforeAll
    static void startServers() throws Exception {
        // The AR data folder holds one folder per server, named as the server typed in the dialog
        // ("arserver"), with its users file.
        Path ar = Files.createDirectories(servers.resolve("ar/arserver"));
        Files.writeString(ar.resolve("users.properties"), "Demo=secret\n");
        // Process-wide, and set before any Remedy connection is made, since the connection reads
        // its server data through this property.
        System.setProperty(ARServerUser.DATA_PROPERTY, servers.resolve("ar").toString());
        Path sn = Files.createDirectories(servers.resolve("snow"));
        Files.writeString(sn.resolve("users.txt"), "admin:secret\n");
        snow = ServiceNowStandIn.start(0, sn.toFile());
    }

    @AfterAll
    static void stopServers() {
        snow.stop();
    }

    @BeforeEach
    void openMainWindow() throws Exception {
        // Built on the FX thread as ITSMBridge builds it; setStage comes before show so the
        // controller has its stage when the window appears.
        main = Fx.call(() -> {
            FXMLLoader loader = new FXMLLoader(ITSMBridge.class.getResource("ITSMBridge.fxml"));
            Parent root = loader.load();
            MainController controller = loader.getController();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            controller.setStage(stage);
            stage.show();
            return controller;
        });
        // Not waited for: the licence window is modal, so a waiting call would only return once it
        // closed; the test finds it by title and closes it.
        Fx.later(main::checkLicence);
        Parent licence = window("Precision Bridge - Licence Properties");
        Fx.run(() -> ((Button) button(licence, "Close")).fire());
    }

    /** Closes the main window and any dialog a failed step left open, which the next test would read as its own. */
    @AfterEach
    void closeMainWindow() throws Exception {
        Fx.closeWindows();
    }

    /** The open project (read on the FX thread). */
    private Project project() throws Exception {
        // The property is private, so it is read by reflection; its value is null while no project
        // is open.
        Field f = MainController.class.getDeclaredField("projectProperty");
        f.setAccessible(true);
        return ((ObjectProperty<Project>) f.get(main)).getValue();
    }

    /** Waits for the background connection: the menu bar stays locked while it runs. */
    private void awaitConnected() throws Exception {
        // The project is read through the field on every check, so a project set after the wait
        // starts is still seen.
        boolean connected = ShellWindows.await(() -> project() != null && project().isConnected()
                && !main.getStage().getScene().getRoot().lookup("#menuBar").isDisabled());
        // The message is built only on failure, and lists the dialogs showing, so an error the
        // connection raised appears in the report.
        assertTrue(connected, connected ? null : "the project did not connect; dialogs showing: " + ShellWindows.dialogs());
    }

    /** Fills the New Project dialog with a Remedy source and a ServiceNow target. */
    private Parent fillNewProject(String name, String arPassword) throws Exception {
        // Called later on the FX thread, so window waits for the dialog to appear.
        handle(main, "handleNewProjectAction");
        return fillProject(window("New Project"), name, arPassword);
    }

    /**
     * Used for both New Project and New Project from Template, whose dialogs share these controls.
     */
    private Parent fillProject(Parent dialog, String name, String arPassword) throws Exception {
        set(dialog, "projectName", name);
        set(dialog, "projectLocation", projects.toString());
        Fx.run(() -> ((ComboBox<String>) dialog.lookup("#sourceServerType")).setValue("Remedy"));
        Fx.run(() -> ((ComboBox<String>) dialog.lookup("#targetServerType")).setValue("Service Now"));
        Parent source = (Parent) dialog.lookup("#sourceConnectionPane");
        set(source, "serverName", "arserver");
        set(source, "userName", "Demo");
        set(source, "password", arPassword);
        Parent target = (Parent) dialog.lookup("#targetConnectionPane");
        set(target, "serverURL", "http://127.0.0.1:" + snow.getPort());
        set(target, "userName", "admin");
        set(target, "password", "secret");
        // Authentication is saved for both servers, so the reopened project in the first test
        // connects with only OK pressed.
        Fx.run(() -> {
            ((CheckBox) source.lookup("#chkSaveAuthentication")).setSelected(true);
            ((CheckBox) target.lookup("#chkSaveAuthentication")).setSelected(true);
        });
        return dialog;
    }

    private void createProject(String name) throws Exception {
        // press does not wait: OK opens the "has been created" message, which Fx.answer closes
        // with OK and returns as text.
        press(fillNewProject(name, "secret"), "btnOK");
        String created = Fx.answer(ButtonType.OK);
        assertTrue(created.contains("Project " + name + " has been created"), created);
        // Every job after this needs a connected project and an unlocked menu bar.
        awaitConnected();
    }

    @Test
    void newProjectIsSavedClosedAndOpenedAgainWithItsBusinessHours() throws Exception {
        createProject("Alpha");
        // The project file is <location>/<name>/<name>.xml.
        assertTrue(new File(projects.toFile(), "Alpha/Alpha.xml").isFile());

        handle(main, "handleViewProjectBusinessHoursAction");
        Parent hours = window("Precision Bridge - Project Business Hours");
        // Each label's and button's own text is compared with the Text it renders; when clipped
        // the rendered text differs, so equal texts mean nothing is cut off.
        assertTrue(ShellWindows.await(() -> java.util.stream.Stream.concat(hours.lookupAll(".label").stream(), hours.lookupAll(".button").stream())
                .allMatch(n -> ((Labeled) n).getText().equals(((Text) n.lookup(".text")).getText()))), "a label or button is cut off");
        set(hours, "txtStartTime", "08:00");
        set(hours, "txtEndTime", "17:30");
        // The window 08:00 to 17:30 is read back below as Monday's first window.
        Fx.run(() -> ((Button) button(hours, "Add")).fire());
        Fx.run(() -> ((Button) button(hours, "Close")).fire());

        // Each save raises the settings version by one; waiting for version + 1 makes sure the
        // save finished before the close.
        int version = Fx.call(this::project).getSettings().getVersion();
        handle(main, "handleSaveProjectAction");
        assertTrue(ShellWindows.await(() -> project().getSettings().getVersion() == version + 1));
        handle(main, "handleCloseProjectAction");
        assertTrue(ShellWindows.await(() -> project() == null));

        // The handler is run with a null event and not waited for, since it opens the modal Open
        // Project dialog.
        Fx.later(() -> main.openProjectHandler(new File(projects.toFile(), "Alpha")).handle(null));
        press(window("Open Project [Alpha]"), "btnOK");
        awaitConnected();
        Project reopened = Fx.call(this::project);
        assertEquals("Alpha", reopened.getSettings().getName());
        assertEquals("arserver", ((RemedyConnection) reopened.getSettings().getSource()).getServerName());
        assertEquals("http://127.0.0.1:" + snow.getPort(), ((ServiceNowConnection) reopened.getSettings().getTarget()).getUrl());
        assertEquals("08:00 - 17:30", reopened.getSettings().getBusinessHours().getWindows(DayOfWeek.MONDAY).get(0).start
                + " - " + reopened.getSettings().getBusinessHours().getWindows(DayOfWeek.MONDAY).get(0).end);
    }

    @Test
    void remedyPaneTestsTheConnectionAndRefusesAWrongPassword() throws Exception {
        // A wrong password first, so the Test button must fail before it succeeds.
        Parent dialog = fillNewProject("Gamma", "wrong");
        Parent source = (Parent) dialog.lookup("#sourceConnectionPane");
        press(source, "btnRemedyTest");
        assertTrue(Fx.answer(ButtonType.OK).startsWith("Connection Test Failed"));
        set(source, "password", "secret");
        press(source, "btnRemedyTest");
        assertTrue(Fx.answer(ButtonType.OK).startsWith("Connection Test Success"));
        Node test = source.lookup("#btnRemedyTest");
        // The Test button's bottom edge, in scene coordinates, must lie within the scene's height.
        assertTrue(Fx.call(() -> test.localToScene(test.getBoundsInLocal()).getMaxY() <= dialog.getScene().getHeight()), "Test Connection is cut off");

        // Cancel must leave no open project and no project folder.
        press(dialog, "btnCancel");
        assertTrue(ShellWindows.await(() -> !dialog.getScene().getWindow().isShowing()));
        assertNull(Fx.call(this::project));
        assertFalse(new File(projects.toFile(), "Gamma").exists());
    }

    @Test
    void loggingShowsTheProjectsLogFile() throws Exception {
        createProject("Alpha");
        handle(main, "handleViewLoggingAction");
        Parent logging = window("Precision Bridge - Logging");
        // The log file is <location>/<name>/logs/<name>.log.
        assertEquals(new File(projects.toFile(), "Alpha/logs/Alpha.log").getPath(), Fx.call(() -> ((TextField) logging.lookup("#txtLogFilePath")).getText()));
        press(logging, "btnCancel");
    }

    @Test
    void projectIsRenamed() throws Exception {
        createProject("Alpha");
        handle(main, "handleRenameProjectAction");
        Parent dialog = window("Rename Project [Alpha]");
        set(dialog, "txtName", "Beta");
        press(dialog, "btnOK");
        // A rename moves both the folder and the file: Beta/Beta.xml exists, the Alpha folder is
        // gone, and the title follows.
        assertTrue(ShellWindows.await(() -> "Beta".equals(project().getSettings().getName())));
        assertTrue(new File(projects.toFile(), "Beta/Beta.xml").isFile());
        assertFalse(new File(projects.toFile(), "Alpha").exists());
        assertTrue(main.getStage().getTitle().contains("Beta"));
    }

    @Test
    void variableIsAddedAndOneWithoutANameRefused() throws Exception {
        createProject("Alpha");
        handle(main, "handleViewProjectVariablesAction");
        Parent editor = window("Precision Bridge - Project Variables");
        TableView<?> table = (TableView<?>) editor.lookup("#tblVariableList");
        set(editor, "txtIdentifier", "Region");
        // The first type is picked; only the identifier differs between the two attempts.
        Fx.run(() -> ((ComboBox) editor.lookup("#cboType")).getSelectionModel().select(0));
        press(editor, "btnUpdate");
        assertTrue(ShellWindows.await(() -> table.getItems().size() == 1));

        // The second variable has an empty identifier, and the dialog refuses it.
        press(editor, "btnNew");
        set(editor, "txtIdentifier", "");
        Fx.run(() -> ((ComboBox) editor.lookup("#cboType")).getSelectionModel().select(0));
        press(editor, "btnUpdate");
        assertTrue(Fx.answer(ButtonType.OK).startsWith("Failed to Add Variable"));
        // Checked on the project's definition too, not only in the table.
        assertEquals(1, Fx.call(() -> project().getSettings().getDefinition().getVariables().size()));
        assertEquals("Region", Fx.call(() -> project().getSettings().getDefinition().getVariables().get(0).getIdentifier()));
        press(editor, "btnClose");
    }

    @Test
    void projectIsMadeFromTheShippedTemplate() throws Exception {
        // the build copies the templates beside the classes' folder, as beside the jar
        Field f = MainController.class.getDeclaredField("menNewProjectFromTemplate");
        f.setAccessible(true);
        // The first item of the first template submenu; which template that is depends on the
        // templates the build copies.
        MenuItem template = Fx.call(() -> ((Menu) ((Menu) f.get(main)).getItems().get(0)).getItems().get(0));
        Fx.later(template::fire);
        press(fillProject(window("New Project from Template"), "Delta", "secret"), "btnOK");
        assertTrue(Fx.answer(ButtonType.OK).contains("Project Delta has been created"));
        awaitConnected();
        // A project made from a template is not itself a template.
        assertFalse(Fx.call(this::project).getSettings().isTemplate());
        assertTrue(new File(projects.toFile(), "Delta/Delta.xml").isFile());
    }

    @Test
    void cancellingTheTemplateChooserEndsNewProjectFromTemplate() throws Exception {
        // the headless toolkit has no folder chooser: it fails, and the error shown ends the job as a cancel would
        handle(main, "handleNewProjectFromTemplateAction");
        // The failure ends the job with no project open and the main window still showing.
        assertTrue(Fx.answer(ButtonType.OK).startsWith("Failed to open Template"));
        assertNull(Fx.call(this::project));
        assertTrue(Fx.call(() -> main.getStage().isShowing()));
    }
}
