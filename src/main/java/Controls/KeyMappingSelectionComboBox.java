/*
 * Auto-completing combo box of DataMappingDefinition items that shows and parses each one by its
 * identifier.
 */
package Controls;

import mapping.DataMappingDefinition;

import javafx.util.StringConverter;

public class KeyMappingSelectionComboBox extends AutocompleteComboBox<DataMappingDefinition> {
    public KeyMappingSelectionComboBox() {
        super();
        setConverter(new StringConverter<DataMappingDefinition>() {
            @Override
            public String toString(DataMappingDefinition d) {
                if(d==null) return null;
                return d.getIdentifier();
            }

            @Override
            public DataMappingDefinition fromString(String string) {
                // The first item with an equal identifier wins; text that matches none, or null,
                // yields null.
                for(DataMappingDefinition d:getItems()) {
                    if(d.getIdentifier().equals(string)) return d;
                }
                return null;
            }
        });
    }
}
