package UI.dialogs;

import UI.FieldSelectionController;
import UI.FormSelectionController;
import UI.QueryBuilderController;
import UI.ValueSelectionController;


import formula.Fragment;

import app.form.ChoiceOption;
import app.form.FieldDef;
import app.form.Form;
import app.form.FormCache;

import mapping.DataMappingDefinition;
import mapping.Project;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.binding.NumberBinding;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Functions to make dialog setup and execution easier.
 * Modal dialogs only!
 * 
 */
public class DialogHelper
{

    public static String LOGO_PATH = "/resources/images/Logo32.png";

    public static void showFormSelectionDialog(Project p, Stage parentStage, ComboBox combo, FormCache formCache,
            Set<String> mappedFormSet,Form.FormFilter filter)
    {
        Stage stage = new Stage();
        Parent root;
        FormSelectionController controller;

        try
        {
            FXMLLoader loader = new FXMLLoader(DialogHelper.getInstance().getClass().getResource("/UI/FormSelection.fxml"));
            root = (Parent) loader.load();
            controller = (FormSelectionController) loader.getController();
        }
        catch(Exception ex)
        {
            Dialogs.showError(p,formCache.resolve("Failed to Open [#Form#] Selection Dialog"), ex);
            return;
        }

        controller.init(p,formCache);
        controller.setStage(stage);
        controller.setMappedForms(mappedFormSet);
        controller.setFilter(filter);
        controller.load();

        Scene scene = new Scene(root);
        stage.setScene(scene);
        stage.setTitle(formCache.resolve(String.format("Select [#Form#]")));
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initOwner(parentStage);

        stage.showAndWait();

        if(controller.getSelected()!=null)
        {
            combo.setValue(controller.getSelected());
        }

    }

    public static void showFieldSelectionDialog(Project p, Stage parentStage, String fieldSourceForm,ComboBox<FieldDef> combo,FormCache formCache,Set<String> mappedFieldSet)
    {
        Stage stage = new Stage();
        Parent root;
        FieldSelectionController controller;

        try
        {
            FXMLLoader loader = new FXMLLoader(DialogHelper.getInstance().getClass().getResource("/UI/FieldSelection.fxml"));
            root = (Parent) loader.load();
            controller = (FieldSelectionController) loader.getController();
        }
        catch(Exception ex)
        {
            Dialogs.showError(p,"Failed to Open Selection Dialog", ex);
            return;
        }

        controller.init(p,formCache);
        controller.setStage(stage);
        controller.setSourceForm(fieldSourceForm);
        controller.setMappedFields(mappedFieldSet);
        controller.load();
        controller.setSelectedField(combo.getValue());

        Scene scene = new Scene(root);
        stage.setScene(scene);
        stage.setTitle(String.format("Select %s [%s]",formCache.getConnection().getFieldLabel(),fieldSourceForm));
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initOwner(parentStage);

        stage.showAndWait();

        if(controller.getSelectedField()!=null)
        {
            combo.setValue(controller.getSelectedField());
        }

    }

