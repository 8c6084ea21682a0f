/*
 * JavaFX controller for the editor of one ID list mapping, which shows its source, match actions,
 * reference forms and source-to-target field pairs in combo boxes and a table. open loads
 * project-level lists once per project and source-field lists once per mapping definition, then
 * copies the mapping's values into the controls. Listeners registered in initialize connect the
 * controls: source choices re-resolve the reference forms, resolved forms reload the pair field
 * lists, and every edit recomputes dirty2 through isEditable. handleApply first validates a
 * throwaway copy built by hasChanges, then canApply writes the controls back into the mapping and
 * notifies its observers. initialize must run before open, because open depends on the listeners
 * and bindings it installs.
 */
package UI;

import Controls.BackgroundLoadAutoCompleteComboBox;
import Controls.FieldsComboBox;
import Controls.SourceFieldComboBox;
import Controls.SourceFieldFilteredComboBox;
import Controls.SourceFormsComboBox;
import Controls.TargetFieldComboBox;
import Controls.TargetFormsComboBox;

import UI.dialogs.Dialogs;
import UI.dialogs.DialogHelper;
import UI.mapping.MappingPairs;
import app.form.FieldDef;
import app.form.Form;
import app.util.AppConstants;
import mapping.ChangeEvent;
import mapping.ConnectionSource;
import mapping.FieldMapping;
import mapping.IdListMapping;
import mapping.MappingDefinition;
import mapping.Project;
import mapping.ProjectVariables;
import formula.Expression;

import java.net.URL;
import java.util.HashSet;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;

/**
 * The FXML-injected fields are only set after construction, so the constructor just creates the
 * listener objects and initialize attaches them.
 */
public class MappingEditor extends AbstractFormView implements Initializable {
    
    /**
     * These two strings are both the items of cboSourceType and the values compared against it, so
     * changing one text changes the item and the test together.
     */
    public static final String            SOURCE_FIELD_TYPE    = "Source Field";
    public static final String TEMPORARY_VARIABLE_TYPE = "Temporary Variable";
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Properties
    ////////////////////////////////////////////////////////////////////////////////////////////////
    
    private final SimpleObjectProperty<ConnectionSource>  targetField;
    /**
     * Set when a pair is added or removed and cleared by canApply; isEditable ORs it in because
     * the pair list is never compared field by field with the mapping.
     */
    private boolean                                 mappingChanged;
    /**
     * Reference form resolved for the source side; its change listener reloads cboMappingSource
     * from this form's fields.
     */
    private final SimpleObjectProperty<Form>              sourceMapping;
    /**
     * Reference form resolved for the target side, reloading cboMappingTarget when it changes.
     */
    private final SimpleObjectProperty<Form>              targetMapping;
    /**
     * Mapping being edited; null until the first open, so listeners that read it before then fail
     * and fall into their catch blocks.
     */
    private IdListMapping                           mapping;
    /**
     * Pair list whose observable list is the table's item list, so add, remove and clear show up
     * in tblMappings straight away.
     */
    private final MappingPairs                      mappingList;
    /**
     * True while the controls differ from the mapping; the Apply and Revert buttons are disabled
     * whenever it is false.
     */
    public final SimpleBooleanProperty               dirty2;
    /**
     * Drives the disabled state of the target reference form controls, and canApply writes the
     * target reference form only while it is true.
     */
    private final SimpleBooleanProperty             targetFormEnabled;
    /**
     * Same role as targetFormEnabled for the source reference form.
     */
    private final SimpleBooleanProperty             sourceFormEnabled;
    /**
     * Form that owns the selected source field, written only by updateSourceMapping.
     */
    private final SimpleObjectProperty<Form>              resolvedSourceField;
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Listeners
    ////////////////////////////////////////////////////////////////////////////////////////////////
    
    private final ChangeListener<Object>                                      dirtyListener;
    private final ChangeListener<ConnectionSource>                  sourceFieldListener;
    private final ChangeListener<String>                            sourceTypeListener;
    private final InvalidationListener                              sourceMappingInvalidationListener;
    private final InvalidationListener                              targetMappingInvalidationListener;
    private final ChangeListener<Form>                                    sourceReferenceFormListener;
    private final ChangeListener<Form>                                    targetReferenceFormListener;
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // FXML Fields
    ////////////////////////////////////////////////////////////////////////////////////////////////
    
