package UI;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.stage.Stage;
import javafx.stage.Window;
import mapping.ConnectParameters;
import mapping.DataMappingDefinition;
import mapping.Project;
import mapping.ProjectModel;
import mapping.RemedyConnection;
import testutil.Fx;

/**
 * The main window (ITSMBridge.fxml, as ITSMBridge.App starts it) with a project whose source and target are servers of
 * the AR System stand-in, built and connected as MainController builds and opens a project.
 */
public final class RemedyProjectFixture {

    /**
     * Package-private, so tests in UI reach the controller, stage and project directly.
     */
    final MainController main;
    final Stage stage;
    final Project project;

    private RemedyProjectFixture(MainController main, Stage stage, Project project) {
        this.main = main;
        this.stage = stage;
        this.project = project;
    }

    /** Writes the two servers' data: source "src" (form SRC:Incident), target "tgt" (TGT:Incident, TGT:People). */
    public static void writeServers(Path dir) throws Exception {
        // One folder per server; the names "src" and "tgt" are the server names remedy() sets.
        Path src = Files.createDirectories(dir.resolve("ar/src"));
        Path tgt = Files.createDirectories(dir.resolve("ar/tgt"));
        // Both servers accept user Demo with password pw, the credentials remedy() sets.
        for (Path server : new Path[] {src, tgt})
            Files.writeString(server.resolve("users.properties"), "Demo=pw\n");
        // Each field line is id=name|type|option|enum values, the values as value=label pairs
        // split by ';'.
        Files.writeString(src.resolve("incident.fields"), "formName=SRC:Incident\n"
                + "1=Request ID|CHAR|SYSTEM|\n"
                + "7=Status|ENUM|REQUIRED|0=New;1=Assigned;2=Closed\n"
                + "8=Summary|CHAR|REQUIRED|\n"
                + "536870913=Owner|CHAR|OPTIONAL|\n"
                + "536870914=Cost|INTEGER|OPTIONAL|\n");
        // Tab-separated: a header of field ids, then one row per record; two records, Request IDs
        // "000000000000001" and "000000000000002".
        Files.writeString(src.resolve("incident.entries"), "1\t7\t8\t536870913\t536870914\n"
                + "000000000000001\t0\tPrinter jam\tann\t5\n"
                + "000000000000002\t1\tNo mail\tbob\t7\n");
        // The target shares only ids 1, 7 and 8 with the source; its Status labels and its other
        // field names differ.
        Files.writeString(tgt.resolve("incident.fields"), "formName=TGT:Incident\n"
                + "1=Request ID|CHAR|SYSTEM|\n"
                + "7=Status|ENUM|REQUIRED|0=Open;1=Working;2=Done\n"
                + "8=Description|CHAR|REQUIRED|\n"
                + "536870920=Assignee|CHAR|OPTIONAL|\n"
                + "536870921=Amount|INTEGER|OPTIONAL|\n"
                + "536870922=Person ID|CHAR|OPTIONAL|\n");
        Files.writeString(tgt.resolve("people.fields"), "formName=TGT:People\n"
                + "1=Request ID|CHAR|SYSTEM|\n"
                + "8=Login|CHAR|REQUIRED|\n");
        // Set after the files are written; every later Remedy connection in the JVM reads this
        // folder until it is changed.
        System.setProperty("pb.ar.data", dir.resolve("ar").toString());
    }

    private static ConnectParameters remedy(Project project, ConnectParameters.ConnectionRole role, String server) throws Exception {
        // The cast holds only because the type asked for is "Remedy".
        RemedyConnection c = (RemedyConnection) ConnectParameters.create(project, role, "Remedy", true);
        c.setServerName(server);
        c.setAuthentication("Demo", "pw", true);
        return c;
    }

    /**
     * Opens the main window and the project in it, as MainController.openProject does (setProject connects both servers
     * in the background), and waits until it is connected.
     */
    static RemedyProjectFixture open(Path dir) throws Exception {
        writeServers(dir);
        // The project location is <dir>/projects, created first.
        ProjectModel model = new ProjectModel("P1", Files.createDirectories(dir.resolve("projects")).toString(), null, null);
        Project project = new Project(model);
        // The project is made before its connections, since each connection is created for it.
        model.setSource(remedy(project, ConnectParameters.ConnectionRole.SOURCE, "src"));
        model.setTarget(remedy(project, ConnectParameters.ConnectionRole.TARGET, "tgt"));
        return open(project);
    }

    /** Opens the main window and the project in it (of any servers), and waits until it is connected. */
    static RemedyProjectFixture open(Project project) throws Exception {
        RemedyProjectFixture f = Fx.call(() -> {
            FXMLLoader loader = new FXMLLoader(ITSMBridge.class.getResource("ITSMBridge.fxml"));
            Parent root = loader.load();
            MainController controller = loader.getController();
            Stage stage = new Stage();
            stage.setScene(new Scene(root, 1200, 800));
            controller.setStage(stage);
            stage.show();
            // Set after show, as openProject does; the connection then runs in the background.
            controller.setProject(project);
            return new RemedyProjectFixture(controller, stage, project);
        });
        // await stops on any non-null value, so false is mapped to null to keep waiting until
        // connected and the mapping list menu is enabled.
        await(() -> project.isConnected() && !f.menu("mi_DMDList").isDisable() ? true : null);
        return f;
    }

    /** A menu item of the main window. */
    MenuItem menu(String id) {
        try {
            // Menu items are private fields; a wrong id ends as IllegalStateException.
            java.lang.reflect.Field field = MainController.class.getDeclaredField(id);
            field.setAccessible(true);
            return (MenuItem) field.get(main);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Creates a form mapping as the New Mapping dialog does, and adds it to the project. */
    DataMappingDefinition addMapping(String source, String target, String id) throws Exception {
        return Fx.call(() -> {
            DataMappingDefinition dmd = new DataMappingDefinition(project, source, target, id);
            project.getSettings().addMapping(dmd, -1);
            return dmd;
        });
    }

    /**
     * Opens the form mapping's editor tab as the mapping list does, and returns its controller once loaded and shown:
     * the tab is added by the loading task's completion, and its split pane and table only join the scene (and get
     * their rows) at the next pulse, as the user sees it.
     */
    DmdEditorController openEditor(DataMappingDefinition dmd) throws Exception {
        Fx.run(() -> main.openFormMapping(dmd, project));
        // null until the tab exists and its loader has stored the controller under "Controller".
        DmdEditorController editor = await(() -> {
            Tab tab = main.findTab("DMD", dmd);
            return tab == null ? null : (DmdEditorController) tab.getProperties().get("Controller");
        });
        javafx.scene.control.TableView<?> table = FormMappingEditorTest.field(editor, "tblFieldMappings");
        // The table is returned only as a non-null marker that rows are shown.
        await(() -> table.getScene() != null && !table.lookupAll(".table-row-cell").isEmpty() ? table : null);
        return editor;
    }

    /** The showing window whose title is given (a dialog the program opened with its own Stage). */
    static Stage window(String title) throws Exception {
        // Exact title match, unlike ShellWindows.window, which matches the start.
        return await(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing()
                && title.equals(((Stage) w).getTitle())).map(w -> (Stage) w).findFirst().orElse(null));
    }

    /** Waits until the code, run on the FX thread, returns a value other than null. */
    static <T> T await(java.util.concurrent.Callable<T> code) throws Exception {
        return Fx.await(code);
    }

    /**
     * Windows close first, then both servers are disconnected.
     */
    void close() throws Exception {
        Fx.closeWindows();
        project.disconnect();
    }
}
