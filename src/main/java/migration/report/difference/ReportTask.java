/*
 * Compares each target/source form pair of a difference report definition on a worker thread and
 * feeds the rows to an observable list for display. The constructor takes a copy of the
 * definition's entries and its match type, and the Task's call loops over them with compare. Each
 * pair's rows are collected in a local list and handed to the FX thread with Platform.runLater, so
 * results and exception are only changed on the FX thread. The volatile cancelled flag is the one
 * state written from outside the worker, and it is only checked between pairs.
 */
package migration.report.difference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

import app.form.FieldDef;
import app.form.Form;
import app.report.diff.DifferenceReport;
import app.report.diff.FormMapping;
import mapping.Project;

/**
 * Runs a difference report definition in the background: for each of its target/source form pairs,
 * the target form of the project's target server is compared with the source form of its source server,
 * fields being matched by ID or by name. The differences found are appended to {@link #getResults()}
 * on the FX thread.
 *
 * The task's value becomes TRUE when all forms were compared, FALSE when it was cancelled or failed;
 * a failure is also published through {@link #exceptionProperty()}.
 */
public class ReportTask {

    /** The visible attributes of a field that are compared. */
    private static final String[] ATTRIBUTE_KEYS = {FieldDef.MAX_LENGTH_KEY, FieldDef.LENGTH_KEY, FieldDef.PRECISION_KEY,
        FieldDef.SCALE_KEY, FieldDef.UNIQUE_KEY, FieldDef.REFERENCE_KEY, FieldDef.MIN_KEY, FieldDef.MAX_KEY, FieldDef.DEFAULT_KEY};

    /**
     * Public so callers can watch the value and state directly; the running, progress and message
     * getters below only delegate to it.
     */
    public final Task<Boolean> task;

    private final Project project;
    private final List<FormMapping> entries;
    private final DifferenceReport.FieldMatchType matchType;
    private final ObservableList<Difference> results = FXCollections.observableArrayList();
    private final ReadOnlyObjectWrapper<Exception> exception = new ReadOnlyObjectWrapper<>();
    private final SimpleBooleanProperty started = new SimpleBooleanProperty(false);
    /**
     * Volatile because cancel sets it on the calling thread while the worker reads it in the loop
     * condition and after the loop.
     */
    private volatile boolean cancelled = false;

    public ReportTask(Project project, DifferenceReport definition) {
        this.project = project;
        // A copy, so a change to the definition's list during a run cannot change the size that
        // the loop bound and the progress total rely on.
        this.entries = new ArrayList<>(definition.getEntries());
        this.matchType = definition.matchTypeProperty().getValue();
        this.task = new Task<Boolean>() {
            @Override
            protected Boolean call() {
                int count = 0;
                try {
                    // Cancellation is seen only here, so a pair already being compared finishes
                    // and its rows are still published.
                    for (int i = 0; i < entries.size() && !cancelled; i++) {
                        FormMapping entry = entries.get(i);
                        updateMessage(String.format("Comparing %s [%s] (%d of %d)", entry.targetFormProperty().getValue(),
                                entry.sourceFormProperty().getValue(), i + 1, entries.size()));
                        // A new list per pair: the worker fills it before runLater, and after that
                        // only the FX thread reads it, so no list is written by one thread while
                        // another reads it.
                        List<Difference> found = new ArrayList<>();
                        compare(entry, found);
                        count += found.size();
                        Platform.runLater(() -> results.addAll(found));
                        // With 3 pairs, progress is 1/3, 2/3 and then 3/3, after each pair's rows
                        // have been queued.
                        updateProgress(i + 1, entries.size());
                    }
                } catch (Exception ex) {
                    // Rows of the pairs before the failing one stay in results; the failing pair's
                    // partial list is dropped because its addAll is never queued.
                    Platform.runLater(() -> exception.set(ex));
                    updateMessage("Processing Failed");
                    return Boolean.FALSE;
                }

                updateMessage(cancelled ? "Processing Cancelled" : String.format("Processing Complete: %d differences", count));
                // A cancel that comes after the last pair still makes the value FALSE and the
                // message "Processing Cancelled".
                return !cancelled;
            }
        };
    }

    public ReadOnlyBooleanProperty runningProperty() {
        return task.runningProperty();
    }

    public ReadOnlyDoubleProperty progressProperty() {
        return task.progressProperty();
    }

    public ReadOnlyStringProperty messageProperty() {
        return task.messageProperty();
    }

    public ReadOnlyObjectProperty<Exception> exceptionProperty() {
        return exception.getReadOnlyProperty();
    }

    public BooleanProperty startedFlag() {
        return started;
    }

    public ObservableList<Difference> getResults() {
        return results;
    }

    /**
     * Starts the comparison on a background thread.
     */
    public void start() {
        started.set(true);
        Thread th = new Thread(task, "Difference Report");
        // A daemon thread, so a report that is still running does not keep the JVM alive when the
        // application exits.
        th.setDaemon(true);
        th.start();
    }