    @FXML private Label                                                     lblTitle;
    @FXML private Tab                                                       tabSource;
    @FXML private SourceFieldFilteredComboBox                               cboSourceField;
    @FXML private ComboBox<String>                                          cboNoMatch;
    @FXML private ComboBox<String>                                          cboMultiMatch;
    @FXML private ComboBox<String>                                          cboMappingType;
    @FXML private Tab                                                       tabMappings;
    @FXML private SourceFieldComboBox                                       cboMappingSource;
    @FXML private TargetFieldComboBox                                       cboMappingTarget;
    @FXML private Button                                                    btnAddMapping;
    @FXML private Button                                                    btnRemoveMapping;
    @FXML private TableView<MappingPairs.MappingPair>                             tblMappings;
    @FXML private TableColumn<MappingPairs.MappingPair, String>                   colSourceField;
    @FXML private TableColumn<MappingPairs.MappingPair, String>                   colTargetField;
    @FXML private Button                                                    btnRevert;
    @FXML private Button                                                    btnValidate;
    @FXML private Button                                                    btnApply;
    @FXML private Label                                                     lblSourceElement;
    @FXML private ComboBox<ProjectVariables.Variable>                             cboTempVariable;
    @FXML private ComboBox<String>                                          cboSourceType;
    @FXML private Tab                                                       tabReferenceForms;
    @FXML private Label                                                     lblTargetReferenceForm;
    @FXML private TargetFormsComboBox                                       cboTargetReferenceForm;
    @FXML private Label                                                     lblSourceReferenceForm;
    @FXML private Label                                                     lblErrorMessage;
    @FXML private SourceFormsComboBox                                       cboSourceReferenceForm;
    @FXML private AnchorPane                                                pnlMain;
    @FXML private ProgressBar                                               pBarLoading;
    @FXML private Label                                                     lblLoading;
    @FXML private TabPane                                                   thMain;
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public MappingEditor() {
        
        super();

        // Properties
        this.targetField                        = new SimpleObjectProperty<>();
        this.sourceMapping                      = new SimpleObjectProperty<>();
        this.targetMapping                      = new SimpleObjectProperty<>();
        this.mappingList                        = new MappingPairs();
        this.dirty2                              = new SimpleBooleanProperty();
        this.targetFormEnabled                  = new SimpleBooleanProperty();
        this.sourceFormEnabled                  = new SimpleBooleanProperty();
        this.resolvedSourceField                = new SimpleObjectProperty<>();

        // Listeners
        this.dirtyListener                          = new ChangeListener<Object>(){
            // Raw ObservableValue parameter, so this single listener can be attached to properties
            // of different value types.
            @Override public void changed(ObservableValue observable, Object oldValue, Object newValue){
                // Recomputes the whole comparison on each change instead of just setting true, so
                // returning a control to its saved value clears dirty2 again unless mappingChanged
                // is set.
                dirty2.setValue(isEditable());
            }
        };
        this.sourceFieldListener                    = new ChangeListener<ConnectionSource>(){
            @Override public void changed(ObservableValue<? extends ConnectionSource> observable,
                                                                      ConnectionSource oldValue,
                                                                      ConnectionSource newValue){
                // A failure here is ignored, and resolvedSourceField keeps its previous value.
                try {
                    updateSourceMapping(newValue);
                }catch(Exception ex){}
            }
        };
        this.sourceTypeListener                    = new ChangeListener<String>() {
            @Override public void changed(ObservableValue<? extends String> observable, 
                                                                      String oldValue,
                                                                      String newValue){
                try {
                    // A null new value throws here and the catch swallows it, leaving the label
                    // and the resolved form unchanged.
                    if (newValue.equals(TEMPORARY_VARIABLE_TYPE)){
                        lblSourceElement.setText("Source Variable");
                    }else{
                        lblSourceElement.setText("Source List Field");
                    }
                    // Passes the control that matches the newly chosen type, because the other
                    // combo still holds a stale value while it is hidden.
                    updateSourceMapping(newValue.equals(TEMPORARY_VARIABLE_TYPE)?
                                         cboTempVariable.getValue() : cboSourceField.getValue());
                }catch(Exception ex){}
            }
        };
        this.sourceMappingInvalidationListener         = new InvalidationListener(){
            @Override public void invalidated(Observable observable){
                try {
                    // Determine whether the Source Reference Form is enabled
                    if (Objects.equals(cboSourceType.getValue(), SOURCE_FIELD_TYPE)){
                        // The source reference form is disabled only when the source type is a
                        // field and the chosen field has an owner name; with no field chosen, or
                        // with a temporary variable, it stays enabled.
                        if (cboSourceField.getValue() != null){
                            sourceFormEnabled.setValue(cboSourceField.getValue().getOwnerName() == null);
                        }else{
                            sourceFormEnabled.setValue(true);
                        }
                    }else{
                        sourceFormEnabled.setValue(true);
                    }

                    // Resolution always uses the source field combo and the reference combo's last
                    // value; any exception falls to the catch, which sets null, and the change
                    // listener ignores null.
                    sourceMapping.setValue(IdListMapping.resolveReferenceFormObject(
                        project.getSourceSession(), cboSourceField.getValue(),
                        cboSourceReferenceForm.getLastValue()));
                }catch(Exception ex){
                    sourceMapping.setValue(null);
                }
            }
        };
        
        this.targetMappingInvalidationListener        = new InvalidationListener(){
            @Override public void invalidated(Observable observable) {
                try {
                    // Determine whether the Target Reference Form is enabled
                    if (mapping.getTargetKind() == FieldMapping.TargetType.FIELD){
                        // For a field target the reference form is enabled only when the target
                        // has no owner name; every other target kind enables it. Before the first
                        // open, mapping is null and this throws.
                        targetFormEnabled.setValue(mapping.lookupTarget().getOwnerName() == null);
                    }else{
                        targetFormEnabled.setValue(true);
                    }

                    // The same null-on-failure rule as the source side, using the target session
                    // and the mapping's current target.
                    targetMapping.setValue(IdListMapping.resolveReferenceFormObject(
                        project.getTargetSession(), mapping.lookupTarget(),
                        cboTargetReferenceForm.getLastValue()));
                }catch(Exception ex){
                    targetMapping.setValue(null);
                }
            }
        };
        this.sourceReferenceFormListener            = new ChangeListener<Form>(){
            @Override public void changed(ObservableValue<? extends Form> observable,
                                                          Form oldValue, Form newValue){
                try {
                    // A null form leaves the current field list and pairs alone, so a failed
                    // resolution does not wipe the user's pairs.
                    if (newValue != null){
                        // The null third argument means no status listener is attached for this
                        // load, unlike refreshSourceMappings.
                        cboMappingSource.loadFields(project,
                                newValue.getName(), null);
                        
                        // Existing pairs name fields of the previous form, so they are dropped,
                        // with a warning, only when the list is non-empty.
                        if (!mappingList.getPairs().isEmpty()){
                            Dialogs.showWarning("Reference Mappings Removed",
                                            "The Source Reference Form has been changed. " +
                                            "All Reference mappings must be re-entered.");
                            
                            mappingList.clearPairs();
                        }
                    }
                }catch(Exception ex){
                    // A failure while loading empties the field combo instead of leaving fields of
                    // the old form in it.
                    cboMappingSource.setItems(null);
                }
            }
        };
        this.targetReferenceFormListener            = new ChangeListener<Form>(){
            @Override public void changed(ObservableValue<? extends Form> observable,
                                                          Form oldValue, Form newValue){
                try {
                    if (newValue != null){
                        // Mirrors the source reference form listener for the target side.
                        cboMappingTarget.loadFields(project,
                                newValue.getName(), null);
                        
                        if (!mappingList.getPairs().isEmpty()){
                            Dialogs.showWarning("Reference Mappings Removed",
                                            "The Target Reference Form has been changed. " +
                                            "All Reference mappings must be re-entered.");
                            
                            mappingList.clearPairs();
                        }
                    }
                }catch(Exception ex){
                    // Empties the target field list on any failure, including one from showing the
                    // warning.
                    cboMappingTarget.setItems(null);
                }
            }
        };
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Overriden Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Fill Mapping Source Type Combo Box
        this.cboSourceType.getItems().add(SOURCE_FIELD_TYPE);
        // The default is set before any listener is attached, so this first selection does not run
        // the source listeners or the dirty check.
        this.cboSourceType.getItems().add(TEMPORARY_VARIABLE_TYPE);
        this.cboSourceType.setValue(SOURCE_FIELD_TYPE);
            
        // Set listeners
        this.cboSourceType.valueProperty().addListener(this.sourceTypeListener);
        // The same field listener is registered on both source combos, so a new field or a new
        // variable both recompute resolvedSourceField.
        this.cboSourceField.valueProperty().addListener(this.sourceFieldListener);
        this.cboTempVariable.valueProperty().addListener(this.sourceFieldListener);
        // Invalidation listeners fire when one of these values changes, and each firing
        // re-resolves the source reference form from the current combos.
        this.cboSourceType.valueProperty().addListener(this.sourceMappingInvalidationListener);
        this.cboTempVariable.valueProperty().addListener(this.sourceMappingInvalidationListener);
        this.cboSourceField.valueProperty().addListener(this.sourceMappingInvalidationListener);
        this.cboSourceReferenceForm.lastValueProperty().addListener(this.sourceMappingInvalidationListener);
        // The target form is re-resolved both when the reference form changes and when targetField
        // is replaced in open.
        this.cboTargetReferenceForm.lastValueProperty().addListener(this.targetMappingInvalidationListener);
        this.targetField.addListener(this.targetMappingInvalidationListener);
        // Change listeners on the resolved forms chain the resolution to the reloading of the pair
        // field lists.
        this.sourceMapping.addListener(this.sourceReferenceFormListener);
        this.targetMapping.addListener(this.targetReferenceFormListener);
        
        // Bind visibility properties
        this.cboSourceField.visibleProperty().bind(
                this.cboSourceType.valueProperty().isNotEqualTo(TEMPORARY_VARIABLE_TYPE));
        // Exactly one of the two source combos is visible at a time, following the chosen source
        // type.
        this.cboTempVariable.visibleProperty().bind(Bindings.not(this.cboSourceField.visibleProperty()));
        
        // Fill Mapping Type Combo Box
        this.cboMappingType.getItems().addAll(IdListMapping.mappingTypeLabels);
        
        // Fill No Match Action Combo Box
        this.cboNoMatch.getItems().addAll(IdListMapping.noMatchActionNames());
        
        // Fill Multi Match Action Combo Box
        this.cboMultiMatch.getItems().addAll(IdListMapping.multiMatchActionNames());
        
        // Bind Disable properties
        this.cboSourceReferenceForm.disableProperty().bind(Bindings.not(this.sourceFormEnabled));
        // Each label follows its combo's disabled state.
        this.lblSourceReferenceForm.disableProperty().bind(this.cboSourceReferenceForm.disableProperty());
        this.cboTargetReferenceForm.disableProperty().bind(Bindings.not(this.targetFormEnabled));
        this.lblTargetReferenceForm.disableProperty().bind(this.cboTargetReferenceForm.disableProperty());

        // The reference forms tab is disabled only when both sides are disabled; if either is
        // enabled the tab stays usable.
        this.tabReferenceForms.disableProperty().bind(
                this.cboSourceReferenceForm.disableProperty().and(
                    this.cboTargetReferenceForm.disableProperty()));

        // Attach Listeners
        this.cboSourceType.valueProperty().addListener(this.dirtyListener);
        // Every control that isEditable compares gets the dirty listener, so any edit re-evaluates
        // dirty2.
        this.cboSourceField.valueProperty().addListener(this.dirtyListener);
        this.cboTempVariable.valueProperty().addListener(this.dirtyListener);
        this.cboMappingType.valueProperty().addListener(this.dirtyListener);
        this.cboNoMatch.valueProperty().addListener(this.dirtyListener);
        this.cboMultiMatch.valueProperty().addListener(this.dirtyListener);
        this.cboSourceReferenceForm.lastValueProperty().addListener(this.dirtyListener);
        this.cboTargetReferenceForm.lastValueProperty().addListener(this.dirtyListener);
        
        // Bind Properties
        this.tabMappings.disableProperty().bind(this.cboMappingType.valueProperty().isEqualTo(
                IdListMapping.mappingTypeLabel(IdListMapping.MappingType.MTYPE_DISPLAY_FIELDS)));
        // Apply and Revert are disabled while nothing differs from the mapping.
        this.btnApply.disableProperty().bind(Bindings.not(this.dirty2));
        this.btnRevert.disableProperty().bind(Bindings.not(this.dirty2));
        // Add needs both a source and a target field chosen; handleAddMappingEvent checks the same
        // two values again.
        this.btnAddMapping.disableProperty()
                .bind(Bindings
                        .isNull(this.cboMappingSource.valueProperty())
                        .or(Bindings.isNull(this.cboMappingTarget.valueProperty())));
        
        // Remove needs a selected table row.
        this.btnRemoveMapping.disableProperty().bind(
            Bindings.isNull(this.tblMappings.getSelectionModel().selectedItemProperty()));
        
        // Configure Table
        this.configureTable();
    }
    
