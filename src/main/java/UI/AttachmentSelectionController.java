package UI;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.stage.Stage;

/**
 * Controller of the two-list picker (ListSelectionDialog.fxml): moves items between an "available" and a "selected" list.
 * Used to choose the attachment fields to migrate.
 */
public class AttachmentSelectionController {

    private Stage stage;
    private boolean accepted = false;

    @FXML
    private Label lblAvailable;
    @FXML
    private Label lblSelected;
    @FXML
    private ListView<String> lstAvailable;
    @FXML
    private ListView<String> lstSelected;

    /**
     * @param all every item that can be chosen
     * @param selected the items chosen so far; those not in all are dropped
     */
    public void setChoices(List<String> all, List<String> selected) {
        List<String> available = new ArrayList<>(all);
        List<String> chosen = new ArrayList<>();
        if (selected != null) {
            for (String item : selected) {
                if (available.remove(item)) {
                    chosen.add(item);
                }
            }
        }
        lstAvailable.setItems(FXCollections.observableList(available));
        lstSelected.setItems(FXCollections.observableList(chosen));
        lstAvailable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        lstSelected.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    }

    public void setAvailableTitle(String title) {
        lblAvailable.setText(title);
    }

    public void setSelectedTitle(String title) {
        lblSelected.setText(title);
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public List<String> getSelectedItems() {
        return new ArrayList<>(lstSelected.getItems());
    }

    // Moves the selected items of one list to the other
    private void move(ListView<String> from, ListView<String> to) {
        List<String> items = new ArrayList<>(from.getSelectionModel().getSelectedItems());
        from.getItems().removeAll(items);
        to.getItems().addAll(items);
        FXCollections.sort(to.getItems());
    }

    @FXML
    private void handleAdd(ActionEvent event) {
        move(lstAvailable, lstSelected);
    }

    @FXML
    private void handleRemove(ActionEvent event) {
        move(lstSelected, lstAvailable);
    }

    @FXML
    private void handleOk(ActionEvent event) {
        accepted = true;
        stage.close();
    }

    @FXML
    private void handleCancel(ActionEvent event) {
        accepted = false;
        stage.close();
    }
}
