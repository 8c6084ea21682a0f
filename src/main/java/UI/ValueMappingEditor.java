/*
 * Drives a JavaFX form that edits one value mapping: the pairs that turn a source value into a
 * target value for a single target field or variable, plus the source's kind (source field or
 * temporary variable), a no-match action and a default value. open() loads a FieldMapping into the
 * controls and copies its pairs into the working map valueMappings. It also starts background
 * loading of the source field list and target value list, and builds a ValueMapper table over that
 * map. Add, update and remove actions change only the working map. canApply alone writes the form
 * back into the mapping, notifies its observers and applies it to the session. Status listeners
 * from the background-loading combo boxes drive the loading indicator and the pending combo
 * values. Once both value lists have finished, they also prompt to drop invalid pairs and reset
 * the table. The ignoreSelection flag stops the table-selection handler from reacting while the
 * editor changes the map or selection itself.
 */
package UI;

import Controls.BackgroundLoadAutoCompleteComboBox;
import Controls.ShortcutFriendlyTextField;
import Controls.SourceFieldComboBox;
import Controls.SourceFieldValueComboBox;
import Controls.TargetFieldValueComboBox;

import UI.dialogs.Dialogs;
import UI.dialogs.DialogHelper;
import UI.mapping.ValueMapper;
import app.form.ChoiceOption;
import app.form.FieldDef;
import app.util.AppConstants;
import mapping.ChangeEvent;
import mapping.ConnectionSource;
import mapping.FieldMapping;
import mapping.MappingDefinition;
import mapping.Project;
import mapping.ProjectVariables;
import mapping.ValueMapping;
import mapping.ValueMapping2;

import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

/**
 * project, session, stage and dirty are used here but not declared in this class, so they come
 * from AbstractFormView. initialize runs once when the FXML is loaded, and open runs each time a
 * mapping is shown.
 */
public class ValueMappingEditor extends AbstractFormView implements Initializable {

    /**
     * The same text serves as a cboSourceType item, as the lblSource caption, and as the value
     * isTempVariableSource compares against, so changing it changes all three together.
     */
    public static final String SOURCE_FIELD_TYPE = "Source Field";
    public static final String TEMP_VARIABLE_TYPE = "Temporary Variable";

    @FXML
    private TableView<ValueMapper.ValueRow> tblValueMappings;
    @FXML
    private TableColumn<ValueMapper.ValueRow, String> colSourceValue;
    @FXML
    private TableColumn<ValueMapper.ValueRow, String> colTargetValue;
    @FXML
    private TableColumn<ValueMapper.ValueRow, String> colSourceLabel;
    @FXML
    private TableColumn<ValueMapper.ValueRow, String> colTargetLabel;
    @FXML
    private Label lblTitle;
    @FXML
    private Tab tabSource;
    @FXML
    private Label lblDefaultValue;
    @FXML
    private ShortcutFriendlyTextField txtDefaultValue;
    @FXML
    private Label lblSource;
    @FXML
    private SourceFieldComboBox cboSourceField;
    @FXML
    private Button btnSearchSourceField;
    @FXML
    private ComboBox<String> cboNoMatchAction;
    @FXML
    private Label lblNoMatchAction;
    @FXML
    private Tab tabValueEdit;
    @FXML
    private Button btnUpdateMapping;
    @FXML
    private Button btnSearchTargetValue;
    @FXML
    private TargetFieldValueComboBox cboTargetValue;
    @FXML
    private Label lblTargetValue;
    @FXML
    private CheckBox chkTargetFreeText;
    @FXML
    private CheckBox chkSourceFreeText;
    @FXML
    private Label lblSourceValue;
    @FXML
    private SourceFieldValueComboBox cboSourceValue;
    @FXML
    private Button btnSearchSourceValue;
    @FXML
    private ShortcutFriendlyTextField txtSourceValue;
    @FXML
    private ShortcutFriendlyTextField txtTargetValue;
    @FXML
    private Button btnRemoveMapping;
    @FXML
    private Tab tabOptions;
    @FXML
    private VBox paneTableFilter;
    @FXML
    private Label lblTableFilter;
    @FXML
    private RadioButton optTableFilterAll;
    @FXML
    private RadioButton optTableFilterUnmappedSource;
    @FXML
    private RadioButton optTableFilterMappedSource;
    @FXML
    private VBox paneShowTarget;
    @FXML
    private Label lblShowTarget;
    @FXML
    private RadioButton optShowTargetValue;
    @FXML
    private VBox paneShowSource;
    @FXML
    private Label lblShowSource;
    @FXML
    private RadioButton optShowSourceValue;
    @FXML
    private RadioButton optShowSourceLabel;
    @FXML
    private Button btnRevert;
    @FXML
    private Button btnValidate;
    @FXML
    private Button btnApply;
    @FXML
    private TabPane thProperties;
    @FXML
    private AnchorPane paneValueMappings;
    @FXML
    private AnchorPane paneMain;
    @FXML
    private Label lblLoading;
    @FXML
    private ProgressBar pBarLoading;
    @FXML
    private RadioButton optShowTargetLabel;
    @FXML
    private ToggleGroup grpDisplay;
    @FXML
    private ToggleGroup grpShowTarget;
    @FXML
    private ToggleGroup grpShowSource;
    @FXML
    private AnchorPane paneValueEditing;
    @FXML
    private Button btnAddMapping;

    ///////////////////////////////////////////////////////
    // Model
    ///////////////////////////////////////////////////////

    // used to track any current changes that haven't been applied so we can alert the user on selection or other type of change
    boolean mappingEdited;
    // indicates whether we should respond to selection in the grid
    boolean ignoreSelection = false;

    /**
     * Set in open: a field from the target session when the mapping targets a field, otherwise a
     * project variable looked up by the target name.
     */
    ConnectionSource targetField;
    /**
     * Rebuilt on every open; the previous instance is disposed first so it stops following model
     * changes.
     */
    ValueMapper valueTable;
    /**
     * Working copy keyed by source value; it holds the same ValueMapping2 objects as the mapping,
     * and the mapping's own list is replaced from it only in canApply.
     */
    ObservableMap<String, ValueMapping2> valueMappings;

    /**
     * Set by setSourceField from whichever source combo changed; while it is null the value-edit
     * tab and the Map Values button are disabled through bindings.
     */
    SimpleObjectProperty<ConnectionSource> sourceField = new SimpleObjectProperty<>();

    /**
     * The mapping being edited; this editor registers as its observer in open and unregisters
     * before switching to another.
     */
    private ValueMapping mapping;
    /**
     * Kept so open can detach the source value listener before clearing cboSourceValue; otherwise
     * clearing it would change the table selection.
     */
    private ChangeListener<ChoiceOption> sourceValueListener = null;
    /**
     * Sorted view over valueTable's rows, recreated in setupColumns for each new table.
     */
    private SortedList<ValueMapper.ValueRow> sortedMappings;