    /**
     * Adds the chosen pair by field names; state is marked changed only when addPair returns true,
     * so a rejected pair leaves dirty2 as it was.
     */
    @FXML
    private void handleAddMappingEvent(ActionEvent event){
        if (this.cboMappingSource.getValue() != null &&
                this.cboMappingTarget.getValue() != null &&
                this.mappingList.addPair(this.cboMappingSource.getValue().getName(), 
                                            this.cboMappingTarget.getValue().getName())){
            this.mappingChanged = true;
            this.dirty2.set(true);
        }
    }
    
    /**
     * Removes the selected row by its source and target names, marking a change only when
     * removePair returns true.
     */
    @FXML
    private void handleRemoveMappingEvent(ActionEvent event){
        MappingPairs.MappingPair pair = this.tblMappings.getSelectionModel().getSelectedItem();
        
        if (pair != null && this.mappingList.removePair(pair.sourceProperty().getValue(), pair.targetProperty().getValue())){
            this.mappingChanged = true;
            this.dirty2.set(true);
        }
    }
    
    /**
     * Reopens the stored project, definition and mapping, so every control is reset from the
     * mapping's saved values. Because the project and definition are unchanged, open skips its
     * reload steps unless the source field list is empty.
     */
    @FXML
    private void handleRevert(ActionEvent event){
        try {
            this.open(this.project, this.session, this.mapping);
        }catch(Exception ex){
            Dialogs.showException(project, "Failed to Display Mapping", ex);
        }
    }
    
