package Controls;

import javafx.util.Duration;
import javafx.scene.control.Tooltip;

/**
 * A tooltip that stays shown until the mouse leaves its node.
 */
public class UnlimitedDurationTooltip extends Tooltip {

    public UnlimitedDurationTooltip(String text) {
        super(text);
        setShowDuration(Duration.INDEFINITE);
    }

    /**
     * @param text The tooltip text
     * @param maxWidth The width at which the text wraps
     */
    public UnlimitedDurationTooltip(String text, double maxWidth) {
        this(text);
        setMaxWidth(maxWidth);
        setWrapText(true);
    }
}
