package UI.execution;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import UI.ITSMBridge;
import UI.MainController;
import UI.RemedyProjectFixture;
import app.execution.Execution;
import app.execution.ExecutionManager;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;
import mapping.ConnectParameters;
import mapping.ConnectParameters.ConnectionRole;
import mapping.DataMappingDefinition;
import mapping.FieldMapping;
import mapping.Project;
import mapping.ProjectModel;
import mapping.RemedyConnection;
import mapping.SimpleMapping;
import migration.report.ReportHistory;
import testutil.Fx;

/**
 * The main window started behind the licence check, with a saved project on the servers of RemedyProjectFixture
 * (source "src", target "tgt") opened in it as MainController opens a project, and the handlers its menus call.
 */
public final class ExecutionWindow {

    public final MainController main;
    public final Project project;
    public final Path dir;

    private ExecutionWindow(MainController main, Project project, Path dir) {
        this.main = main;
        this.project = project;
        this.dir = dir;
    }

    /**
     * Builds the window on the FX thread, gets past the licence window, then opens project P1 and
     * returns only once P1 has connected. The servers are written first so that the connections
     * can find "src" and "tgt".
     */
    public static ExecutionWindow open(Path dir) throws Exception {
        RemedyProjectFixture.writeServers(dir);
        MainController main = Fx.call(() -> {
            FXMLLoader loader = new FXMLLoader(ITSMBridge.class.getResource("ITSMBridge.fxml"));
            Parent root = loader.load();
            MainController controller = loader.getController();
            Stage stage = new Stage();
            stage.setScene(new Scene(root, 1200, 800));
            controller.setStage(stage);
            stage.show();
            return controller;
        });
        // Queued without waiting, so this thread can find and close the licence window while the
        // check is still running.
        Fx.later(main::checkLicence);
        Parent licence = window("Precision Bridge - Licence Properties");
        Fx.run(() -> ((Button) button(licence, "Close")).fire());
        // The projects folder is created under the given directory, so each test's files stay in
        // that test's own folder.
        ProjectModel model = new ProjectModel("P1", Files.createDirectories(dir.resolve("projects")).toString(), null, null);
        Project project = new Project(model);
        model.setProjectFiles(project);
        model.setSource(remedy(project, ConnectionRole.SOURCE, "src"));
        model.setTarget(remedy(project, ConnectionRole.TARGET, "tgt"));
        Fx.run(() -> main.setProject(project));
        // The lambda maps false to null because await keeps waiting only while the result is null.
        assertTrue(await(() -> project.isConnected() ? true : null), "the project did not connect");
        return new ExecutionWindow(main, project, dir);
    }

    private static ConnectParameters remedy(Project project, ConnectionRole role, String server) throws Exception {
        RemedyConnection c = (RemedyConnection) ConnectParameters.create(project, role, "Remedy", true);
        c.setServerName(server);
        c.setAuthentication("Demo", "pw", true);
        return c;
    }

    /** SRC:Incident to TGT:Incident, Summary to Description, as the New Mapping dialog and the simple-mapping editor add it. */
    public DataMappingDefinition incidents() throws Exception {
        return Fx.call(() -> {
            DataMappingDefinition dmd = new DataMappingDefinition(project, "SRC:Incident", "TGT:Incident", "INC");
            project.getSettings().addMapping(dmd, -1);
            SimpleMapping m = (SimpleMapping) FieldMapping.create(project, dmd.getFieldMappings(), FieldMapping.MappingType.Simple);
            m.setTarget("Description", FieldMapping.TargetType.FIELD);
            m.setSourceField("Summary");
            dmd.getFieldMappings().updateFieldMapping(m);
            return dmd;
        });
    }

