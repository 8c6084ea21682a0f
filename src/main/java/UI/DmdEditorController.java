/*
 * Drives an editor for one data mapping definition: a sortable, filterable table of target-field
 * rows sits above a split-pane detail area that swaps in a form for the selected row's mapping
 * type, beside tabs for source filtering, lookup queries, options, key mappings, deletions and
 * notes. FXML calls initialize first, which builds the cell factories and the sub-tab controllers.
 * The owner then calls attachStage, initialiseForms (which sets the project and binds the
 * definition), loadMappings and the init methods. Model changes arrive through the Observer
 * callback and refresh the filter and deletion tabs. hasUnsavedChanges, applyChanges and
 * revertChanges combine the state of the sub-controllers and the open detail form, and dispose
 * undoes the registrations.
 */
package UI;

import Controls.ShortcutFriendlyTextArea;

import UI.dialogs.Dialogs;
import UI.difference.DifferencesDialog;
import UI.dialogs.DialogHelper;
import UI.dialogs.StatusIcons;
import UI.dialogs.UiTaskEvent;
import UI.mapping.FieldMappingView;
import UI.tasks.BackgroundTask;
import app.util.AppConstants;
import formula.Variable;
import mapping.ChangeEvent;
import mapping.DataMappingDefinition;
import mapping.FieldMapping;
import mapping.KeyMapping;
import mapping.Project;
import mapping.ProjectRef;
import mapping.ProjectVariables;
import mapping.StatefulItem;

import javafx.scene.control.skin.TableViewSkin;
import javafx.scene.control.skin.VirtualFlow;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

/**
 * Implements Observer so the definition and its field-mapping collection can push ChangeEvents to
 * update, and Initializable so FXML loading calls initialize after the fields are injected.
 */
public class DmdEditorController implements Observer, Initializable
{
    /**
     * Tab that hosts this editor; deleteStateListener removes it when the definition is deleted.
     */
    private Tab ownerTab;
    /**
     * generateMappings places a new UiTaskEvent carrying its background task here instead of
     * running the task directly.
     */
    public final SimpleObjectProperty<UiTaskEvent> backgroundTaskProperty = new SimpleObjectProperty<>();
    private DividerController dividerController;
    /**
     * Mirrors whether the filter pane is open; setFiltersShown compares against it so repeated
     * calls with the same value do nothing.
     */
    private boolean filtersShown = false;
    /**
     * Assigned in initialiseForms, so any error dialog raised before that, such as during
     * initialize, receives a null project.
     */
    private Project context;
    private DataMappingDefinition mappingDefinition;
    private Stage stage;
    /**
     * Controller of the form currently shown in the detail pane, or null when no mapping is
     * displayed; most listeners test it before use.
     */
    private AbstractFormView fieldMappingDetail;
    private SourceFilterController sourceFilterController;
    private LookupQueryController lookupQueryController;
    private AttachmentMigrationController optionsController;
    private MappingOptionsController keyMappingController;
    private DeletionOptionsController deletionController;
    /**
     * Loaded detail panes and their controllers, keyed by mapping type, so each type's FXML is
     * loaded at most once and then reused.
     */
    private final Map<FieldMapping.MappingType, Pane> detailPanes = new HashMap<>();
    private final Map<FieldMapping.MappingType, AbstractFormView> detailControllers = new HashMap<>();
    /**
     * Built lazily by buildContextMenu and then shared by every table row.
     */
    private ContextMenu contextMenu;
    /**
     * Taken from the table skin on the first scroll request and cached afterwards.
     */
    private VirtualFlow<?> virtualFlow;

    /**
     * Manages the single divider between the mapping list and the detail pane. The field expanded
     * is true while the divider sits at 1.0, which gives the whole height to the list and leaves
     * the detail pane minimised.
     */
    private class DividerController
    {
        private boolean expanded = false;
        /**
         * Divider position as last set or observed by this class; resizeDivider compares against
         * it to tell whether the user has dragged the divider since.
         */
        private double lastPosition;
        private final SplitPane splitPane;
        private final SplitPane.Divider divider;
        private final Pane managedPane;

        protected DividerController(SplitPane splitPane, SplitPane.Divider divider, Pane managedPane)
        {
            this.splitPane = splitPane;
            this.divider = divider;
            this.managedPane = managedPane;
            this.lastPosition = divider.getPosition();

            // Re-reads the position whenever the split pane's height changes, so a window resize
            // is not later mistaken for a user drag.
            splitPane.heightProperty().addListener(new ChangeListener<Number>()
            {
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
                {
                    lastPosition = divider.getPosition();
                }
            });
        }

        /**
         * Toggles between a minimised detail pane and one sized to prefSize pixels. If no detail
         * form is open (prefSize 0), the pane stays minimised and expanded stays true.
         */
        protected void toggleDivider(double prefSize)
        {
            if (expanded)
            {
                if (prefSize > 0)
                {
                    // Converts a pixel height for the detail pane into a divider fraction: with a
                    // pane height of 600 and prefSize 210, the position is (600 - 210) / 600 =
                    // 0.65.
                    divider.setPosition((splitPane.heightProperty().doubleValue() - prefSize) / splitPane.heightProperty().doubleValue());
                    expanded = false;
                }
                else
                    divider.setPosition(1.0);
            }
            else
            {
                divider.setPosition(1.0);
                expanded = true;
            }

            // Recorded after either branch so that only later drags count as user changes.
            lastPosition = divider.getPosition();
        }

        /**
         * Sets the size of the pane to the prefHeight, unless ifUnChangedOnly is set and the user has moved the divider,
         * or ifNotMinimised is set and the pane has been toggled away.
         * @param prefHeight Preferred height of the pane.
         */
        protected void resizeDivider(double prefHeight, boolean ifUnChangedOnly, boolean ifNotMinimised)
        {
            // A drift of more than 0.01, which is 1% of the height (6 px on a 600 px pane), counts
            // as a user move; smaller differences are treated as rounding.
            double diff = divider.getPosition() - lastPosition;
            boolean hasChanged = diff > 0.01 || diff < -0.01;

            // Leaves the divider alone if the caller asked to respect a user-chosen position, or
            // to respect a pane the user has minimised.
            if ((ifUnChangedOnly && hasChanged)
                    || (ifNotMinimised && expanded))
                return;

            // Uses the same pixel-to-fraction conversion as toggleDivider; expanded is not changed
            // here.
            double newPosition = (splitPane.heightProperty().doubleValue() - prefHeight) / splitPane.heightProperty().doubleValue();
            divider.setPosition(newPosition);
            lastPosition = divider.getPosition();
        }
    }

    /**
     * Returns the form controller for a mapping type and places its pane in parent. The FXML is
     * loaded on first use and cached. The method returns null for a null type, for a type with no
     * form, or after showing an error when loading fails.
     */
    private AbstractFormView loadDetailController(Pane parent, FieldMapping.MappingType mappingType)
    {
        // HashMap.get with a null key just returns null, so a null type reaches the explicit null
        // check below instead of failing here.
        Pane pane = (Pane) detailPanes.get(mappingType);
        if (pane == null)
        {
            if (null == mappingType)
                return null;

            FXMLLoader loader;
            // Each supported mapping type has its own FXML resource, resolved relative to this
            // class; any other type gets no form.
            switch (mappingType)
            {
                case Simple:
                    loader = new FXMLLoader(this.getClass().getResource("FieldMappingSimple.fxml"));
                    break;

                case Reference:
                    loader = new FXMLLoader(this.getClass().getResource("FieldMappingReference.fxml"));
                    break;

                case Assignment:
                    loader = new FXMLLoader(this.getClass().getResource("FieldMappingAssignment.fxml"));
                    break;

                case Value:
                    loader = new FXMLLoader(this.getClass().getResource("FieldMappingValue.fxml"));
                    break;

                case Lookup:
                    loader = new FXMLLoader(this.getClass().getResource("FieldMappingLookup.fxml"));
                    break;

                case IDList:
                    loader = new FXMLLoader(this.getClass().getResource("FieldMappingIDList.fxml"));
                    break;

                case IDReplace:
                    loader = new FXMLLoader(this.getClass().getResource("FieldMappingIDReplace.fxml"));
                    break;

                default:
                    return null;
            }

            try
            {
                // The pane and controller are cached only after a successful load, so a failed
                // type is tried again the next time it is selected.
                pane = loader.load();
                detailPanes.put(mappingType, pane);
                detailControllers.put(mappingType, (AbstractFormView) loader.getController());
            }
            catch (IOException ex)
            {
                Dialogs.showError(context, "Failed to Open Mappings List", ex);
                return null;
            }
        }

        // Clearing first keeps exactly one detail form in the pane, even when the same cached pane
        // is added again.
        parent.getChildren().clear();
        parent.getChildren().add(pane);

        // Zero anchors on all four sides make the form fill the detail pane as it resizes.
        AnchorPane.setBottomAnchor(pane, 0.0);
        AnchorPane.setTopAnchor(pane, 0.0);
        AnchorPane.setLeftAnchor(pane, 0.0);
        AnchorPane.setRightAnchor(pane, 0.0);
        AbstractFormView controller = detailControllers.get(mappingType);
        // The stage is passed every time a form is shown, so a form loaded before attachStage
        // still receives the current stage.
        controller.setStage(stage);
        return controller;
    }

