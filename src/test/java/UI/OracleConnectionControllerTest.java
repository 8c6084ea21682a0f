package UI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import mapping.ConnectParameters;
import mapping.OracleConnection;
import org.junit.jupiter.api.Test;
import testutil.Fx;

/**
 * The Oracle connection properties as ProjectPropertiesController shows them: ConnectionPropertiesOracleDB.fxml.
 */
class OracleConnectionControllerTest {

    @Test
    void testConnectionIsRefusedWithoutALicence() throws Exception {
        // The FXML is found next to ProjectPropertiesController, as that dialog loads it.
        Parent root = Fx.call(() -> new FXMLLoader(ProjectPropertiesController.class.getResource("ConnectionPropertiesOracleDB.fxml")).load());
        Fx.run(() -> {
            ((TextField) root.lookup("#dataSource")).setText("dbhost");
            ((TextField) root.lookup("#serviceName")).setText("ORCL");
            ((TextField) root.lookup("#userName")).setText("scott");
            ((TextField) root.lookup("#password")).setText("tiger");
        });

        // Queued because the test shows an alert that Fx.answer must dismiss.
        Fx.later(() -> ((Button) root.lookup("#btnOracleTest")).fire());

        // The licence restriction is reported before any connection is made, so these host and
        // login values need not be reachable.
        assertEquals("Connection Test Failed\nLicence Restriction: The Database Source Server Addon is not Licenced. Please contact your supplier.",
                Fx.answer(ButtonType.OK));
    }

    @Test
    void testingAnEditedConnectionLeavesItChanged() throws Exception {
        FXMLLoader loader = new FXMLLoader(ProjectPropertiesController.class.getResource("ConnectionPropertiesOracleDB.fxml"));
        Parent root = Fx.call(() -> loader.load());
        ConnectionController controller = loader.getController();
        Fx.run(() -> {
            // Shows a stored connection first, so the service-name edit counts as a change to it.
            controller.showConnection(ConnectParameters.ConnectionRole.SOURCE, new OracleConnection(null, "dbhost", "scott", "tiger", "1521", "ORCL", ""), null, false);
            ((TextField) root.lookup("#serviceName")).setText("ORCL2");
        });

        Fx.later(() -> ((Button) root.lookup("#btnOracleTest")).fire());
        Fx.answer(ButtonType.OK);

        // A failed test must not clear the changed flag the edit set.
        assertTrue(Fx.call(controller::isChanged));
    }
}
