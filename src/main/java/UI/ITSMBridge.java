package UI;

import UI.dialogs.DialogHelper;

import java.io.FileOutputStream;
import java.io.PrintStream;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Main class of the Precision Bridge application, started by the launcher (TalneRo_2) in its own JVM.
 * <p/>
 * It does not extend Application itself, as the java launcher refuses such a main class when JavaFX is on the class
 * path: main launches the nested App class instead.
 */
public class ITSMBridge {

    /**
     * @param args args[0], if given, is the error log file that output is appended to
     */
    public static void main(String[] args) {
        if (args.length > 0) {
            try {
                PrintStream log = new PrintStream(new FileOutputStream(args[0], true), true);
                System.setOut(log);
                System.setErr(log);
            } catch (Exception ex) {
                System.err.printf("WARNING: Unable to redirect output to %s\n%s\n", args[0], ex.getMessage());
            }
        }
        Application.launch(App.class, args);
    }

    /**
     * The JavaFX application: the main window.
     */
    public static class App extends Application {

        @Override
        public void start(Stage stage) throws Exception {
            FXMLLoader loader = new FXMLLoader(ITSMBridge.class.getResource("ITSMBridge.fxml"));
            Parent root = loader.load();
            MainController controller = loader.getController();
            stage.setScene(new Scene(root));
            controller.setStage(stage);
            DialogHelper.setWindowIcon(stage);
            stage.show();
            controller.checkLicence();
        }
    }
}
