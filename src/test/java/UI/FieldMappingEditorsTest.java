package UI;

import static UI.FormMappingEditorTest.button;
import static UI.FormMappingEditorTest.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import UI.mapping.FieldMappingView;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import mapping.AssignmentMapping;
import mapping.ConnectParameters;
import mapping.DataMappingDefinition;
import mapping.FieldMapping;
import mapping.IdListMapping;
import mapping.IdReplaceMapping;
import mapping.KeyMapping;
import mapping.LookupMapping;
import mapping.LookupQuery;
import mapping.Project;
import mapping.ProjectModel;
import mapping.ReferenceFieldMapping;
import mapping.ServiceNowConnection;
import mapping.SimpleMapping;
import mapping.ValueMapping;
import migration.MigrationServer;
import migration.ServiceNowMigratorTest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.snow.ServiceNowStandIn;
import testutil.Fx;

/**
 * The field-mapping editors, each opened by the form-mapping editor's new-mapping chooser (DmdEditorController
 * .loadDetailController), on a project of two AR System stand-in servers: each creates a mapping that ends in the form
 * mapping's MappingDefinition. ID List and ID Replacement are offered between ServiceNow instances only, so their
 * project joins two instances of the ServiceNow stand-in.
 */
class FieldMappingEditorsTest {

    private RemedyProjectFixture f;
    private DataMappingDefinition dmd;
    private DmdEditorController editor;
    private final List<ServiceNowStandIn> standIns = new ArrayList<>();

    @AfterEach
    void close() throws Exception {
        // f is still null if a test fails before its fixture opens.
        if (f != null)
            f.close();
        standIns.forEach(ServiceNowStandIn::stop);
    }

    private void open(Path dir) throws Exception {
        f = RemedyProjectFixture.open(dir);
        // The default form mapping, identified INC, goes from SRC:Incident to TGT:Incident.
        edit("SRC:Incident", "TGT:Incident", "INC");
    }

    private void edit(String source, String target, String id) throws Exception {
        dmd = f.addMapping(source, target, id);
        editor = f.openEditor(dmd);
    }

    private ConnectParameters serviceNow(Project project, ConnectParameters.ConnectionRole role, Path data) throws Exception {
        ServiceNowStandIn s = ServiceNowStandIn.start(0, data.toFile());
        standIns.add(s);
        ServiceNowConnection c = (ServiceNowConnection) ConnectParameters.create(project, role, "Service Now", false);
        c.setUrl("http://127.0.0.1:" + s.getPort());
        c.setAuthentication("admin", "secret", false);
        return c;
    }

    /** A project from one ServiceNow instance to another, each with incident (caller_id references sys_user). */
    private void openServiceNow(Path dir) throws Exception {
        ProjectModel model = new ProjectModel("P1", Files.createDirectories(dir.resolve("projects")).toString(), null, null);
        Project project = new Project(model);
        model.setSource(serviceNow(project, ConnectParameters.ConnectionRole.SOURCE, ServiceNowMigratorTest.target(dir.resolve("source"))));
        // Source and target data sit in separate subdirectories so the two instances do not share
        // records.
        model.setTarget(serviceNow(project, ConnectParameters.ConnectionRole.TARGET, ServiceNowMigratorTest.target(dir.resolve("target"))));
        // The fixture opens on this prebuilt project instead of its own AR System servers.
        f = RemedyProjectFixture.open(project);
        edit("incident", "incident", "INC");
    }

    /** Selects the target field's row and chooses the kind of mapping, as the user does; returns the editor's view. */
    private AbstractFormView newMapping(String target, String kind) throws Exception {
        TableView<FieldMappingView.FieldRow> table = field(editor, "tblFieldMappings");
        // get() fails the test at once if no row has the target field's name.
        Fx.run(() -> table.getSelectionModel().select(table.getItems().stream().filter(r -> r.getName().equals(target)).findFirst().get()));
        ChoiceBox<String> chooser = field(editor, "cboNewMappingType");
        // Checked before choosing, so a kind that is missing for this project fails with its name
        // rather than a timeout.
        assertTrue(Fx.call(() -> chooser.getItems().contains(kind)), kind + " is not offered");
        Fx.run(() -> chooser.setValue(kind));
        // The detail editor appears after the choice is handled, so this waits until the field is
        // non-null.
        return RemedyProjectFixture.await(() -> (AbstractFormView) field(editor, "fieldMappingDetail"));
    }