    /**
     * Casts fm to IdListMapping, so any other FieldMapping type throws ClassCastException out of
     * this method.
     */
    @Override
    public void open(Project newProject, MappingDefinition fmd, FieldMapping fm) throws Exception{

        // Reference form lists and label wording depend only on the project, so they are rebuilt
        // only when a different project is passed.
        if (newProject != this.project){
            this.project = newProject;
            // Binds the A key shortcut to the Apply button within pnlMain; this needs the button
            // to already be in a scene.
            this.bindShortcut(this.btnApply.getScene(), this.btnApply, this.pnlMain,
                         KeyCode.A);
            this.cboSourceReferenceForm.loadForms(newProject.getSourceSession(), Form.nonVirtualFilter());
            this.cboTargetReferenceForm.loadForms(newProject.getTargetSession(), Form.nonVirtualFilter());
            // The current label text is passed through the project's naming methods.
            this.lblSourceReferenceForm.setText(newProject.getSourceName(this.lblSourceReferenceForm.getText()));
            this.lblTargetReferenceForm.setText(newProject.getTargetName(this.lblTargetReferenceForm.getText()));
        }

        // Source fields also reload when the list is empty, so a failed or skipped earlier load is
        // retried on the next open of the same definition.
        if (this.session != fmd || this.cboSourceField.getItems().isEmpty()){
            this.session = fmd;
            this.cboSourceField.loadSourceFields(newProject.getSourceSession(),
                    fmd.getSourceFormName(), this.createSourceFieldFilter());
            // Temporary variables come from the definition's parent definition, shared by its
            // mappings.
            this.cboTempVariable.setItems(fmd.getParent().getDefinition().getVariables());
        }
        
        // Assigned before targetField is set, so the target invalidation listener already sees the
        // new mapping.
        this.mapping = (IdListMapping) fm;
        this.targetField.set(this.mapping.lookupTarget());
        // Reading the value makes the property valid again; JavaFX only notifies invalidation
        // listeners on a valid-to-invalid change, so without this read a later set would not reach
        // targetMappingInvalidationListener.
        this.targetField.get();

        // Overrides what the invalidation listener set: enabled when there is no target, or the
        // target has no owner name, whatever its kind.
        this.targetFormEnabled.setValue(
            this.mapping.lookupTarget() == null ||
                this.mapping.lookupTarget().getOwnerName() == null);
        
        // Add Observer
        if (this.mapping != null){
            // Removes this view from the mapping just assigned before adding it again.
            this.mapping.deleteObserver(this);
        }
        this.mapping = (IdListMapping) fm;
        this.mapping.addObserver(this);
        // Each control set from here on may fire dirtyListener, which compares against this
        // mapping; the pairs are loaded last, after the reference form selections that could clear
        // them.
        this.lblTitle.setText(String.format("%s   [ID List Mapping]", this.mapping.getTargetField()));
        
        // Determine Source Selection
        this.cboSourceType.setValue(
                this.mapping.isTempVariableSource()? TEMPORARY_VARIABLE_TYPE : SOURCE_FIELD_TYPE);
        // A temporary variable source selects no field, so cboSourceField is cleared, and the
        // variable itself comes from resolveSourceElement.
        this.cboSourceField.selectField(this.mapping.isTempVariableSource()? null : this.mapping.getSourceField());
        // Set Temporary Variable
        this.cboTempVariable.setValue(this.mapping.isTempVariableSource()?
            (ProjectVariables.Variable) this.mapping.resolveSourceElement() : null);

        // Resolve Source Form
        this.updateSourceMapping(IdListMapping.selectSource(
                Objects.equals(this.cboSourceType.getValue(), TEMPORARY_VARIABLE_TYPE),
                this.cboSourceField.getValue(), this.cboTempVariable.getValue()));
        
        // Set Mapping Type
        this.cboMappingType.setValue(IdListMapping.mappingTypeLabel(
                                         this.mapping.getMappingType()));

        // Set No Match Action
        this.cboNoMatch.setValue(IdListMapping.toNoMatchActionText(
                                         this.mapping.getNoMatchAction()));

        // Set Multi Match Action
        this.cboMultiMatch.setValue(IdListMapping.toMultiMatchActionText(
                                         this.mapping.getMultiMatchAction()));

        // Source Reference Form
        this.cboSourceReferenceForm.selectForm(this.mapping.getSourceReferenceForm());
        
        // Target Reference Form
        this.cboTargetReferenceForm.selectForm(this.mapping.getTargetReferenceForm());
        
        // Load Mappings
        this.mappingList.loadFrom(this.mapping);
            
        // Update Table Column Widths
        DialogHelper.fitColumnWidths(this.tblMappings, 0.5, 0.5);
    }

