package Controls;

import javafx.event.EventHandler;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

public class ShortcutFriendlyTextArea extends TextArea {
    public ShortcutFriendlyTextArea() {
        // Pass shortcut key combinations on to the scene's accelerators
        addEventHandler(KeyEvent.KEY_RELEASED, new EventHandler<KeyEvent>() {
            @Override public void handle(KeyEvent event) {
                if (event.isShortcutDown()) {
                    Runnable r = getScene().getAccelerators().get(new KeyCodeCombination(
                        event.getCode(),KeyCombination.SHORTCUT_DOWN));
                    if(r!=null) r.run();
                }
            }
        });
    }
}
