package Controls;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class AutocompleteComboBox<T> extends ComboBox<T> {
    protected StringBuilder typed;
    protected ObservableList<T> baseItems;
    protected boolean backspaced=false;
    protected int caretPosition;
    boolean settingItems=false;
    private final SimpleObjectProperty<T> lastValue=new SimpleObjectProperty<>();

    public AutocompleteComboBox(ObservableList<T> l) {
        this();
        setItems(l);
    }

    public AutocompleteComboBox() {
        typed=new StringBuilder();
        baseItems=getItems();
        setEditable(true);
        // Filter the list as the user types and show the matches
        setOnKeyReleased(new EventHandler<KeyEvent>() {
            @Override public void handle(KeyEvent event) {
                if(event.isShortcutDown()) return;
                if(event.getCode().equals(KeyCode.CONTROL)) return;
                if(filterOnKey(event.getCode(),event.isControlDown())) {
                    if(!getItems().isEmpty() && getEditor().getText().length()>0 && !isShowing())
                        show();
                }
            }
        });
        itemsProperty().addListener(
                new ChangeListener<ObservableList>() {
                    @Override
                    public void changed(ObservableValue observable, ObservableList oldValue, ObservableList newValue) {
                        if(!settingItems) baseItems=getItems();
                    }
                }
        );
        valueProperty().addListener(new ChangeListener<T>() {
            @Override
            public void changed(ObservableValue<? extends T> observable, T oldValue, T newValue) {
                // Nulls are ignored, so lastValue keeps the most recent non-null selection after
                // the value is cleared.
                if(newValue!=null) lastValue.setValue(newValue);
            }
        });
        showingProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if(!oldValue && newValue) {
                    // Opening the popup with empty text, or with text equal to the value's
                    // toString, shows the full unfiltered list again.
                    if(valueProperty().get()!=null && valueProperty().get().toString().equals(getEditor().getText()) ||
                            getEditor().getText()==null || getEditor().getText().isEmpty())
                                AutocompleteComboBox.this.restoreItems();
                }
                if(oldValue && !newValue) {
                    if(valueProperty().get()==null) {
                    }
                }
            }
        });
        focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if(!oldValue && newValue) {
                }
                // On focus loss the editor is reset to the value's toString, or cleared when there
                // is no value, dropping typed text that matched nothing.
                if(oldValue && !newValue) {
                    if(valueProperty().get()==null) {
                        getEditor().setText(null);
                    } else {
                        getEditor().setText(valueProperty().get().toString());
                    }
                }
            }
        });
    }

    /**
     * Filter the ComboBox list based on keyboard input.
     * @param code Code from the key that was pressed.
     * @param ctlDown True if the control key was pressed.
     * @return True if the popup is not showing.
     */
    private boolean filterOnKey(KeyCode code,boolean ctlDown) {
        if(code==KeyCode.UP) {
            caretPosition=-1;
            restoreCaret(getEditor().getText().length());
            return !isShowing();
        } else if(code==KeyCode.DOWN) {
            caretPosition=-1;
            restoreCaret(getEditor().getText().length());
            return !isShowing();
        }
        if(code==KeyCode.BACK_SPACE) {
            backspaced=true;
            // Capture the caret position;
            caretPosition=getEditor().getCaretPosition();
            // Backspace with the caret at the start of the text clears the selected value.
            if(caretPosition<=0) this.setValue(null);
        } else if(code==KeyCode.ESCAPE) {
            hide();
            return false;
        } else if(code==KeyCode.ENTER) {
            hide();
            return false;
        }
        // Ignore cursor movement keys, etc
        if(code==KeyCode.RIGHT || code==KeyCode.LEFT || ctlDown || code==KeyCode.HOME ||
                code==KeyCode.END || code==KeyCode.TAB) {
            return !isShowing();
        }
        // Filter the list to include only matching items
        ObservableList<T> list=FXCollections.observableArrayList();
        // The current value comes first
        if(getValue()!=null) list.add(getValue());
        for(T data:baseItems) {
            // Case-insensitive prefix match on toString, so "ab" keeps "Abc" but not "xab". Null
            // entries always pass, and the current value is skipped because it was already added
            // first and should appear once.
            if(data==null || (data.toString().toLowerCase().startsWith(getEditor().getText().toLowerCase())
                    && !data.equals(getValue()))) {
                list.add(data);
            }
        }
        // The editor text is saved and put back because replacing the items can change it, and the
        // caret is then placed using this saved length.
        String t=getEditor().getText();
        setItemsSilently(list);
        getEditor().setText(t);
        // Only a backspace keeps the captured caret position; any other key uses -1, which puts
        // the caret at the end of the text.
        if(!backspaced) caretPosition=-1;
        restoreCaret(t.length());
        return !isShowing();
    }

    private void restoreCaret(int textLength) {
        if(caretPosition==-1) {
            getEditor().positionCaret(textLength);
        } else {
            getEditor().positionCaret(caretPosition);
        }
        // Cleared after every restore, so a caret position captured on backspace applies to that
        // one key only.
        backspaced=false;
    }

    public void restoreItems() {
        if(baseItems!=null) {
            setItemsSilently(baseItems);
        }
    }

    protected T findItem(String text) {
        for(T f:getItems()) {
            // Searches only the current, possibly filtered, items; the first exact toString match
            // wins.
            if(f.toString().equals(text)) return f;
        }
        return null;
    }

    // Replace the items without updating the unfiltered list
    void setItemsSilently(ObservableList l) {
        // The flag stops the items listener from replacing baseItems, so a filtered list never
        // becomes the unfiltered list that later filtering and restoreItems start from.
        settingItems=true;
        setItems(l);
        settingItems=false;
    }

    @Override
    public void show() {
        // Opening the popup re-enables a disabled box.
        if(isDisabled()) this.disableProperty().set(false);
        super.show();
    }

    public T getLastValue() {
        return lastValue.getValue();
    }

    public SimpleObjectProperty<T> lastValueProperty() { return lastValue;}
}
