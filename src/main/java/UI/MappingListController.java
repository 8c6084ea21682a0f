/*
 * Drives a JavaFX table of a project's data mapping definitions. From it the user can open,
 * create, delete, reorder, enable or disable mappings and change their identifiers. FXML injection
 * comes first, then initialize installs row and cell factories and ties button enablement to the
 * selection. setMappingModel must follow, because it installs the cell value factories and points
 * the table at the project's form-mapping list. Opening a mapping, creating one and changing an
 * identifier are handed to the MainController given through setNavigator. Row styling and cell
 * colours are recomputed from each mapping's properties as rows are reused, so the table tracks
 * model changes without an explicit refresh.
 */
package UI;

import Controls.EditingCheckbox;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.BooleanPropertyBase;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;
import mapping.DataMappingDefinition;
import mapping.Project;
import mapping.StatefulItem;
import UI.dialogs.Dialogs;
import UI.dialogs.DialogHelper;
import UI.dialogs.StatusIcons;
import UI.difference.DifferencesDialog;

/**
 * Implements Observer, but update ignores every notification, so all on-screen changes come from
 * JavaFX bindings on the table's items and properties.
 */
public class MappingListController implements Observer, Initializable {

    /**
     * Null until setMappingModel runs. Only handleNewDMDAction checks for null; the other handlers
     * assume it is set.
     */
    private Project mappingModel;
    /**
     * Static, so one menu is shared by every instance of this controller. It is created lazily by
     * getContextMenu.
     */
    private static ContextMenu contextMenu;

    /**
     * Loaded once per controller instance at construction, from the classpath root.
     */
    private final Image differenceImage = new Image(this.getClass().getResourceAsStream("/resources/images/Difference.png"));

    /**
     * Supplied by setNavigator. viewDMD, changeIdentifier and handleNewDMDAction all dereference
     * it, so it must be set before the user can trigger them.
     */
    private MainController navigator;
        @FXML
        private TableView<DataMappingDefinition> dmdTable;
        @FXML
        private TableColumn<DataMappingDefinition, Integer> colOrder;
        @FXML
        private TableColumn<DataMappingDefinition, Boolean> colEnable;
        @FXML
        private TableColumn<DataMappingDefinition, String> colIdentifier;
        @FXML
        private TableColumn<DataMappingDefinition, String> colTargetForm;
        @FXML
        private TableColumn<DataMappingDefinition, String> colSourceForm;
        @FXML
        private TableColumn<DataMappingDefinition, Boolean> colDifferences;
        @FXML
        private Button btnNewDMD;
        @FXML
        private Button btnOpenDMD;
        @FXML
        private Button btnDeleteDMD;
        @FXML
        private Button btnMoveUpOrder;
        @FXML
        private Button btnMoveDownOrder;
        @FXML
        private Label title;
        @FXML
        private Button btnChangeIdentifier;
        @FXML
        private Button btnDisable;
        @FXML
        private Button btnEnable;

    /**
     * Runs after FXML injection and before setMappingModel. Cell factories can be installed here,
     * but value factories and items wait for the project.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        setupRowFactory(dmdTable);
        configureTargetFormCells(colTargetForm);
        configureSourceFormCells(colSourceForm);
        configureIdentifierCells(colIdentifier);

        // While no row is selected, the selected item is null and each of these buttons stays
        // disabled. With several rows selected the buttons are enabled, so the single-item
        // handlers reject that case themselves.
        btnDeleteDMD.disableProperty().bind(dmdTable.getSelectionModel().selectedItemProperty().isNull());
        btnDisable.disableProperty().bind(dmdTable.getSelectionModel().selectedItemProperty().isNull());
        btnEnable.disableProperty().bind(dmdTable.getSelectionModel().selectedItemProperty().isNull());
        btnMoveDownOrder.disableProperty().bind(dmdTable.getSelectionModel().selectedItemProperty().isNull());
        btnMoveUpOrder.disableProperty().bind(dmdTable.getSelectionModel().selectedItemProperty().isNull());
        btnChangeIdentifier.disableProperty().bind(dmdTable.getSelectionModel().selectedItemProperty().isNull());
        btnOpenDMD.disableProperty().bind(dmdTable.getSelectionModel().selectedItemProperty().isNull());

    }

    /**
     * Reacts only to a click count of exactly 2, and the event source must be a TableCell whose
     * item is exactly a DataMappingDefinition, not a subclass.
     */
    private void handleDoubleClick(MouseEvent event) {
        if (event.getClickCount() == 2) {
            TableCell c = (TableCell)event.getSource();
            if ((c != null) && (c.getItem().getClass() == DataMappingDefinition.class)) {
                viewDMD((DataMappingDefinition) c.getItem());
            }
        }
    }

