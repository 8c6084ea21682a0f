package UI;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import mapping.ConnectParameters;
import mapping.Project;
import mapping.ProjectModel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.snow.ServiceNowStandIn;
import testutil.Fx;

/**
 * The ServiceNow connection pane as ProjectPropertiesController shows it, tested against the stand-in.
 */
class ServiceNowConnectionControllerTest {

    /**
     * A ServiceNowStandIn per test, stopped after it.
     */
    private ServiceNowStandIn standIn;
    private Parent root;
    private Stage stage;

    @AfterEach
    void stop() throws Exception {
        if (stage != null) {
            Fx.run(stage::close);
        }
        if (standIn != null) {
            standIn.stop();
        }
    }

    private void open(Path dir) throws Exception {
        ProjectModel pd = new ProjectModel("MappingProject", dir.toString(), null, null);
        Project project = new Project(pd);
        // The project files are set before the pane is shown.
        pd.setProjectFiles(project);
        Fx.run(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(ProjectPropertiesController.class.getResource("ConnectionPropertiesSNow.fxml"));
                root = loader.load();
                ((ConnectionController) loader.getController()).showConnection(ConnectParameters.ConnectionRole.SOURCE, null, project, false);
                stage = new Stage();
                stage.setScene(new Scene(root));
                stage.show();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
    }

    private String test(String url, String user, String password) throws Exception {
        Fx.run(() -> {
            ((TextField) root.lookup("#serverURL")).setText(url);
            ((TextField) root.lookup("#userName")).setText(user);
            ((TextField) root.lookup("#password")).setText(password);
        });
        // Found by its text, not an id, and fired later since the result dialog is modal.
        Fx.later(() -> root.lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> b.getText().equals("Test Connection")).findFirst().get().fire());
        return Fx.answer(ButtonType.OK);
    }

    @Test
    void testButtonRefusesAWrongPasswordAndAcceptsTheRightOne(@TempDir Path dir) throws Exception {
        Path data = Files.createDirectories(dir.resolve("snow"));
        Files.writeString(data.resolve("users.txt"), "admin:secret\n");
        // Tab-separated: a header of name and label, then one table, incident.
        Files.writeString(data.resolve("sys_db_object.txt"), "name\tlabel\nincident\tIncident\n");
        // Port 0: any free port, read back by getPort.
        standIn = ServiceNowStandIn.start(0, data.toFile());
        String url = "http://127.0.0.1:" + standIn.getPort();
        open(dir);

        String refused = test(url, "admin", "wrong");
        // The refusal names the user that failed.
        assertTrue(refused.contains("Connection Test Failed") && refused.contains("Authentication failed for user admin"), refused);

        // The URL has a trailing slash; the success message repeats it as typed.
        String accepted = test(url + "/", "admin", "secret");
        assertTrue(accepted.contains("Connection Test Success") && accepted.contains(url + "/"), accepted);
    }
}
