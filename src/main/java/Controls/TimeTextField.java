package Controls;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * A text field that holds a time of day as HH:mm.
 */
public class TimeTextField extends TextField {
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("H:mm");

    public TimeTextField() {
        setPromptText("HH:mm");
        // reject any edit that would leave a character other than a digit or the separator
        setTextFormatter(new TextFormatter<String>(change -> change.getControlNewText().matches("[0-9:]{0,5}") ? change : null));
    }

    /**
     * @return the time entered, or null when the field is empty or does not hold a valid time
     */
    public LocalTime getTime() {
        String text = getText() == null ? "" : getText().trim();
        if (text.isEmpty()) return null;
        try {
            return LocalTime.parse(text, FORMAT);
        } catch (DateTimeParseException ex) {
            return null;
        }
    }

    /**
     * Shows the time as HH:mm; null clears the field.
     */
    public void setTime(LocalTime time) {
        setText(time == null ? "" : String.format("%02d:%02d", time.getHour(), time.getMinute()));
    }
}