    /**
     * Moves one mapping earlier in the settings' order. Several selected rows produce an error
     * dialog and no change.
     */
    @FXML
    private void handleMoveUpActionEvent(ActionEvent event) {
        if (dmdTable.getSelectionModel().getSelectedItems().size()>1) {
            Dialogs.showError("Move Form Mapping Failed",
                    "Only one Form Mapping can be moved up at a time.\nSelect a single form Mapping in the list.");
            return;
        }
        DataMappingDefinition objSelected = (DataMappingDefinition) dmdTable.getSelectionModel().getSelectedItem();
        if (objSelected != null) {
            // The table's items are the settings' own list, so reordering there reorders the rows.
            this.mappingModel.getSettings().moveFormMappingUp(objSelected);
            // Reselecting the moved item keeps the selection on it, so repeated clicks keep moving
            // the same mapping.
            dmdTable.getSelectionModel().select(objSelected);
        }
    }

    /**
     * Mirror of handleMoveUpActionEvent, calling moveFormMappingDown instead.
     */
    @FXML
    private void handleMoveDownActionEvent(ActionEvent event) {
        if (dmdTable.getSelectionModel().getSelectedItems().size()>1) {
            Dialogs.showError("Move Form Mapping Failed",
                    "Only one Form Mapping can be moved up at a time.\nSelect a single form Mapping in the list.");
            return;
        }
        DataMappingDefinition objSelected = (DataMappingDefinition) dmdTable.getSelectionModel().getSelectedItem();
        if (objSelected != null) {
            this.mappingModel.getSettings().moveFormMappingDown(objSelected);
            dmdTable.getSelectionModel().select(objSelected);
        }
    }

    /**
     * Deletes a single selected mapping after the user confirms.
     */
    @FXML
    private void handleDeleteDMDEvent(ActionEvent event) {

        if (dmdTable.getSelectionModel().getSelectedItems().size()>1) {
            Dialogs.showError("Delete Form Mapping Failed",
                    "Only one Form Mapping can be deleted at a time.\nSelect a single form Mapping in the list.");
            return;
        }

        DataMappingDefinition selectedDMD = (DataMappingDefinition ) dmdTable.getSelectionModel().getSelectedItem();
        if (selectedDMD != null) {
            // The body text, which contains the [#Field#] marker, is passed through the project's
            // getTargetName, the same call used for the target column header.
            int result = Dialogs.showConfirmation(
                        String.format("Confirm Delete of mapping for %s", selectedDMD.getTargetDisplayName()),
                        this.mappingModel.getTargetName(String.format("Any [#Field#] mappings or other information stored will also be removed.%n" +
                        "Do you still want to delete the Mapping for '%s'", selectedDMD.getTargetDisplayName()))

                );
            // Only a confirmation result of 1 proceeds; any other value leaves the mapping
            // untouched.
            if (result == 1) {
                try {
                    this.mappingModel.getSettings().removeFormMapping(selectedDMD);
                    // The state is marked DELETED only after removal returns. If removeFormMapping
                    // throws, the state stays as it was and the message is shown in an error
                    // dialog.
                    selectedDMD.stateProperty().set(StatefulItem.ItemState.DELETED);
                } catch (Exception ex) {
                    Dialogs.showError("Failed to Remove Form Mapping", ex.getMessage());
                }
            }
        }
    }

    /**
     * Unlike the single-item handlers, this acts on the whole multi-selection. Only mappings
     * currently disabled are changed, so an all-enabled selection does nothing.
     */
    @FXML
    private void handleEnableDMDEvent(ActionEvent event) {

        List<DataMappingDefinition> disabledDMDs = dmdTable.getSelectionModel().getSelectedItems().stream()
                .filter(d -> d.isEnabled() == false).collect(Collectors.toList());

        if (!disabledDMDs.isEmpty()) {
            disabledDMDs.stream().forEach(d -> d.enabledProperty().setValue(true));
        }
    }