    /**
     * Writes every control into the mapping and always returns true; handleApply runs validation
     * before this.
     */
    @Override
    public boolean canApply(){
        // Set Source Field
        if (Objects.equals(this.cboSourceType.getValue(), TEMPORARY_VARIABLE_TYPE)){
            // With no variable chosen, the previous source field value is kept and only the flag
            // changes.
            this.mapping.setTempVariableSource(true);
            
            if (this.cboTempVariable.getValue() != null){
                // A variable is stored by its identifier, while a field is stored by its name.
                this.mapping.setSourceField(this.cboTempVariable.getValue().getIdentifier());
            }
        }else{
            this.mapping.setTempVariableSource(false);
            
            // The same rule applies to fields: no selection leaves the stored source field as it
            // was.
            if (this.cboSourceField.getValue() != null){
                this.mapping.setSourceField(this.cboSourceField.getValue().getName());
            }
        }
        
        // Set Mapping Type
        this.mapping.setMappingType(IdListMapping.parseMappingType(this.cboMappingType.getValue()));
        
        // Set No Match Action
        this.mapping.setNoMatchAction(IdListMapping.parseNoMatchAction(this.cboNoMatch.getValue()));
        
        // Set Multi Match Action
        this.mapping.setMultiMatchAction(IdListMapping.parseMultiMatchAction(this.cboMultiMatch.getValue()));
        
        // Set Target Reference Form
        if (this.targetFormEnabled.getValue() && (this.cboTargetReferenceForm.getValue() != null)){
            // A reference form is stored only while its side is enabled; a disabled side stores
            // null even if its combo still shows a form.
            this.mapping.setTargetReferenceForm(this.cboTargetReferenceForm.getValue().getName());
        }else{
            this.mapping.setTargetReferenceForm((String) null);
        }
        
        // Set Source Reference Form
        if (this.sourceFormEnabled.getValue() && (this.cboSourceReferenceForm.getValue() != null)){
            this.mapping.setSourceReferenceForm(this.cboSourceReferenceForm.getValue().getName());
        }else{
            // Follows the same rule as the target side, using sourceFormEnabled.
            this.mapping.setSourceReferenceForm(null);
        }

        // Attach Mappings
        this.mapping.clearFieldMappings();

        // Field mappings were cleared just above, and pairs are written back only for the
        // selected-fields type; with any other type the mapping ends up with no pairs.
        if (this.mapping.getMappingType() == IdListMapping.MappingType.MTYPE_SELECTED_FIELDS){
            // Copies the table's pairs into the mapping.
            this.mappingList.saveTo(this.mapping);
        }
        
        // Set mapping changed state to false - this is used to
        // detect unregistered changes to mapping
        this.mappingChanged = false;

        // Notify Change to Observers
        this.mapping.notifyObservers(new ChangeEvent(
                this.mapping, ChangeEvent.ChangeKind.UPDATE));
        
        // Update Mapping Definition
        this.session.refreshMapping(this.mapping);

        // Clear Dirty State
        this.dirty2.setValue(false);
        
        // The change event and refreshMapping above let observers and the definition react before
        // dirty2 is cleared.
        return true;
    }