    public static void showValueSelectionDialog(Project p, Stage parentStage,
            String fieldSourceForm, String fieldName, ComboBox<ChoiceOption> combo, FormCache formCache, Set<String> mappedFieldSet)
    {
        Stage stage = new Stage();
        Parent root;
        ValueSelectionController controller;

        try
        {
            FXMLLoader loader = new FXMLLoader(DialogHelper.getInstance().getClass().getResource("/UI/ValueSelection.fxml"));
            root = (Parent) loader.load();
            controller = (ValueSelectionController) loader.getController();
        }
        catch(Exception ex)
        {
            Dialogs.showError(p,"Failed to Open Selection Dialog", ex);
            return;
        }

        controller.init(p, formCache);
        controller.setStage(stage);
        controller.setSourceAndField(fieldSourceForm, fieldName);
        controller.setMappedValues(mappedFieldSet);
        controller.load();
        controller.setSelectedValue(combo.getValue());

        Scene scene = new Scene(root);
        stage.setScene(scene);
        stage.setTitle(String.format("Select Value [%s]", fieldName));
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initOwner(parentStage);

        stage.showAndWait();

        if(controller.getSelectedValue()!=null)
        {
            combo.setValue(controller.getSelectedValue());
        }

    }

/**
     * Set the default width of the columns in the table.
     * Values greater than 1 are fixed widths in pixels. Values of 1 or less are
     * portions of the width left over after the fixed columns (less a margin).
     * There must be one value for each column.
     * 
     * <p>
     * The following binds the first column to 100 px and splits the remaining space
     * equally between the other two columns.
     * <p>
     * <code>fitColumnWidths(tbl,100,.5,.5);</code>
     * 
     * @param tbl
     * @param colWidths
     * @return false if the number of values does not match the number of columns
     */
    public static boolean fitColumnWidths(final TableView tbl, final double... colWidths)
    {
        int fixedWidthColTotal = 0;

        if (colWidths.length != tbl.getColumns().size())
        {
            return false;
        }

        // Bind non-flex column widths
        for (int i = 0; i < colWidths.length; i++)
        {
            TableColumn col = (TableColumn) tbl.getColumns().get(i);

            if (colWidths[i] > 1.0)
            {
                col.prefWidthProperty().bind(new SimpleDoubleProperty(colWidths[i]));
                fixedWidthColTotal += colWidths[i];
            }
        }

        // Get remaining width and allocate flex columns
        NumberBinding diff = tbl.widthProperty().subtract(20 + fixedWidthColTotal);
        for (int i = 0; i < colWidths.length; i++)
        {
            TableColumn col = (TableColumn) tbl.getColumns().get(i);

            if (colWidths[i] <= 1.0)
            {
                col.prefWidthProperty().bind(diff.multiply(colWidths[i]));
            }
        }

        // On the first table resize, release the width bindings so each column keeps its own width
        tbl.widthProperty().addListener(new ChangeListener()
        {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue)
            {
                tbl.widthProperty().removeListener(this);

                for (int i = 0; i < tbl.getColumns().size(); i++)
                {
                    TableColumn col = (TableColumn) tbl.getColumns().get(i);
                    col.prefWidthProperty().unbind();
                    col.prefWidthProperty().bind((ObservableValue) col.widthProperty());
                }
            }
        });

