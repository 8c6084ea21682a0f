/*
 * Edits how a target record is matched during a form mapping migration: by no key, by record id
 * fields, by selected key field mappings, or by ids derived from an earlier form mapping. The
 * KeyMapping being edited sits in mappingSettings and is the state every control shares.
 * initialize binds the panels and attaches listeners, configure loads the id fields and derived
 * options from a Project, and showMappingSettings pushes a KeyMapping into the controls. The
 * listeners then write each control change back into that KeyMapping. The note title and
 * description labels are rebuilt from the key type and a sys id option. mappingSettings must hold
 * a KeyMapping before configure runs or a radio button is toggled, because both dereference it
 * without a null check.
 */
package UI;

import Controls.FieldMappingComboBox;
import Controls.KeyMappingSelectionComboBox;

import UI.dialogs.Dialogs;
import app.form.FieldDef;
import mapping.DataMappingDefinition;
import mapping.FieldMapping;
import mapping.KeyMapping;
import mapping.Project;
import migration.MigrationServer;
import migration.MigrationServer.OptionValue;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

/**
 * Listeners compare FieldDef values by identity (==), so the combos must hold the exact instances
 * stored in the three field members.
 */
public class MappingOptionsController implements Initializable {
	/**
	 * Title prefixes used by buildTitle, one for each key type.
	 */
	private static final String NOTE_NO_KEY_MAPPINGS = "Notes: No Key Mappings";
	private static final String NOTE_RECORD_ID_MAPPING = "Notes: Use Server Defined Record ID Mapping";
	private static final String NOTE_SELECTED_KEY_MAPPINGS = "Notes: Use Selected 'Key' Mappings";
	private static final String NOTE_DERIVED_MAPPINGS = "Notes: Use Derived Mappings";
	/**
	 * buildTitle appends this only when the sys id option is YES.
	 */
	private static final String MIGRATE_SYS_IDS_SUFFIX = "(with Migrate Sys Id's option)";
	

	/**
	 * Paragraphs that describeMethod joins with blank lines into the method description for each
	 * key type and sys id option.
	 */
	private static final String DESC_NO_KEY_INSERTS = "No Key mapping has been defined. All migrations will be INSERTS.";
	private static final String DESC_NO_KEY_NO_SYS_ID = "No Key mapping has been defined and the Sys ID is not being migrated. All migrations will be INSERTS.";
	private static final String DESC_SYS_ID_UPDATE = 
			"If a Target record exists with the same Sys ID as the Source Record, the migration will UPDATE this target record.";
	private static final String DESC_NO_KEY_INSERT_NEW = 
			"Since No Key mappings are defined, if the source Sys ID does not match a target record a new record will be INSERTED.";
	private static final String DESC_SCRIPTED_MIGRATE_SYS_IDS = 
			"If the Execution migration method is 'Import Set (Scripted)\u2019,  the option to \u2018Migrate Sys IDs\u2019 is selected and \n" +
			"a Target record exists with the same Sys ID as the Source Record, the migration will UPDATE this target record.";
	
	private static final String DESC_ABOVE_NOT_APPLY = "If the above does not apply, a new record will be INSERTED.";
	private static final String DESC_FIRST_EXECUTION = 
			"On First Execution of the Project, all target records will be INSERTED. Migration Studio will keep a record of the source to target id mapping \n"
			+ "and on subsequent executions and will check these records to identify which target record (if any) was previously \n"
			+ "generated from the source record. If a target record is identified, this record is UPDATED.";
	private static final String DESC_NO_TARGET_SOURCE_ID = "If no target record exists with the same source ID, the following will apply:";

	private static final String DESC_KEY_MAPPINGS = 
			"The set of defined Key Mappings will be used to identify a target record. If a target record with the same key values is found,\n "
			+ "it will be UPDATED. If more than one target record matches, the multiple match option is applied.";
	private static final String DESC_DERIVED_MAPPINGS = "The ID mappings derived during execution of an earlier Form Mapping will be used to identify a target record. \n"
			+ "If the source record was migrated in the earlier form mapping, the same target record will be UPDATED. \n"
			+ "If the source record was not migrated previously, the No Match option will apply.";
	
