/*
 * Describes one form field: identity fields fixed at construction (name, id, type, mandatory),
 * mutable display state, a string attribute map, and an optional map of ChoiceOption keyed by
 * stored value. Attribute keys beginning "H_" are hidden from describeAttributes and from
 * getAttribute unless hidden lookups are requested. Choices are filled through setChoices or
 * addChoice, and the lookup methods translate between stored values and display labels. The
 * ConnectionSource methods are answered from these same fields, and fields sort case-insensitively
 * by name.
 */
package app.form;

import mapping.ConnectionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.util.Callback;

/**
 * Field descriptor. The list of Field Descriptors is maintained
 * by the Form.
 * 
 */
public class FieldDef implements ConnectionSource, Comparable {
    // H_ Values indicate hidden properties
    public static final String MAX_LENGTH_KEY = "Max Length";
    public static final String LENGTH_KEY = "Length";
    public static final String PRECISION_KEY = "Precision";
    public static final String SCALE_KEY = "Scale";
    public static final String UNIQUE_KEY = "Unique";
    public static final String DISPLAY_KEY = "H_Display";
    public static final String REFERENCE_KEY = "Reference";
    public static final String MIN_KEY = "Min";
    public static final String MAX_KEY = "Max";
    public static final String DEFAULT_KEY = "Default";
    public static final String ID_KEY = "H_ID";
    public static final String CUSTOM_KEY = "H_Custom";
    public static final String CHOICE_TABLE_KEY = "H_ChoiceTable";
    public static final String CHOICE_FIELD_KEY = "H_ChoiceField";
    public static final String CHOICE_OPTION_KEY = "H_ChoiceOption";
    public static final String SUBCLASS_KEY = "H_Subclass";
    public static final String UNLIMITED_LENGTH_KEY = "H_UnlimitedLength";
    
    // Immutable fields
    private final String name; 
    private final String id;
    private final String type;
    private final boolean mandatory;
    
    // Changing fields
    private boolean duplicate = false;    // Indicates if this field has a duplicate
    private String label;                 // The display label
    private String labelDetail;           // A more detailed label
    private int position;                 // The position of the field
    /**
     * Attribute keys to values; the constructor creates it empty, and setAttribute keeps null or
     * empty values out of it.
     */
    private Map<String, String> attributes = null;
    private Map<String, ChoiceOption> choices; // Maps from value -> choice option
    private Map<String, String> labelToValue = null;
    private Callback<FieldDef, String> stringifier = null;
    private boolean fixedValuesOnly; // True if the FixedValues are the complete set of values

    
    public FieldDef(String name, String id, String type, boolean mandatory)  {
        this.name = name;
        this.id = id;
        this.type = type;
        this.mandatory = mandatory;
        this.attributes = new HashMap<>();
        this.fixedValuesOnly = false;
    }
      