    @Override
    public FieldMapping getSelectedField() {
        // Returns the mapping currently open, or null before the first open.
        return this.mapping;
    }

    @Override
    public Node getView(){
        // Returns the source type combo as this editor's node.
        return this.cboSourceType;
    }

    @Override
    public boolean isEditable(){
        // Every comparison below is short-circuited, so it stops at the first difference found.
        boolean changed = false;
        // Builds the same source object that canApply would pick: the variable when the type is
        // temporary, otherwise the field.
        ConnectionSource src = IdListMapping.selectSource(
                Objects.equals(this.cboSourceType.getValue(), TEMPORARY_VARIABLE_TYPE),
                this.cboSourceField.getValue(), this.cboTempVariable.getValue());

        // The source kind counts as changed when the mapping's flag differs from the combo's type.
        changed = changed || this.mapping.isTempVariableSource() !=
                Objects.equals(this.cboSourceType.getValue(), TEMPORARY_VARIABLE_TYPE);
        
        // Compares the saved source name with the chosen element's name through
        // AppConstants.equalsOrBothEmpty; no selection compares as null.
        changed = changed || !AppConstants.equalsOrBothEmpty(this.mapping.getSourceField(),
                                  src == null ? null : src.getName());

        // The three option combos are parsed back to the mapping's own types before comparing.
        changed = changed || (this.mapping.getMappingType() != IdListMapping.parseMappingType(this.cboMappingType.getValue()));

        changed = changed || (this.mapping.getNoMatchAction() != IdListMapping.parseNoMatchAction(this.cboNoMatch.getValue()));

        changed = changed || (this.mapping.getMultiMatchAction() != IdListMapping.parseMultiMatchAction(this.cboMultiMatch.getValue()));

        // Reference forms are compared by name whether or not their side is enabled; for example,
        // a saved name "Orders" with the combo empty counts as a change.
        changed = changed || !Objects.equals(this.mapping.getSourceReferenceForm(),
                cboSourceReferenceForm.getValue() == null ? null : this.cboSourceReferenceForm.getValue().getName());

        changed = changed || !Objects.equals(this.mapping.getTargetReferenceForm(),
                cboTargetReferenceForm.getValue() == null ? null : this.cboTargetReferenceForm.getValue().getName());

        // Cater for List Mappings
        changed = changed || this.mappingChanged;
        
        // True means the controls or the pair list differ from the mapping; dirtyListener copies
        // this into dirty2.
        return changed;
    }