	/**
	 * A one-element kind set passed to buildMappingOptions and refreshMappingOptions when the
	 * derived source combo is filled; it is wrapped unmodifiable because the derived listener
	 * reuses it on every refresh.
	 */
	private static final KeyMapping.KeyType[] MAPPING_ONLY_KINDS = {KeyMapping.KeyType.Mappings} ;
	private static final Set<KeyMapping.KeyType> MAPPING_KIND_SET = 
			Collections.unmodifiableSet(Arrays.stream(MAPPING_ONLY_KINDS).collect(Collectors.toSet()));
	/**
	 * Holds the KeyMapping being edited; the update methods skip work while it is null, but the
	 * toggle listener and refreshDescription do not.
	 */
	public final Property<KeyMapping> mappingSettings = new SimpleObjectProperty<KeyMapping>();
	
	/**
	 * Set by configure from the source key field, the source display field and the target key
	 * field; they stay null until then, or when a lookup returns null.
	 */
	private FieldDef primarySourceField = null;
	private FieldDef targetIdField = null;
	private FieldDef secondarySourceField = null;
	/**
	 * Built in configure and refilled in place by derivedListener whenever the project's form
	 * mappings change.
	 */
	private ObservableList<DataMappingDefinition> derivedMappingList;
	private InvalidationListener derivedListener;
	
	/**
	 * Fires on primary id changes and rebuilds the secondary combo so it only offers the field not
	 * chosen as primary. For example, primary = key field gives items [null, display field],
	 * enabled; primary = display field gives [key field], selected; anything else disables the
	 * combo.
	 */
	private final ChangeListener<FieldDef> primarySourceListener = new ChangeListener<FieldDef>() {
        public void onSecondarySourceChanged(ObservableValue<? extends FieldDef> observable, FieldDef oldValue, FieldDef newValue) {
			cboSecondarySourceFieldID.getItems().clear();
			if (newValue == primarySourceField) {
				cboSecondarySourceFieldID.getItems().add(null);
				cboSecondarySourceFieldID.getItems().add(secondarySourceField);
				cboSecondarySourceFieldID.setDisable(false);
				// A non-null earlier secondary choice is re-pointed to the display field; a null
				// one stays null.
				if (cboSecondarySourceFieldID.getValue() != null)
					cboSecondarySourceFieldID.setValue(secondarySourceField);
				else 
					cboSecondarySourceFieldID.setValue(null);
			} else if (newValue == secondarySourceField) {
				// With the display field as primary, the key field is the only alternate and it is
				// selected at once.
				cboSecondarySourceFieldID.getItems().add(primarySourceField);
				cboSecondarySourceFieldID.setValue(primarySourceField);
			} else {
				// Neither known field is primary, so an alternate id has no meaning here.
				cboSecondarySourceFieldID.setDisable(true);
			}			
		}
        // Method implementation from 
		// javafx.beans.value.ChangeListener<FieldDef>
		@Override
		public void changed(ObservableValue<? extends FieldDef> observable, FieldDef oldValue, FieldDef newValue) {
			onSecondarySourceChanged(observable, oldValue, newValue);
		}
	};

	/**
	 * Attached to both id combos, so a change to either one rewrites both sys id flags in the
	 * KeyMapping.
	 */
	private final InvalidationListener sourceIdListener = new InvalidationListener() {
		@Override
		public void invalidated(Observable observable) {
			updateSysIdOptions();
		}
	};
	
	/**
	 * Detached by showMappingSettings while stored values are loaded, so loading does not write
	 * back half-loaded values.
	 */
	private final InvalidationListener optionsListener = new InvalidationListener() {
		@Override
		public void invalidated(Observable observable) {
			updateMultiMatchOptions();
		}
	};
	/**
	 * Shared by the no match action combo and the derived source combo; each change copies both
	 * into the KeyMapping.
	 */
	private final InvalidationListener noMatchListener = new InvalidationListener() {
		@Override
		public void invalidated(Observable observable) {
			updateNoMatchOptions();
		}
	};
	
