/*
 * JavaFX controller whose initialize hook does nothing, so its view gets no setup.
 */
package UI;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

public class PlaceholderController implements Initializable {


    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

}
