package UI;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.Parent;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;
import testutil.Fx;

/**
 * The start: ITSMBridge's nested Application shows the main window, then the licence check.
 */
class MainWindowTest {

    @Test
    void startShowsTheLicenceDialogAndDisablesTheMenusWithoutALicence() throws Exception {
        Stage stage = Fx.call(Stage::new);
        Fx.later(() -> {
            try {
                new ITSMBridge.App().start(stage);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        Parent licence = ShellWindows.window("Precision Bridge - Licence Properties");
        assertTrue(Fx.call(stage::isShowing));
        Fx.run(() -> ((Button) ShellWindows.button(licence, "Close")).fire());
        assertTrue(ShellWindows.await(() -> {
            MenuBar bar = (MenuBar) stage.getScene().getRoot().lookup("#menuBar");
            Menu file = bar.getMenus().stream().filter(m -> "men_File".equals(m.getId())).findFirst().get();
            Menu project = bar.getMenus().stream().filter(m -> "men_Project".equals(m.getId())).findFirst().get();
            return file.isDisable() && project.isDisable();
        }));
        Fx.run(stage::hide);
    }
}
