package Controls;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * A text field that takes digits only.
 */
public class IntegerTextField extends TextField {
    public IntegerTextField() {
        // reject any edit that would leave a character other than a digit
        setTextFormatter(new TextFormatter<String>(change -> change.getControlNewText().matches("[0-9]*") ? change : null));
    }
}
