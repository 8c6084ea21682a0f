package UI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import UI.dialogs.DialogHelper;
import UI.mapping.FieldMappingView;
import app.form.Form;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;
import mapping.DataMappingDefinition;
import mapping.DeleteOption;
import mapping.FieldMapping;
import mapping.KeyMapping;
import mapping.LookupQuery;
import mapping.Project;
import mapping.SimpleMapping;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import testutil.Fx;

/**
 * The form-mapping editor (DMD.fxml with DmdEditorController, as MainController.openFormMapping opens it) and its tabs,
 * on a project of two AR System stand-in servers.
 */
class FormMappingEditorTest {

    private RemedyProjectFixture f;
    private DataMappingDefinition dmd;
    private DmdEditorController editor;

    /**
     * Runs even when a test fails before open, so the fixture may still be null here.
     */
    @AfterEach
    void close() throws Exception {
        if (f != null)
            f.close();
    }

    /**
     * Each test gets a fresh project in its own temporary folder, with one mapping INC from
     * SRC:Incident to TGT:Incident, already open in its editor.
     */
    private void open(Path dir) throws Exception {
        f = RemedyProjectFixture.open(dir);
        dmd = f.addMapping("SRC:Incident", "TGT:Incident", "INC");
        editor = f.openEditor(dmd);
    }