    /** Waits for the combo box to list an item, then chooses it. */
    private static <T> void choose(ComboBox<T> box, Predicate<T> item) throws Exception {
        // The list fills as fields load; null items are skipped, and await keeps polling while no
        // match is found.
        T value = RemedyProjectFixture.await(() -> box.getItems().stream().filter(x -> x != null && item.test(x)).findFirst().orElse(null));
        Fx.run(() -> box.setValue(value));
    }

    /** The source field or the temporary variable, whichever the source type shows, stands beside the source label. */
    private static void assertVariableSharesTheSourceRow(AbstractFormView view) throws Exception {
        // Both the source field and the temporary variable are expected in row 1, the source
        // label's row.
        assertEquals(List.of(1, 1, 1), Fx.call(() -> List.of(GridPane.getRowIndex(field(view, "lblSourceElement")),
                GridPane.getRowIndex(field(view, "cboSourceField")), GridPane.getRowIndex(field(view, "cboTempVariable")))));
    }

    private FieldMapping mapped(String target) {
        // Null when no mapping exists for the target field.
        return dmd.getFieldMappings().getMappingMap().get(target);
    }

    @Test
    void aSimpleMappingIsCreatedFromTheFieldSearch(@TempDir Path dir) throws Exception {
        open(dir);
        AbstractFormView view = newMapping("Description", "Simple");
        // the search button is enabled once the source fields have loaded, as the user sees it
        Button searchButton = field(view, "btnSearchSourceField");
        // await returns on a non-null value, so it keeps waiting while the button is disabled.
        RemedyProjectFixture.await(() -> searchButton.isDisabled() ? null : true);
        // Fired with Fx.later because it opens the search window, which is then found by its
        // title.
        Fx.later(searchButton::fire);
        Stage search = RemedyProjectFixture.window("Select Field [SRC:Incident]");
        Parent root = search.getScene().getRoot();
        TableView<app.form.FieldDef> fields = (TableView<app.form.FieldDef>) root.lookup("#tblItems");
        app.form.FieldDef summary = RemedyProjectFixture.await(() -> fields.getItems().stream().filter(d -> d.getName().equals("Summary")).findFirst().orElse(null));
        // These are the first three columns of the Summary row.
        assertEquals(List.of("Summary", "Summary", "CHAR"), Fx.call(() -> fields.getColumns().stream().limit(3).map(c -> c.getCellData(summary)).toList()));
        Fx.run(() -> fields.getSelectionModel().select(summary));
        Fx.run(() -> button(root, "OK").fire());
        assertTrue(Fx.closed(search));
        Fx.run(() -> ((Button) field(view, "btnApply")).fire());
        SimpleMapping m = assertInstanceOf(SimpleMapping.class, mapped("Description"));
        assertEquals("Summary", m.getSourceField());
    }

    @Test
    void aNewMappingsSourceFieldIsEmptyForTheListThatFinishesLoading(@TempDir Path dir) throws Exception {
        open(dir);
        TableView<FieldMappingView.FieldRow> table = field(editor, "tblFieldMappings");
        ChoiceBox<String> chooser = field(editor, "cboNewMappingType");
        Fx.run(() -> table.getSelectionModel().select(table.getItems().stream().filter(r -> r.getName().equals("Status")).findFirst().get()));
        // read as the editor opens: a list that finishes loading before the combo box is first laid out reads this text
        assertEquals("", Fx.call(() -> { chooser.setValue("Value Match"); return ((ComboBox<?>) field(field(editor, "fieldMappingDetail"), "cboSourceField")).getEditor().getText(); }));
    }

    @Test
    void anAssignmentIsBuiltWithTheExpressionBuilderAndAnInvalidOneRefused(@TempDir Path dir) throws Exception {
        open(dir);
        AbstractFormView view = newMapping("Description", "Assignment");
        // The expression ends on an operator, so applying it is refused and nothing is stored for
        // Description.
        Fx.run(() -> ((javafx.scene.control.TextInputControl) field(view, "txtExpression")).setText("[Summary] +"));
        Fx.later(() -> ((Button) field(view, "btnApply")).fire());
        String refusal = Fx.answer(ButtonType.OK);
        assertTrue(refusal.contains("Invalid Assignment Mapping"), refusal);
        assertNull(mapped("Description"));

        Fx.later(() -> button((Parent) field(view, "paneMain"), "Builder...").fire());
        Stage builder = RemedyProjectFixture.window("Expression Builder");
        Parent root = builder.getScene().getRoot();
        Fx.run(() -> ((javafx.scene.control.TextInputControl) root.lookup("#txtExpression")).setText("[Summary] + ' (migrated)'"));
        Fx.run(() -> button(root, "OK").fire());
        assertTrue(Fx.closed(builder));
        // OK in the builder copies its expression back to the mapping editor.
        assertEquals("[Summary] + ' (migrated)'", Fx.call(() -> ((javafx.scene.control.TextInputControl) field(view, "txtExpression")).getText()));
        Fx.run(() -> ((Button) field(view, "btnApply")).fire());
        AssignmentMapping m = assertInstanceOf(AssignmentMapping.class, mapped("Description"));
        assertEquals("[Summary] + ' (migrated)'", m.getAssignmentText());
    }

