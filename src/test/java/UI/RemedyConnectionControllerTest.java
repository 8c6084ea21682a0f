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
import testutil.Fx;

/**
 * The Remedy connection properties as ProjectPropertiesController shows them for a new project, and their Test
 * button against the AR System API stand-in.
 */
class RemedyConnectionControllerTest {

    private Parent root;
    private Stage stage;

    @AfterEach
    void close() throws Exception {
        // The property is process-wide; cleared so a later test does not read this test's folder.
        System.clearProperty("pb.ar.data");
        if (stage != null) {
            Fx.run(stage::close);
        }
    }

    private String test(Path dir, String password) throws Exception {
        // The folder is named as the server, "remedy1", typed into the pane below.
        Path srv = Files.createDirectories(dir.resolve("ar").resolve("remedy1"));
        Files.writeString(srv.resolve("users.properties"), "Demo=secret\n");
        System.setProperty("pb.ar.data", dir.resolve("ar").toString());
        // The project is never connected; it only gives the pane the project it belongs to.
        Project project = new Project(new ProjectModel("MappingProject", dir.toString(), null, null));
        Fx.run(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(ProjectPropertiesController.class.getResource("ConnectionPropertiesRemedy.fxml"));
                root = loader.load();
                ConnectionController controller = loader.getController();
                controller.showConnection(ConnectParameters.ConnectionRole.SOURCE, null, project, false);
                stage = new Stage();
                stage.setScene(new Scene(root));
                stage.show();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        Fx.run(() -> {
            ((TextField) root.lookup("#serverName")).setText("remedy1");
            ((TextField) root.lookup("#userName")).setText("Demo");
            ((TextField) root.lookup("#password")).setText(password);
        });
        // Fired later, not waited for: the result shows in a modal dialog, which Fx.answer closes
        // and returns as text.
        Fx.later(() -> ((Button) root.lookup("#btnRemedyTest")).fire());
        return Fx.answer(ButtonType.OK);
    }

    @Test
    void aWrongPasswordIsRefused(@TempDir Path dir) throws Exception {
        String message = test(dir, "wrong");
        assertTrue(message.startsWith("Connection Test Failed"), message);
        assertTrue(message.contains("Authentication failed"), message);
    }

    @Test
    void theRightPasswordConnects(@TempDir Path dir) throws Exception {
        String message = test(dir, "secret");
        assertTrue(message.startsWith("Connection Test Success"), message);
        // The success message names the server tested.
        assertTrue(message.contains("remedy1"), message);
    }
}