    /** A private member (an @FXML control or a tab's controller) of a controller. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, so a member declared in a
            // superclass is not found and ends in IllegalStateException.
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            // The cast is unchecked: a wrong T fails at the caller's assignment, not here.
            return (T) field.get(owner);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static Button button(Parent root, String text) {
        // Takes the first button whose text matches exactly; none found throws
        // NoSuchElementException.
        return (Button) root.lookupAll(".button").stream().filter(b -> text.equals(((Button) b).getText())).findFirst().orElseThrow();
    }

    private List<String> rows() throws Exception {
        TableView<FieldMappingView.FieldRow> table = field(editor, "tblFieldMappings");
        // Names are sorted so that assertions do not depend on the table's own row order.
        return Fx.call(() -> table.getItems().stream().map(FieldMappingView.FieldRow::getName).sorted().collect(Collectors.toList()));
    }

    private void putSimple(String target, String source) throws Exception {
        Fx.run(() -> {
            // Puts the mapping straight into the model, past the editor's controls, so the key
            // tests have mapped targets to choose from.
            SimpleMapping m = new SimpleMapping(f.project, dmd.getFieldMappings());
            m.setTarget(target, FieldMapping.TargetType.FIELD);
            m.setSourceField(source);
            dmd.getFieldMappings().putMapping(m);
        });
    }

    @Test
    void theFieldListShowsTheTargetFieldsAndFiltersThemByType(@TempDir Path dir) throws Exception {
        open(dir);
        // The second rows() call only supplies the failure message.
        assertTrue(rows().containsAll(List.of("Amount", "Assignee", "Description", "Person ID", "Status")), rows().toString());
        javafx.scene.Node filters = field(editor, "paneFieldFilters");
        // The filter pane starts hidden; btnFilterList must show it before a type can be chosen.
        assertFalse(Fx.call(filters::isVisible), "the hidden filter shows under the buttons");
        Fx.run(() -> ((Button) field(editor, "btnFilterList")).fire());
        Fx.run(() -> ((ComboBox<String>) field(editor, "cboTargetFieldTypeFilter")).setValue("INTEGER"));
        Fx.run(() -> ((Button) field(editor, "btnApplyFilter")).fire());
        // Amount is the only INTEGER target field on this form.
        assertEquals(List.of("Amount"), rows());
    }

    @Test
    void theSourceFilterIsAppliedAndAnInvalidOneRefusedWithTheParsersMessage(@TempDir Path dir) throws Exception {
        open(dir);
        SourceFilterController filter = field(editor, "sourceFilterController");
        TextArea text = field(filter, "txtFilter");
        Fx.run(() -> text.setText("[Status] = 1"));
        Fx.run(() -> ((Button) field(filter, "btnApply")).fire());
        assertEquals("[Status] = 1", dmd.getSourceQualification());

        Fx.run(() -> text.setText("[Status] = "));
        // Queued with later because the refusal shows an alert that Fx.answer below must dismiss.
        Fx.later(() -> ((Button) field(filter, "btnApply")).fire());
        String message = Fx.answer(ButtonType.OK);
        String parserMessage = Fx.call(() -> ((Label) field(filter, "lblError")).getText());
        assertNotNull(parserMessage);
        // The alert repeats the parser's text from lblError, so this one check covers both.
        assertTrue(message.contains(parserMessage), message);
        // A refused filter keeps the last applied one in the model, yet the edited text still
        // counts as unsaved.
        assertEquals("[Status] = 1", dmd.getSourceQualification());
        assertTrue(Fx.call(editor::hasUnsavedChanges));
    }

    @Test
    void aLookupQueryIsAddedToTheFormMapping(@TempDir Path dir) throws Exception {
        open(dir);
        LookupQueryController queries = field(editor, "lookupQueryController");
        Fx.run(() -> ((TextField) field(queries, "txtIdentifier")).setText("PPL"));
        Fx.run(() -> ((ComboBox<String>) field(queries, "cboType")).setValue(LookupQuery.TARGET));
        ComboBox<Form> forms = field(queries, "cboSearchForm");
        // The search forms fill in later; await keeps polling while the lambda returns null.
        Form people = RemedyProjectFixture.await(() -> forms.getItems().stream().filter(x -> x.getName().equals("TGT:People")).findFirst().orElse(null));
        Fx.run(() -> forms.setValue(people));
        Fx.run(() -> ((TextArea) field(queries, "txtQuery")).setText("[Login] = 'ann'"));
        // Typing alone marks the editor unsaved; only Apply writes the query into dmd.
        assertTrue(Fx.call(editor::hasUnsavedChanges));
        // Apply is looked up within lookupQueryPane because the source filter has an Apply button
        // too.
        Fx.run(() -> button(field(editor, "lookupQueryPane"), "Apply").fire());

        LookupQuery query = dmd.findLookupQuery("PPL");
        assertNotNull(query);
        assertEquals("TGT:People", query.getSearchForm());
        assertEquals(LookupQuery.TARGET, query.getType());
        assertEquals("[Login] = 'ann'", query.getQuery());
    }

    /** Chooses Selected Key Fields on the Key Mappings tab and adds the mapped target fields as key fields. */
    private MappingOptionsController keyFields(String... targets) throws Exception {
        MappingOptionsController keys = field(editor, "keyMappingController");
        // The target combo lists field mappings, so a target must be mapped before it can become a
        // key field.
        Fx.run(() -> ((RadioButton) field(keys, "optMappingsKey")).fire());
        ComboBox<FieldMapping> target = field(keys, "cboTargetField");
        for (String name : targets) {
            FieldMapping m = RemedyProjectFixture.await(() -> target.getItems().stream().filter(x -> x.getTargetField().equals(name)).findFirst().orElse(null));
            Fx.run(() -> target.setValue(m));
            Fx.run(() -> ((Button) field(keys, "btnAddKeyField")).fire());
        }
        return keys;
    }

    @Test
    void aKeyMappingOnTwoFieldsIsSavedWithTheProject(@TempDir Path dir) throws Exception {
        open(dir);
        putSimple("Description", "Summary");
        putSimple("Assignee", "Owner");
        keyFields("Description", "Assignee");
        // Choosing the option and adding fields is enough to set the key type, without any Apply.
        assertEquals(KeyMapping.KeyType.Mappings, dmd.getKeyMapping().getKeyType());

        // Saving and loading again checks that the key type and fields survive the project file.
        f.project.getSettings().saveToFile(f.project.getProjectXmlFile());
        Project loaded = Project.load(new File(f.project.getProjectXmlFile()), false, false);
        KeyMapping key = loaded.getSettings().getFormMappings().get(0).getKeyMapping();
        assertEquals(KeyMapping.KeyType.Mappings, key.getKeyType());
        // The key fields come back in the order they were added.
        assertEquals(List.of("Description", "Assignee"), key.getMappingFields().stream().map(FieldMapping::getTargetField).collect(Collectors.toList()));
    }