    @Test
    void aValueMappingPairIsAddedFromTheValueSearch(@TempDir Path dir) throws Exception {
        open(dir);
        AbstractFormView view = newMapping("Status", "Value Match");
        choose(field(view, "cboSourceField"), (app.form.FieldDef d) -> d.getName().equals("Status"));
        Fx.later(() -> ((Button) field(view, "btnSearchSourceValue")).fire());
        Stage search = RemedyProjectFixture.window("Select Value [Status]");
        Parent root = search.getScene().getRoot();
        TableView<app.form.ChoiceOption> values = (TableView<app.form.ChoiceOption>) root.lookup("#tblItems");
        // The source value "2" is chosen here; the target value "2" is then paired with it, and
        // the mapping is read back by the source value.
        app.form.ChoiceOption closed = RemedyProjectFixture.await(() -> values.getItems().stream().filter(o -> o.getValue().equals("2")).findFirst().orElse(null));
        Fx.run(() -> values.getSelectionModel().select(closed));
        Fx.run(() -> button(root, "OK").fire());
        assertTrue(Fx.closed(search));
        choose(field(view, "cboTargetValue"), (app.form.ChoiceOption o) -> o.getValue().equals("2"));
        Fx.run(() -> ((Button) field(view, "btnAddMapping")).fire());
        Fx.run(() -> ((Button) field(view, "btnApply")).fire());

        ValueMapping m = assertInstanceOf(ValueMapping.class, mapped("Status"));
        assertEquals("Status", m.getSourceField());
        assertEquals("2", m.getValueMappings().get("2").getTargetValue());
    }

