/*
 * Combo box of FieldMapping items that shows and parses each item by its target field.
 */
package Controls;

import mapping.FieldMapping;

import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

public class FieldMappingSelectionComboBox extends ComboBox<FieldMapping> {
    public FieldMappingSelectionComboBox() {
        super();
        setConverter(new StringConverter<FieldMapping>() {
            @Override
            public String toString(FieldMapping d) {
                if(d==null) return null;
                return d.getTargetField();
            }

            @Override
            public FieldMapping fromString(String string) {
                // Linear search: the first item with an equal target field wins, and unmatched or
                // null text gives null.
                for(FieldMapping d:getItems()) {
                    if(d.getTargetField().equals(string)) return d;
                }
                return null;
            }
        });
    }
}