    /** Calls a private handler of the main window's menus without waiting, as the menu item would. */
    public void handle(String handler) {
        // Queued rather than awaited, so a handler that shows a modal dialog does not block the
        // caller, which answers the dialog afterwards. A failure is thrown on the FX thread, not
        // to the caller.
        Fx.later(() -> {
            try {
                // The handler is found by its name and an ActionEvent parameter. A wrong name
                // fails only on the FX thread.
                Method m = MainController.class.getDeclaredMethod(handler, ActionEvent.class);
                m.setAccessible(true);
                m.invoke(main, new ActionEvent());
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
    }

    /** A private field of the main window (a panel's controller). */
    @SuppressWarnings("unchecked")
    public <T> T field(String name) throws Exception {
        Field f = MainController.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(main);
    }

    /** The main window's root. */
    public Parent root() throws Exception {
        return Fx.call(() -> main.getStage().getScene().getRoot());
    }

    /** Menu Project › Execute: the save prompt answered Yes, then the options dialog, which is returned once ready. */
    public Parent execute() throws Exception {
        handle("handleExecuteAction");
        answer("Save Changes?", javafx.scene.control.ButtonType.YES);
        return options();
    }

    /** The execution options dialog, once its background initialisation has enabled it. */
    public static Parent options() throws Exception {
        Parent options = window("Execution - ");
        // The dialog is ready only when the Schedule Execution button and the controls panel are
        // both enabled. While either is disabled the lambda yields null and the wait goes on.
        assertTrue(await(() -> options.lookup("#btnScheduleExecution").isDisabled() || options.lookup("#pnlControls").isDisabled() ? null : true));
        return options;
    }

    /** Presses Schedule Execution in the options dialog, then Continue in the confirmation; returns the confirmation's texts. */
    public static List<String> schedule(Parent options) throws Exception {
        Fx.later(() -> ((Button) options.lookup("#btnScheduleExecution")).fire());
        Parent confirm = window("Confirm Execution");
        // The texts are read before Continue is pressed, because pressing it closes the
        // confirmation.
        List<String> texts = Fx.call(() -> confirm.lookupAll(".label").stream().map(n -> ((Labeled) n).getText()).toList());
        Fx.run(() -> ((Button) confirm.lookup("#btnContinue")).fire());
        return texts;
    }

    /** Waits until the execution of the project has the status, and returns it. */
    public Execution awaitStatus(String status) throws Exception {
        return awaitStatus(status, () -> null);
    }

    /**
     * Waits until the execution of the project has the status, running the code on the FX thread at each look: every
     * main window opened in this JVM (the other test classes' too) listens to the one ExecutionManager and asks again.
     */
    public Execution awaitStatus(String status, Callable<?> meanwhile) throws Exception {
        // At most 600 looks, 50 ms apart, which is about 30 seconds.
        for (int i = 0; i < 600; i++) {
            Fx.call(meanwhile);
            // The shared list is copied before iterating because it can change while a run
            // proceeds. Only executions of project P1 count here.
            for (Execution e : new ArrayList<>(ExecutionManager.getInstance().executionList()))
                if (e.getProject().getSettings().getName().equals("P1") && status.equals(e.getStatus()))
                    return e;
            Thread.sleep(50);
        }
        throw new AssertionError("no execution " + status + ": " + ExecutionManager.getInstance().executionList().stream()
                .map(e -> e.getStatus()).toList());
    }

    /** The entries of a form of the AR System stand-in, by entry id: field id to value. */
    public Map<String, Map<String, String>> entries(String server, String base) throws Exception {
        // A form's entries are read from ar/<server>/<base>.entries. When the file is missing the
        // form has no entries and the map is empty.
        Path file = dir.resolve("ar").resolve(server).resolve(base + ".entries");
        Map<String, Map<String, String>> rows = new HashMap<>();
        if (Files.notExists(file))
            return rows;
        List<String> lines = Files.readAllLines(file);
        // The first line holds the field ids. The limit of -1 keeps trailing empty values, and a
        // row shorter than the header gets "" for each missing field.
        String[] ids = lines.get(0).split("\t", -1);
        for (String line : lines.subList(1, lines.size())) {
            String[] v = line.split("\t", -1);
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < ids.length; i++)
                row.put(ids[i], i < v.length ? v[i] : "");
            // Rows are keyed by field 1, the entry id. If an id repeats, the later row wins.
            rows.put(row.get("1"), row);
        }
        return rows;
    }

    /** Closes the windows, unloads the executions and clears the report history the run left (both are shared). */
    public void close() throws Exception {
        // Waits up to 200 × 50 ms, about 10 seconds, for the current task to end before tearing
        // down.
        for (int i = 0; i < 200 && ExecutionManager.getInstance().getCurrentTask() != null; i++)
            Thread.sleep(50);
        Fx.run(() -> {
            // The window list is copied because closing a stage removes it from the live list.
            for (Window w : new ArrayList<>(Window.getWindows()))
                if (w instanceof Stage)
                    ((Stage) w).close();
            for (Execution e : new ArrayList<>(ExecutionManager.getInstance().executionList()))
                ExecutionManager.getInstance().deleteExecution(e);
            ReportHistory.getInstance().clear();
        });
        project.disconnect();
        // The property is cleared so the next test starts without it.
        System.clearProperty("pb.ar.data");
    }

    /** Presses the button of a showing dialog whose header starts with the text, if there is one (on the FX thread). */
    public static Object answerIfShown(String header, javafx.scene.control.ButtonType button) {
        Fx.showingDialogs().filter(p -> p.getHeaderText() != null && p.getHeaderText().startsWith(header)).findFirst()
                .ifPresent(p -> ((Button) p.lookupButton(button)).fire());
        return null;
    }

    /** Waits for a showing dialog whose header starts with the text, presses the button and returns the dialog's text. */
    public static String answer(String header, javafx.scene.control.ButtonType button) throws Exception {
        javafx.scene.control.DialogPane pane = await(() -> Fx.showingDialogs()
                .filter(p -> p.getHeaderText() != null && p.getHeaderText().startsWith(header)).findFirst().orElse(null));
        // The text is read before the button is pressed, because the dialog then closes.
        String text = pane.getHeaderText() + "\n" + pane.getContentText();
        Fx.run(() -> ((Button) pane.lookupButton(button)).fire());
        return text;
    }

    /** Waits for a showing window whose title starts with the text, and returns its root. */
    public static Parent window(String title) throws Exception {
        // Only showing stages with a title count. Matching is by prefix, so "Execution - " finds
        // the options dialog whatever follows in its title.
        return await(() -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w instanceof Stage && ((Stage) w).getTitle() != null && ((Stage) w).getTitle().startsWith(title))
                .map(w -> w.getScene().getRoot()).findFirst().orElse(null));
    }

    /** Waits until the code, run on the FX thread, returns a value other than null. */
    public static <T> T await(Callable<T> code) throws Exception {
        return Fx.await(code);
    }

    /**
     * Throws NoSuchElementException when no button has exactly this text.
     */
    public static Node button(Parent root, String text) {
        return root.lookupAll(".button").stream().filter(b -> text.equals(((Labeled) b).getText())).findFirst().get();
    }
}