    @FXML
    private Button btnMapValues;
    @FXML
    private SplitPane paneHSplit;
    @FXML
    private ComboBox<String> cboSourceType;
    @FXML
    private ComboBox<ProjectVariables.Variable> cboTempVariable;

    ///////////////////////////////////////////////////////
    // End of Model
    ///////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////
    // Initialisation
    ///////////////////////////////////////////////////////
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The no-match actions come from ValueMapping; the txtDefaultValue binding below only
        // enables the default value when "Set Default" is chosen.
        cboNoMatchAction.setItems(FXCollections.observableArrayList(ValueMapping.listNoMatchActions()));
        cboSourceType.setItems(FXCollections.observableArrayList(SOURCE_FIELD_TYPE, TEMP_VARIABLE_TYPE));
        cboSourceType.setValue(SOURCE_FIELD_TYPE);

        // The target columns get cells that mark rows whose target matched and show {NULL} for
        // linked rows without a label; the source columns mark rows whose source matched.
        setTargetCellFactory(colTargetLabel);
        setTargetCellFactory(colTargetValue);
        setSourceCellFactory(colSourceLabel);
        setSourceCellFactory(colSourceValue);

        // Each free-text checkbox swaps between its combo plus search button and its plain text
        // field, so only one input per side is visible; the hidden one keeps its value.
        cboSourceValue.visibleProperty().bind(Bindings.not(chkSourceFreeText.selectedProperty()));
        btnSearchSourceValue.visibleProperty().bind(Bindings.not(chkSourceFreeText.selectedProperty()));
        txtSourceValue.visibleProperty().bind(chkSourceFreeText.selectedProperty());

        cboTargetValue.visibleProperty().bind(Bindings.not(chkTargetFreeText.selectedProperty()));
        btnSearchTargetValue.visibleProperty().bind(Bindings.not(chkTargetFreeText.selectedProperty()));
        txtTargetValue.visibleProperty().bind(chkTargetFreeText.selectedProperty());

        // The source field combo shows for any source type other than the temporary variable, and
        // the variable combo shows exactly when the field combo is hidden.
        cboSourceField.visibleProperty().bind(cboSourceType.valueProperty().isNotEqualTo(TEMP_VARIABLE_TYPE));
        cboTempVariable.visibleProperty().bind(Bindings.not(cboSourceField.visibleProperty()));

        btnSearchSourceField.visibleProperty().bind(cboSourceField.visibleProperty());

