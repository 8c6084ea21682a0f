/*
 * Shows a bundled HTML help page in a web view; loadHelpPage must run before the close button is
 * used, since it stores the stage that the close handler hides.
 */
package TalneRo.UI;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

/**
 * Controller class for the help window
 */
public class HelpController implements Initializable {

    @FXML
    private WebView lbWebView;
    @FXML
    private Button btnClose;

    private Stage stage;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // the help page is loaded in loadHelpPage
    }

    @FXML
    private void handleCloseAction(ActionEvent event) {
        //Close this help window. 
        this.stage.hide();
    }

    public void loadHelpPage(Stage s) {
        stage = s;
        WebEngine webEngine = lbWebView.getEngine();
        // The leading slash makes the path resolve from the classpath root, not from this class's
        // package.
        URL helpURL = this.getClass().getResource("/resources/html/ConfigHelp.htm");
        webEngine.load(helpURL.toString());
    }
}