    @FXML
    private ComboBox<String> cboTargetFieldTypeFilter;
    @FXML
    private Button btnApplyFilter;
    @FXML
    private ComboBox<String> cboMappingStatusFilter;
    @FXML
    private TextField targetFieldFilter;
    @FXML
    private TextField sourceFilter;
    @FXML
    private ComboBox<String> cboMappingTypeFilter;
    @FXML
    private TableView<FieldMappingView.FieldRow> tblFieldMappings;
    @FXML
    private TableColumn<FieldMappingView.FieldRow, String> colTargetFieldName;
    @FXML
    private TableColumn<FieldMappingView.FieldRow, String> colTargetFieldLabel;
    @FXML
    private TableColumn<FieldMappingView.FieldRow, String> colTargetType;
    @FXML
    private TableColumn<FieldMappingView.FieldRow, String> colMappingType;
    @FXML
    private TableColumn<FieldMappingView.FieldRow, String> colSource;
    @FXML
    private TableColumn<FieldMappingView.FieldRow, Boolean> colDifferenceFlag;
    @FXML
    private TableColumn<FieldMappingView.FieldRow, Boolean> colMandatory;
    @FXML
    private ChoiceBox<String> cboNewMappingType;
    @FXML
    private Button btnClear;
    @FXML
    private AnchorPane paneFieldMappingDetail;
    @FXML
    private AnchorPane paneDetail;
    @FXML
    private SplitPane paneSplitContent;
    @FXML
    private AnchorPane paneMappingList;
    @FXML
    private AnchorPane paneFieldFilters;
    @FXML
    private Label sourceForm;
    @FXML
    private Label targetForm;
    @FXML
    private Button btnFilterList;
    @FXML
    private Label lblTargetForm;
    @FXML
    private Label lblSourceForm;
    @FXML
    private Label lblTargetFieldFilter;
    @FXML
    private Label lblFieldMappingHeader;
    /**
     * These panes are not injected: createSourceFilterTab and its sibling methods fill them with
     * separately loaded FXML.
     */
    private AnchorPane sourceFilterPane;   
    private AnchorPane lookupQueryPane;    
    private AnchorPane optionsPane;
    private AnchorPane keyMappingPane;    
    /**
     * Injected by FXML, but createDeletionTab then replaces it with the root of the separately
     * loaded deletions form.
     */
    @FXML
    private AnchorPane paneDeletions;
    @FXML
    private TabPane tabPane;
    @FXML
    private Tab tabFilter;
    @FXML
    private Tab tabOptions;
    @FXML
    private Tab tabLookupQuery;
    @FXML
    private Tab tabFieldMappings;
    @FXML
    private Tab tabKeyMappings;
    @FXML
    private Tab tabDeletions;
    /**
     * Package-private; attachStage passes it to the Apply shortcut binding.
     */
    @FXML
    AnchorPane paneNotes;
    @FXML
    private Tab tabNotes;
    @FXML
    private ShortcutFriendlyTextArea txtNotes;
    @FXML
    private Button btnGenerateMappings;
    @FXML
    private Button btnApply;
    @FXML
    private Button btnRevert;
    
    /**
     * Runs once after FXML injection. It installs the row and cell factories, the status filter
     * choices and the selection listeners. It then loads the sub-tab controllers and finally
     * creates the divider controller, which needs the split pane's first divider.
     */
    public void initialize(URL url, ResourceBundle rb)
    {
        // Multiple selection lets the remove actions delete several mappings at once.
        tblFieldMappings.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Starts collapsed to match the initial value of filtersShown, which is false.
        setFilterPaneVisible(false);

        setRowFactory(tblFieldMappings);
        setNameCellFactory(colTargetFieldName);
        setNameCellFactory(colTargetType);
        setNameCellFactory(colTargetFieldLabel);
        setSourceCellFactory(colSource);
        setDifferenceCellFactory(colDifferenceFlag);
        setMandatoryCellFactory(colMandatory);

        // The leading blank entry means "no status filter"; applyFilters treats "" and null the
        // same way.
        List<String> statusFilterItems = new ArrayList<>();
        statusFilterItems.add("");
        statusFilterItems.add(AppConstants.FILTER_ALL_UNMAPPED);
        statusFilterItems.add(AppConstants.FILTER_ALL_MAPPED);
        statusFilterItems.add(AppConstants.FILTER_ALL_MANDATORY);
        statusFilterItems.add(AppConstants.FILTER_MANDATORY_MAPPED);
        statusFilterItems.add(AppConstants.FILTER_MANDATORY_UNMAPPED);
        cboMappingStatusFilter.setItems(FXCollections.observableList(statusFilterItems));

        tblFieldMappings.getSelectionModel().selectedItemProperty().addListener(selectedMappingListener);

        // When the detail pane loses focus while its form is editable and confirmApply returns 1
        // (the value this class treats as confirmation elsewhere), the form's hasChanges and
        // canApply are called.
        paneFieldMappingDetail.focusedProperty().addListener((observable, oldValue, newValue) ->
        {
            if (!newValue && fieldMappingDetail.isEditable() && fieldMappingDetail.confirmApply() == 1)
            {
                fieldMappingDetail.hasChanges();
                fieldMappingDetail.canApply();
            }
        });

        // True while no row is selected. It disables both the new-mapping chooser and the Clear
        // button, because both act on the selected row.
        BooleanBinding tableUnselectedBinding = Bindings.isNull(tblFieldMappings.getSelectionModel().selectedItemProperty());
        cboNewMappingType.disableProperty().bind(tableUnselectedBinding);

        // Choosing a type creates a new mapping for the selected row and shows it. Setting the
        // value back to null, as hideMappingDetail and the menu items do, re-enters this listener
        // with null, which is ignored.
        cboNewMappingType.valueProperty().addListener(new ChangeListener<String>()
        {
            @Override
            public void changed(ObservableValue observable, String oldValue, String newValue)
            {
                if (newValue != null)
                {
                    FieldMappingView.FieldRow selectedMapping = tblFieldMappings.getSelectionModel().getSelectedItem();
                    FieldMapping.MappingType mappingType = FieldMapping.parseType(cboNewMappingType.getValue());
                    // The new mapping object is built before the user confirms; if the user
                    // declines, it is simply not shown.
                    FieldMapping newMapping = createMapping(selectedMapping, mappingType);

                    try
                    {
                        // A non-null current mapping means a detail form is open. Declining the
                        // dialog resets the chooser, and the check below then skips showing the
                        // new mapping.
                        if (getCurrentMapping() != null && Dialogs.confirm("Confirm Create New Mapping", context.getTargetName("Any existing mapping information for this [#Field#] will be lost")) != 1)
                                cboNewMappingType.valueProperty().set(null);

                        // Read again, not taken from newValue, because the confirmation branch
                        // above may just have cleared it.
                        if (cboNewMappingType.valueProperty().get() != null)
                        {
                            showMappingDetail(newMapping);
                            // Passing false, false forces the resize even if the user moved the
                            // divider or minimised the pane; the 10 px adds room beyond the form's
                            // scale.
                            dividerController.resizeDivider(fieldMappingDetail == null ? 0.0 : fieldMappingDetail.getScale() + 10, false, false);
                            scrollToMapping(selectedMapping);
                        }
                    }
                    catch (Exception ex)
                    {
                        Dialogs.showError(context, "Failed to Display the New Mapping", ex);
                    }
                }
            }
        });


        // The table is sorted by target field name, ascending, by default.
        tblFieldMappings.getSortOrder().add(colTargetFieldName);
        colTargetFieldName.setSortType(TableColumn.SortType.ASCENDING);
        colTargetFieldName.setSortable(true);
        btnClear.disableProperty().bind(tableUnselectedBinding);

        // Each create method returns null after showing an error if its FXML fails to load.
        // attachStage, dispose and other methods use these fields directly, so they depend on all
        // five loads succeeding.
        sourceFilterController = createSourceFilterTab();
        lookupQueryController = createLookupQueryTab();
        optionsController = createOptionsTab();
        keyMappingController = createKeyMappingTab();
        deletionController = createDeletionTab();

        dividerController = new DividerController(paneSplitContent, paneSplitContent.getDividers().get(0), paneFieldMappingDetail);
        // Key mapping descriptions follow the options tab's migrateSysIds setting through a
        // listener that the key mapping controller creates.
        optionsController.migrateSysIdsProperty().addListener(keyMappingController.createDescriptionListener(optionsController.migrateSysIdsProperty()));

    }

    /**
     * Expects the table to have a skin already (it is shown) and the skin's second child to be the
     * VirtualFlow; scrollToMapping calls this lazily for that reason.
     */
    private void lookupVirtualFlow()
    {
        // lookup the VirtualFlow
        TableViewSkin<?> tableSkin = (TableViewSkin<?>) tblFieldMappings.getSkin();
        virtualFlow = (VirtualFlow<?>) tableSkin.getChildren().get(1);
    }

    /**
     * Scrolls the table one pixel at a time until the row's index is inside the visible range. For
     * example, with rows 10 to 25 visible and the row at index 40, it scrolls down until the last
     * visible index passes 40. If the row is already strictly between the first and last visible
     * rows, nothing moves.
     */
    private void scrollToMapping(FieldMappingView.FieldRow row)
    {
        int first;
        int last;

        if (virtualFlow == null)
            lookupVirtualFlow();

        int index = tblFieldMappings.getItems().indexOf(row);
        // Returns when the row is not in the current (possibly filtered) item list.
        if (index < 0 || virtualFlow == null)
            return;

        first = virtualFlow.getFirstVisibleCell().getIndex();
        last = virtualFlow.getLastVisibleCell().getIndex();
        if (index <= first)
        {
            // scrollPixels returns how far it actually moved, so the loop also stops at the top
            // edge when no further upward scroll is possible.
            while ((index <= first ) && virtualFlow.scrollPixels(-1) < 0)
            {
                first = virtualFlow.getFirstVisibleCell().getIndex();
            }
        }
        else
            while ((index >= last ) && virtualFlow.scrollPixels(1) > 0)
            {
                last = virtualFlow.getLastVisibleCell().getIndex();
            }
    }

