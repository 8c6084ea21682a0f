package Controls;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

public class EditingCellCommitOnLoseFocus<T,S extends TextField> extends TableCell<T,String> {
    private S editor;
    private StringProperty textValue=null;
    private final TableView table;

    public EditingCellCommitOnLoseFocus(final TableView tbl, final S txtField) {
        table=tbl;
        editor=txtField;
        String strCss="-fx-padding: 0;";
        setStyle(strCss);
        strCss="-fx-background-color: rgba(255,255,255,0);" +
            "-fx-background-insets: 0;" +
            "-fx-background-radius: 0;" +
            "-fx-padding: 3 5 3 5;" +
            "-fx-prompt-text-fill: derive(-fx-control-inner-background,-30%);" +
            "-fx-cursor: text;";
        editor.setStyle(strCss);
        editor.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // Start editing when focus is gained; commit changes when focus is lost
                if(newValue) {
                    // Starting the edit on this row and column is what lets the later commitEdit
                    // on focus loss apply to this cell.
                    getTableView().edit(getIndex(),EditingCellCommitOnLoseFocus.this.getTableColumn());
                } else {
                    // Committing on focus loss keeps the typed text without the user pressing
                    // Enter.
                    commitEdit(editor.getText());
                }
            }
        });
        setGraphic(editor);
    }

    protected void updateCellText(String item, boolean empty) {
        super.updateItem(item,empty);
        if(!empty) {
            editor.setText(item);
            setGraphic(editor);
            // GRAPHIC_ONLY shows just the text field and never the cell's own text.
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        } else {
            editor.setText(null);
            // Empty rows show no editor.
            setGraphic(null);
        }
    }

    private String getItemText() {
        return getItem() == null ? "" : (String)getItem();
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        updateCellText(item, empty);
    }
}
