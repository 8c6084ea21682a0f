/*
 * JavaFX controller for an attachment-migration settings pane that mirrors the controls onto a
 * DataMappingDefinition model. initialize registers a shared invalidation listener on most
 * controls, and setModel then fills the option lists from the target server type and form, loads
 * the stored values and adds the remaining listeners. Every user edit reaches the model through
 * that one listener, which routes by the property's owning control. Changing the migration method
 * rebuilds the business-rules and sys-ID option lists, and a modal dialog lets the user choose
 * which source attachment fields to migrate.
 */
package UI;

import Controls.IntegerTextField;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import UI.dialogs.Dialogs;
import mapping.AppSettings;
import mapping.DataMappingDefinition;
import migration.MigrationServer;

public class AttachmentMigrationController implements Initializable {
    /**
     * These three labels serve both as the attachment combo items and as the switch cases that map
     * them to the model's attachment option numbers.
     */
    private static final String allAttachmentsLabel = "All Attachments";
	private static final String noAttachmentsLabel = "No Attachments";
	private static final String selectedAttachmentsLabel = "Selected Attachments";
	
	@FXML
	private ComboBox<String> cboBusinesHoursRestriction;
	
    @FXML
	private ComboBox<String> cboUpdateActionOption;
    
    @FXML
	private ComboBox<String> cboCreateActionOption;
    
    @FXML
	private CheckBox chkEnabled;
    
    @FXML
    private IntegerTextField txtMigrationChunkSize;
    
    @FXML
    private Label lblMigrationMethod;
    
    @FXML
    private Label lblUpdateActionOption;
    
    @FXML
    private Label lblCreateActionOption;
    
    @FXML
    private ComboBox<String> cboMigrationMethod;
	
	/**
	 * Stored by setStage for the window hosting this pane.
	 */
	private Stage stage;
	
	@SuppressWarnings("unused")
	@FXML
    private AnchorPane paneMain;
    
    @FXML
    private Label lblAttachmentMigrationOption;

	@FXML
	private ComboBox<String> cboAttachmentOption;
	
	@FXML
	private Label lblselectedAttachments;
	
	@FXML
	private TextArea txtSelectedAttachments;
	
	@FXML
	private Button btnSelectAttachments;
    
	@FXML
	private Label lblMigrateBusinessRules;

	@FXML
	private Label lblMigrateSysIDs;
	
	@FXML
	private ComboBox<String> cboMigrateSysIDs;
	
	@FXML
	private ComboBox<String> cboMigrateBusinessRules;
	
	/**
	 * Set by setModel; the shared listener writes to it on every control change, so it must be set
	 * before any listened control changes value.
	 */
	private DataMappingDefinition model;
	
	/**
	 * Exposes the sys-ID combo's value property so other code can observe or bind to the chosen
	 * option.
	 */
	public ObjectProperty<String> migrateSysIdsProperty() {
		return cboMigrateSysIDs.valueProperty();
	}
	