    /**
     * Counterpart of handleEnableDMDEvent: each selected mapping that is enabled gets its enabled
     * property set to false.
     */
    @FXML
    private void handleDisableDMDEvent(ActionEvent event) {

        List<DataMappingDefinition> enabledDMDs = dmdTable.getSelectionModel().getSelectedItems().stream()
                .filter(d -> d.isEnabled() == true).collect(Collectors.toList());

        if (!enabledDMDs.isEmpty()) {
            enabledDMDs.stream().forEach(d -> d.enabledProperty().setValue(false));
        }
    }

    @FXML
    private void handleNewDMDAction(ActionEvent event) {

        // Without a project there is nothing to add to, so the click is ignored.
        if (mappingModel == null) {
            return;
        }
            navigator.showNewMappingDialog(mappingModel);
    }

    /**
     * Opens the single selected mapping through viewDMD. Two or more selected rows give an error
     * dialog.
     */
    @FXML
    private void handleViewDMDAction(ActionEvent event) {

        if (dmdTable.getSelectionModel().getSelectedItems().size()>1) {
            Dialogs.showError("View Form Mapping Failed",
                    "Only one Form Mapping can be viewed at a time.\nSelect a single form Mapping in the list.");
            return;
        }

        DataMappingDefinition selectedDMD = dmdTable.getSelectionModel().getSelectedItem();
        if (selectedDMD != null) {
            viewDMD(selectedDMD);
        }

    }


    /**
     * Same single-selection rule as the other handlers, then delegates to changeIdentifier.
     */
    @FXML
    private void handleChangeIdentifierAction(ActionEvent event) {

        if (dmdTable.getSelectionModel().getSelectedItems().size()>1) {
            Dialogs.showError("Change Identifier Failed",
                    "Only one Form Mapping can be changed at a time.\nSelect a single form Mapping in the list.");
            return;
        }

            DataMappingDefinition selectedDMD = (DataMappingDefinition ) dmdTable.getSelectionModel().getSelectedItem();
            if (selectedDMD != null) {
            changeIdentifier(selectedDMD);
        }
    }

    /**
     * set cell value factories
     */
    private void initColumns() {

        // Called from setMappingModel because the items come from the project. Each factory
        // returns the model's own property rather than a copy, so cells update as soon as the
        // property changes.
        colOrder.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DataMappingDefinition, Integer>, ObservableValue<Integer>>() {
            @Override
            public ObservableValue<Integer> call(TableColumn.CellDataFeatures<DataMappingDefinition, Integer> t) {
                return t.getValue().orderProperty();
            }
        });