    /**
     * Also records maxLength as a decimal string under MAX_LENGTH_KEY, e.g. 40 becomes "40", and
     * sets the display label; labelDetail and position keep their defaults.
     */
    public static FieldDef create(String name, String label, String id, String type, boolean mandatory, int maxLength) {
        FieldDef fld = new FieldDef(name, id, type, mandatory);
        fld.attributes.put(MAX_LENGTH_KEY, Integer.toString(maxLength));
        fld.label = label;
        return fld;
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    /**
     * The ConnectionSource accessors map onto this class's fields: getLabel gives id,
     * getCatalogName gives type, getKind gives the display label and isSystem gives mandatory.
     */
    @Override
    public String getLabel() {
        return id;
    }
    
    @Override
    public String getCatalogName() {
        return type;
    }
  
    public int getPosition() {
        return position;
    }
    
    @Override
    public String getKind() {
        return label;
    }
    
    public boolean isDuplicate() {
        return duplicate;
    }
    
    public String getLabelDetail() {
        return labelDetail;
    }

    @Override
    public boolean isSystem() {
        return mandatory;
    }
   
    public void setLabels(String label, String labelDetail) {
        this.label = label;
        this.labelDetail = labelDetail;
    }
    
    public void setDuplicate(boolean hasDup) {
        this.duplicate = hasDup;
    }
    
    public void setPosition(int position) {
        this.position = position;
    }
    
    /**
     * A null name on this side sorts first; compareTo delegates here, so sorted field lists follow
     * this order.
     */
    public int compareByName(FieldDef other) {
        if (name == null) {
            return -1;
        }
        if (other.name == null) {
            return  1;
        }
        return name.compareToIgnoreCase(other.name);
    }
    
    /**
     * When set, toString returns the callback's result for this field instead of the name.
     */
    public void setStringifier(Callback stringifier) {
        this.stringifier = stringifier;
    }
    
    @Override
    public String toString() {
        if (stringifier == null) {
            return name;
        } else {
            return stringifier.call(this);
        }
    }
      
    
    @Override
    public String getSchemaName() {
        // The ID and Label lines are left out when their value is null or empty, so a field with
        // only a name and type yields the Name, Type and Mandatory lines followed by the visible
        // attributes.
        String IDDescription = (id == null || id.isEmpty()) ?  "" : String.format("ID: %s%n", id);
        String LabelDescription = (label == null || label.isEmpty()) ?  "" : String.format("Label: %s%n", label);
        String str = describeAttributes();
        return String.format("Name: %s%n%s%sType: %s%nMandatory: %s%n%s",
                name, IDDescription, LabelDescription, type, mandatory ? "Yes" : "No",
                describeAttributes());     
    }
    
    public Property nameProperty() {
        return new SimpleStringProperty(name);
    }
    public Property labelProperty() {
        return new SimpleStringProperty(label);
    }
    
    public Property attributesProperty() {
        // Newlines from describeAttributes become two spaces so the whole list reads as one line.
        return new SimpleStringProperty(describeAttributes().replace("\n", "  "));
    }
    
    public Property typeProperty() {
        return new SimpleStringProperty(type);
    }
    public Property idProperty() {
        return new SimpleStringProperty(id);
    }
    
    public Property customProperty() {
        return new SimpleBooleanProperty(hasAttribute(CUSTOM_KEY));
    }
    
    
    /**
     * A null or empty value deletes the key, so hasAttribute afterwards reports false rather than
     * finding an empty string.
     */
    public void setAttribute(String name, String value) {
        if (value == null || value.isEmpty()) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }
    
    public String getAttribute(String name, boolean includeHidden) {
        String val;
        val = attributes.get(name);
        // For keys starting with H_, the value is returned only when includeHidden is true. A null
        // name skips the check and returns whatever is stored under null.
        if (includeHidden || name == null || !name.startsWith("H_")) {
            return val;
        }
        return null;
    }
    
    public boolean hasAttribute(String name) {
        return (attributes.get(name) != null);
    }
    
    public String describeAttributes() {
        StringBuilder str = new StringBuilder("");
        // Line order follows HashMap iteration, so it is not stable across attribute sets; hidden
        // H_ keys are skipped.
        for (String key : attributes.keySet()) {
            if (!key.startsWith("H_")) {
                str.append(String.format("%s: %s\n", key, attributes.get(key)));
            }
        }
        // Drops the trailing newline of the last line, e.g. "Min: 1\nMax: 9\n" becomes "Min:
        // 1\nMax: 9"; with no visible attributes the empty string is returned.
        if (str.length() > 0) {
           str.delete(str.length() - 1, str.length());
           return str.toString();
        }
        return str.toString();
    }
    
    public void setChoices(Map<String, ChoiceOption> choices) {
        this.choices = choices;
    }
    
    /**
     * Creates the map on first use and replaces any option already stored under the same value.
     * The result is the map size minus one after insertion, e.g. 0 for the first choice; re-adding
     * an existing value leaves the size unchanged.
     */
    public int addChoice(String value, String displayLabel, int order) {
        if (this.choices == null) {
            this.choices = new HashMap<>();
        }
        choices.put(value, new ChoiceOption(value, displayLabel, order));
        return choices.size() - 1;
    }
    
    @Override
    public ChoiceOption findObject(String strValue) {
        if (choices == null) {
            return null;
        }
        return choices.get(strValue);
    }
    
    /**
     * Linear search over display labels; when several options share a label, whichever one HashMap
     * iteration reaches first wins.
     */
    public String getValueForLabel(String label) {
        if (choices == null) {
            return null;
        }
        for (ChoiceOption option: choices.values()) {
            if (option.getDisplayLabel().equals(label)) {
                return option.getValue();
            }
        }
        return null;
    }
    
    @Override
    public String getObjectKind(String value) {
        if (choices == null) {
            return null;
        }
        ChoiceOption option = choices.get(value);
        if (option == null) {
            return null;
        }
        return option.getDisplayLabel();
    }
    
    public String getLabelForValue(String value) {
        return getObjectKind(value);
    }
    
    /**
     * Accepts either form: the argument is tried first as a display label, then as a stored value,
     * and the local variable holds whichever lookup succeeded.
     */
    public boolean isValidChoice(String labelOrValue) {
       String label = getValueForLabel(labelOrValue);
       if (label == null) {
           label = getObjectKind(labelOrValue);
       }
       return (label != null);
    }
    
    public void clearChoices() {
        this.choices = null;
    }  
    
    @Override
    public boolean isEditable() {
        return choices != null;
    }
    
    @Override
    public boolean contains(String val) {
        return choices != null && choices.containsKey(val);
    }

    
    /**
     * Reports the flag set through setFixedValuesOnly, which starts false.
     */
    @Override
    public boolean isLoaded() {
        return fixedValuesOnly;
    }
    
    public void setFixedValuesOnly(boolean hasOnlyFixedValues) {
        this.fixedValuesOnly = hasOnlyFixedValues;
    }
    
    /**
     * Stored values are checked first, then display labels, so "Y" and "Yes" both match an option
     * with value Y and label Yes.
     */
    public boolean containsChoice(String val) {
        if (choices == null) {
            return false;
        }
        if (choices.containsKey(val)) {
            return true;
        }
        // Try the labels
        for (ChoiceOption option : choices.values()) {
            if (val.equals(option.getDisplayLabel())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Builds a fresh value-to-label map on each call; an option without a separate label maps its
     * value to itself.
     */
    public Map<String,String> getChoiceMap() {
        Map<String,String> map = new HashMap<>();
        if (choices != null) {
            for (ChoiceOption option: choices.values()) {
                map.put(option.getValue(), option.getDisplayLabel());
            }
        }
        return map;
    }
    
    public Map<String,String> getLabelToValueMap() {
        // Built once from the choices present at the first call and reused afterwards. With no
        // choices, the shared empty map is cached, and callers always receive a view that cannot
        // be modified.
        if (labelToValue == null) {
            if (choices == null) {
                labelToValue = Collections.EMPTY_MAP;
            } else {
                // Options sharing a display label collapse to one entry, and the last one put
                // wins.
                labelToValue = new HashMap<>(choices.size());
                for (ChoiceOption option: choices.values()) {
                    labelToValue.put(option.getDisplayLabel(), option.getValue());
                }
            }
        }
        return Collections.unmodifiableMap(labelToValue);
    }
    
    @Override
    public List<ChoiceOption> listObjects() {
        List<ChoiceOption> list = new ArrayList<>();
        if (choices != null) {
            list.addAll(choices.values());
        }
        return list;
    }
    
    public List<String> getChoiceLabels() {
        List<String> list = new ArrayList<>();
        if (choices != null) {
            for (ChoiceOption option: choices.values()) {
                list.add(option.getDisplayLabel());
            }
        }
        return list;
    }
    
    public boolean isUnlimitedLength() {
        // Reads the hidden attribute directly. Only the exact string Yes counts, so "yes" or a
        // missing key gives false.
        return Objects.equals(getAttribute(UNLIMITED_LENGTH_KEY, true), "Yes");
    }
    
    @Override
    public String getOwnerName() {
        // The owner name is the Reference attribute, or null when it is unset.
        return attributes.get(REFERENCE_KEY);
    }
        
    
    
    @Override
    public int compareTo(Object other) {
        return compareByName((FieldDef) other);
    }
        

}
