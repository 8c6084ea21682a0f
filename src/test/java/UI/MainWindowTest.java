package UI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TextField;
import javafx.scene.Parent;
import javafx.stage.Stage;
import mapping.Licence;
import org.junit.jupiter.api.Test;
import testutil.Fx;

/**
 * The start: ITSMBridge's nested Application shows the main window, then the licence check.
 */
class MainWindowTest {

    @Test
    void startShowsTheLicenceDialogAndDisablesTheMenusWithoutALicence() throws Exception {
        // Created through Fx.call because a Stage can only be constructed on the FX thread.
        Stage stage = Fx.call(Stage::new);
        // start is queued, not awaited, because the licence window it leads to is driven by the
        // test below.
        Fx.later(() -> {
            try {
                new ITSMBridge.App().start(stage);
            } catch (Exception ex) {
                // The Runnable cannot throw a checked exception, so it is wrapped.
                throw new IllegalStateException(ex);
            }
        });
        Parent licence = ShellWindows.window("Precision Bridge - Licence Properties");
        assertTrue(Fx.call(stage::isShowing));

        // a key that was not issued for this host is refused with the licence's own message
        Fx.run(() -> ((TextField) licence.lookup("#txtLicenceKey")).setText("ABCDEFGHJKLMNPQRSTUVWXYZ23"));
        Fx.later(() -> ((Button) ShellWindows.button(licence, "Apply Key")).fire());
        String refusal = Fx.answer(ButtonType.OK);
        assertTrue(refusal.contains("Licence Key Not Accepted"), refusal);
        // The status label shows the licence's own constant message.
        assertEquals(Licence.MSG_INVALID_KEY, Fx.call(() -> ((Label) licence.lookup("#lblStatus")).getText()));

        Fx.run(() -> ((Button) ShellWindows.button(licence, "Close")).fire());
        // Polled, because the menus are disabled only after the licence window closes.
        assertTrue(ShellWindows.await(() -> {
            MenuBar bar = (MenuBar) stage.getScene().getRoot().lookup("#menuBar");
            Menu file = bar.getMenus().stream().filter(m -> "men_File".equals(m.getId())).findFirst().get();
            Menu project = bar.getMenus().stream().filter(m -> "men_Project".equals(m.getId())).findFirst().get();
            return file.isDisable() && project.isDisable();
        }));
        Fx.run(stage::hide);
    }
}