    @Override
    public boolean hasChanges() {

        // Create Mapping from Current Values
        ConnectionSource src = IdListMapping.selectSource(
                Objects.equals(this.cboSourceType.getValue(), TEMPORARY_VARIABLE_TYPE),
                this.cboSourceField.getValue(), this.cboTempVariable.getValue());
        // Builds a separate mapping from the controls so validation never changes the mapping
        // being edited. The cast and equals call sit outside the try, so a null source type throws
        // to the caller.
        IdListMapping fmp = new IdListMapping(project, session,
                this.mapping.getTargetField(),
                this.mapping.getTargetKind(),
                ((String)this.cboSourceType.getValue()).equals(TEMPORARY_VARIABLE_TYPE),
                src == null ? null : src.getName(),
                IdListMapping.parseMappingType(this.cboMappingType.getValue()),
                this.cboSourceReferenceForm.getValue() == null ? null : this.cboSourceReferenceForm.getValue().getName(),
                this.cboTargetReferenceForm.getValue() == null ? null : this.cboTargetReferenceForm.getValue().getName(),
                IdListMapping.parseNoMatchAction(this.cboNoMatch.getValue()),
                IdListMapping.parseMultiMatchAction(this.cboMultiMatch.getValue()));
        
        // Load Mapping List
        this.mappingList.saveTo(fmp);
        
        // Validate Mapping
        int errorCount;
        // Collects the validation messages that validateMapping writes.
        StringBuilder str = new  StringBuilder();
        
        try {
            // Pairs are copied into the temporary mapping whatever the mapping type, so they are
            // validated even when canApply would later drop them.
            errorCount = fmp.validateMapping(str, project, this.session);
            
            if (errorCount > 0){
                // Error messages are shown here, so callers only need to act on the returned
                // result.
                Dialogs.showError("Mapping is Invalid", str.toString());
            }
        }catch(Exception ex){
            Dialogs.showException(project, "Error while Performing Validation", ex);
            // An exception counts as invalid, after its dialog has been shown.
            return false;
        }
        
        // True only when validation found no errors.
        return errorCount == 0;
    }

