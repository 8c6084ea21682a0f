package UI.dialogs;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.Region;
import javafx.util.Callback;

/**
 * The message, confirmation and input dialogs of the application, on JavaFX Alert and TextInputDialog.
 * <p/>
 * Confirmations answer with an int: 1 = Yes/OK/Retry, 0 = No, -1 = Cancel/Abort or the window closed, 2 = Ignore.
 * Several callers use other names for the same dialog, those delegate to one body.
 * All methods are called on the FX thread.
 */
public class Dialogs {

    public static final int YES = 1;
    public static final int NO = 0;
    public static final int CANCEL = -1;
    public static final int IGNORE = 2;

    private static final Dialogs instance = new Dialogs();

    private static final ButtonType USE = new ButtonType("Use", ButtonData.NO);
    private static final ButtonType INVALIDATE = new ButtonType("Invalidate", ButtonData.YES);
    private static final ButtonType RETRY = new ButtonType("Retry", ButtonData.YES);
    private static final ButtonType ABORT = new ButtonType("Abort", ButtonData.CANCEL_CLOSE);
    private static final ButtonType IGNORE_BUTTON = new ButtonType("Ignore", ButtonData.OTHER);

    /**
     * Show a dialog and wait for its answer.
     *
     * @param type The alert type (icon)
     * @param title The window title and header
     * @param msg The message
     * @param buttons The buttons, in order
     * @param codes The code answered for each button; a window closed without a button answers -1
     * @return The code of the button pressed
     */
    private static int ask(AlertType type, String title, String msg, ButtonType[] buttons, int[] codes) {
        Alert alert = new Alert(type, msg == null ? "" : msg, buttons);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.setResizable(true);
        alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        Optional<ButtonType> result = alert.showAndWait();
        for (int i = 0; result.isPresent() && i < buttons.length; i++) {
            if (buttons[i] == result.get())
                return codes[i];
        }
        return CANCEL;
    }

    private static void show(AlertType type, String title, String msg) {
        ask(type, title, msg, new ButtonType[]{ButtonType.OK}, new int[]{YES});
    }

    // ---- errors

    public static void showError(String title, String msg) {
        show(AlertType.ERROR, title, msg);
    }

    /**
     * Show an error, with the stack trace of the exception as expandable details; the trace also goes to the error log.
     *
     * @param src The project or item the error belongs to (may be null)
     * @param title The title
     * @param ex The exception
     */
    public static void showError(Object src, String title, Throwable ex) {
        StringWriter trace = new StringWriter();
        if (ex != null)
            ex.printStackTrace(new PrintWriter(trace));
        System.err.printf("%s%n%s", title, trace);
        Alert alert = new Alert(AlertType.ERROR, ex == null ? "" : (ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()), ButtonType.OK);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.setResizable(true);
        TextArea details = new TextArea(trace.toString());
        details.setEditable(false);
        alert.getDialogPane().setExpandableContent(details);
        alert.showAndWait();
    }

    public static void showError(Object src, String title, String msg) {
        showError(title, msg);
    }

    public static void showException(Object src, String title, Throwable ex) {
        showError(src, title, ex);
    }

    public static void error(String title, String msg) {
        showError(title, msg);
    }

    public static void error(Object src, String title, Throwable ex) {
        showError(src, title, ex);
    }

    public static void error(Object src, String title, String msg) {
        showError(title, msg);
    }

    public static void showErrorMessage(String title, String msg) {
        showError(title, msg);
    }

    public static void showErrorDetails(Object src, String title, String msg) {
        showError(title, msg);
    }

    public static void showProjectError(Object project, String title, String msg) {
        showError(title, msg);
    }

    public static void showAlert(String title, String msg) {
        showError(title, msg);
    }

    /**
     * Nothing is kept between dialogs, so there is nothing to clear.
     */
    public static void clear() {
    }

    // ---- information

    public static void showInfo(String title, String msg) {
        show(AlertType.INFORMATION, title, msg);
    }

    public static void showInformation(String title, String msg) {
        showInfo(title, msg);
    }

    public static void showWarning(String title, String msg) {
        show(AlertType.WARNING, title, msg);
    }

    // ---- confirmations

    /**
     * OK / Cancel.
     *
     * @return 1 = OK, -1 = Cancel or closed
     */
    public static int confirm(String title, String msg) {
        return ask(AlertType.CONFIRMATION, title, msg, new ButtonType[]{ButtonType.OK, ButtonType.CANCEL}, new int[]{YES, CANCEL});
    }

    public static int askOkCancel(String title, String msg) {
        return confirm(title, msg);
    }