    @Test
    void aLookupMappingIsCreatedFromALookupQuery(@TempDir Path dir) throws Exception {
        open(dir);
        Fx.run(() -> {
            try {
                // The query is added to the form mapping before the Lookup editor opens so that it
                // is offered in cboLookupQuery.
                LookupQuery q = new LookupQuery(dmd);
                q.setIdentifier("PPL");
                q.setType(LookupQuery.TARGET);
                q.setSearchForm("TGT:People");
                q.setQuery("[Login] = 'ann'");
                dmd.addLookupQuery(q);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        AbstractFormView view = newMapping("Person ID", "Lookup");
        // Items are matched by their text, since no item type is assumed here.
        choose(field(view, "cboLookupQuery"), (Object q) -> q.toString().contains("PPL"));
        choose(field(view, "cboValueField"), (Object v) -> v.toString().contains("Request ID"));
        Fx.run(() -> ((Button) field(view, "btnApply")).fire());
        LookupMapping m = assertInstanceOf(LookupMapping.class, mapped("Person ID"));
        assertEquals("PPL", m.getQueryIdentifier());
        assertEquals("Request ID", m.getValueField());
    }

    @Test
    void aReferenceMappingLooksUpTheRecordOfAnEarlierFormMapping(@TempDir Path dir) throws Exception {
        f = RemedyProjectFixture.open(dir);
        DataMappingDefinition people = f.addMapping("SRC:Incident", "TGT:People", "PPL");
        // The People mapping is keyed by record ID before the INC mapping exists; the reference
        // editor picks it by identity further down.
        Fx.run(() -> people.getKeyMapping().setKeyTypeValue(KeyMapping.KeyType.RecordID));
        // This replaces dmd and editor, so mapped() reads from the INC mapping.
        edit("SRC:Incident", "TGT:Incident", "INC");
        AbstractFormView view = newMapping("Person ID", "Reference");
        choose(field(view, "cboSourceField"), (app.form.FieldDef d) -> d.getName().equals("Owner"));
        choose(field(view, "cboKeyMapping"), (DataMappingDefinition d) -> d == people);
        Fx.run(() -> ((Button) field(view, "btnApply")).fire());
        ReferenceFieldMapping m = assertInstanceOf(ReferenceFieldMapping.class, mapped("Person ID"));
        assertEquals("Owner", m.getSourceField());
        assertEquals(people, m.getKeyMapping());
    }

    @Test
    void anIdListMappingMatchesSelectedFieldsOfTheReferencedTables(@TempDir Path dir) throws Exception {
        openServiceNow(dir);
        AbstractFormView view = newMapping("caller_id", "ID List");
        // The title puts three spaces between the field name and the mapping kind.
        assertEquals(List.of("caller_id   [ID List Mapping]", "Source List Field", "Source Reference [Table]", "Target Reference [Table]"),
                Fx.call(() -> List.of(((Label) field(view, "lblTitle")).getText(), ((Label) field(view, "lblSourceElement")).getText(),
                        ((Label) field(view, "lblSourceReferenceForm")).getText(), ((Label) field(view, "lblTargetReferenceForm")).getText())));
        assertVariableSharesTheSourceRow(view);
        choose(field(view, "cboSourceField"), (app.form.FieldDef d) -> d.getName().equals("caller_id"));
        Fx.run(() -> ((ComboBox<String>) field(view, "cboMappingType")).setValue("Use Selected Field Mappings"));
        choose(field(view, "cboMappingSource"), (app.form.FieldDef d) -> d.getName().equals("user_name"));
        choose(field(view, "cboMappingTarget"), (app.form.FieldDef d) -> d.getName().equals("user_name"));
        Fx.run(() -> ((Button) field(view, "btnAddMapping")).fire());
        Fx.run(() -> ((Button) field(view, "btnApply")).fire());
        IdListMapping m = assertInstanceOf(IdListMapping.class, mapped("caller_id"));
        assertEquals("caller_id", m.getSourceField());
        assertEquals(IdListMapping.MappingType.MTYPE_SELECTED_FIELDS, m.getMappingType());
        // The single pair added is joined as source>target.
        assertEquals("user_name>user_name", m.getFieldMappings().get(0).getSourceField() + ">" + m.getFieldMappings().get(0).getTargetField());
    }

    @Test
    void anIdReplacementMappingReplacesTheSysIdsOfEncodedQueries(@TempDir Path dir) throws Exception {
        openServiceNow(dir);
        AbstractFormView view = newMapping("short_description", "ID Replacement");
        assertEquals(List.of("short_description   [ID Replacement Mapping]", "Source Field"), Fx.call(() -> List.of(((Label) field(view, "lblTitle")).getText(),
                ((Label) field(view, "lblSourceElement")).getText())));
        assertVariableSharesTheSourceRow(view);
        choose(field(view, "cboSourceField"), (app.form.FieldDef d) -> d.getName().equals("short_description"));
        Fx.run(() -> ((javafx.scene.control.CheckBox) field(view, "chkIncludeEncodedQueryStrings")).setSelected(true));
        choose(field(view, "cboSourceTable"), (app.form.Form t) -> t.getName().equals("incident"));
        choose(field(view, "cboTargetTable"), (app.form.Form t) -> t.getName().equals("incident"));
        Fx.run(() -> ((Button) field(view, "btnApply")).fire());
        IdReplaceMapping m = assertInstanceOf(IdReplaceMapping.class, mapped("short_description"));
        assertEquals("short_description", m.getSourceField());
        assertEquals("incident", m.getSourceTable());
        assertEquals("incident", m.getTargetTable());
        assertTrue(m.isIncludeEncodedQueries());
    }

    @Test
    void theOptionsTabDescribesTheMigrationMethodChosen(@TempDir Path dir) throws Exception {
        openServiceNow(dir);
        AttachmentMigrationController options = field(editor, "optionsController");
        MappingOptionsController keys = field(editor, "keyMappingController");
        // The handler may run on the JavaFX thread, so the list must accept additions from another
        // thread.
        List<Throwable> thrown = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // An exception in a JavaFX event handler goes to the uncaught-exception handler instead of
        // failing Fx.run, so it is collected here.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        try {
            Fx.run(() -> ((ComboBox<String>) field(options, "cboMigrationMethod"))
                    .setValue(MigrationServer.getMethodLabel(MigrationServer.MigrationMethod.IMPORT_SET_WITH_FIELD_MAPPINGS)));
        } finally {
            // Restored in finally so that later tests keep the previous handler.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), thrown);
        // With no key mapping defined, sys IDs are not migrated, and the notes say every record is
        // inserted.
        assertEquals(List.of("NONE", "Notes: No Key Mappings ", "No Key mapping has been defined. All migrations will be INSERTS."),
                Fx.call(() -> List.of(((ComboBox<String>) field(options, "cboMigrateSysIDs")).getValue(),
                        ((Label) field(keys, "lblMethodTitle")).getText(), ((Label) field(keys, "lblMethodDescription")).getText())));
    }
}