	/**
	 * Routes each change by the property's bean, which for a control's value or text property is
	 * the control itself, and copies that control's current value into the matching model setter.
	 */
	private final InvalidationListener controlChangeListener = new InvalidationListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void invalidated(Observable observable) {
			if(observable instanceof Property) {
				if(((Property<?>)observable).getBean() == cboUpdateActionOption) {
					model.setUpdateOption(cboUpdateActionOption.getValue());					
				} else if(((Property<?>)observable).getBean() == cboCreateActionOption) {
					model.setCreateOption(cboCreateActionOption.getValue());
				} else if(((Property<?>)observable).getBean() == cboMigrationMethod) {
					model.setMigrateMethod(cboMigrationMethod.getValue());
				} else if(((Property<?>)observable).getBean() == cboMigrateBusinessRules) {
					// Migrate option index 0 holds the business-rules choice and index 1 the
					// sys-ID choice, matching the lists built in migrationMethodListener.
					model.setMigrateOption(0, cboMigrateBusinessRules.getValue());
				} else if(((Property<?>)observable).getBean() == cboMigrateSysIDs) {
					model.setMigrateOption(1, cboMigrateSysIDs.getValue());
				} else if(((Property<?>)observable).getBean() == cboBusinesHoursRestriction) {
					try {
						applyBusinessHoursRestriction();
					} catch (Exception e) {
						model.getLog().logError(e);
					}
                } else if((((ReadOnlyProperty<?>)observable).getBean() == txtMigrationChunkSize)) {
                    model.setMigrationChunkSize(txtMigrationChunkSize.getText());    
				} else if((((ReadOnlyProperty<?>)observable).getBean() == cboAttachmentOption)) {
					// A null value, as when the items are cleared, leaves the model's attachment
					// option unchanged.
					if(cboAttachmentOption.valueProperty().getValue() != null) {
						int attachOpt;
						// For example "Selected Attachments" stores 1, "All Attachments" stores 2,
						// and "No Attachments" or any other label falls to the default and stores
						// 0.
						switch((String)cboAttachmentOption.valueProperty().getValue()) {
						case allAttachmentsLabel:
							attachOpt = 2;
							break;
						case selectedAttachmentsLabel:
							attachOpt = 1;
							break;
						default:
							attachOpt = 0;							
						}
						model.setAttachmentsOption(attachOpt);
					}
				}
			} else if(observable instanceof ReadOnlyProperty) {
				if((((ReadOnlyProperty<?>)observable).getBean() == txtMigrationChunkSize) && !txtMigrationChunkSize.focusedProperty().getValue()) {
                    model.setMigrationChunkSize(txtMigrationChunkSize.getText());    					
				}
			}
		}
	};
	

	/**
	 * Adapter that forwards the standard changed callback to an abstract method so the anonymous
	 * subclass below can supply the behaviour.
	 */
	private abstract class MigrationMethodListener implements ChangeListener<String>{

		public abstract void onMigrationMethodChanged(ObservableValue<? extends String>  value, String oldValue, String newValue);
		
		@Override
		public void changed(ObservableValue<? extends String> value, String oldValue, String newValue) {
			this.onMigrationMethodChanged(value, oldValue, newValue);
		}
		
	}
	
	/**
	 * Rebuilds the sys-ID and business-rules option lists for the newly chosen method; each combo
	 * has its own try so a failure on one still lets the other update, and failures are dropped
	 * silently.
	 */
	private final ChangeListener<String> migrationMethodListener = new MigrationMethodListener() {

		@Override
		public void onMigrationMethodChanged(ObservableValue<? extends String> value, String oldValue, String newValue) {
			MigrationServer.MigrationMethod method = MigrationServer.parseMethodLabel(newValue);			
			try {
				// Populate the options of the Migration Sys ID dropdown
				cboMigrateSysIDs.setItems(FXCollections.observableArrayList(model.getProject().getMigrationOptions(method, 1, true, model.findTargetForm().isVirtual())));
				// The combo is hidden whenever the NONE option is among the offered items, and
				// disabled when there is at most one choice.
				cboMigrateSysIDs.setVisible(!cboMigrateSysIDs.getItems().contains(MigrationServer.getOptionLabel(MigrationServer.OptionValue.NONE)));
				cboMigrateSysIDs.setDisable(cboMigrateSysIDs.getItems().size() <= 1);
				// With no items the value is cleared, with one it is forced to that item, and with
				// several the current value is kept unless the new list lacks it, in which case
				// the first item is chosen.
				switch(cboMigrateSysIDs.getItems().size()) {
				case 0:
					cboMigrateSysIDs.setValue(null);
					break;
				case 1:
					cboMigrateSysIDs.setValue(cboMigrateSysIDs.getItems().get(0));
					break;
				default:
					if(!cboMigrateSysIDs.getItems().contains(cboMigrateSysIDs.getValue())) {
						cboMigrateSysIDs.setValue(cboMigrateSysIDs.getItems().get(0));
					}
					break;
				}
			} catch(Exception e) { }
			try {
				// Populate the options of the Migration Business Rules dropdown
				cboMigrateBusinessRules.setItems(FXCollections.observableArrayList(model.getProject().getMigrationOptions(method, 0, true, model.findTargetForm().isVirtual())));
				cboMigrateBusinessRules.setVisible(!cboMigrateBusinessRules.getItems().contains(MigrationServer.getOptionLabel(MigrationServer.OptionValue.NONE)));
				cboMigrateBusinessRules.setDisable(cboMigrateBusinessRules.getItems().size() <= 1);
				switch(cboMigrateBusinessRules.getItems().size()) {
				case 0:
					cboMigrateBusinessRules.setValue(null);
					// Each case sets the disable state again here, giving the same result as the
					// size rule above: disabled for zero or one item, enabled otherwise.
					cboMigrateBusinessRules.setDisable(true);
					break;
				case 1:
					cboMigrateBusinessRules.setValue(cboMigrateBusinessRules.getItems().get(0));
					cboMigrateBusinessRules.setDisable(true);
					break;
				default:
					cboMigrateBusinessRules.setDisable(false);
					if(!cboMigrateBusinessRules.getItems().contains(cboMigrateBusinessRules.getValue())) {
						cboMigrateBusinessRules.setValue(cboMigrateBusinessRules.getItems().get(0));
					}
					break;
				}
			} catch(Exception e) { }			
		}
	};
			
	/**
	 * Runs when the FXML is loaded, before setModel, so only listeners and static item lists are
	 * set up here.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb)  {	
		cboBusinesHoursRestriction.setItems(DataMappingDefinition.getOptionLabels());
		cboBusinesHoursRestriction.valueProperty().addListener(controlChangeListener);
		cboUpdateActionOption.valueProperty().addListener(controlChangeListener);
		cboCreateActionOption.valueProperty().addListener(controlChangeListener);
		cboAttachmentOption.valueProperty().addListener(controlChangeListener);
		txtSelectedAttachments.textProperty().addListener(controlChangeListener);
		txtMigrationChunkSize.textProperty().addListener(controlChangeListener);
		lblMigrationMethod.disableProperty().bind(cboMigrationMethod.disableProperty());
		// Starts empty; setModel adds the labels allowed for the model's match type.
		cboAttachmentOption.setItems(FXCollections.observableArrayList());
	}
	
	/**
	 * Order matters here: the method listener is attached before the method value is set so the
	 * option lists exist when the stored business-rules and sys-ID labels are applied, and the
	 * shared listener is attached to those three combos only afterwards so loading them does not
	 * write back to the model.
	 */
	public void setModel(DataMappingDefinition definition) throws Exception {
		this.model = definition;		
		cboMigrationMethod.setItems(FXCollections.observableArrayList(MigrationServer.getMethodOptions(model.getProject().getSettings().getTarget().getServerType(), true, model.findTargetForm().isVirtual())));
		// The method combo is disabled when it offers two or fewer entries.
		cboMigrationMethod.disableProperty().set(cboMigrationMethod.getItems().size() <= 2);	
		lblMigrationMethod.disableProperty().bind(cboMigrationMethod.disableProperty());
		lblMigrateBusinessRules.disableProperty().bind(cboMigrateBusinessRules.disableProperty());
		lblMigrateBusinessRules.visibleProperty().bind(cboMigrateBusinessRules.visibleProperty());
		lblMigrateSysIDs.disableProperty().bind(cboMigrateSysIDs.disableProperty());
		lblMigrateSysIDs.visibleProperty().bind(cboMigrateSysIDs.visibleProperty());
		cboMigrationMethod.valueProperty().addListener(migrationMethodListener);
		cboMigrationMethod.setValue(MigrationServer.getMethodLabel(model.getMigrateMethod()));
		cboMigrateBusinessRules.setValue(MigrationServer.getOptionLabel(model.getMigrateOption(0)));
		cboMigrateSysIDs.setValue(MigrationServer.getOptionLabel(model.getMigrateOption(1)));
		cboMigrationMethod.valueProperty().addListener(controlChangeListener);
		cboMigrateBusinessRules.valueProperty().addListener(controlChangeListener);
		cboMigrateSysIDs.valueProperty().addListener(controlChangeListener);		
		cboUpdateActionOption.setItems(FXCollections.observableArrayList(MigrationServer.getUpdateOptionLabels(model.getProject().getSettings().getTarget().getServerType(), true, model.findTargetForm().isVirtual())));
		cboUpdateActionOption.disableProperty().set(cboUpdateActionOption.getItems().size() <= 1);
		lblUpdateActionOption.disableProperty().bind(cboUpdateActionOption.disableProperty());
		// The create-action value is set before its items are replaced, while update-action's
		// value is set after its items.
		cboCreateActionOption.setValue(AppSettings.getCreateOptionLabel(model.getCreateOption(), true));
		cboCreateActionOption.setItems( FXCollections.observableArrayList(MigrationServer.getCreateOptionLabels(model.getProject().getSettings().getTarget().getServerType(), true, model.findTargetForm().isVirtual()) ));
		cboCreateActionOption.disableProperty().set(cboCreateActionOption.getItems().size() <= 1);
		lblCreateActionOption.disableProperty().bind(cboCreateActionOption.disableProperty());
		cboUpdateActionOption.setValue(AppSettings.getUpdateOptionLabel(model.getUpdateOption(), true));
		cboBusinesHoursRestriction.setValue(DataMappingDefinition.toLabel(model.getBusinessHoursOption()));
		chkEnabled.selectedProperty().bindBidirectional(model.enabledProperty());
        cboAttachmentOption.setDisable(model.computeMatchType() == 0 || model.computeMatchType() == 3);
        lblAttachmentMigrationOption.disableProperty().bind(cboAttachmentOption.disableProperty());
        cboAttachmentOption.getItems().addAll(noAttachmentsLabel, allAttachmentsLabel);
        // Only match type 2 offers "Selected Attachments"; otherwise the selection text area stays
        // disabled and empty.
        if(model.computeMatchType() != 2) {
			txtSelectedAttachments.setDisable(true);
			txtSelectedAttachments.setText(null);
		} else {
			cboAttachmentOption.getItems().add(selectedAttachmentsLabel);
			// The text area is enabled only while "Selected Attachments" is chosen, and the select
			// button and its label follow it through the bindings below.
			txtSelectedAttachments.disableProperty().bind(cboAttachmentOption.valueProperty().isNotEqualTo(selectedAttachmentsLabel));
			txtSelectedAttachments.setText(model.getAttachmentSet().getSelectionText());
		}
		// Maps the stored option back to a label: 1 selects "Selected Attachments", 2 selects "All
		// Attachments", anything else selects "No Attachments".
		switch(model.getAttachmentsOption()) {
		case 1:
			cboAttachmentOption.setValue(selectedAttachmentsLabel);
			break;
		case 2:
			cboAttachmentOption.setValue(allAttachmentsLabel);
			break;
		default:
			cboAttachmentOption.setValue(noAttachmentsLabel);
			break;
		}
		btnSelectAttachments.disableProperty().bind(txtSelectedAttachments.disableProperty());
		lblselectedAttachments.disableProperty().bind(txtSelectedAttachments.disableProperty());
		// Setting the text also fires the shared listener, so the formatted value is written back
		// to the model.
		txtMigrationChunkSize.setText(AppSettings.formatPositiveInt(model.getMigrationChunkSize()));
		boolean isVirtualTarget = model.findTargetForm().isVirtual();
		if(isVirtualTarget) {
			cboAttachmentOption.setDisable(true);
		}
	}
	
	public void setStage(Stage stage) {
		this.stage = stage;
	}
	
	/**
	 * Converts the chosen label back to the model's business-hours option via fromLabel.
	 */
	private void applyBusinessHoursRestriction() {
		model.setBusinessHoursOption(DataMappingDefinition.fromLabel(cboBusinesHoursRestriction.getValue()));	
	}
	
	@SuppressWarnings("unused")
	private void applyEnabled() {
		model.setEnabled(chkEnabled.isSelected());		
	}	
	
	@FXML
	private void handleSelectAttachments(ActionEvent event) {
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/UI/ListSelectionDialog.fxml"));
			Stage newWindow = new Stage();
			Parent root =  (Parent)loader.load();
			AttachmentSelectionController attachmentSelectionController = (AttachmentSelectionController)loader.getController();
			newWindow.initStyle(StageStyle.UTILITY);
			attachmentSelectionController.setChoices(model.getProject().getSourceSession().getFieldNames(model.getSourceForm(), null, "Attachment", false, null, null), model.getAttachmentSet().getSelection());
			Scene scene = new Scene(root);
			newWindow.setScene(scene); 
			newWindow.setTitle("Select Source Attachments to Migrate");
			attachmentSelectionController.setAvailableTitle("Do not migrate these Attachment Fields");
			attachmentSelectionController.setSelectedTitle("Migrate these Attachment Fields");
			attachmentSelectionController.setStage(newWindow);
			newWindow.initModality(Modality.APPLICATION_MODAL);
			newWindow.showAndWait();
			if(attachmentSelectionController.isAccepted()) {
				model.getAttachmentSet().setSelection(attachmentSelectionController.getSelectedItems());
				txtSelectedAttachments.setText(model.getAttachmentSet().getSelectionText());
			}
		} catch(Exception ex) {
			System.err.printf("Class: %s", Dialogs.getInstance().getClass().getName());
			System.err.printf("%s", ex.getMessage());
		}
	}

}
