package testutil;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Runs code on the JavaFX thread of the headless (Monocle) toolkit, and answers the dialogs it opens.
 */
public final class Fx {

    /**
     * This flag is read and written only inside the synchronized start. Platform.startup throws if
     * it is called a second time.
     */
    private static boolean started;

    private Fx() {
    }

    public static synchronized void start() {
        if (!started) {
            Platform.startup(() -> { });
            // Without this, closing the last window (see closeWindows) would end the FX thread,
            // and later runLater code would never run.
            Platform.setImplicitExit(false);
            started = true;
        }
    }

    /** Runs the code on the FX thread and waits for its result. */
    public static <T> T call(Callable<T> code) throws Exception {
        start();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Throwable is caught so that assertion errors also reach the waiting caller,
                // wrapped by get in an ExecutionException.
                result.complete(code.call());
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        });
        // A stuck FX thread gives a TimeoutException after 30 seconds instead of hanging the test.
        return result.get(30, TimeUnit.SECONDS);
    }

    public static void run(Runnable code) throws Exception {
        call(() -> { code.run(); return null; });
    }

    /** Runs the code on the FX thread without waiting: for handlers that open a modal dialog. */
    public static void later(Runnable code) {
        start();
        Platform.runLater(code);
    }

    /** Waits until the code, run on the FX thread, returns a value other than null: the one wait of the UI fixtures. */
    public static <T> T await(Callable<T> code) throws Exception {
        // 600 tries of 50 ms each give about 30 seconds, plus the time of each call.
        for (int i = 0; i < 600; i++) {
            T value = call(code);
            if (value != null)
                return value;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The panes of the dialogs showing, the first shown first (on the FX thread). */
    public static java.util.stream.Stream<DialogPane> showingDialogs() {
        return Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot());
    }

    /** Waits for an open dialog, then returns its pane. */
    public static DialogPane dialog() throws Exception {
        // 300 tries of 100 ms each give about 30 seconds.
        for (int i = 0; i < 300; i++) {
            DialogPane pane = call(() -> showingDialogs().findFirst().orElse(null));
            if (pane != null)
                return pane;
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog was shown");
    }

    /** Waits for an open dialog, presses the button and returns the dialog's text. */
    public static String answer(ButtonType button) throws Exception {
        DialogPane pane = dialog();
        // A dialog without a header text gives "null" before the newline.
        String text = pane.getHeaderText() + "\n" + pane.getContentText();
        // A dialog without this button gives a NullPointerException, which is rethrown from run.
        run(() -> ((javafx.scene.control.Button) pane.lookupButton(button)).fire());
        return text;
    }

    /**
     * Closes every window, again until none is showing: closing a modal dialog lets the handler that opened it go on,
     * and it may open another one, which would be left for the next test to read.
     */
    public static void closeWindows() throws Exception {
        // At most 20 rounds, so a handler that keeps opening windows cannot loop forever.
        for (int i = 0; i < 20 && call(() -> Window.getWindows().stream().anyMatch(Window::isShowing)); i++)
            run(() -> {
                // The list is copied because closing a window removes it from Window.getWindows.
                for (Window w : new java.util.ArrayList<>(Window.getWindows()))
                    if (w instanceof Stage)
                        ((Stage) w).close();
            });
    }

    /** Waits until no window of the given title is showing. */
    public static boolean closed(Stage stage) throws Exception {
        // Waits about 5 seconds at most (100 tries of 50 ms each).
        for (int i = 0; i < 100 && call(stage::isShowing); i++)
            Thread.sleep(50);
        return !call(stage::isShowing);
    }
}
