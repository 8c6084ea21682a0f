package UI;

import java.util.Collection;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

/**
 * Common part of the form, field and value search dialogs: a table of items narrowed by a filter text, OK and Cancel.
 * @param <T> item type
 */
public abstract class SelectionDialogController<T> {

    protected Stage stage;
    protected boolean accepted = false;
    private final ObservableList<T> allItems = FXCollections.observableArrayList();
    private final FilteredList<T> shownItems = new FilteredList<>(allItems);

    @FXML
    protected TextField txtFilter;
    @FXML
    protected TableView<T> tblItems;

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * @param item
     * @param text filter text in lower case, never empty
     * @return true if the item is shown for the filter text
     */
    protected abstract boolean matches(T item, String text);

    protected void setAll(Collection<T> items) {
        allItems.setAll(items);
        tblItems.setItems(shownItems);
        applyFilter();
    }

    /**
     * Selects the item and scrolls it into view
     * @param item
     */
    protected void choose(T item) {
        if (item != null) {
            tblItems.getSelectionModel().select(item);
            tblItems.scrollTo(item);
        }
    }

    /**
     * @return the selected item when the dialog was closed with OK, else null
     */
    protected T getChosen() {
        return accepted ? tblItems.getSelectionModel().getSelectedItem() : null;
    }

    private void applyFilter() {
        String text = txtFilter.getText() == null ? "" : txtFilter.getText().trim().toLowerCase();
        shownItems.setPredicate(text.isEmpty() ? null : item -> matches(item, text));
    }

    @FXML
    private void handleFilter(KeyEvent event) {
        applyFilter();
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
