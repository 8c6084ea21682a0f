package UI;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;
import testutil.Fx;

/**
 * Finds the shell's windows and their controls, and calls the main window's handlers as its menus would.
 */
final class ShellWindows {

    private ShellWindows() {
    }

    /** Waits for a showing window whose title starts with the text, and returns its root. */
    static Parent window(String title) throws Exception {
        // 300 tries 100 ms apart: about 30 s before failing.
        for (int i = 0; i < 300; i++) {
            // Matches the start of the title, so a dialog whose title adds the project name ("Open
            // Project [Alpha]") is found too.
            Parent root = Fx.call(() -> Window.getWindows().stream()
                    .filter(w -> w.isShowing() && w instanceof Stage && ((Stage) w).getTitle() != null && ((Stage) w).getTitle().startsWith(title))
                    .map(w -> w.getScene().getRoot()).findFirst().orElse(null));
            if (root != null)
                return root;
            Thread.sleep(100);
        }
        throw new AssertionError("no window " + title);
    }

    /** Waits up to 15 s for the condition (checked on the FX thread). */
    static boolean await(Callable<Boolean> condition) throws Exception {
        // 150 tries 100 ms apart; false on timeout, so the caller can add its own message.
        for (int i = 0; i < 150; i++) {
            if (Fx.call(condition))
                return true;
            Thread.sleep(100);
        }
        return false;
    }

    /** The header and text of each dialog showing, for a failure message. */
    static String dialogs() throws Exception {
        return Fx.call(() -> Fx.showingDialogs().map(p -> p.getHeaderText() + ": " + p.getContentText()).collect(Collectors.joining("; ")));
    }

    static Node button(Parent root, String text) {
        // The first button with exactly this text; get() throws if there is none.
        return root.lookupAll(".button").stream().filter(b -> text.equals(((Labeled) b).getText())).findFirst().get();
    }

    static void set(Parent root, String id, String text) throws Exception {
        Fx.run(() -> ((TextInputControl) root.lookup("#" + id)).setText(text));
    }

    /** Presses the button without waiting: its handler may open a modal dialog. */
    static void press(Parent root, String id) {
        // Fx.later, since a modal dialog would block a waiting call until it closed.
        Fx.later(() -> ((Button) root.lookup("#" + id)).fire());
    }

    /** Calls a handler of the main window's menus without waiting, as the menu item would. */
    static void handle(MainController controller, String handler) {
        Fx.later(() -> {
            try {
                // The handler must take exactly one ActionEvent; a failure is thrown on the FX
                // thread, not in the test.
                Method m = MainController.class.getDeclaredMethod(handler, ActionEvent.class);
                m.setAccessible(true);
                m.invoke(controller, new ActionEvent());
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
    }
}