        // Each show-label/show-value radio button toggles the visibility of its table column;
        // updateViewOptions drives these selections according to whether the fields are editable.
        optShowSourceLabel.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                colSourceLabel.visibleProperty().set(newValue);
            }
        });

        optShowSourceValue.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                colSourceValue.visibleProperty().set(newValue);
            }
        });

        optShowTargetLabel.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                colTargetLabel.visibleProperty().set(newValue);
            }
        });

        optShowTargetValue.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                colTargetValue.visibleProperty().set(newValue);
            }
        });

        // Both source pickers are cleared on a type switch, so sourceFieldListener fires with null
        // and sourceField is emptied before the user picks from the other list.
        cboSourceType.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                cboSourceField.setValue(null);
                cboTempVariable.setValue(null);

                // newValue is never null here, because the combo is filled with the two constants
                // and set to one of them.
                if (newValue.equals(TEMP_VARIABLE_TYPE)) {
                    lblSource.setText(TEMP_VARIABLE_TYPE);
                } else {
                    lblSource.setText(SOURCE_FIELD_TYPE);
                }
            }
        });

        // The search button follows the field combo's disabled state, which the status listener
        // sets while the field list is loading.
        btnSearchSourceField.disableProperty().bind(cboSourceField.disableProperty());
        tabValueEdit.disableProperty().bind(Bindings.isNull(sourceField));
        btnMapValues.disableProperty().bind(tabValueEdit.disableProperty());
        // Add and Update stay disabled only while both the free-text source and the source combo
        // are empty. A value left in the hidden input still enables them, although getSourceKey
        // reads only the visible one.
        btnAddMapping.disableProperty().bind(txtSourceValue.textProperty().isEmpty().and(cboSourceValue.valueProperty().isNull()));
        btnUpdateMapping.disableProperty().bind(txtSourceValue.textProperty().isEmpty().and(cboSourceValue.valueProperty().isNull()));

        // Example: with the action "Set Default" the default value field is enabled; any other
        // action, or none, disables it and its label.
        txtDefaultValue.disableProperty().bind(Bindings.not(cboNoMatchAction.valueProperty().isEqualTo("Set Default")));
        lblDefaultValue.disableProperty().bind(txtDefaultValue.disableProperty());

        // These listeners are attached once here. open later removes and re-adds only the source
        // value listener.
        bindTableFilter();
        bindFieldListeners();
        bindSourceValueListener();
        bindTableSelection();
    }

    @Override
    public void open(Project newProject, MappingDefinition definition, FieldMapping fieldMapping) throws Exception {
        // Shortcuts are bound only when the project changes, so reopening in the same project, as
        // handleRevert does, does not bind them again.
        if (newProject != project) {
            project = newProject;
            bindShortcut(paneMain.getScene(), btnApply, paneValueMappings, KeyCode.A);
            bindShortcut(paneMain.getScene(), btnUpdateMapping, paneValueEditing, KeyCode.U);
            bindShortcut(paneMain.getScene(), btnAddMapping, paneValueEditing, KeyCode.PLUS);
            bindShortcut(paneMain.getScene(), btnRemoveMapping, paneValueMappings, KeyCode.MINUS);
        }

        // The source field list and variable list are reloaded when the definition changes, or
        // when the field list is still empty, for example after an earlier load produced no items.
        if (session != definition || cboSourceField.getItems().size() == 0) {
            session = definition;
            cboSourceField.loadFields(newProject, definition.getSourceForm(), createSourceListStatusListener());
            cboTempVariable.setItems(definition.getOwner().getVariables().getVariables());
        }

        if (valueTable != null) {
            // unbind from the table change events so a table won't be left listening to futures model changes.
            valueTable.dispose();
        }

        // unbind the source field listener
        if (sourceValueListener != null) {
            cboSourceValue.valueProperty().removeListener(sourceValueListener);
        }

        // Inputs are cleared after the source value listener is removed, so clearing
        // cboSourceValue does not clear the table selection through selectSourceValueRow.
        cboSourceValue.setValue(null);
        cboTargetValue.setValue(null);
        txtSourceValue.setText(null);
        txtTargetValue.setText(null);

        // stop listening to any previous mapping changes.
        if (mapping != null) {
            // Unregistering the previous mapping first keeps an earlier mapping from sending
            // change events into this editor.
            this.mapping.deleteObserver(this);
        }

        mapping = (ValueMapping) fieldMapping;

        // listen for changes to the mapping, so we can update any grid tables on exit
        mapping.addObserver(this);

        // The label is set here and again by the cboSourceType listener when the type actually
        // changes; setting it here covers the case where the type value stays the same.
        if (mapping.isTempVariableSource()) {
            lblSource.setText(TEMP_VARIABLE_TYPE);
        } else {
            lblSource.setText(SOURCE_FIELD_TYPE);
        }
        lblTitle.textProperty().setValue(String.format("%s   [Value Mapping]", mapping.getTargetField()));

        // Setting the type first fires the type listener, which clears both pickers; only then is
        // the proper picker filled, so that clearing does not wipe the restored source.
        if (mapping.isTempVariableSource()) {
            cboSourceType.setValue(TEMP_VARIABLE_TYPE);
            cboSourceField.setValue(null);
            cboTempVariable.setValue(definition.getOwner().getVariables().findVariable(mapping.getSourceField()));
        } else {
            cboSourceType.setValue(SOURCE_FIELD_TYPE);
            cboSourceField.selectField(mapping.getSourceField());
            cboTempVariable.setValue(null);
        }

        txtDefaultValue.textProperty().set(mapping.getDefaultValue());
        cboNoMatchAction.setValue(mapping.getNoMatchActionLabel());

        // reset the tree table selection
        tblValueMappings.getSelectionModel().clearSelection();
        // The inherited dirty flag is raised on every open.
        if (!dirty) {
            dirty = true;
        }

        // copy the value mappings to a new map so we can make temporary changes independent of the main value mappings
        valueMappings = FXCollections.observableHashMap();
        for (ValueMapping2 v : mapping.getValueMappings().values()) {
            valueMappings.put(v.getSourceValue(), v);
        }

        // Shows the value-edit tab when a source field is already selected, otherwise the source
        // tab so the user picks one first.
        thProperties.getSelectionModel().select(cboSourceField.getValue() != null ? tabValueEdit : tabSource);

        // Field targets load their value list in the background, and the target status listener
        // re-binds the source value listener once both lists are done. Variable targets have no
        // list to wait for, so the listener is bound at once.
        if (mapping.getTargetKind() == FieldMapping.TargetType.FIELD) {
            targetField = project.getTargetSession().findField(definition.getTargetForm(), fieldMapping.getTargetField());
            cboTargetValue.loadValues(project, session.getTargetForm(), fieldMapping.getTargetField(), createTargetListStatusListener());
        } else {
            targetField = definition.getOwner().getVariables().findVariable(fieldMapping.getTargetField());
            bindSourceValueListener();
        }
        // create the value table and initialise
        loadValueMappings(sourceField, valueMappings);

        // Cleared after loading, so populating the table does not count as a user edit in
        // isEditable.
        mappingEdited = false;

        // Depends on sourceField and targetField being current, so it runs after both are set.
        updateViewOptions();
        updateTargetFreeTextState();
    }

    private void bindTableFilter() {
        // filter for the table filter
        grpDisplay.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
                // Mode passed to the table: 0 shows all rows, 1 only mapped source rows, 2 only
                // unmapped ones. Example: choosing the "unmapped" option gives d = 2.
                int d = 0;
                if (optTableFilterMappedSource.isSelected()) {
                    d = 1;
                } else if (optTableFilterUnmappedSource.isSelected()) {
                    d = 2;
                }
                valueTable.setMode(d);
            }
        });
    }

    /**
     * One shared listener serves both pickers, because either one can supply sourceField.
     */
    private void bindFieldListeners() {
        cboSourceField.valueProperty().addListener(sourceFieldListener);
        cboTempVariable.valueProperty().addListener(sourceFieldListener);
    }

    private void bindSourceValueListener() {
        // A new listener object is created on each call, and the field keeps the latest one for
        // open to remove.
        sourceValueListener = new ChangeListener<ChoiceOption>() {
            @Override
            public void changed(ObservableValue<? extends ChoiceOption> observable, ChoiceOption oldValue, ChoiceOption newValue) {
                // when the user changes the source value, attempt to select it in the grid
                selectSourceValueRow(newValue);
            }
        };
        cboSourceValue.valueProperty().addListener(sourceValueListener);
    }

    private void bindTableSelection() {
        tblValueMappings.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ValueMapper.ValueRow>() {
            @Override
            public void changed(ObservableValue<? extends ValueMapper.ValueRow> observable, ValueMapper.ValueRow oldValue, ValueMapper.ValueRow newValue) {
                // Set while putMapping or handleUpdateValue change the map or selection
                // themselves, so those changes skip the confirm-and-load logic below.
                if (ignoreSelection) {
                    return;
                }
                if (newValue != null) {
                    // When the listener runs, the editor controls still hold the previous row's
                    // values, because applyMappingToEditor for the new row has not run yet.
                    if (oldValue != null) {
                        // check if the row has changed from the one loaded into the fields
                        String oldTgtVal = getCurrentTargetKey();
                        // The target key in the editor is compared with oldValue's source label,
                        // which is what applyMappingToEditor loaded into the target controls. A
                        // difference means the user edited the target without saving it.
                        if (getCurrentSourceKey() != null) {
                            // if the row has changed, then ask to confirm that the current values should be used to update the previous row
                            switch (confirmTargetChange(oldValue.getSourceValue(), oldTgtVal, oldValue.getSourceLabel())) {
                                // A confirm result of 1 is treated as consent; any other result
                                // drops the unsaved change.
                                case 1:
                                    // update the previous value
                                    handleUpdateValue(null);
                                    break;
                            }
                        } else // if the user previously selected the add new value option with an invlaid value, the value will be in the sourceField, 
                        // but it won't have saved the new mapping, so we need to remove the value from the sourceField by removing it from the valueMap list
                        if (sourceField.getValue() != null) {
                            // Reached when no source key is entered but a source is set; the old
                            // row's entry is removed from the working map with a warning.
                            removeInvalidMapping(oldValue);
                        }
                    }
                    // apply the changed selection 
                    applyMappingToEditor(newValue);
                } else {
                    // A cleared selection leaves the controls unchanged, because
                    // applyMappingToEditor ignores a null row.
                    applyMappingToEditor((ValueMapper.ValueRow) null);
                }
            }
        });
    }

    /**
     * Used for both the source field list and the source value list, so it checks the value lists
     * and not only the list that reported the change.
     */
    private ChangeListener<Number> createSourceListStatusListener() {
        ChangeListener<Number> cboSourceListStatusListener = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // The combo is disabled while its status is anything other than done or failed,
                // such as running, so the user cannot pick from a partly loaded list.
                cboSourceField.disableProperty().set(newValue.intValue() != BackgroundLoadAutoCompleteComboBox.STATUS_DONE && newValue.intValue()
                        != BackgroundLoadAutoCompleteComboBox.STATUS_FAILED);

                updateLoadingState();

                // A value set before the list finished loading is held as pending and applied only
                // once the items are there.
                if (cboSourceValue.isLoadComplete()) {
                    cboSourceValue.applyPendingValue();
                }

                // Checks run only after both value lists have loaded, because validating pairs
                // needs both the source and the target values.
                if (cboSourceValue.isLoadComplete() && cboTargetValue.isLoadComplete()) {
                    confirmRemoveInvalidMappings();
                    // notify the table that it needs to reset (for when the user hs changed the source list without closing the dialog)
                    valueTable.reset();
                    // re-bind to the source value list loading events
                    bindSourceValueListener();
                }
            }
        };
        return cboSourceListStatusListener;
    }

    /**
     * Same sequence as the source listener, but it enables or disables the target value combo and
     * applies its pending value.
     */
    private ChangeListener<Number> createTargetListStatusListener() {
        ChangeListener<Number> cboTgtValStatusListener = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                cboTargetValue.disableProperty().set(newValue.intValue() != BackgroundLoadAutoCompleteComboBox.STATUS_DONE && newValue.intValue()
                        != BackgroundLoadAutoCompleteComboBox.STATUS_FAILED);

                updateLoadingState();

                if (cboTargetValue.isLoadComplete()) {
                    cboTargetValue.applyPendingValue();
                }
                if (cboSourceValue.isLoadComplete() && cboTargetValue.isLoadComplete()) {
                    confirmRemoveInvalidMappings();
                    // notify the table that it needs to reset (for when the user hs changed the source list without closing the dialog)
                    valueTable.reset();
                    // re-bind to the source value list loading events
                    bindSourceValueListener();
                }
            }
        };
        return cboTgtValStatusListener;
    }

    /**
     * Three cases. A loaded target forces combo entry. An editable one allows both and starts in
     * free text only if some saved pair uses a value the target does not contain. Any other target
     * forces free text.
     */
    private void updateTargetFreeTextState() {
        // re-evaluate the target free text state
        if (targetField != null) {
            if (targetField.isLoaded()) {
                chkTargetFreeText.selectedProperty().set(false);
                chkTargetFreeText.disableProperty().set(true);
            } else if (targetField.isEditable()) {
                chkTargetFreeText.disableProperty().set(false);
                // if any of the value mappings aren't in the target field displayList, the free text checkbox should be marked by default.
                // what do we do to indicate that the "other" mappings are invalid?
                if (mapping.getValueMappings().values().stream().anyMatch(p -> !targetField.contains(p.getTargetValue()))) {
                    chkTargetFreeText.selectedProperty().set(true);
                } else {
                    chkTargetFreeText.selectedProperty().set(false);
                }
            } else {
                chkTargetFreeText.disableProperty().set(true);
                chkTargetFreeText.selectedProperty().set(true);
            }
        }
    }

    /**
     * Called from sourceValueListener; a null option clears the table selection.
     */
    private void selectSourceValueRow(ChoiceOption srcVal) {
        // find the matchng value from the source
        if (srcVal != null) {
            tblValueMappings.getSelectionModel().select(valueTable.findRowByTarget(srcVal));
        } else {
            tblValueMappings.getSelectionModel().clearSelection();
        }
    }

    /**
     * Used by putMapping after a put, so the newly stored pair becomes the selected row.
     */
    private void selectRowByValue(String srcVal) {
        // find the matching value from the source
        tblValueMappings.getSelectionModel().select(valueTable.findRowBySource(srcVal));
    }
    ///////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////

    private void applyMappingToEditor(ValueMapper.ValueRow row) {
        // A null row changes nothing, so clearing the selection keeps whatever is in the editor.
        if (row != null) {
            // find the matchng value from the source
            ConnectionSource src = sourceField.get();

            // Both options start null and stay null when the source is missing, the row has no
            // source value, or the lookup finds nothing.
            ChoiceOption srcVal = null;
            if (src != null && row.getSourceValue()
                    != null) {
                srcVal = src.findObject(row.getSourceValue());
            }

            // find the matchng value from the target
            ChoiceOption tgtVal = null;
            // Only a FieldDef target can look up an option, so a variable target always leaves
            // tgtVal null.
            if (targetField != null && row.getSourceLabel() != null && targetField instanceof FieldDef) {
                tgtVal = ((FieldDef) targetField).findObject(row.getSourceLabel());
            }
            // A matched row selects its option in the combo. An unmatched row uses free text only
            // when the source list is not loaded; with a loaded source both inputs are cleared.
            if (row.getMatched()) {
                // find the match in the list
                cboSourceValue.valueProperty().set(srcVal);
                txtSourceValue.textProperty().set(null);
                chkSourceFreeText.selectedProperty().set(false);
            } else {
                cboSourceValue.valueProperty().set(null);
                if (src != null && src.isLoaded()) {
                    txtSourceValue.textProperty().set(null);
                    chkSourceFreeText.selectedProperty().set(false);
                } else {
                    txtSourceValue.textProperty().set(row.getSourceValue());
                    // set the free text checkbox
                    chkSourceFreeText.selectedProperty().set(true);
                }
            }
            // A linked row loads its target into the combo if the target matched, otherwise into
            // the text field. An unlinked row clears both and picks the mode from whether the
            // target is editable.
            if (row.isLinked()) {
                chkTargetFreeText.selectedProperty().set(!row.getTargetMatched());
                if (row.getTargetMatched()) {
                    cboTargetValue.valueProperty().set(tgtVal);
                    txtTargetValue.textProperty().set(null);
                } else {
                    cboTargetValue.valueProperty().set(null);
                    txtTargetValue.textProperty().set(row.getSourceLabel());
                }
            } else {
                cboTargetValue.valueProperty().set(null);
                txtTargetValue.textProperty().set(null);
                // there is no linked value, check if we can use the combo for the target
                if (targetField != null && targetField.isEditable()) {
                    chkTargetFreeText.selectedProperty().set(false);
                } else {
                    chkTargetFreeText.selectedProperty().set(true);
                }
            }
        }
    }

    @Override
    public boolean canApply() {
        // apply the modified value mappings to the field mapping
        if (isTempVariableSource()) {
            // A temporary variable source is stored by its identifier with the flag set to true; a
            // field source is stored by the combo's text with the flag false.
            this.mapping.setSourceField(getTempVariableName(), true);
        } else {
            this.mapping.setSourceField(getSourceFieldText(cboSourceField), false);
        }
        this.mapping.setDefaultValue(txtDefaultValue.getText());
        this.mapping.parseNoMatchAction(cboNoMatchAction.getValue());

        // The mapping's pairs are replaced as a whole with the working map's entries, so pairs
        // removed in the editor also disappear from the mapping.
        this.mapping.clearMappings();
        for (ValueMapping2 m : valueMappings.values()) {
            this.mapping.addMapping(m);
        }

        // notify the main view and the field grid that the mapping value list has changed
        this.mapping.notifyObservers(new ChangeEvent(this.mapping, ChangeEvent.ChangeKind.UPDATE));

        // apply the selected field to the session source fields
        session.applyMapping(this.mapping);

        // Returns true whenever it completes; a failure propagates as an exception to the caller,
        // such as handleApply.
        mappingEdited = false;

        return true;
    }

    @Override
    public FieldMapping getSelectedField() {
        return mapping;
    }

    @Override
    public Node getView() {
        // Chooses the control to focus: the source field combo when no source is set, otherwise
        // the value-edit tab with the free-text source field when that mode is on.
        if (mapping.getSourceField() == null) {
            thProperties.getSelectionModel().select(tabSource);
            return cboSourceField;
        } else {
            thProperties.getSelectionModel().select(tabValueEdit);
            if (chkSourceFreeText.isSelected()) {
                return txtSourceValue;
            } else {
                return cboSourceField;
            }
        }
    }

    @Override
    public boolean isEditable() {
        // Reports whether the form differs from the saved mapping: source name, default value,
        // no-match action, or any pair edit. Example: an edited default value with nothing else
        // changed gives true. Short-circuiting stops at the first difference.
        boolean changed = false;
        ConnectionSource src = sourceField.getValue();
        // Values that are equal, or both empty, count as unchanged, so a null and an empty default
        // value do not count as an edit.
        changed = changed || !AppConstants.equalsOrBothEmpty(mapping.getSourceField(), src == null ? null : src.getName());
        changed = changed || !AppConstants.equalsOrBothEmpty(mapping.getDefaultValue(), txtDefaultValue.getText());
        changed = changed || !AppConstants.equalsOrBothEmpty(mapping.getNoMatchActionLabel(), getComboText(cboNoMatchAction));

        changed = changed || mappingEdited;

        return changed;
    }

    ///////////////////////////////////////////////////////
    // Event Handlers
    ///////////////////////////////////////////////////////
    @FXML
    private void handleSourceFieldSearchAction(ActionEvent event) {
        try {
            // Fills the source field combo from a search dialog; any error is reported in a dialog
            // rather than thrown out of the handler.
            populateCombo(cboSourceField);
        } catch (Exception ex) {
            Dialogs.showException(project, project.getTargetName("Unable to Open [#Field#] Search Dialog"), ex);
        }
    }

    @FXML
    private void handleTargetValueSearchAction(ActionEvent event) {
        try {
            openTargetValueSearch(cboTargetValue);
        } catch (Exception ex) {
            Dialogs.showException(project, "Unable to Open Value Search Dialog", ex);
        }
    }

    @FXML
    private void handleSourceValueSearchAction(ActionEvent event) {
        try {
            openSourceValueSearch(cboSourceValue);
        } catch (Exception ex) {
            Dialogs.showException(project, "Unable to Open Value Search Dialog", ex);
        }
    }

    @FXML
    private void handleShowMapValuesTab(ActionEvent event) {
        // Moves to the value-edit tab; the button is disabled through binding while no source is
        // set.
        thProperties.getSelectionModel().select(tabValueEdit);
    }

    @FXML
    private void handleRevert(ActionEvent event) {
        // replace all the mappings in value mappings
        try {
            // Reopening with the same project, definition and mapping re-copies the saved pairs
            // and resets the controls, discarding all unapplied edits.
            open(project, session, mapping);
        } catch (Exception ex) {
            Dialogs.showException(project, "Failed to Display Mapping", ex);
        }
    }

    @FXML
    private void handleValidate(ActionEvent event) {
        // validate the mapping
        try {
            // hasChanges validates the form and shows the errors itself, so only the success
            // message is shown here.
            if (hasChanges()) {
                Dialogs.showInformation("Value Mapping Validation", "The value mapping is valid.");
            }
        } catch (Exception ex) {
            Dialogs.showException(project, "Unexpected Error", ex);
        }
    }

    @FXML
    private void handleApply(ActionEvent event) {
        try {
            // The mapping is written only when validation finds no errors.
            if (hasChanges()) {
                canApply();
            }
        } catch (Exception ex) {
            Dialogs.showException(project, "Unexpected Error", ex);
        }
    }

    @FXML
    private void handleUpdateValue(ActionEvent event) {
        // A pair is built from the source and target keys of whichever input mode is active. A
        // null target key is passed through as is.
        if (getSourceKey() != null) {
            ValueMapping2 m = new ValueMapping2(project, this.mapping, getSourceKey(), getTargetKey());
            ValueMapping2 removed = null;
            ValueMapper.ValueRow e = tblValueMappings.getSelectionModel().selectedItemProperty().get();
            // An unmatched selected row may have had its free-text source changed, so its old
            // entry is removed. ignoreSelection keeps the row's disappearance from starting the
            // selection handler.
            if (e != null && !e.matchedProperty().get()) {
                // user has changed the source value, so remove the previous item
                ignoreSelection = true;
                removed = valueMappings.remove(e.getSourceValue());
                ignoreSelection = false;
            }
            // Example: if the selected row was matched and the entered source key is not in the
            // map, the user is asked before a new pair is added. Otherwise the pair replaces or
            // re-adds the entry.
            if (removed == null && !valueMappings.containsKey(getSourceKey())) {
                if (Dialogs.confirm("No Existing Mapping", String.format("There is no current mapping for value '%s'. \n"
                        + "Would you like to add one?", getSourceLabel())) == 1) {
                    putMapping(m.getSourceValue(), m);
                    mappingEdited = true;
                }
            } else {
                putMapping(m.getSourceValue(), m);
                mappingEdited = true;
            }
        }
    }

    @FXML
    private void handleAddValue(ActionEvent event) {
        // Unlike update, add needs confirmation only when the source key already exists, and then
        // overwrites that entry.
        if (getSourceKey() != null) {
            ValueMapping2 m = new ValueMapping2(project, this.mapping, getSourceKey(), getTargetKey());
            if (!valueMappings.containsKey(getSourceKey())) {
                putMapping(m.getSourceValue(), m);
                mappingEdited = true;
            } else if (Dialogs.confirm("Mapping Exists", String.format("There is already a mapping for value '%s'. \nWould you like to update it?",
                    getSourceLabel())) == 1) {
                putMapping(m.getSourceValue(), m);
                mappingEdited = true;
            }
        }
    }

    @FXML
    private void handleClearValue(ActionEvent event) {
        // remove the selected value mapping
        if (getSourceKey() != null) {
            if (Dialogs.confirm("Confirm Value Mapping Removal", String.format(
                    "Do you want to remove the mapping for value '%s'?",
                    getSourceKey())) == 1) {
                valueMappings.remove(getSourceKey());
                tblValueMappings.getSelectionModel().clearSelection();
                mappingEdited = true;
            }
        } else {
            ValueMapper.ValueRow e = tblValueMappings.getSelectionModel().getSelectedItem();
            if (e != null && e.isLinked()) {
                valueMappings.remove(e.getSourceValue());
                tblValueMappings.getSelectionModel().clearSelection();
                mappingEdited = true;
            } else {
                Dialogs.showError("No Mapping Selected", "Please select a mapped value from the table first");
            }
        }
    }
    ///////////////////////////////////////////////////////
    // Private Methods
    ///////////////////////////////////////////////////////

    void updateLoadingState() {
        // Loading is shown while any of the three combos is running.
        boolean loading = cboSourceField.statusProperty().get() == BackgroundLoadAutoCompleteComboBox.STATUS_RUNNING || cboSourceValue.statusProperty().get() == BackgroundLoadAutoCompleteComboBox.STATUS_RUNNING || cboTargetValue.statusProperty().get() == BackgroundLoadAutoCompleteComboBox.STATUS_RUNNING;

        lblLoading.visibleProperty().set(loading);
        pBarLoading.visibleProperty().set(loading);
        // stage must have a scene, because the cursor is set on it each time this runs.
        if (loading) {
            stage.getScene().setCursor(Cursor.WAIT);
        } else {
            stage.getScene().setCursor(Cursor.DEFAULT);
        }
        // check for errors when loading completes
        if (!loading) {
            StringBuilder s = new StringBuilder();
            int errorCount = 0;
            if (cboSourceField.statusProperty().get() == BackgroundLoadAutoCompleteComboBox.STATUS_FAILED) {
                s.append(project.getSourceName(String.format("Failed to Load Source Server [#Field#] List.\n%s", cboSourceField.exceptionProperty().get().getMessage())));
                errorCount++;
            }
            if (cboSourceValue.statusProperty().get() == BackgroundLoadAutoCompleteComboBox.STATUS_FAILED) {
                s.append(project.getSourceName(String.format("Failed to Load Source [#Field#] Values List.\n%s", cboSourceValue.exceptionProperty().get().getMessage())));
                errorCount++;
            }
            if (cboTargetValue.statusProperty().get() == BackgroundLoadAutoCompleteComboBox.STATUS_FAILED) {
                s.append(project.getSourceName(String.format("Failed to Load Target [#Field#] Values List.\n%s", cboTargetValue.exceptionProperty().get().getMessage())));
                errorCount++;
            }
            // Statuses are reset to done after a failure so that a later call finds no failed list
            // and does not show the same dialog again. Example: two failures give the title "2
            // Failures while initialising lists".
            if (errorCount > 0) {
                // if any of the lists failed, reset the state of all of them
                cboSourceValue.statusProperty().set(BackgroundLoadAutoCompleteComboBox.STATUS_DONE);
                cboTargetValue.statusProperty().set(BackgroundLoadAutoCompleteComboBox.STATUS_DONE);
                cboSourceField.statusProperty().set(BackgroundLoadAutoCompleteComboBox.STATUS_DONE);

                Dialogs.showErrorDetails(project, String.format("%d Failure%s while initialising lists", errorCount, errorCount == 1 ? "" : "s"),
                        s.toString());
            }
        }
    }

    private void setSourceField(ConnectionSource src) throws Exception {
        // Setting the property first updates the value-edit tab binding and ValueMapper before the
        // value list reload starts.
        sourceField.set(src);

        // reload the value lists
        if (src != null && src instanceof FieldDef) {
            // set the target field as the target field for the sourceValue list
            String fieldName = src.getName();
            ChangeListener<Number> cboSrcValStatusListener = createSourceListStatusListener();
            cboSourceValue.loadValues(project, session.getSourceForm(), fieldName, cboSrcValStatusListener);
        } else {
            // clear the source field value list
            cboSourceValue.getItems().clear();
        }

        // re-evaluate the source free text state
        if (src != null) {
            if (src.isLoaded()) {
                chkSourceFreeText.selectedProperty().set(false);
                chkSourceFreeText.disableProperty().set(true);
            } else if (src.isEditable()) {
                chkSourceFreeText.disableProperty().set(false);
                chkSourceFreeText.selectedProperty().set(false);
            } else {
                chkSourceFreeText.disableProperty().set(true);
                chkSourceFreeText.selectedProperty().set(true);
            }
        }

        updateViewOptions();
    }

    ///////////////////////////////////////////////////////
    // Protected Methods
    ///////////////////////////////////////////////////////
    public void loadValueMappings(SimpleObjectProperty<ConnectionSource> srcField,
            ObservableMap<String, ValueMapping2> observedValueMap) throws Exception {
        try {
            // Any construction or reset failure is rethrown with a mapping-table message in front
            // of the original message.
            valueTable = new ValueMapper(project, session, sourceField,
                    targetField, observedValueMap);

            setupColumns();

            // reset the value list and populate the table with initial values
            valueTable.reset();
        } catch (Exception ex) {
            throw new Exception(String.format("%s\n%s",
                    project.getTargetName("Failed to populate [#Field#] mappings table"), ex.getMessage()));
        }
    }

    private void setupColumns() {
        // Cell values come from the row properties: colSourceValue shows sourceValue,
        // colTargetValue shows sourceLabel, colSourceLabel shows targetValue, and colTargetLabel
        // shows targetLabel.
        colSourceValue.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ValueMapper.ValueRow, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<ValueMapper.ValueRow, String> t) {
                return t.getValue().sourceValueProperty();
            }
        });
        colTargetValue.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ValueMapper.ValueRow, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<ValueMapper.ValueRow, String> t) {
                return t.getValue().sourceLabelProperty();
            }
        });
        colSourceLabel.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ValueMapper.ValueRow, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<ValueMapper.ValueRow, String> t) {
                return t.getValue().targetValueProperty();
            }
        });
        colTargetLabel.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ValueMapper.ValueRow, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<ValueMapper.ValueRow, String> t) {
                return t.getValue().targetLabelProperty();
            }
        });

        // Binding the comparator lets header clicks sort only this view, while valueTable's row
        // order stays as it is.
        sortedMappings = new SortedList<>(valueTable.getRows());
        sortedMappings.comparatorProperty().bind(tblValueMappings.comparatorProperty());
        tblValueMappings.setItems(sortedMappings);
        // Sorts by source value at first display.
        tblValueMappings.getSortOrder().add(colSourceValue);
    }

    /**
     * Keys use the option's value and labels use its display label; in free-text mode both are the
     * typed text. A null combo value gives null.
     */
    private String getSourceKey() {
        return chkSourceFreeText.isSelected()
                ? txtSourceValue.getText()
                : cboSourceValue.getValue() == null ? null : cboSourceValue.getValue().getValue();
    }

    private String getTargetKey() {
        return chkTargetFreeText.isSelected()
                ? txtTargetValue.getText()
                : cboTargetValue.getValue() == null ? null : cboTargetValue.getValue().getValue();
    }

    private String getSourceLabel() {
        return chkSourceFreeText.isSelected()
                ? txtSourceValue.getText()
                : cboSourceValue.getValue() == null ? null : cboSourceValue.getValue().getDisplayLabel();
    }

    private String getTargetLabel() {
        return chkTargetFreeText.isSelected()
                ? txtTargetValue.getText()
                : cboTargetValue.getValue() == null ? null : cboTargetValue.getValue().getDisplayLabel();
    }

    /**
     * An editable source enables the mapped and unmapped filters and both source display options,
     * and selects the label display. Otherwise those filters and options are disabled, and the
     * display falls back to values.
     */
    private void updateViewOptions() {
        ConnectionSource sourceField = this.sourceField.get();

        if (sourceField != null && sourceField.isEditable()) {
            optTableFilterUnmappedSource.disableProperty().set(false);
            optTableFilterMappedSource.disableProperty().set(false);
            optShowSourceLabel.selectedProperty().set(true);
            optShowSourceLabel.disableProperty().set(false);
            optShowSourceValue.disableProperty().set(false);
        } else {
            optTableFilterUnmappedSource.disableProperty().set(true);
            optTableFilterMappedSource.disableProperty().set(true);
            // if one of the unavailable filters is selected, switch to "All"
            if (optTableFilterUnmappedSource.isSelected() || optTableFilterMappedSource.isSelected()) {
                optTableFilterAll.selectedProperty().set(true);
            }
            optShowSourceLabel.disableProperty().set(true);
            optShowSourceValue.disableProperty().set(true);
            grpShowSource.selectToggle(optShowSourceValue);
        }

        // The target display options follow the same rule: label display for an editable target,
        // value display for any other.
        if (targetField != null && targetField.isEditable()) {
            optShowTargetLabel.disableProperty().set(false);
            optShowTargetValue.disableProperty().set(false);
            optShowTargetLabel.selectedProperty().set(true);
        } else {
            optShowTargetLabel.disableProperty().set(true);
            optShowTargetValue.disableProperty().set(true);
            optShowTargetValue.selectedProperty().set(true);
        }
    }

    private String getCurrentTargetKey() {
        if (chkTargetFreeText.isSelected()) {
            return txtTargetValue.getText();
        } else if (cboTargetValue.getValue() != null) {
            return cboTargetValue.getValue().getValue();
        } else {
            return null;
        }
    }

    /**
     * A temporary variable is named by its identifier and a source field by its name; either is
     * null when nothing is chosen.
     */
    private String getSourceFieldName() {
        if (isTempVariableSource()) {
            if (cboTempVariable.getValue() == null) {
                return null;
            } else {
                return cboTempVariable.getValue().getIdentifier();
            }
        } else {
            if (cboSourceField.getValue() == null) {
                return null;
            } else {
                return cboSourceField.getValue().getName();
            }
        }

    }

    private String getCurrentSourceKey() {
        if (chkSourceFreeText.isSelected()) {
            return txtSourceValue.getText();
        } else if (cboSourceValue.getValue() != null) {
            return cboSourceValue.getValue().getValue();
        } else {
            return null;
        }
    }

    /**
     * Null-safe comparison that returns 0 without asking when the targets are equal. Example: old
     * "A" and new null differ, so the dialog's result is returned.
     */
    private int confirmTargetChange(String sourceValue, String oldTarget, String newTarget) {
        if (oldTarget == null ? newTarget != null : !oldTarget.equals(newTarget)) {
            return Dialogs.confirm("Update Value?", String.format("The target value for '%s' has been changed, "
                    + "Do you want to update the mapping?", sourceValue));
        } else {
            return 0;
        }
    }

    /**
     * The warning names the row's target value, while the entry is removed by its source value,
     * the map's key.
     */
    private void removeInvalidMapping(ValueMapper.ValueRow row) {
        Dialogs.showWarning("Invalid Mapping", String.format("The mapping for '%s' is not valid and will be removed",
                row.getTargetValue()));

        valueMappings.remove(row.getSourceValue());
    }

    /**
     * The validator appends its messages to the given builder and returns an error count; zero
     * means valid.
     */
    private boolean validateMappings(StringBuilder messages) {
        StringBuilder valStr = messages;
        int errorCount = ValueMapping.validateMappings(this.sourceField.getValue(), targetField, valueMappings, valStr);
        return errorCount == 0;
    }

    private void removeInvalidMappings() {
        // Removing through the values iterator deletes the whole entry from the observable map, so
        // the table is updated without changing the map outside the iterator.
        Iterator<ValueMapping2> i = valueMappings.values().iterator();
        while (i.hasNext()) {
            ValueMapping2 m = i.next();
            // if the mapping is not valid, remove it through the iterator so the map can be changed while looping
            if (!m.validateValues(sourceField.getValue(), targetField, null)) {
                i.remove();
            }
        }
    }

    private void confirmRemoveInvalidMappings() {
        // The prompt text comes first, and validateMappings appends each error after it.
        StringBuilder str = new StringBuilder("The following errors were found in the mappings. "
                + "would you like to remove the invalid mappings?\n\n");

        // validate the mappings and arks to remove invalid items when source or target lists are changed
        if (!validateMappings(str)) {
            // ask if we can remove the invalid mappings
            switch (Dialogs.confirm("Confirm Deletion of Invalid Mappings", str.toString())) {
                // Only a confirm result of 1 removes the pairs, and the cleared selection keeps
                // the editor off a row that may be gone.
                case 1:
                    removeInvalidMappings();
                    tblValueMappings.getSelectionModel().clearSelection();
                    break;
            }
        }
    }

    @Override
    public boolean hasChanges() {
        // A candidate mapping is built from the current controls and working map, so validation
        // reflects unapplied edits without changing the saved mapping.
        ValueMapping newMapping = new ValueMapping(mapping.getTargetField(),
                mapping.getTargetKind(),
                isTempVariableSource(),
                getSourceFieldName(),
                txtDefaultValue.getText(),
                cboNoMatchAction.getValue(),
                valueMappings);

        StringBuilder str = new StringBuilder();
        int errorCount;
        try {
            errorCount = newMapping.validateProject(str, project, session);
            if (errorCount > 0) {
                Dialogs.showError("Mapping is Invalid", str.toString());
            }
        } catch (Exception ex) {
            Dialogs.showException(project, "Error while Performing Validation", ex);
            // A validation exception is reported and counted as a failure, so callers do not apply
            // the mapping.
            return false;
        }
        return errorCount == 0;
    }

    /**
     * Casts the sourceField value without a null check; the button that calls this is on the
     * value-edit tab, which is disabled while sourceField is null.
     */
    protected void openSourceValueSearch(ComboBox cbo) throws Exception {
        // The dialog receives the source values already mapped in the working map.
        Set<String> m = getSourceValueSet();

        DialogHelper.showValueSelectionDialog(project, stage, session.getSourceForm(), ((ConnectionSource) sourceField.getValue()).getName(), cbo,
                project.getSourceSession(), m);
    }

    protected void openTargetValueSearch(ComboBox cbo) throws Exception {
        Set<String> m = getTargetValueSet();
        // The target field name comes from the mapping, not from targetField.
        DialogHelper.showValueSelectionDialog(project, stage, session.getTargetForm(), mapping.getTargetField(), cbo,
                project.getTargetSession(), m);
    }

    /**
     * The HashSet removes duplicates, so the set can be smaller than the map. Example: three pairs
     * that all target "X" give a target set of one entry.
     */
    private Set<String> getSourceValueSet() {
        Set<String> valList = new HashSet<>();
        for (ValueMapping2 v : valueMappings.values()) {
            valList.add(v.getSourceValue());
        }

        return valList;
    }

    private Set<String> getTargetValueSet() {
        Set<String> valList = new HashSet<>();
        for (ValueMapping2 v : valueMappings.values()) {
            valList.add(v.getTargetValue());
        }

        return valList;
    }

    private void setSourceCellFactory(TableColumn<ValueMapper.ValueRow, String> col) {
        col.setCellFactory(new Callback<TableColumn<ValueMapper.ValueRow, String>, TableCell<ValueMapper.ValueRow, String>>() {
            @Override
            public TableCell<ValueMapper.ValueRow, String> call(TableColumn<ValueMapper.ValueRow, String> param) {
                return new TableCell<ValueMapper.ValueRow, String>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);

                        // Cells are reused for other rows, so each branch sets or clears the text,
                        // tooltip and the fixedValue style. Otherwise styles from an earlier row
                        // would remain.
                        if (!empty) {
                            this.setText(item);
                            if (this.getTableRow().getItem() != null) {
                                if (((ValueMapper.ValueRow) this.getTableRow().getItem()).matchedProperty().getValue()) {
                                    // The contains check keeps repeated updates from adding the
                                    // style class twice.
                                    if (!this.getStyleClass().contains("fixedValue")) this.getStyleClass().add("fixedValue");
                                } else {
                                    this.getStyleClass().remove("fixedValue");
                                }
                                this.setTooltip(new SourceTooltip((ValueMapper.ValueRow) this.getTableRow().getItem()));
                            } else {
                                this.setTooltip(null);
                            }
                        } else {
                            this.setText(null);
                            this.setTooltip(null);
                            this.getStyleClass().remove("fixedValue");
                        }
                    }
                };
            }
        });

    }

    private void setTargetCellFactory(TableColumn<ValueMapper.ValueRow, String> col) {
        col.setCellFactory(new Callback<TableColumn<ValueMapper.ValueRow, String>, TableCell<ValueMapper.ValueRow, String>>() {
            @Override
            public TableCell<ValueMapper.ValueRow, String> call(TableColumn<ValueMapper.ValueRow, String> param) {
                return new TableCell<ValueMapper.ValueRow, String>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);

                        if (!empty) {
                            this.setText(item);
                            ValueMapper.ValueRow tblItem = (ValueMapper.ValueRow) this.getTableRow().getItem();
                            if (tblItem != null) {
                                if (tblItem.targetMatchedProperty().getValue()) {
                                    if (!this.getStyleClass().contains("fixedValue")) this.getStyleClass().add("fixedValue");
                                } else {
                                    this.getStyleClass().remove("fixedValue");
                                }
                                // A linked row with no label shows "{NULL}" so an empty target can
                                // be told apart from an unlinked row.
                                if (tblItem.isLinked() && tblItem.getSourceLabel() == null) {
                                    this.setText("{NULL}");
                                }
                                this.setTooltip(new TargetTooltip(tblItem));
                            } else {
                                this.setTooltip(null);
                            }
                        } else {
                            this.setText(null);
                            this.setTooltip(null);
                            this.getStyleClass().remove("fixedValue");
                        }
                    }
                };

            }
        });
    }
    ///////////////////////////////////////////////////////
    // TargetTooltip
    ///////////////////////////////////////////////////////

    private class TargetTooltip extends Tooltip {

        private ValueMapper.ValueRow row;

        public TargetTooltip(ValueMapper.ValueRow row) {
            this.row = row;
            // Style classes are cleared and set back to just "tooltip", so only that class styles
            // the tooltip.
            this.getStyleClass().clear();
            this.getStyleClass().add("tooltip");
            this.setText(this.row.displayText());
            // The text is recomputed each time the tooltip is shown, because the row can change
            // after the cell created the tooltip.
            this.setOnShown(new EventHandler() {
                @Override
                public void handle(Event event) {
                    TargetTooltip.this.setText(TargetTooltip.this.row.displayText());
                }
            });
        }
    }

    ///////////////////////////////////////////////////////
    // SourceTooltip
    ///////////////////////////////////////////////////////

    private class SourceTooltip extends Tooltip {

        private ValueMapper.ValueRow row;

        public SourceTooltip(ValueMapper.ValueRow row) {
            this.row = row;
            this.getStyleClass().clear();
            this.getStyleClass().add("tooltip");
            // Source tooltips show the row's display value, while target tooltips use its display
            // text.
            this.setText(this.row.displayValue());
            this.setOnShown(new EventHandler() {
                @Override
                public void handle(Event event) {
                    SourceTooltip.this.setText(SourceTooltip.this.row.displayValue());
                }
            });
        }
    }

    private void putMapping(String key, ValueMapping2 value) {
        // The flag stays set through both the put and the re-selection, so neither starts the
        // confirm-and-load logic of the selection handler.
        ignoreSelection = true;
        valueMappings.put(key, value);
        selectRowByValue(key);
        ignoreSelection = false;
    }

    private boolean isTempVariableSource() {
        // Objects.equals also covers a null combo value, which counts as not a temporary variable.
        return Objects.equals(cboSourceType.getValue(), TEMP_VARIABLE_TYPE);
    }

    private String getTempVariableName() {
        return cboTempVariable.getValue() == null ? null : cboTempVariable.getValue().getIdentifier();
    }

    @Override
    public double getScale() {
        // The scale is the main pane's preferred height.
        return paneMain.getPrefHeight();
    }

    /**
     * Instance field initializers run during construction, before FXMLLoader calls initialize, so
     * bindFieldListeners always gets this non-null listener.
     */
    private ChangeListener<ConnectionSource> sourceFieldListener = new ChangeListener<ConnectionSource>() {
        @Override
        public void changed(ObservableValue<? extends ConnectionSource> observable, ConnectionSource oldValue, ConnectionSource newValue) {
            try {
                setSourceField(newValue);
            } catch (Exception ex) {
                // Ignore exceptions
            }
        }
    };
}
