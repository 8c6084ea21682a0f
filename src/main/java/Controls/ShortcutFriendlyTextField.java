package Controls;

import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;

/**
 * Text field that passes shortcut key combinations on to the scene's accelerators, like ShortcutFriendlyTextArea.
 */
public class ShortcutFriendlyTextField extends TextField {
    public ShortcutFriendlyTextField() {
        addEventHandler(KeyEvent.KEY_RELEASED, ShortcutFriendlyTextArea.SHORTCUT_FORWARDER);
    }
}
