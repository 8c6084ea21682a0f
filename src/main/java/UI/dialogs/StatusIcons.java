/*
 * Builds small status-icon nodes, each an HBox holding one ImageView with a tooltip attached. The
 * images are read once from classpath resources when the class initializes and are shared by every
 * view created. Tooltips with fixed text are created on first use and then installed on every icon
 * of that kind. Error and warning icons instead get a new tooltip with the caller's text on each
 * call, or none when the text is null.
 */
package UI.dialogs;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

/**
 * Creates small status icons with tooltips for use in the UI.
 * 
 */
public class StatusIcons {
    
    /**
     * Loaded through DialogHelper's class with absolute resource paths, once per class
     * initialization, and reused by every ImageView.
     */
    private static final Image differenceIcon
            = new Image(DialogHelper.class.getResourceAsStream("/resources/images/Difference.png"));
    
    private static final Image mandatoryIcon
            = new Image(DialogHelper.class.getResourceAsStream("/resources/images/Mandatory.png"));
    
    private static final Image customIcon
            = new Image(DialogHelper.class.getResourceAsStream("/resources/images/Custom.png"));
    
    private static final Image warningIcon
            = new Image(DialogHelper.class.getResourceAsStream("/resources/images/warning.png"));
    
    private static final Image errorIcon
            = new Image(DialogHelper.class.getResourceAsStream("/resources/images/error.png"));
    
    /**
     * Created lazily by the getters below, so one Tooltip instance is installed on many nodes.
     */
    private static Tooltip mandatoryTooltip = null;
    private static Tooltip customTooltip = null;
    private static Tooltip differenceTooltip = null;
    private static Tooltip errorTooltip = null;

    /**
     * Holds only the most recently created message tooltip; each createMessageTooltip call
     * replaces it.
     */
    private static Tooltip messageTooltip = null;
    private static Tooltip warningTooltip = null;
    
    /**
     * Creates an graph node HBox containing a Difference icon.
     * This, with a tooltip gives a UI indication that the field
     * needs attention.
     * 
     * @return
     */
    public static Node createDifferenceIcon()
    {
        HBox hBox = new HBox();
        // The wrapping HBox keeps the icon vertically centred and left-aligned within whatever
        // space the caller gives it.
        hBox.setAlignment(Pos.CENTER_LEFT);
        
        ImageView imgView = new ImageView(differenceIcon);
        // Every difference icon shares the same tooltip instance.
        Tooltip.install(imgView, getDifferenceTooltip());
       
        hBox.getChildren().addAll(imgView);

        // Mouse click handler per instance, not implemented
        imgView.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<Event>() {
            @Override
            public void handle(Event event)
            {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        });

        return hBox;
    }
    
    public static Node createMandatoryIcon()
    {
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER_LEFT);
        ImageView imgView = new ImageView(mandatoryIcon);
        Tooltip.install(imgView, getMandatoryTooltip());
        hBox.getChildren().addAll(imgView);
        return hBox;
    }

    public static Node createCustomIcon()
    {
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER_LEFT);
        ImageView imgView = new ImageView(customIcon);
        Tooltip.install(imgView, getCustomTooltip());
        hBox.getChildren().addAll(imgView);
        return hBox;
    }
    
    public static Node createErrorIcon(String tooltip)
    {
         HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER_LEFT);
        ImageView imgView = new ImageView(errorIcon);
        // With a null message the error icon appears without any tooltip; otherwise each icon gets
        // its own new tooltip.
        if (tooltip!=null) Tooltip.install(imgView, createMessageTooltip(tooltip));
        hBox.getChildren().addAll(imgView);
        return hBox;
    }
    
    public static Node createWarningIcon(String tooltip)
    {
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER_LEFT);
        ImageView imgView = new ImageView(warningIcon);
        // Same as the error icon: null text means no tooltip, and other text gets a fresh tooltip
        // per icon.
        if (tooltip!=null) Tooltip.install(imgView, createMessageTooltip(tooltip));
        hBox.getChildren().addAll(imgView);
        return hBox;
    }
    
    private static Tooltip getMandatoryTooltip() 
    {
        // The first call creates the tooltip and later calls return the same one.
        if (mandatoryTooltip==null) mandatoryTooltip = new Tooltip("Mandatory");
        return mandatoryTooltip;
    }  
    
    private static Tooltip createMessageTooltip(String msg) 
    {
        // Always creates a new tooltip, because the text differs per caller, and overwrites the
        // field.
        messageTooltip = new Tooltip(msg);
        return messageTooltip;
    }  
    
    private static Tooltip getWarningTooltip() 
    {
        // Created on the first call and reused afterwards, like the other fixed-text tooltips.
        if (warningTooltip==null) warningTooltip = new Tooltip("Warning");
        return warningTooltip;
    }  
    
    private static Tooltip getCustomTooltip() 
    {
        if (customTooltip==null) customTooltip = new Tooltip("Custom Field");
        return customTooltip;
    } 
    
    private static Tooltip getDifferenceTooltip() 
    {
        if (differenceTooltip==null) differenceTooltip = new Tooltip("Difference(s) detected - click for details");
        return differenceTooltip;
    }
    
 
}