        colSourceForm.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DataMappingDefinition, String>, ObservableValue<String>>() {

            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<DataMappingDefinition, String> t) {
                return t.getValue().sourceDisplayNameProperty();
            }
        });

        colTargetForm.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DataMappingDefinition, String>, ObservableValue<String>>() {

            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<DataMappingDefinition, String> t) {
                return t.getValue().targetDisplayNameProperty();
            }
        });



        colIdentifier.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DataMappingDefinition, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<DataMappingDefinition, String> t) {
                return t.getValue().identifierProperty();
            }
        });

        colEnable.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DataMappingDefinition, Boolean>, ObservableValue<Boolean>>() {
            @Override
            public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<DataMappingDefinition, Boolean> t) {
                return t.getValue().enabledProperty();
            }
        });

        // Every enable cell is an EditingCheckbox built with this table and a fresh CheckBox of
        // its own.
        colEnable.setCellFactory(new Callback<TableColumn<DataMappingDefinition,Boolean>,TableCell<DataMappingDefinition,Boolean>>(){
            @Override
            public TableCell call(TableColumn p) {
                return new EditingCheckbox<DataMappingDefinition>(dmdTable, new CheckBox());
            }
        });

        // The value is the mapping's hasDifferencesBinding, so the icon appears or disappears as
        // that binding changes.
        colDifferences.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DataMappingDefinition, Boolean>, ObservableValue<Boolean>>() {
            @Override
            public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<DataMappingDefinition, Boolean> t) {
                return t.getValue().hasDifferencesBinding();
            }
        });
        colDifferences.setCellFactory(new Callback<TableColumn<DataMappingDefinition, Boolean>, TableCell<DataMappingDefinition, Boolean>>() {
            @Override
            public TableCell<DataMappingDefinition, Boolean> call(TableColumn<DataMappingDefinition, Boolean> param) {

                final TableCell<DataMappingDefinition, Boolean> cell = new TableCell<DataMappingDefinition, Boolean>() {
                    @Override
                    protected void updateItem(Boolean item, boolean empty) {
                        super.updateItem(item, empty);
                        // The icon is drawn only for true. Empty rows, null and false all leave
                        // the cell blank.
                        if (empty || item==null || !item)
                        {
                            setGraphic(null);
                        }
                        else
                        {
                            Node graphic = StatusIcons.createDifferenceIcon();
                            setGraphic(graphic);
                        }
                    }
                };

                // Any click on the cell opens the differences dialog; it needs no double click and
                // no icon. Consuming the event stops its dispatch beyond this cell. Failures,
                // including a row with no item, are written to the project log instead of being
                // shown.
                cell.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        try {
                            event.consume();
                            DataMappingDefinition dmd = (DataMappingDefinition)cell.getTableRow().getItem();
                            DifferencesDialog.show(String.format("Differences between Target [%s] and Source [%s]",
                                                            dmd.getTargetForm(), dmd.getSourceForm()),
                                                            dmd.getDifferences());
                        }
                        catch (Exception ex) {
                            mappingModel.getLog().logException(ex);
                        }
                    }
                });
                return cell;
            }
        });
        // The column header shows the same icon, with no header text.
        colDifferences.setGraphic(StatusIcons.createDifferenceIcon());

        // Binds the table directly to the settings' observable list, so additions, removals and
        // moves made through the settings show up immediately.
        dmdTable.setItems(mappingModel.getSettings().getFormMappings());
        // Multiple selection lets the enable and disable handlers work in batches; the other
        // handlers refuse more than one row.
        dmdTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

    }

    public void styleTable()
    {
        DialogHelper.fitColumnWidths(dmdTable,
                            22.0,
                            50.0,
                            0.40,
                            0.30,
                            0.30,
                            60.0);
    }

    /**
     * Must be called once, after initialize. initColumns and the bindings below dereference the
     * project's settings.
     */
    public void setMappingModel(Project project) {

        this.mappingModel = project;
        initColumns();
        // Bindings.format keeps the title live: a settings name of "Orders" shows as "[Orders]
        // Mappings List" and updates if the name changes.
        title.textProperty().bind(Bindings.format("[%s] Mappings List",this.mappingModel.getSettings().nameProperty()));

        // The header texts defined in FXML are passed through the project's getTargetName and
        // getSourceName, and the results replace them.
        colTargetForm.setText(project.getTargetName(colTargetForm.getText()));
        colSourceForm.setText(project.getSourceName(colSourceForm.getText()));
    }

    public void setNavigator(MainController navigator) {
        this.navigator = navigator;
    }


    // interface Observer
    @Override
    public void update(Observable p, Object arg) {
    }

    /**
     * Loads NewDMDMapping.fxml relative to this class's package and gives its controller the
     * project and the new stage. showAndWait blocks until the window closes. If the dialog
     * produced a mapping, it is opened straight away. A load failure propagates as IOException.
     */
    private boolean showNewDMDDialog(Project project) throws IOException {

        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("NewDMDMapping.fxml"));
        Stage stage = new Stage();

        Parent root = (Parent) loader.load();

        NewFormMappingController controller = loader.getController();
        controller.setContext(project);
        controller.setStage(stage);

        Scene scene = new Scene(root);
        stage.setScene(scene);
        stage.setTitle(String.format("New Data Mapping"));
        stage.initModality(Modality.WINDOW_MODAL);
        stage.showAndWait();
        if (controller.getResult() != null) {
            viewDMD(controller.getResult());
            return true;
        }
        else {
            return true;
        }
    }

    /**
     * Builds the shared menu on the first call and returns that same instance on every later call.
     */
    public static ContextMenu getContextMenu() {
        if (contextMenu == null) {
            contextMenu = new ContextMenu();

            MenuItem deleteItem = new MenuItem("Delete");
            deleteItem.setOnAction(new EventHandler() {
                @Override
                public void handle(Event t) {
                    TreeItem n = (TreeItem )  t.getSource();
                }
            });
            contextMenu.getItems().add(deleteItem);
        }
        return contextMenu;
    }

    /**
     * open Data Mapping Definition
     */
    private void viewDMD(DataMappingDefinition dmd) {

        // The null check lets callers pass a selection or dialog result without checking it first.
        if (dmd != null) {
            navigator.openFormMapping(dmd, mappingModel);
        }
    }

    /**
     * Passes the mapping to the navigator with no null check; both callers check before calling.
     */
    private void changeIdentifier(DataMappingDefinition dmd) {

        navigator.changeIdentifier(dmd);
    }

    /**
     * Only toggles the column's visibility; its factories and the difference bindings stay in
     * place.
     */
    public void setDifferencesVisible(boolean show) {
        colDifferences.setVisible(show);
    }


    /**
     * mark rows of disabled mappings with the "disabled" pseudo class and open a mapping on double click
     * @param table
     */
    private void setupRowFactory(final TableView<DataMappingDefinition> table) {

        // Rows whose mapping is not enabled get the "disabled" pseudo-class, so a stylesheet can
        // style them with a :disabled selector.
        PseudoClass disablePseudoClass = PseudoClass.getPseudoClass("disabled");

        table.setRowFactory(new Callback<TableView<DataMappingDefinition>,TableRow<DataMappingDefinition>>() {
            @Override
            public TableRow<DataMappingDefinition> call(TableView<DataMappingDefinition> mappingTableView) {

                final TableRow<DataMappingDefinition> row = new TableRow<DataMappingDefinition>() {

                            // Per-row binding holder. Rows are recycled across items, so the
                            // previous binding must be dropped before the row follows a new
                            // mapping.
                            BooleanProperty disabledState = null;

                            @Override
                            protected void updateItem(DataMappingDefinition item, boolean empty) {
                                super.updateItem(item, empty);
                                if (!empty) {
                                    if (disabledState != null) disabledState.unbind();
                                    // A new property starts at false. Binding it marks it invalid,
                                    // which runs invalidated and sets the pseudo-class from the
                                    // bound value. For example, a mapping with enabled false gives
                                    // not(false), which is true, so the row turns on :disabled.
                                    disabledState = new BooleanPropertyBase(false) {
                                        @Override
                                        public void invalidated() {
                                            pseudoClassStateChanged(disablePseudoClass, get());
                                        }

                                        @Override
                                        public Object getBean() {
                                            return null;
                                        }

                                        @Override
                                        public String getName() {
                                            return "disabledClassState";
                                        }
                                    };
                                    disabledState.bind(Bindings.not(item.enabledProperty()));

                                } else if (disabledState != null) {
                                    disabledState.unbind();
                                    disabledState = null;
                                }
                            }

                };

                // A filter on the row sees clicks anywhere in it. A click count above 1 opens the
                // mapping, so double and triple clicks both do. Empty rows have a null item and
                // are skipped.
                row.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

                    @Override
                    public void handle(MouseEvent event) {
                        if (event.getClickCount() > 1) {

                            TableRow c = (TableRow)event.getSource();
                            if ((c != null) && (c.getItem() != null) && (c.getItem().getClass() == DataMappingDefinition.class)) {
                                viewDMD((DataMappingDefinition) c.getItem());
                            }
                        }
                    }
                });

                return row;
            }
        });
    }

    /**
     * Target cells colour the name by how findTargetForm resolves: sea green if the form is found
     * and highlighted, red if it is not found, otherwise black.
     */
    private void configureTargetFormCells(TableColumn<DataMappingDefinition,String> col) {

        col.setCellFactory(param -> {

                TableCell<DataMappingDefinition,String> cell = new TableCell<DataMappingDefinition,String>() {

                        @Override
                        protected void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);
                            if (empty == false && item != null) {
                                setText(item);

                                // The cell's own item is only the display string, so the mapping
                                // is taken from the row. A fresh tooltip is attached on every
                                // update.
                                DataMappingDefinition dmd = (DataMappingDefinition)getTableRow().getItem();
                                if (dmd != null) {

                                    setTooltip(new TargetFormTooltip(dmd));
                                    if ((dmd.findTargetForm() != null) && (dmd.findTargetForm().isHighlighted()))
                                        setTextFill(Color.SEAGREEN);
                                    else if (dmd.findTargetForm() == null)
                                        setTextFill(Color.RED);
                                    else
                                        setTextFill(Color.BLACK);

                                } else {
                                    // With no row item yet, the text is cleared even though a
                                    // string value arrived.
                                    setText(null) ;
                                }
                            } else {
                                setText(null) ;
                            }
                        }

                };
                return cell ;


        } );
    }

    /**
     * Source cells show red when findSourceForm returns null and black otherwise; there is no
     * highlighted state. Each cell also carries a SourceFormTooltip.
     */
    private void configureSourceFormCells(TableColumn<DataMappingDefinition,String> col) {

        col.setCellFactory(param -> {

            TableCell<DataMappingDefinition,String> cell = new TableCell<DataMappingDefinition,String>() {

                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty == false && item != null) {
                        setText(item);

                        // As in the target column, the mapping comes from the row because the cell
                        // holds only the name string.
                        DataMappingDefinition dmd = (DataMappingDefinition)getTableRow().getItem();
                        if (dmd != null) {

                            setTooltip(new SourceFormTooltip(dmd));
                            if (dmd.findSourceForm() == null)
                                setTextFill(Color.RED);
                            else
                                setTextFill(Color.BLACK);

                        } else {
                            setText(null) ;
                        }
                    } else {
                        setText(null) ;
                    }
                }

            };
            return cell ;


        } );
    }


    /**
     * Identifier cells use the same three colours as the target column, because their colour
     * depends on the target form too. They have no tooltip.
     */
    private void configureIdentifierCells(TableColumn<DataMappingDefinition,String> col) {

        col.setCellFactory(param -> {

            TableCell<DataMappingDefinition,String> cell = new TableCell<DataMappingDefinition,String>() {

                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty == false && item != null) {
                        setText(item);

                        DataMappingDefinition dmd = (DataMappingDefinition)getTableRow().getItem();
                        if (dmd != null) {

                            if ((dmd.findTargetForm() != null) && (dmd.findTargetForm().isHighlighted()))
                                setTextFill(Color.SEAGREEN);
                            else if (dmd.findTargetForm() == null)
                                setTextFill(Color.RED);
                            else
                                setTextFill(Color.BLACK);

                        } else {
                            setText(null) ;
                        }
                    } else {
                        setText(null) ;
                    }
                }

            };
            return cell ;


        } );
    }


    /**
     * Shows the mapping's source-form summary. The text is set at construction and refreshed each
     * time the tooltip is shown, so it reflects the mapping's current state rather than its state
     * when the cell was built.
     */
    private class SourceFormTooltip extends Tooltip {

        private DataMappingDefinition dmd;

        public SourceFormTooltip(DataMappingDefinition m) {

            dmd = m;

            // Clearing the style classes and adding back only "tooltip" drops every other class
            // the tooltip carried.
            this.getStyleClass().clear();
            this.getStyleClass().add("tooltip");
            this.setText(dmd.getSourceFormSummary());

            this.setOnShown(new EventHandler() {

                @Override
                public void handle(Event e) {

                    SourceFormTooltip.this.setText(dmd.getSourceFormSummary());
                }
            });
        }
    }

    /**
     * Target-side twin of SourceFormTooltip. It shows getTargetFormSummary and refreshes that text
     * each time it is shown.
     */
    private class TargetFormTooltip extends Tooltip {

        private DataMappingDefinition dmd;

        public TargetFormTooltip(DataMappingDefinition m) {

            dmd = m;

            this.getStyleClass().clear();
            this.getStyleClass().add("tooltip");
            this.setText(dmd.getTargetFormSummary());

            this.setOnShown(new EventHandler() {

                @Override
                public void handle(Event e) {

                    TargetFormTooltip.this.setText(dmd.getTargetFormSummary());
                }
            });
        }
    }
}
