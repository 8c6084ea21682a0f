package TalneRo.UI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import TalneRo.model.ConfigurationSettings;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import testutil.Fx;

/**
 * The configuration dialog as TalneRo_2.showConfigDialog opens it: ConfigOptions.fxml with its controller.
 */
class ConfigOptionsControllerTest {

    private Parent root;
    private Stage stage;

    /**
     * Builds the dialog the way showConfigDialog does: the controller gets its stage before the
     * settings are loaded from cfg, and the stage is shown last.
     */
    private void open(File cfg) throws Exception {
        Fx.run(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(TalneRo_2.class.getResource("ConfigOptions.fxml"));
                root = loader.load();
                ConfigOptionsController controller = loader.getController();
                stage = new Stage();
                controller.setStage(stage);
                stage.setScene(new Scene(root));
                controller.loadSettings(false, cfg);
                stage.show();
            } catch (Exception ex) {
                // Fx.run takes a lambda that cannot throw checked exceptions, so a load failure is
                // rethrown unchecked.
                throw new IllegalStateException(ex);
            }
        });
    }

    private void set(String id, String text) throws Exception {
        Fx.run(() -> ((TextField) root.lookup("#" + id)).setText(text));
    }

    @Test
    void applyWritesTheSettingsAndKeepsTheJavaPath(@TempDir Path dir) throws Exception {
        File cfg = dir.resolve("config.cfg").toFile();
        // The file holds a Java path that no dialog field sets, so the assertions on read check
        // that applying the dialog keeps it and still writes a supported version.
        Files.writeString(cfg.toPath(), "ConfigVersion : 3.7\nPath_To_Java_Exec : /opt/jdk/bin/java\nMemory_Max_MB : 1024\n");
        open(cfg);
        set("txtMaxMemory", "2048");
        set("txtInitialMemory", "256");
        set("txtAdditionalParams", "-Dpb.data=/tmp/pb");
        Fx.run(() -> ((CheckBox) root.lookup("#chkSupportSQLServer")).setSelected(false));
        Fx.run(() -> ((Button) root.lookup("#btnApply")).fire());
        // A valid apply closes the dialog.
        assertTrue(Fx.closed(stage));

        ConfigurationSettings read = new ConfigurationSettings();
        assertTrue(read.loadConfig(cfg));
        assertEquals(2048, read.getMaxMemoryMb());
        assertEquals(256, read.getInitialMemoryMb());
        assertEquals("-Dpb.data=/tmp/pb", read.getOtherRtParams());
        assertEquals("/opt/jdk/bin/java", read.getJavaExecPath());
        assertTrue(read.isConfigVersionSupported());
    }

    @Test
    void invalidSettingsAreRefusedWithAMessage(@TempDir Path dir) throws Exception {
        File cfg = dir.resolve("config.cfg").toFile();
        // cfg does not exist yet, so the check that it still does not exist shows that a refused
        // apply writes nothing.
        open(cfg);
        set("txtMaxMemory", "128");
        set("txtInitialMemory", "512");
        // Max 128 is below initial 512, so apply is refused with a message that Fx.answer
        // dismisses with OK and returns; the dialog stays open.
        Fx.later(() -> ((Button) root.lookup("#btnApply")).fire());
        String message = Fx.answer(ButtonType.OK);
        assertTrue(message.contains("Max Memory should not be less than Initial Memory"), message);
        assertTrue(Fx.call(stage::isShowing));
        assertFalse(cfg.exists());

        // the memory fields take digits only
        set("txtMaxMemory", "12a");
        // "12a" is rejected as a whole, so the field keeps its earlier "128".
        assertEquals("128", Fx.call(() -> ((TextField) root.lookup("#txtMaxMemory")).getText()));
    }
}