    /**
     * Must run after initialize, because it uses the sub-tab controllers, and requires the stage
     * to already have a scene for the shortcut and focus listener.
     */
    public void attachStage(Stage stage)
    {
        this.stage = stage;
        sourceFilterController.setStage(stage);
        deletionController.setStage(stage);
        optionsController.setStage(stage);
        lookupQueryController.setStage(stage);
        // Binds a KeyCode.A shortcut on the scene to the notes Apply button, scoped through
        // paneNotes.
        DialogHelper.bindShortcut(this.stage.getScene(), btnApply, paneNotes, KeyCode.A);
        // Lets focusListener watch focus leaving the detail form anywhere in the window; dispose
        // removes it.
        this.stage.getScene().focusOwnerProperty().addListener(focusListener);
    } 

    /**
     * Sets the project, replaces each label and column header text with the project's
     * getSourceName or getTargetName result for that text, fills both mapping-type lists and binds
     * the definition. Failures inside the try block are written to the project log, not shown in a
     * dialog.
     */
    public void initialiseForms(Project project, DataMappingDefinition dmd)
    {
        lblSourceForm.setText(project.getSourceName(lblSourceForm.getText()));
        lblTargetForm.setText(project.getTargetName(lblTargetForm.getText()));
        lblTargetFieldFilter.setText(project.getSourceName(lblTargetFieldFilter.getText()));
        lblFieldMappingHeader.setText(project.getTargetName(lblFieldMappingHeader.getText()));
        colTargetFieldName.setText(project.getTargetName(colTargetFieldName.getText()));
        colTargetFieldLabel.setText(project.getTargetName(colTargetFieldLabel.getText()));
        context = project;

        try
        {
            // Each flag is true only when both servers have the tested bit set. For example,
            // target capabilities 3 and source capabilities 1 give (3 & 2) > 0 and (1 & 1) > 0, so
            // the first flag is true.
            List<String> typeNames = FieldMapping.buildTypeNames(project.getSourceServer().getSupportedTypes(),
                    (project.getTargetServer().getCapabilities() & 2) > 0
                            && (project.getSourceServer().getCapabilities() & 1) > 0,
                    (project.getTargetServer().getFeatures() & 2) > 0
                            && (project.getSourceServer().getFeatures() & 1) > 0);
            typeNames.remove(0); // drop the first entry
            cboNewMappingType.setItems(FXCollections.observableList(typeNames));

            // FXCollections.observableList wraps the list it is given rather than copying it, so a
            // second list is built; otherwise the blank entry added for the filter would also
            // appear in the creation chooser.
            typeNames = FieldMapping.buildTypeNames(project.getSourceServer().getSupportedTypes(),
                    (project.getTargetServer().getCapabilities() & 2) > 0
                            && (project.getSourceServer().getCapabilities() & 1) > 0,
                    (project.getTargetServer().getFeatures() & 2) > 0
                            && (project.getSourceServer().getFeatures() & 1) > 0);
            typeNames.remove(0); // drop the first entry
            // The blank first entry lets the filter mean "any mapping type"; applyFilters turns it
            // into null.
            typeNames.add(0, ""); // and put a blank entry first
            cboMappingTypeFilter.setItems(FXCollections.observableList(typeNames));
            // Runs inside the try block, so if it throws, the tab-disable steps below are skipped
            // and the error is only logged.
            bindDefinition(dmd);
            // Both tabs are disabled when the definition's target form reports itself disabled.
            tabDeletions.setDisable(dmd.findTargetForm().isDisabled());
            tabKeyMappings.setDisable(dmd.findTargetForm().isDisabled());
        }
        catch (Exception ex)
        {
            project.getLog().logError(ex);
        }

        // Automatic generation is available only when the project reports history.
        btnGenerateMappings.disableProperty().set(!context.hasHistory());
    }

    /**
     * Fills the target type filter with the target connection's SQL type names followed by the
     * project variable type names. Any failure is rethrown as a new exception whose message joins
     * a heading and the original message.
     */
    public void populateTypeFilter() throws Exception
    {
        try
        {
            List<String> typeNames = new ArrayList<>(20);
            typeNames.addAll(context.getTargetSession().getConnection().getSqlTypeNames());
            typeNames.addAll(ProjectVariables.getSupportedTypeNames());
            cboTargetFieldTypeFilter.setItems(FXCollections.observableList(typeNames));
        }
        catch (Exception ex)
        {
            throw new Exception(String.format("%s\n%s", context.getTargetName("Failed to populate [#Field#] Type list"), ex.getMessage()));
        }
    }

    /**
     * Row model behind the table; loadMappings creates it, and bindColumns and applyFilters depend
     * on it.
     */
    FieldMappingView mappingList;


    /**
     * Builds a fresh row view over the bound definition, starts it observing the model and wires
     * the columns to it. It needs bindDefinition to have set mappingDefinition first.
     */
    public void loadMappings(boolean applyDifferences) throws Exception
    {
        try
        {
            mappingList = new FieldMappingView(context, mappingDefinition);
            mappingList.observeModel();
            bindColumns();
        }
        catch (Exception e)
        {
            throw new Exception(String.format("%s\n%s", context.getTargetName("Failed to populate [#Field#] mappings table"), e.getMessage()), e);
        }
    }

    /**
     * Passes the definition to the source filter tab; errors are shown in a dialog, not thrown.
     */
    public void initSourceFilter()
    {
        try
        {
            sourceFilterController.setModel(mappingDefinition);
        }
        catch (Exception ex)
        {
            Dialogs.showError(context, "Failed to Initialise Source Filtering Tab", ex);
        }

    }

    public void initOptions()
    {
        try
        {
            optionsController.setModel(mappingDefinition);
        }
        catch (Exception ex)
        {
            Dialogs.showError(context, "Failed to Initialise Options Tab", ex);
        }
    }

    public void onFirstShow()
    {
    }

    public void reloadSourceFilter() throws Exception
    {
        sourceFilterController.reload();
    }

    /**
     * Shows the definition's key mapping and configures the tab with the field mappings and both
     * forms. It then listens so that later edits in the tab are written back to the definition.
     */
    public void initKeyMappings() throws Exception
    {
        try
        {
            keyMappingController.showMappingSettings(mappingDefinition.getKeyMapping());
            keyMappingController.configure(context, mappingDefinition.getFieldMappings().getMappingMap(), mappingDefinition.getTargetForm(), mappingDefinition.getSourceForm());
            keyMappingController.mappingSettings.addListener(keyMappingListener);
        }
        catch (Exception ex)
        {
            throw new Exception(String.format("Unable to initialise Key Mappings\n%s", ex.getMessage()), ex);
        }
    }

    /**
     * Gives the deletion tab the definition, then has it load its display from it.
     */
    public void initDeletionOptions() throws Exception
    {
        deletionController.setModel(mappingDefinition);
        deletionController.loadModel(mappingDefinition);
    }

    /**
     * Handles changes of the table selection. If the open form is editable and confirmApply
     * returns 1, the form is applied when it has changes, and the switch then continues. If it
     * returns 1 and the form has no changes, the old row is selected again and the form stays
     * open. Any other answer drops the edits. The new row's mapping is then shown, sized only if
     * the user has not moved or minimised the divider.
     */
    private final ChangeListener<FieldMappingView.FieldRow> selectedMappingListener = new ChangeListener<FieldMappingView.FieldRow>()
    {
        private boolean enabled = true;

        @Override
        public void changed(ObservableValue<? extends FieldMappingView.FieldRow> observable, FieldMappingView.FieldRow oldValue, FieldMappingView.FieldRow newValue)
        {
            if (fieldMappingDetail != null && fieldMappingDetail.isEditable())
            {
                switch (fieldMappingDetail.confirmApply())
                {
                    case 1:
                        if (fieldMappingDetail.hasChanges())
                        {
                            fieldMappingDetail.canApply();
                            break;
                        }
                        // restore the previous selection without re-entering this listener
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run()
                            {
                                tblFieldMappings.getSelectionModel().selectedItemProperty().removeListener(selectedMappingListener);
                                tblFieldMappings.getSelectionModel().clearSelection();
                                tblFieldMappings.getSelectionModel().select(oldValue);
                                tblFieldMappings.getSelectionModel().selectedItemProperty().addListener(selectedMappingListener);
                            }
                        });
                        return;

                    default:
                        break;
                }
            }
            // The old form is always taken down first, which also resets the new-type chooser.
            hideMappingDetail();