    @Test
    void eachKeyMethodsDescriptionIsShownWhole(@TempDir Path dir) throws Exception {
        open(dir);
        putSimple("Description", "Summary");
        // The tab is selected so the label is shown and has a skin with a Text node to look up.
        Fx.run(() -> ((TabPane) field(editor, "tabPane")).getSelectionModel().select(field(editor, "tabKeyMappings")));
        MappingOptionsController keys = keyFields("Description");
        Label description = field(keys, "lblMethodDescription");
        // Selected Key Fields, its table laid out with a key field, left for None and for Record ID
        for (String option : List.of("optMappingsKey", "optNoKey", "optMappingsKey", "optRecordIDKey", "optDerivedMappings")) {
            Fx.run(() -> ((RadioButton) field(keys, option)).fire());
            String shown = Fx.call(() -> {
                // layout makes the skin recompute the drawn text for the new description before it
                // is read.
                description.getScene().getRoot().layout();
                // The skin's Text holds what is drawn, which ends in an ellipsis when the label is
                // too narrow; equality with getText means nothing was cut.
                return ((Text) description.lookup(".text")).getText();
            });
            assertEquals(Fx.call(description::getText), shown, option);
        }
    }

    @Test
    void closingWithPendingChangesCancelsOrAppliesThem(@TempDir Path dir) throws Exception {
        open(dir);
        DeletionOptionsController deletions = field(editor, "deletionController");
        // The combo holds display labels, not DeleteType values.
        String byQuery = DeleteOption.getDeleteTypeLabel(DeleteOption.DeleteType.DELETE_USING_QUERY);
        Fx.run(() -> ((ComboBox<String>) field(deletions, "cboDeleteType")).setValue(byQuery));
        Fx.run(() -> ((TextArea) field(deletions, "txtTargetQuery")).setText("[Status] = 2"));
        Fx.run(() -> ((TextArea) field(editor, "txtNotes")).setText("checked"));
        Tab tab = Fx.call(() -> f.main.findTab("DMD", dmd));

        // closeTab runs only when canCloseTab allows it; queued because canCloseTab asks about
        // pending changes in a modal dialog.
        Fx.later(() -> { if (DialogHelper.canCloseTab(tab)) DialogHelper.closeTab(tab); });
        String question = Fx.answer(ButtonType.CANCEL);
        // The question names each tab with unsaved changes.
        assertTrue(question.contains("Delete Options") && question.contains("Notes"), question);
        // Cancel keeps the tab open and applies nothing.
        assertTrue(Fx.call(() -> f.main.getTabPane().getTabs().contains(tab)));
        assertNull(dmd.getNotes());

        Fx.later(() -> { if (DialogHelper.canCloseTab(tab)) DialogHelper.closeTab(tab); });
        // Yes applies the pending changes, then the tab closes after the dialog, so its removal is
        // awaited.
        Fx.answer(ButtonType.YES);
        RemedyProjectFixture.await(() -> f.main.getTabPane().getTabs().contains(tab) ? null : true);
        assertEquals("checked", dmd.getNotes());
        assertEquals(DeleteOption.DeleteType.DELETE_USING_QUERY, dmd.getDeleteOptions().getDeleteOption());
        assertEquals("[Status] = 2", dmd.getDeleteOptions().getTargetQuery());
    }

