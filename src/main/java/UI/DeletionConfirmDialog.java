package UI;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import UI.dialogs.DialogHelper;
import UI.dialogs.Dialogs;
import app.execution.DataRow;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

/**
 *  Supports the confirmation of a set of records for deletion from a target form, as part
 *  of the execution of a mapping.  The full set of fields in the record being deleted is not
 *  shown; instead, only an ID column and up to five key columns are displayed, plus a column
 *  used for selection. 
 */
public class DeletionConfirmDialog implements Initializable {
    
    private final SimpleObjectProperty<ObservableList<DataRow>> candidatesProperty =
            new SimpleObjectProperty<>();
    private ObservableList<DataRow> selectedItems;
    private ListChangeListener<DataRow> selectionListener;
    private boolean   confirmed = false;
    private String    form;
    Stage stage;
    
    @FXML
    private Label         lblInstruction;
    @FXML
    private TableView<DataRow> tblDeletions;
    @FXML
    private TableColumn<DataRow,Boolean> colDelete;
    @FXML
    private TableColumn<DataRow,String> colID;
    @FXML
    private TableColumn<DataRow,String> colField1;
    @FXML
    private TableColumn<DataRow,String> colField2;
    @FXML
    private TableColumn<DataRow,String> colField3;
    @FXML
    private TableColumn<DataRow,String> colField4;
    @FXML
    private TableColumn<DataRow,String> colField5;
    @FXML
    private Button btnCheckSelected;
    @FXML
    private Button btnUnCheckSelected;
    @FXML
    private Button btnSelectAll;
    @FXML
    private Button btnDeleteChecked;
    @FXML
    private Button btnCancel;

    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        tblDeletions.itemsProperty().bind(candidatesProperty);
        tblDeletions.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // connect the "check" column to the checkbox factory
        colDelete.setCellFactory(new CheckBoxCellFactory()); 
        colDelete.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DataRow,Boolean>,ObservableValue<Boolean>>() {
            @Override public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<DataRow,Boolean> t) {
                return t.getValue().selectedProperty(); }});
        
        // connect the columns to the row properties
        colID.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DataRow,String>,ObservableValue<String>>() {
            @Override public ObservableValue<String> call(TableColumn.CellDataFeatures<DataRow,String> t) {
                return t.getValue().identifierProperty(); }});
        colField1.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DataRow,String>,ObservableValue<String>>() {
            @Override public ObservableValue<String> call(TableColumn.CellDataFeatures<DataRow,String> t) {
                return t.getValue().column1Property(); }});
        colField2.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DataRow,String>,ObservableValue<String>>() {
            @Override public ObservableValue<String> call(TableColumn.CellDataFeatures<DataRow,String> t) {
                return t.getValue().column2Property(); }});
        colField3.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DataRow,String>,ObservableValue<String>>() {
            @Override public ObservableValue<String> call(TableColumn.CellDataFeatures<DataRow,String> t) {
                return t.getValue().column3Property(); }});
        colField4.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DataRow,String>,ObservableValue<String>>() {
            @Override public ObservableValue<String> call(TableColumn.CellDataFeatures<DataRow,String> t) {
                return t.getValue().column4Property(); }});
        colField5.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DataRow,String>,ObservableValue<String>>() {
            @Override public ObservableValue<String> call(TableColumn.CellDataFeatures<DataRow,String> t) {
                return t.getValue().column5Property(); }});

    }    

    // scene stage
    public void setStage(Stage s) {
        stage = s;
    }
    
    // populates the form with the deletion candidates, showing one column for each
    // of the given column names (up to five) and fitting the column widths to suit
    public void populate(String form, List<String> columnNameList, ObservableList<DataRow> deletionCandidateList) {
        
        candidatesProperty.setValue(deletionCandidateList); 
        
        // set window title
        this.form = form;
        this.stage.setTitle(String.format("Confirm Record Deletions [%s]", form));

        // detach current selection listener (if any)
        selectedItems = tblDeletions.getSelectionModel().getSelectedItems();
        if (selectionListener != null) {
            selectedItems.removeListener(selectionListener);
        }

        // set the visible columns in the report
        colField1.visibleProperty().set(false);
        colField2.visibleProperty().set(false);
        colField3.visibleProperty().set(false);
        colField4.visibleProperty().set(false);
        colField5.visibleProperty().set(false);

        // turn on the seleted columns and get the column names
        for (int i = 0; i < columnNameList.size(); i++) {            
            switch (i) {
                case 0: colField1.setText(columnNameList.get(i));
                    colField1.visibleProperty().set(true); break;
                case 1: colField2.setText(columnNameList.get(i));
                    colField2.visibleProperty().set(true); break;
                case 2: colField3.setText(columnNameList.get(i));
                    colField3.visibleProperty().set(true); break;
                case 3: colField4.setText(columnNameList.get(i));
                    colField4.visibleProperty().set(true); break;
                case 4: colField5.setText(columnNameList.get(i));
                    colField5.visibleProperty().set(true); break;
            }
            tblDeletions.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            tblDeletions.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        }
        
        // rebuild selection listener based on the new lists
        selectionListener = createSelectionListener();
        
        // set initial state of buttons - 
        // updateButtons() needs selectedItems array to be set..
        updateButtons();
        
        // set new selection listener so that the buttons follow the row selection
        selectedItems.addListener(selectionListener);  
        
        // now we can fit the columns to suit, based on the selected columns
        switch (columnNameList.size()) {
            case 0: DialogHelper.fitColumnWidths(tblDeletions, 50, 1, 0, 0, 0, 0, 0); break;
            case 1: DialogHelper.fitColumnWidths(tblDeletions, 50, 140, 100, 0, 0, 0, 0); break;
            case 2: DialogHelper.fitColumnWidths(tblDeletions, 50, 140, 0.5, 0.5, 0, 0, 0); break;
            case 3: DialogHelper.fitColumnWidths(tblDeletions, 50, 140, 0.33, 0.33, 0.34, 0, 0); break;
            case 4: DialogHelper.fitColumnWidths(tblDeletions, 50, 140, 0.25, 0.25, 0.25, 0.25, 0); break;
            case 5: DialogHelper.fitColumnWidths(tblDeletions, 50, 140, 0.2, 0.2, 0.2, 0.2, 0.2); break;
        }
        
    }
    
    
    // selects all of the rows for deletion
    @FXML
    private void handleSelectAllAction(ActionEvent event) {
        tblDeletions.getSelectionModel().selectAll();
    }

    // sets the 'check' status for all of the selected rows in the tablelist
    @FXML
    private void handleCheckSelectedAction(ActionEvent event) {
        for (DataRow dc : selectedItems) dc.selectedProperty().setValue(true);
        updateButtons();
    }

    // clears the check status for all of the selected rows in the table
    @FXML
    private void handleUnCheckSelectedAction(ActionEvent event) {
        for (DataRow dc : selectedItems) dc.selectedProperty().setValue(false);
        updateButtons();
    }

    // confirms the set of records for deletion by checking the selection, and then
    // dismissing the form with the isConfirmed() flag set to true.  If there are
    // no selected records, issue a dialog box to warn the user.
    @FXML
    private void handleDeleteCheckedAction(ActionEvent event) {
        // count the 'checked' records - if none selected, then warn with a dialog
        // that deletions cannot be sensibly confirmed without some records being
        // selected..
        int checkCount = countChecked();
        if (checkCount == 0) {
            UI.dialogs.Dialogs.showError("No Records Selected", "You must select at least " +
                    "one entry for deletion.\nIf you do not want to delete any records, use " +
                    "the 'Cancel Deletion' button.");
            return;
        }

        // 1 = user confirmed
        if (Dialogs.confirmAction(String.format("Confirm Target Record Deletion [%s]", form), String.format( 
                "You are about to delete %d record%s from '%s'.\n" +
                "WARNING: DELETIONS CANNOT BE UNDONE ONCE COMPLETED.\n\n" +
                "Do you want to continue with the deletion?", 
                checkCount, ((checkCount==1) ? "":"s"), form)) == 1 ) 
        {
            confirmed = true;
            this.stage.close();
        }
    }

    // if the user cancels out of the deletions confirmation dialog, confirm this
    // with a dialog before dismissing the form with 'confirmed' left as false
    @FXML
    private void handleCancelAction(ActionEvent event) {
        if (Dialogs.confirmAction(String.format("Confirm Cancellation of Deletion [%s]", form), String.format( 
                "Confirm that you do NOT want to delete any records from '%s'.", form)) == 1 ) 
        {
            this.stage.close();  // close without setting 'confirmed = true'
        }
    }
    
    // class that creates a checkbox for the column cell
    public class CheckBoxCellFactory implements Callback {
        @Override
        public TableCell call(Object param) {
            CheckBoxTableCell<DataRow, Boolean> checkBoxCell = new CheckBoxTableCell<>();
            return checkBoxCell;
        }
    } 

    // sets the listener for changes in the selection of rows
    private ListChangeListener<DataRow> createSelectionListener() {
        ListChangeListener<DataRow> listener = new ListChangeListener<DataRow>() {
            @Override public void onChanged(Change<? extends DataRow> change) {
                updateButtons();
            }
        }; 
        return listener;
    }
    
    // removes the selection listener from the table's selected items list
    public void detachListener() {
        if ((selectionListener != null)  &&  (selectedItems != null)) {
            selectedItems.removeListener(selectionListener);
        }
    }
    
    // returns the number of records which have been 'checked', based on the
    // status of the 'Delete' checkbox in the table
    private int countChecked() {
        int count = 0;
        for (DataRow row : candidatesProperty.getValue()) {
            if(row.selectedProperty().getValue()) count++;
        }
        return count;
    }
    
    // returns true if this form has been dismissed with the the deletion set
    // confirmed (i.e. 'confirmed == true')
    public boolean isConfirmed() { return confirmed; }
    
    // returns the list of candidate records, each carrying its 'checked' state
    public ObservableList<DataRow> getCandidates() {
        return candidatesProperty.getValue();
    }
    
    // button enablement is based on the current row selection in the table
    private void updateButtons() {
        btnCheckSelected.setDisable( selectedItems.size() == 0);
        btnUnCheckSelected.setDisable(selectedItems.size() == 0);
        btnSelectAll.setDisable( selectedItems.size() == candidatesProperty.getValue().size() );        
    }

    /* class level method to show this modal dialog form..
    */
    public static boolean showDialog(Stage parentStage, String form, 
                                     List<String> columnNameList, 
                                     ObservableList<DataRow> candidateList) 
                                        throws Exception { 
        
        try {
            FXMLLoader loader = new FXMLLoader(
                newController().getClass().getResource("/UI/ExecutionDeletionReport.fxml"));
            Stage newStage = new Stage();
            newStage.initStyle(StageStyle.UTILITY);
            
            Parent root = loader.load();
            DeletionConfirmDialog controller = (DeletionConfirmDialog)loader.getController();
            loader.setController(controller);
            controller.setStage(newStage);
            Scene scene = new Scene(root);
            newStage.setScene(scene);
            controller.populate(form, columnNameList, candidateList);
            
            newStage.initModality(Modality.WINDOW_MODAL);
            newStage.setOnCloseRequest(new EventHandler()
            {
                @Override
                public void handle(Event event) { event.consume(); } //disable X in top right corner
            });
            newStage.initOwner(parentStage);
            newStage.showAndWait();

            controller.detachListener();
            return controller.isConfirmed();

        }
        catch (IOException ex) {
            throw new Exception (String.format( "Confirm Deletions Dialog failed to open. %n%s", ex.getMessage()), ex);
        }
    }
    
    // convenience code
    private static DeletionConfirmDialog newController() { return new DeletionConfirmDialog(); }
    
}