            if (newValue != null) {
                showMappingDetail(newValue.getMapping());
                dividerController.resizeDivider(fieldMappingDetail == null ? 0.0 : fieldMappingDetail.getScale() + 10, true, true);
                // Scrolling is deferred until after layout, when the new detail height has changed
                // the visible rows.
                Platform.runLater(() -> scrollToMapping(newValue));
            }
        }
    };

    /**
     * Same show-and-size steps as the selection listener, but with no confirmation: any open form
     * is asked to apply before it is hidden.
     */
    private final ChangeListener<FieldMappingView.FieldRow> mappingChangeListener = new ChangeListener<FieldMappingView.FieldRow>()
    {
        @Override
        public void changed(ObservableValue<? extends FieldMappingView.FieldRow> observable, FieldMappingView.FieldRow oldValue, FieldMappingView.FieldRow newValue)
        {
            if (fieldMappingDetail != null)
            {
                fieldMappingDetail.canApply();
            }
            hideMappingDetail();

            if (newValue != null)
            {
                showMappingDetail(newValue.getMapping());
                dividerController.resizeDivider(fieldMappingDetail == null ? 0.0 : fieldMappingDetail.getScale() + 10, true, true);
                Platform.runLater(() -> scrollToMapping(newValue));
            }
        }
    };

    /**
     * Copies each new source filter text from the filter tab into the definition's source
     * qualification.
     */
    private final ChangeListener<String> sourceFilterListener = new ChangeListener<String>()
    {
        @Override
        public void changed(ObservableValue observable, String oldValue, String newValue)
        {
            mappingDefinition.setSourceQualification(newValue);
        }
    };

    /**
     * Writes the key mapping tab's current settings back into the definition on every change.
     */
    private ChangeListener<KeyMapping> keyMappingListener = new ChangeListener<KeyMapping>()
    {
        @Override
        public void changed(ObservableValue observable, KeyMapping oldValue, KeyMapping newValue)
        {
            mappingDefinition.setKeyMapping(keyMappingController.mappingSettings.getValue());
        }
    };

    /**
     * Makes dmd the editor's model. It registers this controller as an Observer of the definition
     * and of its field-mapping collection, so ChangeEvents reach update. It also hooks the source
     * filter and lookup tabs to dmd and shows the notes and form names.
     */
    public void bindDefinition(DataMappingDefinition dmd)
    {
        this.mappingDefinition = dmd;
        sourceFilterController.filterProperty().addListener(sourceFilterListener);
        lookupQueryController.setModel(dmd);
        dmd.getFieldMappings().addObserver(this);
        dmd.addObserver(this);
        // Apply stays disabled while the text area matches the stored notes, and Revert follows
        // Apply, so both turn on only once the notes are edited.
        btnApply.disableProperty().bind(Bindings.equal(txtNotes.textProperty(), dmd.notesProperty()));
        btnRevert.disableProperty().bind(btnApply.disableProperty());
        // Filled after the binding is in place, so both buttons start disabled because the text
        // equals the stored notes.
        txtNotes.setText(dmd.getNotes());
        sourceForm.setText(dmd.getSourceDisplayName());
        targetForm.setText(dmd.getTargetDisplayName());
    }

    /**
     * Maps each column to the matching row property and shows the row view's entries. It needs
     * mappingList to exist, so it is called from loadMappings.
     */
    private void bindColumns()
    {
       
        colTargetFieldName.setCellValueFactory(cellData -> cellData.getValue().nameProperty());
        colTargetFieldLabel.setCellValueFactory(cellData -> cellData.getValue().descriptionProperty());
        colTargetType.setCellValueFactory(cellData -> cellData.getValue().typeProperty());
        colMappingType.setCellValueFactory(cellData -> cellData.getValue().mappingProperty());
        colSource.setCellValueFactory(cellData -> cellData.getValue().mappedValueProperty());
        colDifferenceFlag.setCellValueFactory(cellData -> cellData.getValue().differenceFlagProperty());
        colMandatory.setCellValueFactory(cellData -> cellData.getValue().requiredProperty());

        colDifferenceFlag.setGraphic(StatusIcons.createDifferenceIcon());
        colMandatory.setGraphic(StatusIcons.createMandatoryIcon());
        tblFieldMappings.setItems(mappingList.getEntries());
    }


    /**
     * Switches the table to unconstrained column resizing on the first resize request.
     */
    public void configureColumnResize()
    {
        // The callback replaces itself on its first call, so later resizes use the unconstrained
        // policy; returning true reports that first request as handled.
        tblFieldMappings.setColumnResizePolicy((TableView.ResizeFeatures p) ->
        {
            tblFieldMappings.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
            return true;
        });
    }

    /**
     * Empties every filter input, then reloads the list unfiltered.
     */
    private void clearFilters()
    {
        cboMappingTypeFilter.setValue(null);
        cboMappingStatusFilter.setValue(null);
        cboTargetFieldTypeFilter.setValue(null);
        targetFieldFilter.setText(null);
        sourceFilter.setText(null);
        applyFilters();
    }

    /**
     * Turns the filter inputs into reload arguments. A status of FILTER_MANDATORY_MAPPED gives
     * mandatoryOnly true and includes only mapped names. FILTER_ALL_UNMAPPED gives mandatoryOnly
     * false and excludes mapped names. FILTER_ALL_MANDATORY gives mandatoryOnly true with no name
     * sets. A blank status leaves all three unset.
     */
    private void applyFilters()
    {
        Set<String> includeSet = null;
        Set<String> excludeSet = null;
        String nameFilter = null;
        String typeFilter = null;
        try
        {
            boolean mandatoryOnlyFlag = cboMappingStatusFilter.getValue() != null && !cboMappingStatusFilter.getValue().equals("")
                    && (cboMappingStatusFilter.getValue().equals(AppConstants.FILTER_MANDATORY_UNMAPPED)
                    || cboMappingStatusFilter.getValue().equals(AppConstants.FILTER_MANDATORY_MAPPED)
                    || cboMappingStatusFilter.getValue().equals(AppConstants.FILTER_ALL_MANDATORY));

            if (cboMappingStatusFilter.getValue() != null && !cboMappingStatusFilter.getValue().equals("")
                    && (cboMappingStatusFilter.getValue().equals(AppConstants.FILTER_MANDATORY_MAPPED)
                    || cboMappingStatusFilter.getValue().equals(AppConstants.FILTER_ALL_MAPPED)))
            {
                includeSet = mappingDefinition.getFieldMappings().getMappedFieldNames();
            }

            if (cboMappingStatusFilter.getValue() != null && !cboMappingStatusFilter.getValue().equals("")
                    && (cboMappingStatusFilter.getValue().equals(AppConstants.FILTER_MANDATORY_UNMAPPED)
                    || cboMappingStatusFilter.getValue().equals(AppConstants.FILTER_ALL_UNMAPPED)))
            {
                excludeSet = mappingDefinition.getFieldMappings().getMappedFieldNames();
            }

            // An empty name string is passed through as it is, while the type, source and
            // mapping-type filters below turn empty into null.
            if (targetFieldFilter.getText() != null)
                nameFilter = targetFieldFilter.getText();

            if (cboTargetFieldTypeFilter.getValue() != null && !cboTargetFieldTypeFilter.getValue().equals(""))
                typeFilter = cboTargetFieldTypeFilter.getValue();

            String sourceDescriptionFilter = sourceFilter.getText() != null && !sourceFilter.getText().isEmpty() ? sourceFilter.getText() : null;
            String mapTypeFilter = cboMappingTypeFilter.getValue() != null && !cboMappingTypeFilter.getValue().isEmpty() ? cboMappingTypeFilter.getValue() : null;

            // Errors from the reload are caught below and shown in a dialog; the list is not
            // cleared.
            mappingList.reload(mappingDefinition.getTargetForm(), mappingDefinition.getSourceForm(), nameFilter, typeFilter, mandatoryOnlyFlag, excludeSet, includeSet, sourceDescriptionFilter, mapTypeFilter);
        }
        catch (Exception e)
        {
            Dialogs.showError(context, context.getTargetName("Failed to Populate [#Field#] Mapping List"), e);
        }
    }

    /**
     * Fixes min, max and preferred height together, at 75 px or 0, so the layout gives the pane
     * exactly that height; hiding alone would still leave the pane's space reserved.
     */
    void setFilterPaneVisible(boolean showFlag)
    {
        paneFieldFilters.setVisible(showFlag);
        if (showFlag)
        {
            paneFieldFilters.setMaxHeight(75.0);
            paneFieldFilters.setMinHeight(75.0);
            paneFieldFilters.setPrefHeight(75.0);
        }
        else
        {
            paneFieldFilters.setMaxHeight(0.0);
            paneFieldFilters.setMinHeight(0.0);
            paneFieldFilters.setPrefHeight(0.0);
        }
    }

    /**
     * The button's text doubles as the toggle label. Hiding the pane also clears every filter and
     * reloads the unfiltered list.
     */
    public void setFiltersShown(boolean shown)
    {
        if (filtersShown != shown)
        {
            filtersShown = shown;
            if (shown)
                btnFilterList.setText("Clear Filters");
            else
            {
                btnFilterList.setText("Filter List");
                clearFilters();
                applyFilters();
            }

            setFilterPaneVisible(shown);
        }
    }

    /**
     * Asks once for all the selected rows, counting only those that have a mapping. With 0 such
     * rows no dialog appears and false is returned. With 1 the dialog names the field, and with
     * more it gives the count. On confirmation removeFieldMapping is called for every selected
     * row: with 3 rows selected and 2 mapped, the prompt says 2, but removal runs 3 times.
     */
    boolean confirmAndDeleteMappings(List<FieldMappingView.FieldRow> selectedMappings)
    {
        int result = 0;
        int mappingCount = 0;
        String firstMappingTarget = null;

        for (FieldMappingView.FieldRow mapping : selectedMappings)
        {
            if (mapping != null && mapping.hasMapping())
            {
                if (firstMappingTarget == null)
                    firstMappingTarget = mapping.getName();

                mappingCount++;
            }
        }

        if (mappingCount > 1)
        {
            result = Dialogs.confirm(context.getTargetName("Confirm Multiple [#Field#] Mapping Deletion"),
                    String.format("Are you sure you want to remove %d Mappings?", mappingCount));
        }
        else if (mappingCount == 1)
        {
            result = Dialogs.confirm(context.getTargetName("Confirm [#Field#] Mapping Deletion"),
                    String.format("Are you sure you want to remove the mapping for %n%s?", firstMappingTarget));
        }

        if (result == 1)
        {
            for (FieldMappingView.FieldRow mapping : selectedMappings)
                mappingDefinition.getFieldMappings().removeFieldMapping(mapping.getName());

            return true;
        }
        else
            return false;
    }

    /**
     * The factory may return null for a type it cannot build, in which case no target is set.
     * Otherwise the new mapping targets the row's field name and mapping kind.
     */
    private FieldMapping createMapping(FieldMappingView.FieldRow row, FieldMapping.MappingType mappingType)
    {
        FieldMapping newMapping = FieldMapping.create(context, mappingDefinition.getFieldMappings(), mappingType);
        if (newMapping != null)
            newMapping.setTarget(row.getName(), row.getMappingKind());

        return newMapping;
    }

    /**
     * Loads the form for the mapping's type, opens it on the mapping and subscribes the form to
     * the mapping's changes. The deleteObserver call first drops any earlier subscription of the
     * current form, so a form does not observe the same mapping twice. If opening fails, an error
     * is shown and no form is considered current.
     */
    private void showMappingDetail(FieldMapping mapping)
    {
        if (mapping != null)
        {
            mapping.deleteObserver(fieldMappingDetail);
            fieldMappingDetail = loadDetailController(paneFieldMappingDetail, mapping.getType());

            if (fieldMappingDetail != null)
            {
                // The detail pane's minimum height follows the form's scale, the same value (plus
                // 10) used to size the divider.
                paneFieldMappingDetail.minHeightProperty().set(fieldMappingDetail.getScale());
                try
                {
                    fieldMappingDetail.open(context, mappingDefinition.getFieldMappings(), mapping);
                    mapping.addObserver(fieldMappingDetail);
                }
                catch (Exception ex)
                {
                    Dialogs.showError(context, "Initialisation Failure", ex);
                    fieldMappingDetail = null;
                }
            }
        }
    }

    /**
     * Detaches and forgets the current form and empties the pane. Clearing the chooser fires its
     * listener with null, which it ignores. The method does nothing when no form is open.
     */
    private void hideMappingDetail()
    {
        if (fieldMappingDetail != null)
        {
            fieldMappingDetail.detach();
            fieldMappingDetail = null;
            paneDetail.minHeightProperty().set(0);
            paneFieldMappingDetail.getChildren().clear();
            cboNewMappingType.valueProperty().set(null);
        }
    }

    /**
     * Shared by the name, type and label columns. Variable rows are shown in sea green. A row
     * whose mapping has no lookup target, or whose lookup throws, is shown in red; any other row
     * is black. Each row also gets a DetailTooltip.
     */
    private void setNameCellFactory(TableColumn<FieldMappingView.FieldRow, String> column)
    {
        column.setCellFactory(tableColumn ->
        {
            TableCell<FieldMappingView.FieldRow, String> cell = new TableCell<FieldMappingView.FieldRow, String>()
            {
                @Override
                protected void updateItem(String item, boolean empty)
                {
                    super.updateItem(item, empty);
                    if (!empty && item != null)
                    {
                        setText(item);
                        FieldMappingView.FieldRow row = (FieldMappingView.FieldRow) getTableRow().getItem();
                        if (row != null)
                        {
                            setTooltip(new DetailTooltip(row));
                            switch (row.getMappingKind())
                            {
                                case VARIABLE:
                                    setTextFill(Color.SEAGREEN);
                                    break;

                                default:
                                    try
                                    {
                                        if (row.getMapping() != null && row.getMapping().lookupTarget() == null)
                                            setTextFill(Color.RED);
                                        else
                                            setTextFill(Color.BLACK);
                                    }
                                    catch (Exception ex)
                                    {
                                        setTextFill(Color.RED);
                                    }
                                    break;
                            }
                            return;
                        }
                    }

                    // Cells are reused for other rows, so empty cells, and rows not yet attached,
                    // must have their text and colour reset.
                    setText(null);
                    setTextFill(Color.BLACK);
                }
            };

            return cell;
        });
    }


    /**
     * Shows the mandatory icon only for a true value; null, false and empty cells have no graphic.
     */
    private void setMandatoryCellFactory(TableColumn<FieldMappingView.FieldRow, Boolean> column)
    {
        column.setCellFactory(tableColumn -> new TableCell<FieldMappingView.FieldRow, Boolean>()
        {
            @Override
            protected void updateItem(Boolean item, boolean empty)
            {
                super.updateItem(item, empty);

                if (!empty && item != null && item)
                    setGraphic(StatusIcons.createMandatoryIcon());
                else
                    setGraphic(null);
            }
        });
    }

    /**
     * Shows or hides the difference column.
     */
    public void setDifferenceColumnVisible(boolean show)
    {
        colDifferenceFlag.setVisible(show);

    }

    /**
     * Shows the difference icon for rows flagged true. A primary click on the cell opens a dialog
     * listing that row's differences, titled with the field name and label.
     */
    private void setDifferenceCellFactory(TableColumn<FieldMappingView.FieldRow, Boolean> column)
    {
        column.setCellFactory(tableColumn ->
        {
            TableCell<FieldMappingView.FieldRow, Boolean> cell = new TableCell<FieldMappingView.FieldRow, Boolean>()
            {
                @Override
                protected void updateItem(Boolean item, boolean empty)
                {
                    super.updateItem(item, empty);

                    if (!empty && item != null && item)
                    {
                        Node graphic = StatusIcons.createDifferenceIcon();
                        setGraphic(graphic);
                    }
                    else
                        setGraphic(null);
                }
            };

            // A filter on the cell runs before handlers on the cell and table; consuming the click
            // keeps handlers further along the route from also processing it.
            cell.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>()
            {
                @Override
                public void handle(MouseEvent event)
                {
                    try
                    {
                        if (event.getButton() == MouseButton.PRIMARY)
                        {
                            event.consume();
                            FieldMappingView.FieldRow fmElement = (FieldMappingView.FieldRow) cell.getTableRow().getItem();
                            if (fmElement != null)
                                DifferencesDialog.show(String.format("Differences for Field '%s' [%s]", fmElement.getName(), fmElement.getLabel()), fmElement.getDifferences());
                        }
                    }
                    catch (Exception ex)
                    {
                        // Failures are only logged, so a click that fails shows no dialog.
                        context.getLog().logError(ex);
                    }
                }
            });
            return cell;
        });
    }


    /**
     * Shows the mapped source value with a DescriptionTooltip; empty cells clear both the text and
     * the tooltip so reused cells keep nothing stale.
     */
    private void setSourceCellFactory(TableColumn<FieldMappingView.FieldRow, String> column)
    {
        column.setCellFactory(tableColumn -> new TableCell<FieldMappingView.FieldRow, String>()
        {
            @Override
            protected void updateItem(String item, boolean empty)
            {
                super.updateItem(item, empty);
                if (!empty && item != null)
                {
                    setText(item);
                    if (getTableRow().getItem() != null)
                        setTooltip(new DescriptionTooltip((FieldMappingView.FieldRow) getTableRow().getItem()));
                }
                else
                {
                    setText(null);
                    setTooltip(null);
                }
            }
        });
    }

    /**
     * Builds the shared row menu once. Each "New Mapping" item works by driving the new-type
     * chooser, so the chooser's listener does the creation and confirmation. The onShown handler
     * hides the remove item unless the selected row has a mapping.
     */
    private ContextMenu buildContextMenu()
    {
        if (contextMenu == null)
        {
            contextMenu = new ContextMenu();

            contextMenu.setOnShown(new EventHandler()
            {
                @Override
                public void handle(Event event)
                {
                    FieldMappingView.FieldRow selectedRow = getSelectedMapping();
                    FieldMapping selectedItem = selectedRow == null ? null : selectedRow.getMapping();
                    for (MenuItem menuItem : contextMenu.getItems())
                    {
                        if (menuItem.getId().equals("CLEAR_FIELD_MAPPING"))
                        {
                            menuItem.visibleProperty().set(selectedItem != null);
                        }
                    }
                }
            });

            Menu menNew = new Menu("New Mapping");
            menNew.setId("NEW_FIELD_MAPPING");

            //Add new menu items here
            MenuItem miNew_Simple = new MenuItem("Simple");
            miNew_Simple.setOnAction(new EventHandler()
            {
                @Override
                public void handle(Event event)
                {
                    try
                    {
                        // Cleared before setting the type name, because a ChangeListener fires
                        // only on an actual change; this makes picking the same type twice in a
                        // row still fire.
                        cboNewMappingType.valueProperty().set(null);
                        cboNewMappingType.valueProperty().set("Simple");
                    }
                    catch (Exception ex)
                    {
                        Dialogs.showError(context, "Unexpected Error", ex);
                    }
                }
            });

            MenuItem miNew_Value = new MenuItem("Value");
            miNew_Value.setOnAction(new EventHandler()
            {
                @Override
                public void handle(Event event)
                {
                    try
                    {
                        cboNewMappingType.valueProperty().set(null);
                        cboNewMappingType.valueProperty().set("Value");
                    }
                    catch (Exception ex)
                    {
                        Dialogs.showError(context, "Unexpected Error", ex);
                    }
                }
            });

            MenuItem miNew_Reference = new MenuItem("Reference");
            miNew_Reference.setOnAction(new EventHandler()
            {
                @Override
                public void handle(Event event)
                {
                    try
                    {
                        cboNewMappingType.valueProperty().set(null);
                        cboNewMappingType.valueProperty().set("Reference");
                    }
                    catch (Exception ex)
                    {
                        Dialogs.showError(context, "Unexpected Error", ex);
                    }
                }
            });

            MenuItem miNew_Assignment = new MenuItem("Assignment");
            miNew_Assignment.setOnAction(new EventHandler()
            {
                @Override
                public void handle(Event event)
                {
                    try
                    {
                        cboNewMappingType.valueProperty().set(null);
                        cboNewMappingType.valueProperty().set("Assignment");
                    }
                    catch (Exception ex)
                    {
                        Dialogs.showError(context, "Unexpected Error", ex);
                    }
                }
            });

            MenuItem miNew_Lookup = new MenuItem("Lookup");
            miNew_Lookup.setOnAction(new EventHandler()
            {
                @Override
                public void handle(Event event)
                {
                    try
                    {
                        cboNewMappingType.valueProperty().set(null);
                        cboNewMappingType.valueProperty().set("Lookup");
                    }
                    catch (Exception ex)
                    {
                        Dialogs.showError(context, "Unexpected Error", ex);
                    }
                }
            });

            MenuItem miNew_IDList = new MenuItem("ID List");
            miNew_IDList.setOnAction(new EventHandler()
            {
                @Override
                public void handle(Event event)
                {
                    try
                    {
                        cboNewMappingType.valueProperty().set(null);
                        cboNewMappingType.valueProperty().set("ID List");
                    }
                    catch (Exception ex)
                    {
                        Dialogs.showError(context, "Unexpected Error", ex);
                    }
                }

            });

            MenuItem miNew_IDReplace = new MenuItem("ID Replacement");
            miNew_IDReplace.setOnAction(new EventHandler()
            {
                @Override
                public void handle(Event event)
                {
                    try
                    {
                        cboNewMappingType.valueProperty().set(null);
                        cboNewMappingType.valueProperty().set("ID Replacement");
                    }
                    catch (Exception ex)
                    {
                        Dialogs.showError(context, "Unexpected Error", ex);
                    }
                }

            });

            MenuItem miClear = new MenuItem("Remove Selected Mapping(s)");
            miClear.setId("CLEAR_FIELD_MAPPING");
            miClear.setOnAction(new EventHandler()
            {
                @Override
                public void handle(Event event)
                {
                    try
                    {
                        getSelectedMapping();
                        // Passes the table's live selected-items list, not a copy as
                        // handleClearFieldMappingEvent does.
                        if (confirmAndDeleteMappings(tblFieldMappings.getSelectionModel().getSelectedItems()))
                            hideMappingDetail();

                    }
                    catch (Exception ex)
                    {
                        Dialogs.showError(context, "Unexpected Error", ex);
                    }
                }
            });

            // The optional types are added only if the chooser's list contained them when the menu
            // was first built; later changes to that list do not affect the cached menu.
            menNew.getItems().add(miNew_Simple);
            menNew.getItems().add(miNew_Assignment);
            menNew.getItems().add(miNew_Value);
            if (cboNewMappingType.getItems().contains("Reference"))
                menNew.getItems().add(miNew_Reference);
            menNew.getItems().add(miNew_Lookup);
            if (cboNewMappingType.getItems().contains("ID List"))
                menNew.getItems().add(miNew_IDList);
            if (cboNewMappingType.getItems().contains("ID Replacement"))
                menNew.getItems().add(miNew_IDReplace);

            //Add new menu items context menu
            contextMenu.getItems().add(menNew);
            contextMenu.getItems().add(miClear);
        }

        return contextMenu;
    }

    /**
     * Every row, empty or not, gets the same cached menu, set again on each update.
     */
    private void setRowFactory(TableView<FieldMappingView.FieldRow> table)
    {
        table.setRowFactory(mappingTableView -> new TableRow<FieldMappingView.FieldRow>()
        {
            @Override
            protected void updateItem(FieldMappingView.FieldRow item, boolean empty)
            {
                super.updateItem(item, empty);
                setContextMenu(buildContextMenu());               
            }
        });
    }

    @FXML
    private void handleApplyFilterAction(ActionEvent event)
    {
        applyFilters();
    }

    @FXML
    private void handleFilterListAction(ActionEvent event)
    {
        setFiltersShown(!filtersShown);
    }

    /**
     * Enter in any filter field applies the filters at once.
     */
    @FXML
    private void handleFilterKeyPressEvent(KeyEvent event)
    {
        if (event.getCode() == KeyCode.ENTER)
            applyFilters();
    }

    /**
     * Iterates over a copy of the selection, so selection changes caused by removing mappings do
     * not affect the loop.
     */
    @FXML
    private void handleClearFieldMappingEvent(ActionEvent event)
    {
        try
        {
            List<FieldMappingView.FieldRow> selectedMappings = new ArrayList<>(tblFieldMappings.getSelectionModel().getSelectedItems());

            if (selectedMappings.size() > 0)
            {
                if (confirmAndDeleteMappings(selectedMappings))
                    hideMappingDetail();

            }
        }
        catch (Exception ex)
        {
            Dialogs.showError(context, "Unexpected Error", ex);
        }
    }

    public FieldMappingView.FieldRow getSelectedMapping()
    {
        return tblFieldMappings.getSelectionModel().getSelectedItem();
    }


    /**
     * Reacts only to ChangeEvent arguments. Qualification changes and variable removals reload the
     * source filter and notify the deletion tab. Add, update and remove events for field mappings
     * refresh the deletion tab. Any other kind is ignored.
     */
    @Override
    public void update(Observable o, Object arg)
    {
        if (arg instanceof ChangeEvent)
        {
            ChangeEvent event = (ChangeEvent) arg;

            switch (event.getKind())
            {
                case QUAL_CHANGE:
                case VARIABLE_REMOVE:
                    sourceFilterController.reload();
                    deletionController.onQualifierChanged();
                    break;

                case REMOVE:
                    if (event.getSource() instanceof FieldMapping)
                    {
                        // The warning is null when removing the mapping breaks nothing.
                        String warning = buildBrokenReferenceWarning((FieldMapping) event.getSource());
                        if (warning != null)
                        {
                            Dialogs.showWarning("Broken References Detected", warning);
                            // The deletion display is refreshed here only when the delete options
                            // still validate; the fall-through below then refreshes it again.
                            if (mappingDefinition.getDeleteOptions().validate(mappingDefinition, "", null, false))
                                deletionController.refreshDisplay();

                        }
                    }
                    // and the match fields listed again, as after an add

                case ADD:
                case UPDATE:
                    if (event.getSource() instanceof FieldMapping)
                        deletionController.refreshDisplay();

                    break;
            }
        }
    }

    /**
     * Opens the auto-generate dialog owned by the editor's window and waits for it to close.
     * Unless the user confirmed, nothing happens; otherwise generation runs in the background with
     * the chosen match type, overwrite flag and system-field flag.
     */
    @FXML
    private void handleGenerateMappingsAction(ActionEvent event)
    {
        try
        {
            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("AutoGenerateMappingsDialog.fxml"));
            Stage newStage = new Stage();
            Parent root = loader.load();
            GenerateMappingsDialogController dialogController = (GenerateMappingsDialogController) loader.getController();
            dialogController.setStage(newStage);
            dialogController.setSourceFields(context.getSourceServer().getFields());
            
            Scene scene = new Scene(root);
            newStage.setScene(scene);
            newStage.initOwner(stage);
            newStage.showAndWait();
            if (!dialogController.isConfirmed())
                return;

            generateMappings(dialogController.getMatchType(), dialogController.isOverwrite(), dialogController.isIncludeSystemFields());
        }
        catch (Exception ex)
        {
            Dialogs.showError(context, "Failed to Generate Mappings", ex);
        }
    }

    /**
     * Opens a window-modal editor for the definition's temporary variables, using the temporary
     * prefix; only load failures (IOException) are caught.
     */
    @FXML
    private void handleEditVariablesAction(ActionEvent event)
    {
        try
        {
            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("ProjectVariableEditor.fxml"));
            Stage newStage = new Stage();
            Parent root = loader.load();
            VariableEditorController dialogController = (VariableEditorController) loader.getController();

            dialogController.setStage(newStage);
            dialogController.setVariableSource(mappingDefinition);
            dialogController.setPrefix(Variable.tempPrefix);
            Scene scene = new Scene(root);
            newStage.setScene(scene);
            newStage.setTitle("Temporary Variables");
            newStage.initModality(Modality.WINDOW_MODAL);
            newStage.initOwner(stage);
            newStage.showAndWait();
        }
        catch (IOException ex)
        {
            Dialogs.showError(context, "Failed to Display Temporary Variables List", ex);
        }
    }

    @FXML
    private void handleUpdateNotesAction(ActionEvent event)
    {
        // Storing the notes changes the definition's notes property, which disables Apply and
        // Revert again through the binding.
        mappingDefinition.setNotes(txtNotes.getText());
    }

    /**
     * A double click toggles the detail pane between minimised and sized to its form, then keeps
     * the selected row in view.
     */
    @FXML
    private void handleTableClick(MouseEvent event)
    {
        if (event.getClickCount() == 2)
        {
            dividerController.toggleDivider(fieldMappingDetail == null ? 0.0 : fieldMappingDetail.getScale() + 10);
            if (tblFieldMappings.getSelectionModel().getSelectedItem() != null)
                scrollToMapping(tblFieldMappings.getSelectionModel().getSelectedItem());
        }
    }

    @FXML
    private void handleRevertNotesAction(ActionEvent event)
    {

        txtNotes.setText(mappingDefinition.getNotes());

    }

    /**
     * Returns the field of the open form, or null when no form is shown.
     */
    private FieldMapping getCurrentMapping()
    {
        if (fieldMappingDetail != null)
            return fieldMappingDetail.getSelectedField();

        return null;
    }

    /**
     * Each create method loads one tab's FXML, puts its root in the tab, anchors it to fill the
     * tab and returns the controller. When a load fails it shows an error and returns null, and
     * the tab keeps its previous content.
     */
    private SourceFilterController createSourceFilterTab()
    {
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("DMDSourceFilter.fxml"));
        SourceFilterController controller;
        try
        {
            sourceFilterPane = (AnchorPane) loader.load(); 
            controller = (SourceFilterController) loader.getController();
            tabFilter.setContent(sourceFilterPane); 
        }
        catch (IOException ex)
        {
            Dialogs.showError(context, "Failed to Load Source Filtering Tab", ex);
            return null;
        }

        AnchorPane.setBottomAnchor(sourceFilterPane, 0.0);
        AnchorPane.setTopAnchor(sourceFilterPane, 0.0);
        AnchorPane.setLeftAnchor(sourceFilterPane, 0.0);
        AnchorPane.setRightAnchor(sourceFilterPane, 0.0);

        return controller;      
    }

    private LookupQueryController createLookupQueryTab()
    {
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("DMDLookupQuery.fxml"));
        LookupQueryController controller;
        try
        {
            lookupQueryPane = (AnchorPane) loader.load();
            controller = (LookupQueryController) loader.getController();
            tabLookupQuery.setContent(lookupQueryPane); 
        }
        catch (IOException ex)
        {
            Dialogs.showError(context, "Failed to Load Lookup Queries Tab", ex);
            return null;
        }

        AnchorPane.setBottomAnchor(lookupQueryPane, 0.0);
        AnchorPane.setTopAnchor(lookupQueryPane, 0.0);
        AnchorPane.setLeftAnchor(lookupQueryPane, 0.0);
        AnchorPane.setRightAnchor(lookupQueryPane, 0.0);

        return controller;
    }

    private AttachmentMigrationController createOptionsTab()
    {
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("FieldMappingsOptions.fxml"));
        AttachmentMigrationController controller;
        try
        {
            optionsPane = (AnchorPane) loader.load();
            controller = (AttachmentMigrationController) loader.getController();
            tabOptions.setContent(optionsPane); 
        }
        catch (IOException ex)
        {
            Dialogs.showError(context, "Failed to Load Options Tab", ex);
            return null;
        }

        AnchorPane.setBottomAnchor(optionsPane, 0.0);
        AnchorPane.setTopAnchor(optionsPane, 0.0);
        AnchorPane.setLeftAnchor(optionsPane, 0.0);
        AnchorPane.setRightAnchor(optionsPane, 0.0);

        return controller;
    }

    private MappingOptionsController createKeyMappingTab()
    {
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("DMDKeyMappingDefinition.fxml"));
        MappingOptionsController controller;
        try
        {
            keyMappingPane = (AnchorPane) loader.load();
            controller = (MappingOptionsController) loader.getController();
            tabKeyMappings.setContent(keyMappingPane); 
        }
        catch (IOException ex)
        {
            Dialogs.showError(context, "Failed to Load Key Mapping Tab", ex);
            return null;
        }

        AnchorPane.setBottomAnchor(keyMappingPane, 0.0);
        AnchorPane.setTopAnchor(keyMappingPane, 0.0);
        AnchorPane.setLeftAnchor(keyMappingPane, 0.0);
        AnchorPane.setRightAnchor(keyMappingPane, 0.0);

        return controller;
    }

    private DeletionOptionsController createDeletionTab()
    {
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("DMDDeletionOptions.fxml"));
        DeletionOptionsController controller;
        try
        {
            // This replaces the injected paneDeletions with the loaded form root.
            paneDeletions = (AnchorPane) loader.load();
            controller = (DeletionOptionsController) loader.getController();
            tabDeletions.setContent(paneDeletions);
        }
        catch (IOException ex)
        {
            Dialogs.showError(context, "Failed to Load Deletions Tab", ex);
            return null;
        }

        AnchorPane.setBottomAnchor(paneDeletions, 0.0);
        AnchorPane.setTopAnchor(paneDeletions, 0.0);
        AnchorPane.setLeftAnchor(paneDeletions, 0.0);
        AnchorPane.setRightAnchor(paneDeletions, 0.0);

        return controller;
    }

    /**
     * Tears down the editor. It expects attachStage, initialiseForms and loadMappings to have run,
     * because it dereferences stage, mappingDefinition and mappingList. Nulling the
     * sub-controllers makes hasUnsavedChanges, describePendingChanges and applyChanges skip them
     * afterwards.
     */
    public void dispose()
    {
        for (AbstractFormView controller : detailControllers.values())
            controller.detach();

        keyMappingController.mappingSettings.removeListener(keyMappingListener);
        sourceFilterController.filterProperty().removeListener(sourceFilterListener);
        sourceFilterController.dispose();
        sourceFilterController = null;
        lookupQueryController.dispose();
        lookupQueryController = null;
        deletionController.dispose();
        deletionController = null; 
        optionsController = null;
        detailControllers.clear();
        this.context.getSettings().deleteObserver(this);
        this.context.getSettings().getDefinition().deleteObserver(this);
        mappingDefinition.getFieldMappings().deleteObserver(this);
        stage.getScene().focusOwnerProperty().removeListener(focusListener);
        mappingDefinition.deleteObserver(this);
        mappingList.unobserveModel();
        tabPane.getTabs().clear();
        mappingDefinition.stateProperty().removeListener(deleteStateListener);
    }

    /**
     * Runs findFieldMatches on a background task. Both callbacks reload the list through
     * applyFilters, so it shows the generated mappings under the current filters; the failure path
     * also shows an error.
     */
    private void generateMappings(int matchType, boolean overwrite, boolean includeSystemFields)
    {
        Callback<BackgroundTask, String> completionCallback = (val) ->
        {
            applyFilters();
            return null;
        };

        Callback<Throwable, String> exceptionCallback = (val) ->
        {
            applyFilters();
            Dialogs.showError(mappingDefinition, "Generate Mappings Failed", val);
            return null;
        };

        BackgroundTask task = new BackgroundTask(String.format("Generating Mappings %s->%s...", mappingDefinition.getSourceDisplayName(), mappingDefinition.getTargetDisplayName()),
                                                 mappingDefinition, exceptionCallback, completionCallback)
        {
            @Override
            protected Object call() throws Exception
            {
                mappingDefinition.findFieldMatches(matchType, overwrite, includeSystemFields);
                return null;
            }
        };

        // The list and detail regions are handed to the task along with it.
        task.setRegions(new Region[]{paneMappingList, paneFieldMappingDetail});
        backgroundTaskProperty.set(new UiTaskEvent(UiTaskEvent.EventType.UI_RUN_BG_TASK, this, task, "Generate Mappings"));
    }

    /**
     * When focus moves from inside the detail form to somewhere outside it, the form is hidden if
     * its field no longer matches the mapping of the selected row, compared with equalsIdentity.
     */
    private final ChangeListener<Node> focusListener = new ChangeListener<Node>()
    {
        @Override
        public void changed(ObservableValue<? extends Node> observable, Node oldValue, Node newValue)
        {
            if (fieldMappingDetail != null)
            {
                if (fieldMappingDetail.isOwnedBy(oldValue) && !fieldMappingDetail.isOwnedBy(newValue))
                {
                    if (tblFieldMappings.getSelectionModel().getSelectedItem() != null)
                    {
                        if (!fieldMappingDetail.getSelectedField().equalsIdentity(tblFieldMappings.getSelectionModel().getSelectedItem().getMapping()))
                            hideMappingDetail();

                    }
                }
                else if (!fieldMappingDetail.isOwnedBy(oldValue) && fieldMappingDetail.isOwnedBy(newValue))
                {

                }
            }
        }
    };

    /**
     * True if any part has pending edits: the source filter, an editable detail form, the deletion
     * tab, the lookup query, or notes that differ from the stored notes. For the notes, null text
     * compared with non-null stored notes counts as a change. Sub-controllers nulled by dispose
     * count as unchanged.
     */
    public boolean hasUnsavedChanges()
    {
        return sourceFilterController != null && sourceFilterController.hasChanges()
                || fieldMappingDetail != null && fieldMappingDetail.isEditable()
                || deletionController != null && deletionController.hasChanges()
                || lookupQueryController != null && lookupQueryController.hasChanges()
                || (txtNotes.getText() == null ? mappingDefinition.getNotes() != null : !txtNotes.getText().equals(mappingDefinition.getNotes()));
    }

    /**
     * Lists the pending parts one per line in a fixed order. For example, edited notes plus a
     * changed lookup query "q" give "Notes\nLookup Query : q". With nothing pending it returns an
     * empty string.
     */
    public String describePendingChanges()
    {
        StringBuilder description = new StringBuilder(200);

        if (sourceFilterController != null && sourceFilterController.hasChanges())
            description.append("Source Filtering");

        if (deletionController != null && deletionController.hasChanges())
        {
            if (description.length() > 0)
                description.append("\n");

            description.append("Delete Options");
        }

        if (txtNotes.getText() == null ? mappingDefinition.getNotes() != null : !txtNotes.getText().equals(mappingDefinition.getNotes()))
        {
            if (description.length() > 0)
                description.append("\n");

            description.append("Notes");
        }

        if (fieldMappingDetail != null && fieldMappingDetail.isEditable())
        {
            if (description.length() > 0)
                description.append("\n");

            description.append("Field Mapping : ").append(fieldMappingDetail.getSelectedField().getTargetField());
        }

        if (lookupQueryController != null && lookupQueryController.hasChanges())
        {
            if (description.length() > 0)
                description.append("\n");

            description.append("Lookup Query : ").append(lookupQueryController.getQueryName());
        }

        return description.toString();
    }

    /**
     * Applies the pending parts in order and stops at the first one that fails. The notes are
     * written first, whatever happens to the rest. An editable form with no changes makes the
     * result false. Any exception shows an error and returns false.
     */
    public boolean applyChanges()
    {
        boolean success = true;

        try
        {
            if (txtNotes.getText() == null ? mappingDefinition.getNotes() != null : !txtNotes.getText().equals(mappingDefinition.getNotes()))
                mappingDefinition.setNotes(txtNotes.getText());

            if (sourceFilterController != null && sourceFilterController.hasChanges())
                 success = sourceFilterController.applyChanges();

            if (success && deletionController != null && deletionController.hasChanges())
                success = deletionController.applyChanges();
 
            if (success && lookupQueryController != null && lookupQueryController.hasChanges())
                success &= lookupQueryController.applyChanges();

            if (success && fieldMappingDetail != null && fieldMappingDetail.isEditable())
            {
                if (fieldMappingDetail.hasChanges())
                    success &= fieldMappingDetail.canApply();
                else
                    success = false;
            }
        }
        catch (Exception ex)
        {
            Dialogs.showError(mappingDefinition, "Failed to Apply Changes", ex);
            return false;
        }

        return success;
    }


    /**
     * Like the name factory, but variable rows use light green and a lookup error is assumed
     * whenever the row has a non-variable kind; empty cells reset text and colour.
     */
    private void setTargetTypeCellFactory(TableColumn<FieldMappingView.FieldRow, String> column)
    {
        column.setCellFactory(tableColumn -> new TableCell<FieldMappingView.FieldRow, String>()
        {
            @Override
            protected void updateItem(String item, boolean empty)
            {
                super.updateItem(item, empty);

                if (!empty)
                {
                    setText(item);
                    FieldMappingView.FieldRow row = (FieldMappingView.FieldRow) getTableRow().getItem();
                    if (getTableRow() != null && row != null)
                    {
                        switch (row.getMappingKind())
                        {
                            case VARIABLE:
                                setTextFill(Color.LIGHTGREEN);
                                break;

                            default:
                                try
                                {
                                    if (row.getMapping().lookupTarget() == null)
                                        setTextFill(Color.RED);
                                    else
                                        setTextFill(Color.BLACK);
                                }
                                catch (Exception ex)
                                {
                                    setTextFill(Color.RED);
                                }
                                break;
                        }
                    }
                }
                else
                {
                    setText(null);
                    setTextFill(Color.BLACK);
                }
            }
        });
    }

    /**
     * Reloads each edited part from the model: the notes text, the source filter, the deletion
     * tab, and the open form reopened on its own field. Errors are shown in a dialog, not thrown.
     */
    public void revertChanges()
    {
        try
        {
            if (txtNotes.getText() == null ? mappingDefinition.getNotes() != null : !txtNotes.getText().equals(mappingDefinition.getNotes()))
                 txtNotes.setText(mappingDefinition.getNotes());

            if (sourceFilterController != null && sourceFilterController.hasChanges())
                reloadSourceFilter();

            if (deletionController != null && deletionController.hasChanges())
                deletionController.loadModel(mappingDefinition);

            if (fieldMappingDetail != null && fieldMappingDetail.isEditable())
                fieldMappingDetail.open(context, mappingDefinition.getFieldMappings(), fieldMappingDetail.getSelectedField());
        }
        catch (Exception ex)
        {
            Dialogs.showError(mappingDefinition, "Failed to Revert Changes", ex);
        }
    }

    /**
     * Asks the definition to validate against the removed mapping and collect the affected
     * references. If validate returns false, no warning is built. Otherwise each reference
     * description is appended back to back with no separator, between a header naming the removed
     * target and a closing line.
     */
    private String buildBrokenReferenceWarning(FieldMapping removedMapping)
    {
        List<ProjectRef> rList = new ArrayList<>(10);
        if (!mappingDefinition.validate(removedMapping, "", rList, false)) {
            return null;
        }

        StringBuilder str = new StringBuilder(rList.size() * 100);

        for (ProjectRef ref : rList)
            str.append(ref.description);

        str.insert(0, String.format("Removal of the mapping for [%s] has invalidated the following:\n\n", removedMapping.getTargetField()));
        str.append("\nThese issues must be resolved before Execution");
        return str.toString();
    }

    /**
     * Lists at most ten unresolved target fields, each indented with a tab. With 13 such mappings,
     * ten names are shown, followed by 3 and then "more...". If the user confirms, each mapping is
     * removed after warning about any references it breaks, and the count is returned; otherwise 0
     * is returned.
     */
    public int removeInvalidTargets() throws Exception
    {
        List<FieldMapping> orphanList = mappingDefinition.getUnresolvedMappings();

        if (orphanList.size() > 0)
        {
            StringBuilder msg = new StringBuilder();
            msg.append("The following Targets are mapped, but the target does not exist, or is unmappable.\n\n");
            for (int index = 0; index < Integer.min(10, orphanList.size()); index++)
                msg.append("\t").append(orphanList.get(index).getTargetField()).append("\n");

            msg.append("\n");
            if (orphanList.size() > 10)
                msg.append(orphanList.size() - 10).append("more...");

            msg.append("Do you want to remove these mappings now?");
            if (Dialogs.confirmAction("Mappings Found for Invalid Targets", msg.toString()) == 1)
            {
                for (FieldMapping orphan : orphanList)
                {
                    String warning = buildBrokenReferenceWarning(orphan);
                    if (warning != null)
                        Dialogs.showWarning("Removal of Key Mapping", warning);

                    mappingDefinition.getFieldMappings().removeFieldMapping(orphan.getTargetField());
                }
                return orphanList.size();
            }
        }
        return 0;
    }

    /**
     * The delete listener is attached only if a definition is already bound, so this must be
     * called after initialiseForms for deletion to close the tab.
     */
    public void setOwnerTab(Tab tab)
    {
        ownerTab = tab;
        if (mappingDefinition != null)
            mappingDefinition.stateProperty().addListener(deleteStateListener);
    }

    /**
     * When the definition becomes DELETED, this listener removes itself, removes the owner tab
     * from its tab pane and closes the tab if DialogHelper allows it. A tab not in any pane is
     * left alone.
     */
    private final ChangeListener<StatefulItem.ItemState> deleteStateListener = new ChangeListener<StatefulItem.ItemState>()
    {
        @Override
        public void changed(ObservableValue<? extends StatefulItem.ItemState> observable, StatefulItem.ItemState oldValue, StatefulItem.ItemState newValue)
        {
            if (newValue == StatefulItem.ItemState.DELETED)
            {
                mappingDefinition.stateProperty().removeListener(this);
                TabPane tp = ownerTab.getTabPane();
                if (tp != null)
                {
                    tp.getTabs().remove(ownerTab);
                    if (DialogHelper.canCloseTab(ownerTab))
                        DialogHelper.closeTab(ownerTab);
                }
            }
        }
    };

    /**
     * Tooltip showing the row's key. It is read again each time it is shown, so it reflects the
     * current row state rather than the state at cell creation.
     */
    private class DetailTooltip extends Tooltip
    {
        private FieldMappingView.FieldRow mapping;

        public DetailTooltip(FieldMappingView.FieldRow mapping)
        {
            this.mapping = mapping;
            // The default style classes are cleared so only "tooltip" applies.
            getStyleClass().clear();
            getStyleClass().add("tooltip");
            setText(this.mapping.getKey());

            setOnShown(new EventHandler()
            {
                @Override
                public void handle(Event event)
                {
                    setText(mapping.getKey());
                }
            });
        }
    }

    /**
     * Tooltip showing the row's source value. If the first read fails, it shows fixed error text;
     * it is refreshed each time it is shown.
     */
    private class DescriptionTooltip extends Tooltip
    {
        private FieldMappingView.FieldRow mapping;

        public DescriptionTooltip(FieldMappingView.FieldRow mapping)
        {
            this.mapping = mapping;
            getStyleClass().add("tooltip");

            try
            {
                setText(this.mapping.getSourceValue());
            }
            catch (Exception ex)
            {
                setText("Error obtaining description");
            }

            setOnShown(new EventHandler()
            {
                @Override
                public void handle(Event event)
                {
                    try
                    {
                        setText(DescriptionTooltip.this.mapping.getSourceValue());
                    }
                    catch (Exception ex)
                    {
                        // keep the current text
                    }
                }
            });
        }
    }
}