    /** Auto-generates the mappings, matching by the dialog's option given, and waits for the target field's mapping and the task's end. */
    private String generate(String option, String target) throws Exception {
        Fx.later(() -> ((Button) field(editor, "btnGenerateMappings")).fire());
        // The dialog is found by its option button, not by a title.
        Stage dialog = RemedyProjectFixture.await(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null
                && w.getScene().getRoot().lookup("#optMatchName") != null).map(w -> (Stage) w).findFirst().orElse(null));
        Parent root = dialog.getScene().getRoot();
        Fx.run(() -> ((RadioButton) root.lookup("#" + option)).setSelected(true));
        Fx.run(() -> ((javafx.scene.control.CheckBox) root.lookup("#chkIncludeSystemFields")).setSelected(true));
        Fx.run(() -> button(root, "OK").fire());
        // Waits until the target field has a mapping; one already present would end the wait at
        // once.
        SimpleMapping m = (SimpleMapping) RemedyProjectFixture.await(() -> dmd.getFieldMappings().getMappingMap().get(target));
        // paneMappingList is disabled while generation runs; waiting for it to be enabled keeps
        // the next step from overlapping the task.
        RemedyProjectFixture.await(() -> ((javafx.scene.layout.Region) field(editor, "paneMappingList")).isDisabled() ? null : true);
        return m.getSourceField();
    }

    @Test
    void mappingsAreGeneratedByFieldNameLabelAndID(@TempDir Path dir) throws Exception {
        f = RemedyProjectFixture.open(dir);
        dmd = f.addMapping("SRC:Incident", "TGT:Incident", "INC");
        Files.createDirectories(Path.of(f.project.getHistoryFolder()));
        Files.writeString(Path.of(f.project.getHistoryFolder(), "INC"), "");
        editor = f.openEditor(dmd);
        List<Throwable> thrown = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on other threads reach the default handler and would not fail the test, so
        // they are collected here.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        try {
            assertEquals("Status", generate("optMatchName", "Status"));
        } finally {
            // Restored in finally so a failure does not leave the handler set for later tests.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), thrown, "the generation touched the screen off the FX thread");
        // No source field is named Description, so matching by name leaves it unmapped; matching
        // by ID below maps it to Summary.
        assertNull(dmd.getFieldMappings().getMappingMap().get("Description"));

        javafx.scene.control.ListView<String> matchFields = field(field(editor, "deletionController"), "lstMatchFields");
        assertTrue(Fx.call(() -> matchFields.getItems().contains("Status")));
        Fx.run(() -> dmd.getFieldMappings().removeFieldMapping("Status"));
        // Removing a mapping must also drop its target from the Deletions tab's match fields.
        assertFalse(Fx.call(() -> matchFields.getItems().contains("Status")), "the Deletions tab still offers the removed mapping's target");
        // Status was removed above, so this wait ends only once the label match maps it again.
        assertEquals("Status", generate("optMatchLabel", "Status"));
        assertEquals("Summary", generate("optMatchID", "Description"));
    }

    @Test
    void aTemporaryVariableWithoutANameIsRefused(@TempDir Path dir) throws Exception {
        open(dir);
        Fx.later(() -> button(((Button) field(editor, "btnGenerateMappings")).getParent(), "Temporary Variables...").fire());
        Parent variables = RemedyProjectFixture.window("Temporary Variables").getScene().getRoot();
        Fx.run(() -> ((TextField) variables.lookup("#txtIdentifier")).setText(""));
        // A type is chosen so the empty identifier is the only thing missing.
        Fx.run(() -> ((ComboBox<?>) variables.lookup("#cboType")).getSelectionModel().select(0));
        Fx.later(() -> ((Button) variables.lookup("#btnUpdate")).fire());
        assertTrue(Fx.answer(ButtonType.OK).startsWith("Failed to Add Variable"));
        // The refused variable must not be added.
        assertEquals(0, dmd.getVariables().getVariableCount());
    }
}