	/**
	 * Set in configure; used to reach the project's settings and as the owner passed to error
	 * dialogs.
	 */
	private Project migrationContext;
	@FXML
	private RadioButton optNoKey;
	@FXML
	private RadioButton optRecordIDKey;
	@FXML
	private RadioButton optMappingsKey;
	@FXML
	private Label lblTitle;
	@FXML
	private HBox paneUseMappings;
	@FXML
	private FieldMappingComboBox cboTargetField;
	@FXML
	private Button btnAddKeyField;
	@FXML
	private TableView<FieldMapping> tblKeyFieldMappings;
	@FXML
	private TableColumn<FieldMapping, String> colTargetField;
	@FXML
	private TableColumn<FieldMapping, String> colSourceMapping;
	@FXML
	private Label lblTargetField;
	@FXML
	private Button btnRemoveKeyField;
	@FXML
	private GridPane paneUseIDFields;
	@FXML
	private Label lblSourceIDField;
	@FXML
	private Label lblSecondarySourceIDField;
	@FXML
	private ComboBox<FieldDef> cboPrimarySourceFieldID;
	@FXML
	private ComboBox<FieldDef> cboSecondarySourceFieldID;
	@FXML
	private ComboBox<String> cboMultiMatchAction;
	@FXML
	private TextField txtTargetIDField;
	@FXML
	private Label lblTargetIDField;
	@FXML
	private ToggleGroup grpKeyMappingType;
	@FXML
	private Label lblMethodTitle;
	@FXML
	private Label lblMethodDescription;
	@FXML
	private CheckBox chkBuildCache;
	@FXML
	private CheckBox chkAllowNulls;
	@FXML
	private RadioButton optDerivedMappings;
	@FXML
	private GridPane pnlUseDerivedMappings;
	@FXML
	private KeyMappingSelectionComboBox cboKeyMappingSource;
	@FXML
	private ComboBox<String> cboNoMatchAction;

	
	
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// Each options panel follows its radio button; the No Key choice has no panel.
		paneUseMappings.visibleProperty().bind(optMappingsKey.selectedProperty());
		paneUseIDFields.visibleProperty().bind(optRecordIDKey.selectedProperty());
		pnlUseDerivedMappings.visibleProperty().bind(optDerivedMappings.selectedProperty());
		// Add stays disabled until a target field is chosen, which is what handleAddMappingEvent
		// relies on.
		btnAddKeyField.disableProperty().bind(cboTargetField.valueProperty().isNull());
		lblSecondarySourceIDField.disableProperty().bind(cboSecondarySourceFieldID.disableProperty());
		cboPrimarySourceFieldID.valueProperty().addListener(primarySourceListener);
		cboPrimarySourceFieldID.valueProperty().addListener(sourceIdListener);
		// The option lists come from KeyMapping's action names, so stored labels and combo items
		// match as strings.
		cboNoMatchAction.setItems(FXCollections.observableArrayList(KeyMapping.getNoMatchActionNames()));
		cboNoMatchAction.valueProperty().addListener(noMatchListener);
		cboKeyMappingSource.valueProperty().addListener(noMatchListener);
		cboMultiMatchAction.setItems(FXCollections.observableArrayList(KeyMapping.getMultiMatchActionNames()));
		cboMultiMatchAction.valueProperty().addListener(optionsListener);
		chkAllowNulls.selectedProperty().addListener(optionsListener);
		chkBuildCache.selectedProperty().addListener(optionsListener);
		cboSecondarySourceFieldID.valueProperty().addListener(sourceIdListener);
		btnRemoveKeyField.disableProperty().bind(tblKeyFieldMappings.getSelectionModel().selectedItemProperty().isNull());
		// Writes the chosen key type into the KeyMapping, then re-shows it to load that type's
		// controls and labels. showMappingSettings selects the radio that is already selected, so
		// no second change event fires and this does not recurse.
		grpKeyMappingType.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
			@Override
	        public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
				if(newValue == optRecordIDKey) {
					mappingSettings.getValue().setKeyTypeValue(KeyMapping.KeyType.RecordID);
				} else if(newValue == optMappingsKey) {
					mappingSettings.getValue().setKeyTypeValue(KeyMapping.KeyType.Mappings);
					// The table is bound to the current KeyMapping's field list each time Mappings
					// is chosen.
					configureColumns();
				} else if(newValue == optDerivedMappings) {
					mappingSettings.getValue().setKeyTypeValue(KeyMapping.KeyType.Derived);
				} else {
					mappingSettings.getValue().setKeyTypeValue(KeyMapping.KeyType.None);					
				}
				showMappingSettings(mappingSettings.getValue());
			}
		});
	}

	/**
	 * Wraps any failure to look up the id fields in an Exception with a fixed prefix. It also
	 * reads the form mapping from mappingSettings, so a KeyMapping must be set first.
	 */
	public void configure(Project project, 
			ObservableMap<String, FieldMapping> fieldMappingsByName, 
			String targetFormName,
			String sourceFormName) throws Exception {
		try {
			this.migrationContext = project;
			primarySourceField = project.getSourceSession().getKeyField(sourceFormName);
			targetIdField = project.getTargetSession().getKeyField(targetFormName);
			secondarySourceField = project.getSourceSession().getDisplayField(sourceFormName);			
		} catch(Exception ex) {
			throw new Exception(String.format("Failed to Set Source or Target ID Fields\n%s", ex.getMessage()), ex);
		}
		// Record id matching needs both a source key and a target key field; otherwise its radio
		// button is disabled.
		if (primarySourceField != null && targetIdField != null) {
			txtTargetIDField.setText(targetIdField.getName());
			// The null entry lets the user choose no alternate source id.
			cboSecondarySourceFieldID.getItems().add(null);
			cboPrimarySourceFieldID.getItems().add(primarySourceField);
			cboSecondarySourceFieldID.getItems().add(primarySourceField);
			// The display field is offered as an alternative in both combos only when the source
			// form has one; otherwise the secondary combo is disabled.
			if (secondarySourceField != null) {
				cboPrimarySourceFieldID.getItems().add(secondarySourceField);
				cboSecondarySourceFieldID.getItems().add(secondarySourceField);
			}
			if (secondarySourceField == null) {
				cboSecondarySourceFieldID.setDisable(true);
			} else {
				cboSecondarySourceFieldID.setDisable(false);
			}
		} else {
			optRecordIDKey.disableProperty().set(true);
		}
		cboTargetField.setMappings(fieldMappingsByName, true, false);
		derivedMappingList = project.getSettings().buildMappingOptions(mappingSettings.getValue().getFormMapping(), true, MAPPING_KIND_SET);
		cboKeyMappingSource.setItems(null);
		cboKeyMappingSource.setItems(derivedMappingList);
		// The listener keeps this form mapping, so later refreshes use it even if mappingSettings
		// is replaced.
		derivedListener = createDerivedListener(mappingSettings.getValue().getFormMapping());
		migrationContext.getSettings().getFormMappings().addListener(derivedListener);
	}

	/**
	 * Stores the KeyMapping, selects the radio for its type, loads that type's controls, then
	 * refreshes the labels. If another radio was selected, selecting this one fires the toggle
	 * listener, which calls back here once with the same mapping; on that call the radio is
	 * already selected, so the nesting stops.
	 */
	public void showMappingSettings(KeyMapping keyMapping) {
		mappingSettings.setValue(keyMapping);
		switch (keyMapping.getKeyType()) {
			case RecordID:
				// Read before the combos are set, because setting them fires sourceIdListener,
				// which writes into keyMapping.
				boolean isDirty = keyMapping.isConfigured();
				optRecordIDKey.selectedProperty().set(true);
				tblKeyFieldMappings.setItems(FXCollections.observableArrayList());
				boolean supportsAlternate = keyMapping.isAlternateSourceIdCollected();
				boolean useAlternateAsPrimary = keyMapping.isPrimarySourceIdUsed();
				// Traces: alternate collected and used as primary sets primary = display field,
				// and primarySourceListener then offers the key field as secondary. Collected but
				// not primary sets key then display. Otherwise it sets key and no alternate.
				if (secondarySourceField != null && supportsAlternate) {
					if (useAlternateAsPrimary) {
						cboPrimarySourceFieldID.setValue(secondarySourceField);
					} else {
						cboPrimarySourceFieldID.setValue(primarySourceField);
						if (supportsAlternate)
							cboSecondarySourceFieldID.setValue(secondarySourceField); 
					}
				} else {
					cboPrimarySourceFieldID.setValue(primarySourceField);
					cboSecondarySourceFieldID.setValue(null); 
				}
				// Runs after the combo values have been pushed, and only for a mapping not yet
				// configured.
				if (!isDirty) {
					keyMapping.afterLoad();
				}
				break;
			case Mappings:
				optMappingsKey.selectedProperty().set(true);
				configureColumns();
				// detach the listeners while the stored values are loaded into the controls
				cboMultiMatchAction.valueProperty().removeListener(optionsListener);
				chkAllowNulls.selectedProperty().removeListener(optionsListener);
				chkBuildCache.selectedProperty().removeListener(optionsListener);
				// Values are loaded from the KeyMapping with the listeners off.
				cboMultiMatchAction.valueProperty().set(keyMapping.getMultiMatchActionLabel());
				chkAllowNulls.selectedProperty().set(keyMapping.isAllowNullKeyValues());
				chkBuildCache.selectedProperty().set(keyMapping.isLoadCache());
				cboMultiMatchAction.valueProperty().addListener(optionsListener);
				chkAllowNulls.selectedProperty().addListener(optionsListener);
				chkBuildCache.selectedProperty().addListener(optionsListener);
				break;
			case Derived:
				// Same pattern as the Mappings case: listeners come off before the radio and
				// values are set, so only the stored values survive.
				cboNoMatchAction.valueProperty().removeListener(noMatchListener);
				cboKeyMappingSource.valueProperty().removeListener(noMatchListener);
				optDerivedMappings.selectedProperty().set(true);
				cboNoMatchAction.valueProperty().set(keyMapping.getNoMatchActionLabel());
				cboKeyMappingSource.valueProperty().set(keyMapping.getSourceFormMapping());
				cboNoMatchAction.valueProperty().addListener(noMatchListener);
				cboKeyMappingSource.valueProperty().addListener(noMatchListener);
				break;
			// Unknown key types fall through to No Key and empty the key table.
			case None:
			default:
				optNoKey.selectedProperty().set(true);
				tblKeyFieldMappings.setItems(FXCollections.observableArrayList());
		}
		// The labels use the migrate option stored on the form mapping, not a display value.
		refreshDescription();
	}
	
	/**
	 * The target column shows each FieldMapping's name and the source column its description; the
	 * items are re-read from the current KeyMapping on each call.
	 */
	private void configureColumns() {
		colTargetField.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<FieldMapping, String>, ObservableValue<String>>() {
					public ObservableValue<String> targetFieldCellValue(TableColumn.CellDataFeatures<FieldMapping, String> cellData) {
						return cellData.getValue().nameProperty();
					}
					// Method implementation from 
					// javafx.util.Callback<TableColumn.CellDataFeatures<FieldMapping,String>,ObservableValue<String>>
					@Override
					public ObservableValue<String> call(TableColumn.CellDataFeatures<FieldMapping, String> value) {
						return targetFieldCellValue(value);
					}
				});
		colSourceMapping.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<FieldMapping, String>, ObservableValue<String>>() {
					public ObservableValue<String> sourceMappingCellValue(TableColumn.CellDataFeatures<FieldMapping, String> cellData) {
						return cellData.getValue().descriptionProperty();
					}

					// Method implementation from 
					// javafx.util.Callback<TableColumn.CellDataFeatures<FieldMapping,String>,ObservableValue<String>>
					@Override
					public ObservableValue<String> call(TableColumn.CellDataFeatures<FieldMapping, String> value) {
						return sourceMappingCellValue(value);
					}
				});
		tblKeyFieldMappings.setItems(mappingSettings.getValue().getMappingFields());
	}
	
	@FXML
	private void handleAddMappingEvent(ActionEvent event) {
		// The Add button is already disabled while this is null; the check guards direct calls.
		if (cboTargetField.getValue() != null) {
			try {
				// The combo value is cast to FieldMapping, and only its target field is passed to
				// the KeyMapping.
				mappingSettings.getValue().addMapping(((FieldMapping) cboTargetField.getValue()).getTargetField());
			} catch (Exception ex) {
				// Failures are shown in a dialog rather than thrown to the FXML caller.
				Dialogs.showError(migrationContext, "Could Not Add New Key Mapping", ex);
			}
		}
	}
	
	@FXML
	private void handleRemoveMappingEvent(ActionEvent event) {
		try {
			// Rows are removed by their target field, not by the row object.
			if (tblKeyFieldMappings.getSelectionModel().selectedItemProperty().getValue() != null)
				mappingSettings.getValue().removeMapping(
						tblKeyFieldMappings.getSelectionModel().selectedItemProperty().getValue().getTargetField());
		} catch (Exception ex) {
			Dialogs.showError(migrationContext, "Could not remove Key Mapping", ex);
		}		
	}
	
	/**
	 * Traces with key field K and display field D: primary K with secondary D sets collected true
	 * and primary used false; primary D sets both true; primary K with no secondary sets both
	 * false. With no display field, both are always false.
	 */
	private void updateSysIdOptions() {
		if (mappingSettings.getValue() != null) {
			mappingSettings.getValue().setAlternateSourceIdCollected((secondarySourceField != null 
					&& (cboSecondarySourceFieldID.getValue() == secondarySourceField
					|| cboPrimarySourceFieldID.getValue() == secondarySourceField)));
			mappingSettings.getValue().setPrimarySourceIdUsed(secondarySourceField != null 
					&& cboPrimarySourceFieldID.getValue() == secondarySourceField);
		}
	}

	/**
	 * Copies all three options each time any one of them changes.
	 */
	private void updateMultiMatchOptions() {
		if (mappingSettings.getValue() != null) {
			mappingSettings.getValue().setMultiMatchActionName(cboMultiMatchAction.getValue());
			mappingSettings.getValue().setAllowNullKeyValues(chkAllowNulls.isSelected());
			mappingSettings.getValue().setLoadCache(chkBuildCache.isSelected());
		}
	}

	/**
	 * The derived source is stored by its identifier, or null when nothing is selected.
	 */
	private void updateNoMatchOptions() {
		if (mappingSettings.getValue() != null) {
			mappingSettings.getValue().setNoMatchActionName(cboNoMatchAction.getValue());
			mappingSettings.getValue().setSourceMappingId(cboKeyMappingSource.getValue() == null ? null : cboKeyMappingSource.getValue().getIdentifier());
		}
	}

	/**
	 * Saves the selected derived source, refills derivedMappingList in place for the kept form
	 * mapping, re-attaches it, then restores the selection so a refresh does not lose the user's
	 * choice.
	 */
	private InvalidationListener createDerivedListener(DataMappingDefinition currentDMD) {
		InvalidationListener listener = new InvalidationListener() {
			@Override
			public void invalidated(Observable observable) {
				DataMappingDefinition keyMappingDMD = cboKeyMappingSource.getValue();
				migrationContext.getSettings().refreshMappingOptions(
						derivedMappingList, currentDMD, true, MAPPING_KIND_SET);
				cboKeyMappingSource.setItems(derivedMappingList);
				cboKeyMappingSource.valueProperty().set(keyMappingDMD);
			}
		};
		return listener;
	}
	/**
	 * For a caller that owns the sys id option display value; each change rebuilds both labels
	 * from that text.
	 */
	public InvalidationListener createDescriptionListener(ObjectProperty<String> optionDisplayValue) {
		InvalidationListener listener = new InvalidationListener() {
			@Override
			public void invalidated(Observable observable) {
				updateDescription(optionDisplayValue.getValue());
			}
		};
		return listener;
	}
	/**
	 * Picks description paragraphs by key type and then sys id option. For example, Mappings with
	 * NO gives the key mapping text, a blank line, then the insert fallback. Only None tells NO
	 * apart from other values: NO gives the no-sys-id text and NONE gives the plain all-inserts
	 * text. An unknown key type gives an empty string.
	 */
	private static String describeMethod(KeyMapping.KeyType keyMappingType, OptionValue sysIDMappingOption) {
		switch (keyMappingType) {
			case Mappings:
				switch (sysIDMappingOption) {
					case DEFAULT:
						return String.format("%s\n\n%s\n\n%s\n\n%s", DESC_SCRIPTED_MIGRATE_SYS_IDS, DESC_NO_TARGET_SOURCE_ID, DESC_KEY_MAPPINGS, DESC_ABOVE_NOT_APPLY);
					case YES:
						return String.format("%s\n\n%s\n\n%s\n\n%s", DESC_SYS_ID_UPDATE, DESC_NO_TARGET_SOURCE_ID, DESC_KEY_MAPPINGS, DESC_ABOVE_NOT_APPLY);
					case NO:
					default:
						return String.format("%s\n\n%s", DESC_KEY_MAPPINGS, DESC_ABOVE_NOT_APPLY);
				}
			case Derived:
				switch (sysIDMappingOption) {
					case DEFAULT:
						return String.format("%s\n\n%s\n\n%s", DESC_SCRIPTED_MIGRATE_SYS_IDS, DESC_NO_TARGET_SOURCE_ID, DESC_DERIVED_MAPPINGS);
					case YES:
						return String.format("%s\n\n%s\n\n%s", DESC_SYS_ID_UPDATE, DESC_NO_TARGET_SOURCE_ID, DESC_DERIVED_MAPPINGS);
					case NO:
					default:
						return DESC_DERIVED_MAPPINGS;
				}
				case RecordID:
					switch (sysIDMappingOption) {
						case DEFAULT:
							return String.format("%s\n\n%s\n\n%s\n\n%s", DESC_SCRIPTED_MIGRATE_SYS_IDS, DESC_NO_TARGET_SOURCE_ID, DESC_FIRST_EXECUTION, DESC_ABOVE_NOT_APPLY);
						case YES:
							return String.format("%s\n\n%s\n\n%s\n\n%s", DESC_SYS_ID_UPDATE, DESC_NO_TARGET_SOURCE_ID, DESC_FIRST_EXECUTION, DESC_ABOVE_NOT_APPLY);
						case NO:
						default:
							return String.format("%s\n\n%s", DESC_FIRST_EXECUTION, DESC_ABOVE_NOT_APPLY);
					}				
				case None:
					switch (sysIDMappingOption) {
						case DEFAULT:
							return String.format("%s\n\n%s", DESC_SCRIPTED_MIGRATE_SYS_IDS, DESC_NO_KEY_INSERT_NEW);
						case YES:
							return String.format("%s\n\n%s", DESC_SYS_ID_UPDATE, DESC_NO_KEY_INSERT_NEW);
						case NO:
							return DESC_NO_KEY_NO_SYS_ID;
						default:
							return DESC_NO_KEY_INSERTS;
					}
				default:
					return "";
			}
	}
	/**
	 * The format always has a space after the prefix. For example, RecordID with NO yields the
	 * record id note followed by a trailing space, and YES appends the suffix.
	 */
	private static String buildTitle(KeyMapping.KeyType keyMappingType, OptionValue sysIDMappingOption) {
		switch(keyMappingType) {
			case RecordID:
				return String.format("%s %s", NOTE_RECORD_ID_MAPPING, (sysIDMappingOption == OptionValue.YES ? MIGRATE_SYS_IDS_SUFFIX : ""));
			case Mappings:
				return String.format("%s %s", NOTE_SELECTED_KEY_MAPPINGS, (sysIDMappingOption == OptionValue.YES ? MIGRATE_SYS_IDS_SUFFIX : ""));
			case Derived:
				return String.format("%s %s", NOTE_DERIVED_MAPPINGS, (sysIDMappingOption == OptionValue.YES ? MIGRATE_SYS_IDS_SUFFIX : ""));
			case None:
				return String.format("%s %s", NOTE_NO_KEY_MAPPINGS, (sysIDMappingOption == OptionValue.YES ? MIGRATE_SYS_IDS_SUFFIX : ""));
			default:	
				return "Undefined Key Mappings";			
		}
	}

	/**
	 * The option is parsed from display text only for projects where isSnow is true; otherwise it
	 * is NONE, which selects the no-sys-id title and description branches.
	 */
	public void updateDescription(String optionDisplayValue) {
		if (mappingSettings.getValue() != null) {
			KeyMapping.KeyType keyType = mappingSettings.getValue().getKeyType();
			OptionValue sysIdOption = mappingSettings.getValue().getFormMapping().getProject().isSnow() ?
											MigrationServer.parseOptionValue(optionDisplayValue, true) : OptionValue.NONE;
			if (sysIdOption == null) sysIdOption = OptionValue.NONE; // no option shown while its list is refilled
			lblMethodDescription.setText(describeMethod(keyType, sysIdOption));
			lblMethodTitle.setText(buildTitle(keyType, sysIdOption));
		}
	}
	
	/**
	 * Same labels as updateDescription, but the option is read with getMigrateOption(1) from the
	 * form mapping. There is no null check, so this is only reached from showMappingSettings after
	 * the value has been set.
	 */
	private void refreshDescription() {
		KeyMapping.KeyType keyType = mappingSettings.getValue().getKeyType();
		OptionValue sysIdOption = mappingSettings.getValue().getFormMapping().getProject().isSnow() ? 
				mappingSettings.getValue().getFormMapping().getMigrateOption(1) : OptionValue.NONE; 
		lblMethodDescription.setText(describeMethod(keyType, sysIdOption));
		lblMethodTitle.setText(buildTitle(keyType, sysIdOption));
	}

}