    @Override
    public double getScale() {
        // Returns the main pane's preferred height.
        return this.pnlMain.getPrefHeight();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Event Handlers
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @FXML
    private void handleValidate(ActionEvent event){
        // Exceptions from hasChanges, including ones thrown before its own try, end up in this
        // dialog.
        try {
            // Validate Mapping
            if (this.hasChanges()){
                // Only the valid case needs a message here, since hasChanges already reported any
                // errors.
                Dialogs.showInformation("ID List Mapping Validation",
                                "The ID List mapping is valid.");
            }
        }catch(Exception ex){
            Dialogs.showException(project, "Unexpected Error", ex);
        }
    }

    @FXML
    private void handleApply(ActionEvent event){

        // Applies only after the temporary copy validates with zero errors; an invalid mapping is
        // left untouched.
        try {
            // Validate Mapping
            if (this.hasChanges()) {
                // Its result is ignored.
                this.canApply();
            }
        }catch(Exception ex){
            Dialogs.showException(project, "Unexpected Error", ex);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // User Defined Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void updateSourceMapping(ConnectionSource src) throws Exception {

        // Check if a field is selected
        if ((src != null) && src instanceof FieldDef){
            // A field resolves to the source-session form named by its owner name; a variable
            // clears the resolved form; any other value, including null, leaves it unchanged.
            this.resolvedSourceField.set(this.project.getSourceSession().getForm(src.getOwnerName()));
        }else if (src instanceof ProjectVariables.Variable){
            this.resolvedSourceField.set(null);
        }
    }

    /**
     * Reloads source pair fields from the resolved source form, ignoring the src parameter, and
     * attaches a status listener that tracks the background load.
     */
    private void refreshSourceMappings(Form src) throws Exception {

        if (this.sourceMapping.getValue() != null){
            // Nothing is loaded while no source reference form is resolved.
            this.cboMappingSource.loadFields(this.project,
                                      this.sourceMapping.getValue().getName(),
                                      this.createSourceListListener());
        }
    }

    /**
     * Reloads target pair fields from tgt, when given, with a status listener.
     */
    private void refreshTargetMappings(Form tgt) throws Exception {

        if (tgt != null){
            this.cboMappingTarget.loadFields(this.project, tgt.getName(),
                this.createTargetListListener());
        }
    }

    /**
     * Creates a listener for the source combo's numeric load status.
     */
    private ChangeListener<Number> createSourceListListener(){

        // The combo is disabled while loading, and enabled again once the status is DONE or
        // FAILED.
        final ChangeListener<Number> cboSourceListStatusListener = new ChangeListener<Number>(){
            @Override
            public void changed(ObservableValue observable,
                                            Number oldValue, Number newValue) {
                // Disable Source Mapping ComboBox if Still Loading
                 MappingEditor.this.cboMappingSource
                         .disableProperty().set(newValue.intValue() != BackgroundLoadAutoCompleteComboBox.STATUS_DONE &&
                        newValue.intValue() != BackgroundLoadAutoCompleteComboBox.STATUS_FAILED);
                
                // Each status change refreshes the shared loading indicators, which look at both
                // combos.
                MappingEditor.this.updateLoadingState();
            }
        };

        return cboSourceListStatusListener;
    }

    /**
     * Creates the same kind of status listener for the target combo.
     */
    private ChangeListener<Number> createTargetListListener(){

         final ChangeListener<Number> cboSourceListStatusListener = new ChangeListener<Number>(){
            @Override
            public void changed(ObservableValue observable,
                                            Number oldValue, Number newValue) {
                 // Disable Target Mapping ComboBox if Still Loading
                 MappingEditor.this.cboMappingTarget
                         .disableProperty().set(newValue.intValue() != BackgroundLoadAutoCompleteComboBox.STATUS_DONE &&
                        newValue.intValue() != BackgroundLoadAutoCompleteComboBox.STATUS_FAILED);
                
                 // Refreshes the indicators for both combos together.
                 MappingEditor.this.updateLoadingState();
            }
        };

        return cboSourceListStatusListener;
    }

    /**
     * Shows the loading label, progress bar and wait cursor while either pair combo is still
     * loading, and reports failures once both have finished.
     */
    void updateLoadingState(){

        // Loading counts as in progress if either side is incomplete, so the indicators stay up
        // until both finish.
        boolean load = !this.cboMappingSource.isLoadComplete() ||
                !this.cboMappingTarget.isLoadComplete();
        this.lblLoading.visibleProperty()
                .set(load);
        this.pBarLoading.visibleProperty()
                .set(load);

        if (load){
            // Uses stage, so it needs the view to already have a stage with a scene.
            this.stage.getScene().setCursor(Cursor.WAIT);
        }else{
            this.stage.getScene().setCursor(Cursor.DEFAULT);
        }
        
        // Failures are checked only once both loads have finished, so they are reported together
        // in one dialog.
        if (!load){            
            StringBuilder s = new StringBuilder();
            int errorCount = 0;
            
            // Each failed side adds its exception message to the report, with the text passed
            // through project.getSourceName.
            if (this.cboMappingSource.statusProperty().get() == BackgroundLoadAutoCompleteComboBox.STATUS_FAILED){
                s.append(this.project.getSourceName(String.format(
                    "Failed to Load Source Mapping [#Field#] List.\n%s",
                    this.cboMappingSource.exceptionProperty().get().getMessage())));
                errorCount++;
            }
            
            if (this.cboMappingTarget.statusProperty().get() == BackgroundLoadAutoCompleteComboBox.STATUS_FAILED){
                s.append(this.project.getSourceName(String.format(
                    "Failed to Load Target Mapping [#Field#] List.\n%s",
                    this.cboMappingTarget.exceptionProperty().get().getMessage())));
                errorCount++;
            }
            
            if (errorCount > 0){
                // Statuses are set to DONE before the dialog so that later calls do not find
                // FAILED and report the same failures again.
                this.cboMappingSource.statusProperty().set(BackgroundLoadAutoCompleteComboBox.STATUS_DONE);
                this.cboMappingTarget.statusProperty().set(BackgroundLoadAutoCompleteComboBox.STATUS_DONE);

                // The title pluralises by count: one failure gives "1 Failure while initialising
                // lists", two give "2 Failures ...".
                Dialogs.showErrorDetails(this.project,
                    String.format("%d Failure%s while initialising lists",
                        errorCount, errorCount == 1 ? "" : "s"), s.toString());
            }
        }
    }

    /**
     * Limits the source field list to three data types: SYSID, SYSID_LIST and STRING.
     */
    private FieldsComboBox.FieldListFilter createSourceFieldFilter() {
        Set<Expression.DataType2> includeTypes = new HashSet<>();
        includeTypes.add(Expression.DataType2.SYSID);
        includeTypes.add(Expression.DataType2.SYSID_LIST);
        includeTypes.add(Expression.DataType2.STRING);

        return SourceFieldFilteredComboBox.createFilter(null,
                            null, includeTypes, true);
    }

    /**
     * Resets the editor for reuse: clears the pairs, returns to the Source tab, clears both pair
     * combos and stops observing the mapping.
     */
    @Override
    public synchronized void detach() {
        super.detach();
        
        // Clear Mapping List
        this.mappingList.clearPairs();
        this.thMain.getSelectionModel().select(this.tabSource); // Reset to Source Tab
        this.cboMappingSource.setValue(null);
        this.cboMappingTarget.setValue(null);
        
        // Remove observer
        if (this.mapping != null){
            // Mapping is null if the editor was detached before any open.
            this.mapping.deleteObserver(this);
        }
    }
    
    /**
     * Binds each column to a pair's property, so edits to a pair's properties show in its row.
     */
    private void configureTable(){
        this.colSourceField.setCellValueFactory( (cellData) ->
                cellData.getValue().sourceProperty());
        this.colTargetField.setCellValueFactory( (cellData) ->
                cellData.getValue().targetProperty());
        // The table shares the pair list itself rather than a copy, which keeps it in step with
        // add, remove and load.
        this.tblMappings.setItems(this.mappingList.getPairs());
    }
}
