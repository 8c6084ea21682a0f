/*
 * Drives the difference report window end to end on a project whose two Remedy servers are
 * described by files in a temporary folder. The FXML is loaded and shown on the FX thread, buttons
 * are pressed by id, and the tables are read back as strings. The helpers node, fx and fire reach
 * controls on the FX thread, waitFor polls a condition there, and window finds a dialog that a
 * handler opened. The project, root and controller fields are set per test by createProject and
 * open, so open must follow createProject, and close releases them. Private controller members are
 * reached by reflection through field and call.
 */
package UI.difference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import UI.MainController;
import UI.mapping.FieldMappingView;
import app.form.Form;
import app.report.diff.DifferenceReport;
import app.report.diff.FormMapping;
import diagnostics.CsvReader;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
import mapping.ConnectParameters;
import mapping.DataMappingDefinition;
import mapping.Project;
import mapping.ProjectModel;
import mapping.RemedyConnection;
import migration.report.difference.Difference;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import testutil.Fx;

/**
 * The difference report (Report › Difference Report) as MainController.showDifferenceReport opens it, on a project
 * whose source and target are Remedy servers of the AR stand-in. The form PB:Asset differs between them in the name
 * of field 536870913 (Serial on the source, Serial Number on the target) and the type of field 536870914 (Cost:
 * INTEGER on the source, REAL on the target).
 */
public class DifferenceReportTest {

    /**
     * Both servers define this form; its fields 536870913 and 536870914 are the only ones whose
     * definitions differ between the servers.
     */
    public static final String FORM = "PB:Asset";

    @TempDir
    Path dir;

    private Project project;
    private Parent root;
    private DifferenceReportController controller;
    private Stage stage;

    /**
     * Writes one server's folder: a user file for the Demo login and two form definitions, one
     * line per field as id=name|type|option|. Only the name of field 536870913 and the type of
     * Cost vary with the arguments. PB:Other is written identically for both servers, so comparing
     * it yields no difference.
     */
    private static void writeServer(Path data, String server, String serial, String costType) throws Exception {
        Path folder = Files.createDirectories(data.resolve(server));
        Files.writeString(folder.resolve("users.properties"), "Demo=pw\n");
        Files.writeString(folder.resolve("asset.fields"), "formName=" + FORM + "\nformType=Regular\n"
                + "8=Short Description|CHAR|REQUIRED|\n536870913=" + serial + "|CHAR|OPTIONAL|\n536870914=Cost|" + costType + "|OPTIONAL|\n");
        Files.writeString(folder.resolve("other.fields"), "formName=PB:Other\nformType=Regular\n8=Short Description|CHAR|REQUIRED|\n");
    }

    /**
     * The user and password here match the users.properties that writeServer writes, whichever
     * server name is given.
     */
    private static RemedyConnection remedy(Project project, ConnectParameters.ConnectionRole role, String server) throws Exception {
        RemedyConnection c = new RemedyConnection(project, role, false);
        c.setServerName(server);
        c.setAuthentication("Demo", "pw", true);
        c.setPort(0);
        return c;
    }

    /**
     * A project with one form mapping of PB:Asset, its source and target connected as the program connects them
     * (also used by ReportTaskTest).
     */
    public static Project connectedProject(Path dir) throws Exception {
        // Both servers live under dir/ar, and the system property naming that folder is set before
        // connectSource and connectTarget run further down.
        Path data = dir.resolve("ar");
        writeServer(data, "arsrc", "Serial", "INTEGER");
        writeServer(data, "artgt", "Serial Number", "REAL");
        System.setProperty("pb.ar.data", data.toString());
        ProjectModel pd = new ProjectModel("DiffProject", dir.toString(), null, null);
        Project project = new Project(pd);
        // The model is tied to the project before the two connections, which are built with the
        // project, are attached to it.
        pd.setProjectFiles(project);
        pd.setSource(remedy(project, ConnectParameters.ConnectionRole.SOURCE, "arsrc"));
        pd.setTarget(remedy(project, ConnectParameters.ConnectionRole.TARGET, "artgt"));
        project.connectSource(true);
        project.connectTarget(true);
        // The mapping pairs PB:Asset with itself, so the report later lists it as "PB:Asset <-
        // PB:Asset".
        pd.addMapping(new DataMappingDefinition(project, FORM, FORM, "Assets"), -1);
        return project;
    }

    private void createProject() throws Exception {
        project = connectedProject(dir);
    }

