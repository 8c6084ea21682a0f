package Controls;

import javafx.beans.value.ObservableValue;
import javafx.beans.value.WritableValue;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;

/**
 * A table cell that shows a Boolean value as a check box and writes the box's state back to the cell's value
 * (a writable property, such as a BooleanProperty) as soon as it is clicked.
 *
 * @param <T> Type of the table rows.
 */
public class EditingCheckbox<T> extends TableCell<T, Boolean> {
    private final CheckBox editor;

    public EditingCheckbox(final TableView tbl, final CheckBox cb) {
        editor = cb;
        editor.setOnAction(event -> {
            ObservableValue value = getTableColumn().getCellObservableValue(getIndex());
            if (value instanceof WritableValue) {
                ((WritableValue) value).setValue(editor.isSelected());
            }
        });
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    }

    @Override
    protected void updateItem(Boolean item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setGraphic(null);
        } else {
            editor.setSelected(item);
            setGraphic(editor);
        }
    }
}
