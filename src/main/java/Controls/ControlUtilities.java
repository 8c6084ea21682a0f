package Controls;

import javafx.event.EventHandler;
import javafx.scene.control.Control;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;

public class ControlUtilities {
    public static void installTooltip(Control node, Tooltip t) {
        // These handlers replace any mouse entered and exited handlers already set on the node.
        node.setOnMouseEntered(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // Shows the tooltip at the node's bottom-left corner in screen coordinates, and
                // not at all when its text is empty.
                if(!t.getText().isEmpty()) t.show(node, node.localToScreen(0, node.getHeight()).getX(), node.localToScreen(0, node.getHeight()).getY());
            }});
        node.setOnMouseExited(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                t.hide();
            }
        });
    }
}