    /**
     * Asks the comparison to stop after the current form; the task's value then becomes FALSE.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Compares the target and source forms of one entry of the definition and adds the differences found.
     */
    void compare(FormMapping entry, List<Difference> found) throws Exception {
        String tgtName = entry.targetFormProperty().getValue();
        String srcName = entry.sourceFormProperty().getValue();
        Form tgtForm = project.getTargetSession().getForm(tgtName);
        Form srcForm = project.getSourceSession().getForm(srcName);

        // When either form is missing, only the missing form is reported, and no fields are
        // compared. The row is related to whichever form exists, so if both are missing, both rows
        // have null for both forms.
        if (tgtForm == null || srcForm == null) {
            if (tgtForm == null) {
                add(found, new Difference(Difference.TARGET, Difference.MISSING_FORM, tgtName, null, srcName), null, srcForm, null);
            }
            if (srcForm == null) {
                add(found, new Difference(Difference.SOURCE, Difference.MISSING_FORM, srcName, tgtName, null), tgtForm, null, null);
            }
            return;
        }

        boolean byName = matchType == DifferenceReport.FieldMatchType.MATCH_NAME;
        // matched by name, the field IDs are compared where both servers have them
        boolean compareIds = byName && project.getSourceServer().isIdSupported() && project.getTargetServer().isIdSupported();
        // Both maps are keyed the same way, by name or by ID, so the lookup below pairs fields by
        // the chosen match type.
        Map<String, FieldDef> tgtFields = byName ? tgtForm.getFieldMapByName() : tgtForm.getFieldMapById();
        Map<String, FieldDef> srcFields = byName ? srcForm.getFieldMapByName() : srcForm.getFieldMapById();

        for (Map.Entry<String, FieldDef> tgtEntry : tgtFields.entrySet()) {
            FieldDef tgtFld = tgtEntry.getValue();
            FieldDef srcFld = srcFields.get(tgtEntry.getKey());

            if (srcFld == null) {
                // The entry's three flags control which kinds of rows are produced: fields missing
                // on the source, attribute differences, and fields missing on the target.
                if (entry.incMissingSrcProperty().get()) {
                    add(found, new Difference(Difference.SOURCE, Difference.MISSING_FIELD, describe(tgtForm, tgtFld), tgtFld.getName(), null),
                            tgtForm, srcForm, tgtFld);
                }
            } else if (entry.incFieldDiffProperty().get()) {
                String location = describe(tgtForm, tgtFld);
                if (compareIds) {
                    String tgtId = tgtFld.getLabel();
                    String srcId = srcFld.getLabel();
                    // The ID row is only produced when both sides have a non-empty value, so a
                    // field without an ID on one server is not reported as an ID difference.
                    if (tgtId != null && !tgtId.isEmpty() && srcId != null && !srcId.isEmpty()) {
                        compareValue(found, "Field ID", location, tgtId, srcId, tgtForm, srcForm, tgtFld);
                    }
                } else if (!byName) {
                    compareValue(found, "Field Name", location, tgtFld.getName(), srcFld.getName(), tgtForm, srcForm, tgtFld);
                }
                compareValue(found, "Field Type", location, tgtFld.getCatalogName(), srcFld.getCatalogName(), tgtForm, srcForm, tgtFld);
                compareValue(found, "Mandatory", location, tgtFld.isSystem() ? "Yes" : "No", srcFld.isSystem() ? "Yes" : "No",
                        tgtForm, srcForm, tgtFld);
                for (String key : ATTRIBUTE_KEYS) {
                    compareValue(found, key, location, tgtFld.getAttribute(key, false), srcFld.getAttribute(key, false),
                            tgtForm, srcForm, tgtFld);
                }
            }
        }

        if (entry.incMissingTgtProperty().get()) {
            // A second pass over the source fields: keys absent from the target become rows whose
            // related field is the source field.
            for (Map.Entry<String, FieldDef> srcEntry : srcFields.entrySet()) {
                if (!tgtFields.containsKey(srcEntry.getKey())) {
                    FieldDef srcFld = srcEntry.getValue();
                    add(found, new Difference(Difference.TARGET, Difference.MISSING_FIELD, describe(srcForm, srcFld), null, srcFld.getName()),
                            tgtForm, srcForm, srcFld);
                }
            }
        }
    }

    private void compareValue(List<Difference> found, String type, String location, String tgtValue, String srcValue,
                              Form tgtForm, Form srcForm, FieldDef tgtFld) {
        // Objects.equals treats two nulls as equal, but null against "" counts as a difference, so
        // an attribute that is set to an empty value on only one side is reported.
        if (!Objects.equals(tgtValue, srcValue)) {
            add(found, new Difference(Difference.TARGET, type, location, tgtValue, srcValue), tgtForm, srcForm, tgtFld);
        }
    }

    private void add(List<Difference> found, Difference diff, Form tgtForm, Form srcForm, FieldDef fld) {
        diff.setRelated(tgtForm, srcForm, fld);
        found.add(diff);
    }

    /**
     * @return "form : field", with the field ID in brackets when the server has one
     */
    private static String describe(Form form, FieldDef fld) {
        String id = fld.getLabel();
        // Form "HPD:Help Desk", field "Status" and ID "7" give "HPD:Help Desk : Status [7]". A
        // null or empty ID drops the bracket part.
        return String.format("%s : %s%s", form.getName(), fld.getName(), id == null || id.isEmpty() ? "" : " [" + id + "]");
    }
}
