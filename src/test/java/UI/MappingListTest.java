package UI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import app.form.Form;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.Parent;
import javafx.stage.Stage;
import mapping.DataMappingDefinition;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import testutil.Fx;

/**
 * The form-mapping list (Project › Mappings: DMDList.fxml, MappingListController, as MainController.showDmdList opens
 * it) and the New Mapping dialog (NewDMDMapping.fxml, NewFormMappingController, as MainController.showNewMappingDialog
 * opens it), on a project of two AR System stand-in servers.
 */
class MappingListTest {

    private RemedyProjectFixture f;

    @AfterEach
    void close() throws Exception {
        // Runs even when a test fails before the fixture is opened, so it may still be null.
        if (f != null)
            f.close();
    }

    private Parent showList() throws Exception {
        Fx.run(() -> f.menu("mi_DMDList").fire());
        // The list tab is keyed by the project's settings; await polls until findTab no longer
        // returns null.
        Tab tab = RemedyProjectFixture.await(() -> f.main.findTab("DMDList", f.project.getSettings()));
        return (Parent) tab.getContent();
    }

    @SuppressWarnings("unchecked")
    private static void choose(Parent root, String combo, String form) throws Exception {
        ComboBox<Form> box = (ComboBox<Form>) root.lookup("#" + combo);
        // The combo's forms fill in later, so the wait lasts until the named form is listed.
        Form value = RemedyProjectFixture.await(() -> box.getItems().stream().filter(x -> x.getName().equals(form)).findFirst().orElse(null));
        Fx.run(() -> box.setValue(value));
    }

    @Test
    void aNewMappingFromTwoFormsIsListedAndOpensInItsEditor(@TempDir Path dir) throws Exception {
        f = RemedyProjectFixture.open(dir);
        Fx.later(() -> f.menu("mi_NewMapping").fire());
        Stage dialog = RemedyProjectFixture.window("New Data Mapping");
        Parent root = dialog.getScene().getRoot();
        choose(root, "sourceForm", "SRC:Incident");
        choose(root, "targetForm", "TGT:Incident");
        // The identifier defaults to the target form's name.
        assertEquals("TGT:Incident", Fx.call(() -> ((TextField) root.lookup("#txtIdentifier")).getText()));
        Fx.run(() -> ((Button) root.lookup("#btnSave")).fire());
        // A successful save closes the dialog.
        assertTrue(Fx.closed(dialog));

        List<DataMappingDefinition> mappings = f.project.getSettings().getFormMappings();
        assertEquals(1, mappings.size());
        DataMappingDefinition dmd = mappings.get(0);
        assertEquals("SRC:Incident", dmd.getSourceForm());
        assertEquals("TGT:Incident", dmd.getTargetForm());
        // Saving also opens the new mapping in its editor tab.
        assertNotNull(RemedyProjectFixture.await(() -> f.main.findTab("DMD", dmd)), "the editor did not open");

        Parent list = showList();
        assertEquals(List.of(dmd), Fx.call(() -> List.copyOf(((TableView<?>) list.lookup("#dmdTable")).getItems())));
    }

    @Test
    void aFormMappingWhoseIdentifierIsEmptyOrTakenIsRefused(@TempDir Path dir) throws Exception {
        f = RemedyProjectFixture.open(dir);
        f.addMapping("SRC:Incident", "TGT:Incident", "INC");
        // Opened by a direct call to showNewMappingDialog, not through the menu.
        Fx.later(() -> f.main.showNewMappingDialog(f.project));
        Stage dialog = RemedyProjectFixture.window("New Data Mapping");
        Parent root = dialog.getScene().getRoot();
        choose(root, "sourceForm", "SRC:Incident");
        choose(root, "targetForm", "TGT:People");
        Fx.run(() -> ((TextField) root.lookup("#txtIdentifier")).setText(""));
        Fx.later(() -> ((Button) root.lookup("#btnSave")).fire());
        // An empty identifier is refused first.
        assertTrue(Fx.answer(ButtonType.OK).contains("You must specify an Identifier"));
        // INC is already taken by the mapping added above.
        Fx.run(() -> ((TextField) root.lookup("#txtIdentifier")).setText("INC"));
        Fx.later(() -> ((Button) root.lookup("#btnSave")).fire());
        assertTrue(Fx.answer(ButtonType.OK).contains("Identifier must be unique"));
        // After both refusals the dialog stays open and no mapping is added.
        assertTrue(Fx.call(dialog::isShowing));
        assertEquals(1, f.project.getSettings().getFormMappings().size());
    }

    @Test
    void theListReordersDisablesRenamesAndDeletesMappings(@TempDir Path dir) throws Exception {
        f = RemedyProjectFixture.open(dir);
        DataMappingDefinition first = f.addMapping("SRC:Incident", "TGT:Incident", "INC");
        DataMappingDefinition second = f.addMapping("SRC:Incident", "TGT:People", "PPL");
        Parent list = showList();
        @SuppressWarnings("unchecked")
        TableView<DataMappingDefinition> table = (TableView<DataMappingDefinition>) list.lookup("#dmdTable");
        TableColumn<?, ?> targetForm = table.getColumns().stream().filter(c -> c.getId().equals("colTargetForm")).findFirst().get();
        // Width is known only after layout, so it is polled; a narrow column means the form names
        // are cut off.
        assertTrue(RemedyProjectFixture.await(() -> targetForm.getWidth() > 100 ? true : null), "the Target Form column is cut off");
        // The second mapping is selected, so the following buttons act on it.
        Fx.run(() -> table.getSelectionModel().select(second));

        Fx.run(() -> ((Button) list.lookup("#btnMoveUpOrder")).fire());
        // Move Up reorders the project's list itself, not only the table.
        assertEquals(List.of(second, first), List.copyOf(f.project.getSettings().getFormMappings()));
        assertEquals(List.of(second, first), Fx.call(() -> List.copyOf(table.getItems())));

        Fx.run(() -> ((Button) list.lookup("#btnDisable")).fire());
        assertFalse(second.isEnabled());
        Fx.run(() -> ((Button) list.lookup("#btnEnable")).fire());
        assertTrue(second.isEnabled());

        Fx.later(() -> ((Button) list.lookup("#btnChangeIdentifier")).fire());
        // Fx.dialog returns the pane of the text prompt that Change Identifier shows.
        DialogPane prompt = Fx.dialog();
        Fx.run(() -> ((TextField) prompt.lookup(".text-field")).setText("PEOPLE"));
        Fx.run(() -> ((Button) prompt.lookupButton(ButtonType.OK)).fire());
        // The rename lands after the prompt closes, so it is polled.
        assertEquals("PEOPLE", RemedyProjectFixture.await(() -> "PEOPLE".equals(second.getIdentifier()) ? second.getIdentifier() : null));

        Fx.later(() -> ((Button) list.lookup("#btnDeleteDMD")).fire());
        // The delete confirmation names the mapping's target form.
        assertTrue(Fx.answer(ButtonType.OK).contains("TGT:People"));
        assertEquals(List.of(first), RemedyProjectFixture.await(() -> table.getItems().size() == 1 ? List.copyOf(table.getItems()) : null));
        assertEquals(List.of(first), List.copyOf(f.project.getSettings().getFormMappings()));
    }
}