        return true;
    }

    public static void showQueryBuilderDialog(DataMappingDefinition sourceDMD,Stage parentStage,String queryForm
            ,Fragment.Purpose qt,TextInputControl textField, Labeled errorLabel, String dialogTitle)
    {
        Stage stage = new Stage();
        Parent root;
        QueryBuilderController controller;

        try
        {
            FXMLLoader loader = new FXMLLoader(DialogHelper.getInstance().getClass().getResource("/UI/QueryBuilderDialog.fxml"));
            root = (Parent) loader.load();
            controller = (QueryBuilderController) loader.getController();
        }
        catch(Exception ex)
        {
            Dialogs.showError(sourceDMD,"Failed to Open Query Builder Dialog", ex);
            return;
        }

        Scene scene = new Scene(root);
        stage.setScene(scene);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initOwner(parentStage);

        controller.setDialog(stage,dialogTitle);
        controller.load(sourceDMD,queryForm,qt,textField.getText());

        stage.showAndWait();

        if (!controller.isCancelled())
        {
            textField.setText(controller.getQueryText());
            if (errorLabel!=null) errorLabel.setText(controller.getErrorMessage());
        }

    }

    public static List<String> getFieldNames(List<FieldDef> fieldList)
    {
        List<String> nameList = new ArrayList<>();
        for (FieldDef f : fieldList)
        {
            nameList.add(f.getName());
        }
        return nameList;
    }

    /**
     * Adds the logo icon to the given stage.
     * @param stage
     */
    /**
     * Ask a tab whether it may close, as its close button does: a handler of the close request consumes it to keep the tab open.
     *
     * @param tab The tab
     * @return Whether the tab may close
     */
    public static boolean canCloseTab(Tab tab)
    {
        Event event = new Event(tab, tab, Tab.TAB_CLOSE_REQUEST_EVENT);
        Event.fireEvent(tab, event);
        return !event.isConsumed();
    }

    /**
     * Close a tab as its close button does: remove it from its tab pane, then tell its closed handler.
     *
     * @param tab The tab
     */
    public static void closeTab(Tab tab)
    {
        if (tab.getTabPane() != null)
            tab.getTabPane().getTabs().remove(tab);
        if (tab.getOnClosed() != null)
            Event.fireEvent(tab, new Event(Tab.CLOSED_EVENT));
    }

    public static void setWindowIcon(Stage stage)
    {
        Image img = DialogHelper.getLogoImage();
        if (img != null)
        {
                stage.getIcons().add(DialogHelper.getLogoImage());
        }

    }

    /** 
     * Replace the last occurrence of find in input with replace.
     * @param input
     * @param find
     * @param replace
     * @return 
     */
    public static String replaceLast(String input, String find, String replace)
    {
        if (input == null)
        {
            return null;
        }
        if (replace == null)
        {
            return input;
        }

        if (input.contains(find))
        {
            StringBuilder b = new StringBuilder(input);

            b.replace(input.lastIndexOf(find), input.lastIndexOf(find) + find.length(), replace);

            return b.toString();
        }
        else
        {
            return input;
        }

    }

    /**
     * Bind a scoped shortcut key to a button.
     * Manually register the
     * accelerator so that can be user for dialog scoped activation of the button.
     *
     * @param scene
     * @param button
     * @param scope
     * @param key
     */
    public static void bindShortcut(final Scene scene, final Button button, final Pane scope, KeyCode key)
    {
        scene.getAccelerators().put(
                new KeyCodeCombination(key, KeyCombination.SHORTCUT_DOWN)
                , new Runnable()
        {
            @Override
            public void run()
            {
                if (isInScope(scope, scene.getFocusOwner()))
                {
                    button.fire();
                }
            }
        }
        );
    }

    /**
     * Tests if the given node is in the same scope as the parent. It makes some
     * assumptions, but is quite useful.
     *
     * @param parent
     * @param n
     */
    public static boolean isInScope(Pane parent, Node n)
    {

        // Work back up to the parent to see if the component is in the same hierarchy
        while (true)
        {
            if (n.getParent() == null)
            {
                break;
            }
            if (n.getParent() == parent)
            {
                break;
            }
            if (parent.getChildren().contains(n))
            {
                return true;
            }

            n = n.getParent();
        }

        // If the parent directly contains the node then we are ok
        if (parent.getChildren().contains(n))
        {
            return true;
        }

        // If we have reached the refernce parent the we are ok
        if (n.getParent() == parent)
        {
            return true;
        }

        return false;
    }

    /**
     * Open the system default viewer and display the current user guide.
     * Messages to user are handled inside this function.
     */
    public static void openUserGuide()
    {
        File file;

        // Locate the file
        try
        {
            file = new File(mapping.AppSettings.getRootPath());
        }
        catch(Exception ex)
        {
            Dialogs.showError("Failure while locating User Guide", ex.getMessage());
            return;
        }

        if(!file.isFile())
        {
            Dialogs.showWarning("Cannot Open User Guide", String.format("User Guide does not exist [%s]",file.getAbsoluteFile()));
            return;
        }

        // Open the file using default application
        openFile(file, "Failed to open User Guide", "Unable to open the user guide. [%s]\n%s");

    }

    /**
     * Opens the file with the system's default application, off the FX thread: on Linux the hand-off waits for the
     * GTK lock the FX thread holds. A failure is shown as an error, its message formatted with the file's path and
     * the cause.
     */
    public static void openFile(File file, String title, String format)
    {
        new Thread(() -> {
            try
            {
                Desktop.getDesktop().open(file);
            }
            catch(IOException ex)
            {
                Platform.runLater(() -> Dialogs.showError(title, String.format(format, file.getPath(), ex.getMessage())));
            }
        }).start();
    }

    public static String getApplicationPath() throws Exception
    {
        try
        {
            File f;

            // Location of the code source
            try
            {
                f = new File(DialogHelper.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
            }
            catch(URISyntaxException ex)
            {
                return null;
            }

            // Fall back to the location of the class resource
            if (f==null)
            {
                try
                {
                    f = new File(DialogHelper.class.getResource("").toURI().getPath());
                }
                catch(URISyntaxException ex)
                {
                    return null;
                }
            }

            return f.getAbsolutePath();
        }
        catch(Exception ex)
        {
            throw new Exception("ERROR: Unable to obtain URI using getResource\n", ex);
        }
    }

    private static DialogHelper instance;

    private static DialogHelper getInstance()
    {
        if (instance==null) instance = new DialogHelper();
        return instance;
    }

    private static Image logoImage = null;

    /**
     * Gets the default image.
     *
     * @return
     */
    public static Image getLogoImage()
    {
        // Load a logo image for dialogs. Read it only once.
        if (logoImage==null)
        {
            // Load from class
            try
            {
                logoImage = new Image(DialogHelper.class.getResource(LOGO_PATH).toExternalForm());
            }
            catch(Exception e)
            {
            }
        }

        return logoImage;
    }

    private DialogHelper()
    {
        // Do Nothing
    }
}