    public static int showInfoPrompt(String title, String msg) {
        return confirm(title, msg);
    }

    public static int showConfirmation(String title, String msg) {
        return confirm(title, msg);
    }

    public static int confirmAction(String title, String msg) {
        return confirm(title, msg);
    }

    public static int confirmOverwrite(String title, String msg) {
        return confirm(title, msg);
    }

    public static int confirmRemove(String title, String msg) {
        return confirm(title, msg);
    }

    /**
     * Yes / No.
     *
     * @return 1 = Yes, 0 = No or closed
     */
    public static int askYesNo(String title, String msg) {
        return ask(AlertType.CONFIRMATION, title, msg, new ButtonType[]{ButtonType.YES, ButtonType.NO}, new int[]{YES, NO});
    }

    public static int showConfirm(String title, String msg) {
        return askYesNo(title, msg);
    }

    public static int confirmWarning(String title, String msg) {
        return askYesNo(title, msg);
    }

    public static int askConfirmation(String title, String msg) {
        return askYesNo(title, msg);
    }

    public static int showErrorPrompt(String title, String msg) {
        return askYesNo(title, msg);
    }

    /**
     * Yes / No / Cancel.
     *
     * @return 1 = Yes, 0 = No, -1 = Cancel or closed
     */
    public static int askYesNoCancel(String title, String msg) {
        return ask(AlertType.CONFIRMATION, title, msg, new ButtonType[]{ButtonType.YES, ButtonType.NO, ButtonType.CANCEL}, new int[]{YES, NO, CANCEL});
    }

    public static int confirmYesNoCancel(String title, String msg) {
        return askYesNoCancel(title, msg);
    }

    public static int showWarningPrompt(String title, String msg) {
        return askYesNoCancel(title, msg);
    }

    /**
     * Retry / Cancel.
     *
     * @return 1 = Retry, -1 = Cancel or closed
     */
    public static int askRetryCancel(String title, String msg) {
        return ask(AlertType.WARNING, title, msg, new ButtonType[]{RETRY, ButtonType.CANCEL}, new int[]{YES, CANCEL});
    }

    public static int confirmRecordFetch(String title, String msg) {
        return askRetryCancel(title, msg);
    }

    private static int abortRetryIgnore(AlertType type, String title, String msg) {
        return ask(type, title, msg, new ButtonType[]{ABORT, RETRY, IGNORE_BUTTON}, new int[]{CANCEL, YES, IGNORE});
    }

    /**
     * Abort / Retry / Ignore.
     *
     * @return -1 = Abort or closed, 1 = Retry, 2 = Ignore
     */
    public static int askAbortRetryIgnore(String title, String msg) {
        return abortRetryIgnore(AlertType.WARNING, title, msg);
    }

    public static int confirmImport(String title, String msg) {
        return askAbortRetryIgnore(title, msg);
    }

    public static int showErrorWithRetry(String title, String msg) {
        return abortRetryIgnore(AlertType.ERROR, title, msg);
    }

    /**
     * A message with an OK button.
     *
     * @return 1
     */
    public static int askOk(String title, String msg) {
        return ask(AlertType.INFORMATION, title, msg, new ButtonType[]{ButtonType.OK}, new int[]{YES});
    }

    public static int showMessage(String title, String msg) {
        return askOk(title, msg);
    }

    /**
     * Use / Invalidate / Cancel.
     *
     * @return 0 = Use, 1 = Invalidate, -1 = Cancel or closed
     */
    public static int chooseUseOrInvalidate(String title, String msg) {
        return ask(AlertType.CONFIRMATION, title, msg, new ButtonType[]{USE, INVALIDATE, ButtonType.CANCEL}, new int[]{NO, YES, CANCEL});
    }

    // ---- input

    /**
     * Ask for a text until the validator accepts it.
     *
     * @param title The title
     * @param header The header text
     * @param initial The initial value
     * @param validator Answers true for an acceptable value (it shows its own message otherwise)
     * @return The value, or null when cancelled
     */
    public static String promptInput(String title, String header, String initial, Callback<String, Boolean> validator) {
        String value = initial;
        while (true) {
            TextInputDialog dialog = new TextInputDialog(value);
            dialog.setTitle(title);
            dialog.setHeaderText(header);
            Optional<String> result = dialog.showAndWait();
            if (!result.isPresent())
                return null;
            value = result.get();
            if (validator == null || Boolean.TRUE.equals(validator.call(value)))
                return value;
        }
    }

    /**
     * @return An instance from the application's jar, for resource look-ups
     */
    public static Dialogs getInstance() {
        return instance;
    }

    public static Dialogs getApplication() {
        return getInstance();
    }
}