    /** Opens the report as MainController.showDifferenceReport does. */
    private void open() throws Exception {
        // The FXML is loaded and the stage shown on the FX thread; a checked exception is wrapped
        // as unchecked so that the lambda compiles and the failure still reaches the test.
        Fx.run(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(MainController.class.getResource("reports/difference/DifferenceReport.fxml"));
                root = loader.load();
                controller = loader.getController();
                controller.setProject(project);
                stage = new Stage();
                stage.setScene(new Scene(root));
                stage.show();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
    }

    @AfterEach
    void close() throws Exception {
        // Every open Stage is closed, including dialogs left open by a failed test. The windows
        // are collected into a list first, because closing one changes Window.getWindows while it
        // is being streamed.
        Fx.run(() -> Window.getWindows().stream().filter(w -> w instanceof Stage).map(w -> (Stage) w)
                .collect(Collectors.toList()).forEach(Stage::close));
        // The project is null when a test failed before createProject ran.
        if (project != null) {
            project.disconnect();
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T node(String id) throws Exception {
        // The cast is unchecked, so a wrong type parameter fails only where the caller uses the
        // result.
        return fx(() -> (T) root.lookup("#" + id));
    }

    /** Runs the code on the FX thread, also when called there (from a waitFor condition). */
    private static <T> T fx(Callable<T> code) throws Exception {
        // Runs the code inline when already on the FX thread instead of handing it to Fx.call,
        // because waitFor evaluates its conditions through Fx.call and those conditions call node
        // and results.
        return Platform.isFxApplicationThread() ? code.call() : Fx.call(code);
    }

    private void fire(String id) throws Exception {
        Fx.run(() -> ((Button) root.lookup("#" + id)).fire());
    }

    private List<String> entries() throws Exception {
        TableView<FormMapping> tbl = node("tblForms");
        // Each row renders as "target <- source" in table order, for example "PB:Asset <-
        // PB:Other" for the second mapping of the first test.
        return fx(() -> tbl.getItems().stream().map(m -> m.targetFormProperty().get() + " <- " + m.sourceFormProperty().get())
                .collect(Collectors.toList()));
    }

    /** The rows of the results table, as "server|type|target value|source value". */
    private List<String> results() throws Exception {
        TableView<Difference> tbl = node("tblResults");
        return fx(() -> rows(tbl.getItems()));
    }

    /**
     * Rows are sorted so that the assertions do not depend on the order the report produced them.
     * A missing value prints as "null" through String.valueOf, as in "SOURCE|Missing Field|Serial
     * Number|null".
     */
    private static List<String> rows(List<Difference> list) {
        return list.stream().map(d -> String.join("|", d.serverProperty().get(), d.typeProperty().get(),
                String.valueOf(d.targetValueProperty().get()), String.valueOf(d.sourceValueProperty().get()))).sorted()
                .collect(Collectors.toList());
    }

    /**
     * Polls up to 200 times at 50 ms, about ten seconds, then evaluates the condition once more,
     * so a timeout fails with "timed out" rather than passing unnoticed.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !Fx.call(condition); i++) {
            Thread.sleep(50);
        }
        assertTrue(Fx.call(condition), "timed out");
    }

    /** Waits for a window opened by a handler (showAndWait), by title. */
    private static Stage window(String title) throws Exception {
        // Matches only showing stages with exactly this title, and yields null while none is open.
        Callable<Stage> find = () -> Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing()
                && title.equals(((Stage) w).getTitle())).map(w -> (Stage) w).findFirst().orElse(null);
        waitFor(() -> find.call() != null);
        return Fx.call(find);
    }

    /** Runs the report and waits until it is done. */
    private void execute() throws Exception {
        fire("btnExecute");
        Label progress = node("lblProgress");
        // The run counts as finished only when the label reads Processing Complete and Cancel is
        // disabled again, not as soon as the label changes.
        waitFor(() -> progress.getText() != null && progress.getText().startsWith("Processing Complete")
                && ((Button) root.lookup("#btnCancel")).isDisabled());
    }

    private void addAllFromProject() throws Exception {
        fire("btnAddAllFromProject");
    }

    @Test
    void formsAreAddedFromTheProjectAndBySearch() throws Exception {
        createProject();
        // The second mapping's source form PB:Other differs from its target PB:Asset, which is
        // what makes Add All From Project open the form name dialog.
        project.getSettings().addMapping(new DataMappingDefinition(project, "PB:Other", FORM, "Other"), -1);
        open();

        // one mapping has a source form of another name: the dialog asks which source to compare with
        Fx.later(() -> ((Button) root.lookup("#btnAddAllFromProject")).fire());
        // Fx.later returned without waiting for the handler, so the modal dialog it opens is found
        // here by its title while it is shown.
        Stage option = window("Different Form Names Detected");
        // Choosing MAPPED_SOURCE keeps PB:Other as the second entry's source, giving "PB:Asset <-
        // PB:Other" below.
        Fx.run(() -> ((RadioButton) option.getScene().lookup("#MAPPED_SOURCE")).setSelected(true));
        Fx.run(() -> ((Button) option.getScene().lookup("#btnOK")).fire());
        waitFor(() -> entries().size() == 2);
        assertEquals(List.of(FORM + " <- " + FORM, FORM + " <- PB:Other"), entries());

        // New Definition asks whether to save changes; answering NO discards both entries and
        // leaves the list empty.
        Fx.later(() -> ((Button) root.lookup("#btnNewDefinition")).fire());
        assertTrue(Fx.answer(ButtonType.NO).contains("save changes"));
        assertEquals(List.of(), entries());

        // Add Target Form(s): search the target server's forms and pick one
        Fx.later(() -> ((Button) root.lookup("#btnAddTargetForm")).fire());
        Stage search = window("Select Target Form(s) to Add");
        TableView<Form> forms = Fx.call(() -> (TableView<Form>) search.getScene().lookup("#tblItems"));
        // Each server holds two forms, so the search list is complete once it shows two items.
        waitFor(() -> forms.getItems().size() == 2);
        Fx.run(() -> {
            ((TextField) search.getScene().lookup("#txtFilter")).setText("other");
        });
        // The form is selected by name rather than by row, so the pick does not depend on the
        // order that filtering leaves.
        Fx.run(() -> forms.getItems().stream().filter(f -> f.getName().equals("PB:Other")).findFirst()
                .ifPresent(f -> forms.getSelectionModel().select(f)));
        // The dialog's OK button is found among the .button nodes by its text rather than by an
        // id.
        Fx.run(() -> search.getScene().getRoot().lookupAll(".button").stream().map(n -> (Button) n)
                .filter(b -> b.getText().equals("OK")).findFirst().get().fire());
        // The picked target form is added with a source form of the same name, hence "PB:Other <-
        // PB:Other".
        waitFor(() -> entries().size() == 1);
        assertEquals(List.of("PB:Other <- PB:Other"), entries());
    }

    @Test
    void runComparesTheFieldsByIdAndByName() throws Exception {
        createProject();
        open();
        addAllFromProject();
        execute();
        // Matching by id pairs fields 536870913 and 536870914 across the servers, so only the
        // renamed field and the retyped Cost differ. Both rows are reported under TARGET, with the
        // target value before the source value.
        assertEquals(List.of("TARGET|Field Name|Serial Number|Serial", "TARGET|Field Type|REAL|INTEGER"), results());
        Label progress = node("lblProgress");
        assertTrue(Fx.call(() -> progress.isVisible() && ((Node) node("pbarProgress")).isVisible()), "the progress is shown");

        // Matching by name leaves Serial and Serial Number unpaired, so each shows as a Missing
        // Field against the other server, while Cost still pairs and keeps its type difference:
        // three rows in all.
        Fx.run(() -> ((RadioButton) root.lookup("#optMatchName")).setSelected(true));
        Fx.later(() -> ((Button) root.lookup("#btnExecute")).fire());
        Fx.answer(ButtonType.OK);   // existing results will be cleared
        // The wait checks both the new row count and the completed label, because the earlier two
        // rows are cleared first.
        waitFor(() -> results().size() == 3 && progress.getText().startsWith("Processing Complete"));
        assertEquals(List.of("SOURCE|Missing Field|Serial Number|null", "TARGET|Field Type|REAL|INTEGER",
                "TARGET|Missing Field|null|Serial"), results());
    }

    @Test
    void filterShowsOnlyTheMatchingDifferences() throws Exception {
        createProject();
        open();
        addAllFromProject();
        execute();

        Fx.later(() -> ((Button) root.lookup("#btnFilter")).fire());
        Stage filter = window("Difference Report Filter");
        Fx.run(() -> {
            ((CheckBox) filter.getScene().lookup("#chkType")).setSelected(true);
            ((ComboBox<String>) filter.getScene().lookup("#cboTypeOperator")).setValue("contains");
            ((TextField) filter.getScene().lookup("#txtTypeFilter")).setText("type");
            ((Button) filter.getScene().lookup("#btnApply")).fire();
        });
        waitFor(() -> results().size() == 1);
        assertEquals(List.of("TARGET|Field Type|REAL|INTEGER"), results());

        // the filters add up: a Server filter removes the last row
        Fx.later(() -> ((Button) root.lookup("#btnFilter")).fire());
        Stage server = window("Difference Report Filter");
        Fx.run(() -> {
            ((CheckBox) server.getScene().lookup("#chkServer")).setSelected(true);
            ((RadioButton) server.getScene().lookup("#optSource")).setSelected(true);
            ((Button) server.getScene().lookup("#btnApply")).fire();
        });
        waitFor(() -> results().isEmpty());

        // Close keeps the filters
        Fx.later(() -> ((Button) root.lookup("#btnFilter")).fire());
        Stage closed = window("Difference Report Filter");
        Fx.run(() -> ((Button) closed.getScene().lookup("#btnClose")).fire());
        assertTrue(Fx.closed(closed));
        assertEquals(List.of(), results());

        // Clear shows all the results again
        Fx.later(() -> ((Button) root.lookup("#btnFilter")).fire());
        Stage again = window("Difference Report Filter");
        Fx.run(() -> ((Button) again.getScene().lookup("#btnClear")).fire());
        waitFor(() -> results().size() == 2);
    }

    @Test
    void definitionAndResultsAreSavedAndLoadedBack() throws Exception {
        createProject();
        open();
        addAllFromProject();
        Fx.run(() -> ((RadioButton) root.lookup("#optMatchName")).setSelected(true));
        execute();
        List<String> found = results();
        assertEquals(3, found.size());

        // the definition as the Save button writes it (the file chooser cannot run headless)
        DifferenceReport definition = field(controller, "reportDefinition");
        // The definition is serialised into an empty DOM document and written to XML with a
        // default transformer.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        definition.save(doc);
        Path xml = dir.resolve("definition.xml");
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml.toFile()));
        // the results as the Save Results button writes them
        Path csv = dir.resolve("results.csv");
        // This is the controller's own results list, the one its table shows.
        ObservableList<Difference> saved = field(controller, "results");
        CsvReader report = new CsvReader(csv.toString(), false, false);
        // Columns in order: server, type, location, target value, source value, related target
        // form, related source form and related field name. A missing related field is written as
        // null.
        report.writeRow(new String[] {"Server", "Type", "Location Description", "Target Value", "Source Value", "Related Target Form", "Related Source Form", "Related Field"});
        for (Difference row : saved) {
            report.writeRow(new String[] {row.serverProperty().getValue(), row.typeProperty().getValue(), row.locationProperty().getValue(),
                row.targetValueProperty().getValue(), row.sourceValueProperty().getValue(), row.getRelatedTargetForm(),
                row.getRelatedSourceForm(), row.getRelatedField() == null ? null : row.getRelatedField().getName()});
        }
        report.close();

        // a new report tab reads them back
        close();
        // close disconnected the project, so both sides are connected again before the report is
        // reopened.
        project.connectSource(true);
        project.connectTarget(true);
        open();
        // readDefinition is invoked reflectively on the FX thread with the XML path. It must
        // restore both the single entry and the match-by-name option checked below.
        call(controller, "readDefinition", new Class<?>[] {String.class}, xml.toString());
        assertEquals(List.of(FORM + " <- " + FORM), entries());
        assertTrue(Fx.call(() -> ((RadioButton) root.lookup("#optMatchName")).isSelected()));

        // Load Results, after the file chooser; the load is held until the tab shows it (a file of some size)
        Label progress = node("lblProgress");
        DataMappingDefinition dmd = project.getSettings().getFormMappings().get(0);
        // The flag is set true before the listener is attached, so the listener reacts only to a
        // later change. It then blocks until the label reads Loading Results..., checking that the
        // progress shows during the load.
        dmd.differencesLoadedProperty().setValue(true);
        dmd.differencesLoadedProperty().addListener((o, was, is) -> {
            try {
                waitFor(() -> "Loading Results...".equals(progress.getText()));
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        ObservableList<Difference> loaded = field(controller, "results");
        // the list is the results table's: it changes on the FX thread only
        java.util.concurrent.atomic.AtomicBoolean offFxThread = new java.util.concurrent.atomic.AtomicBoolean();
        // compareAndSet from false lets only a change made off the FX thread switch the flag to
        // true, and once true it stays true. So the flag records whether any change to the list
        // was made off the FX thread.
        loaded.addListener((javafx.collections.ListChangeListener<Difference>) c -> offFxThread.compareAndSet(false, !Platform.isFxApplicationThread()));
        // The list passed in is the one the table shows, so loaded rows land straight in the
        // results table.
        call(controller, "loadResultsInBackground", new Class<?>[] {ObservableList.class, boolean.class, String.class}, loaded, false, csv.toString());
        // Load Results being enabled again marks the end of the background load.
        waitFor(() -> "Processing Complete".equals(progress.getText()) && !((Button) root.lookup("#btnLoadResults")).isDisabled());
        // results() sorts its rows, so the loaded rows must equal the saved ones whatever order
        // the file kept.
        assertEquals(found, results());
        assertFalse(offFxThread.get(), "a row was added off the FX thread");
        Form srcForm = project.getSourceSession().getForm(FORM);
        Form tgtForm = project.getTargetSession().getForm(FORM);
        for (Difference d : loaded) {
            boolean onSource = d.serverProperty().get().equals("TARGET") && d.typeProperty().get().equals("Missing Field");
            Form form = onSource ? srcForm : tgtForm;
            // Loaded rows must point at the live Field objects again. A TARGET Missing Field row
            // belongs to Serial on the source form, a Field Type row to Cost and any other row to
            // Serial Number, both on the target form. assertSame checks identity, not an equal
            // copy.
            assertSame(form.getField(onSource ? "Serial" : d.typeProperty().get().equals("Field Type") ? "Cost" : "Serial Number"),
                    d.getField(), d.typeProperty().get());
            assertTrue(d.appliesTo(tgtForm, srcForm));
        }
    }

    @Test
    void differencesAreShownInTheProjectAndClearedAgain() throws Exception {
        createProject();
        open();
        addAllFromProject();
        // With View in Project unticked before the run, the mapping receives no differences.
        Fx.run(() -> ((CheckBox) root.lookup("#chkViewInProject")).setSelected(false));
        execute();
        DataMappingDefinition dmd = project.getSettings().getFormMappings().get(0);
        assertFalse(dmd.hasDifferences());

        // Ticking the box after the run pushes the two id-matched differences onto the mapping and
        // shows a notice, which is answered OK.
        Fx.later(() -> ((CheckBox) root.lookup("#chkViewInProject")).setSelected(true));
        String notice = Fx.answer(ButtonType.OK);
        assertTrue(notice.contains("(!) icon"), notice);
        assertTrue(dmd.hasDifferences());
        assertEquals(2, project.getDifferenceCount());
        Form tgtForm = project.getTargetSession().getForm(FORM);
        // Both differences refer to target fields; sorted by name they are Cost, then Serial
        // Number.
        assertEquals(List.of(tgtForm.getField("Cost"), tgtForm.getField("Serial Number")), dmd.getDifferences().stream()
                .map(Difference::getField).sorted((a, b) -> a.getName().compareTo(b.getName())).collect(Collectors.toList()));

        // the field list of the form mapping (as DmdEditorController.loadMappings builds it) flags the two fields
        FieldMappingView fields = new FieldMappingView(project, dmd);
        // The field list built from the mapping flags exactly the two fields that carry
        // differences.
        assertEquals(List.of("Cost", "Serial Number"), fields.getEntries().stream().filter(r -> r.differenceFlagProperty().get())
                .map(FieldMappingView.FieldRow::getName).sorted().collect(Collectors.toList()));

        // the difference icon of the form mapping opens the popup with its differences
        Fx.run(() -> {
            try {
                DifferencesDialog.show("Differences", dmd.getDifferences());
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        // The popup is identified as the showing window whose scene contains tblDifference.
        TableView<Difference> popup = Fx.call(() -> (TableView<Difference>) Window.getWindows().stream().filter(Window::isShowing)
                .map(w -> w.getScene().lookup("#tblDifference")).filter(n -> n != null).findFirst().get());
        assertEquals(2, Fx.call(() -> popup.getItems().size()));

        // Unticking the box removes the differences from the project again and brings the
        // project's difference count back to zero.
        Fx.later(() -> ((CheckBox) root.lookup("#chkViewInProject")).setSelected(false));
        assertTrue(Fx.answer(ButtonType.OK).contains("no longer visible"));
        assertFalse(dmd.hasDifferences());
        assertEquals(0, project.getDifferenceCount());
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object target, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses. The read
        // itself happens on the FX thread.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return Fx.call(() -> (T) f.get(target));
    }

    private static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod needs the exact parameter types, for example boolean.class rather than
        // Boolean.class. The invocation runs on the FX thread and its return value is passed back.
        Method m = target.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return Fx.call(() -> m.invoke(target, args));
    }
}
