package UI;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.Test;
import testutil.Fx;

/**
 * The SQL Server connection properties as ProjectPropertiesController shows them: ConnectionPropertiesSQLServerDB.fxml.
 */
class SqlServerConnectionControllerTest {

    @Test
    void testConnectionIsRefusedWithoutALicence() throws Exception {
        // The pane is loaded alone, with no project and no connection shown in it.
        Parent root = Fx.call(() -> new FXMLLoader(ProjectPropertiesController.class.getResource("ConnectionPropertiesSQLServerDB.fxml")).load());
        Fx.run(() -> {
            ((TextField) root.lookup("#dataSource")).setText("dbhost");
            ((TextField) root.lookup("#dbName")).setText("itsm");
            ((TextField) root.lookup("#userName")).setText("sa");
            ((TextField) root.lookup("#password")).setText("secret");
        });

        // Fired later: the failure shows in a modal dialog.
        Fx.later(() -> ((Button) root.lookup("#btnSQLServerTest")).fire());

        // The whole text is checked, line break included: the refusal comes before any attempt to
        // reach dbhost.
        assertEquals("Connection Test Failed\nLicence Restriction: The Database Source Server Addon is not Licenced. Please contact your supplier.",
                Fx.answer(ButtonType.OK));
    }
}
