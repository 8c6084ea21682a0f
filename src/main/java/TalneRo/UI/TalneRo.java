package TalneRo.UI;

/**
 * Launcher entry point (AppConstants.RUN_CLASS_NAME, the jar's main class).
 * <p/>
 * TalneRo_2 extends Application, which the java launcher refuses as a main class when JavaFX is on the class path,
 * so this plain class hands its arguments over to TalneRo_2.main.
 */
public class TalneRo {

    public static void main(String[] args) {
        TalneRo_2.main(args);
    }
}
