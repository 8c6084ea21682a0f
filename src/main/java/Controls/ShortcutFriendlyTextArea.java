/*
 * Text area that, on key release, runs the scene accelerator registered for the released key
 * combined with the shortcut modifier.
 */
package Controls;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

public class ShortcutFriendlyTextArea extends TextArea {
    // Pass shortcut key combinations on to the scene's accelerators (shared with ShortcutFriendlyTextField)
    static final EventHandler<KeyEvent> SHORTCUT_FORWARDER = new EventHandler<KeyEvent>() {
        @Override public void handle(KeyEvent event) {
            if (event.isShortcutDown()) {
                // The lookup key holds only the shortcut modifier, so an accelerator registered
                // with extra modifiers such as Shift is not found.
                Runnable r = ((Node) event.getSource()).getScene().getAccelerators().get(new KeyCodeCombination(
                    event.getCode(),KeyCombination.SHORTCUT_DOWN));
                if(r!=null) r.run();
            }
        }
    };

    public ShortcutFriendlyTextArea() {
        addEventHandler(KeyEvent.KEY_RELEASED, SHORTCUT_FORWARDER);
    }
}
