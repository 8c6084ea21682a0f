package UI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.DriverManager;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import testutil.Fx;

/**
 * The Oracle connection properties as ProjectPropertiesController shows them: ConnectionPropertiesOracleDB.fxml,
 * tested against the Oracle stand-in.
 */
class OracleConnectionControllerTest {

    @AfterEach
    void dropStandIn() {
        System.clearProperty("pb.db.data");
    }

    @Test
    void testConnectionConnectsWithTheUsersCredentialsOnly(@TempDir Path data) throws Exception {
        System.setProperty("pb.db.data", data.toString());
        DriverManager.getConnection("jdbc:oracle:thin:@//dbhost:1521/ORCL", "scott", "tiger").close();
        Parent root = Fx.call(() -> new FXMLLoader(ProjectPropertiesController.class.getResource("ConnectionPropertiesOracleDB.fxml")).load());
        Fx.run(() -> {
            ((TextField) root.lookup("#dataSource")).setText("dbhost");
            ((TextField) root.lookup("#serviceName")).setText("ORCL");
            ((TextField) root.lookup("#userName")).setText("scott");
            ((TextField) root.lookup("#password")).setText("tiger");
        });

        Fx.later(() -> ((Button) root.lookup("#btnOracleTest")).fire());
        assertEquals("Connection Test Success\nAble to connect to server dbhost with the given credentials.", Fx.answer(ButtonType.OK));

        Fx.run(() -> ((TextField) root.lookup("#password")).setText("wrong"));
        Fx.later(() -> ((Button) root.lookup("#btnOracleTest")).fire());
        String failed = Fx.answer(ButtonType.OK);
        assertTrue(failed.startsWith("Connection Test Failed\nOracle Database Connection Failure"), failed);
    }
}
