/*
 * Keeps an ordered, duplicate-free list of source/target value pairs for editing and copies it to
 * and from an IdListMapping. Duplicates are detected with MappingPair.equals, which compares the
 * two string values, so the list's contains and remove match by content rather than by identity.
 */
package UI.mapping;

import mapping.IdListMapping;

import java.util.Objects;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class MappingPairs {

    // Elements
    private final ObservableList<MappingPair> pairs;

    // Constructor
    public MappingPairs() {

        // Init
        pairs = FXCollections.observableArrayList();

    }

    // Get pairs
    public ObservableList<MappingPair> getPairs() {
        // Read-only wrapper over the live list: callers see later changes but must edit through
        // addPair, removePair and clearPairs.
        return FXCollections.unmodifiableObservableList(pairs);
    }

    // Add pair
    public boolean addPair(String src, String tgt) {

        // New element
        MappingPair newElement = new MappingPair(src, tgt);

        // Add element
        if (!pairs.contains(newElement)) {
            // An equal pair already present, such as adding ("A", "1") twice, makes the method
            // return false with the list unchanged.
            pairs.add(newElement);
            return true;
        }
        return false;
    }

    // Remove pair
    public boolean removePair(String src, String tgt) {

        // Element to remove
        MappingPair removeElement = new MappingPair(src, tgt);

        // Remove element
        return pairs.remove(removeElement);
    }

    // Clear pairs
    public void clearPairs() {
        pairs.clear();
    }

    // Save to mapping
    public void saveTo(IdListMapping mapping) {

        // Reset
        mapping.clearFieldMappings();

        // Save
        pairs.stream().forEach((pair) -> {
            // The mapping was cleared first, so it ends up holding exactly these pairs in list
            // order.
            mapping.addFieldMapping(pair.source.getValue(), pair.target.getValue());
        });
    }

    // Load from mapping
    public void loadFrom(IdListMapping mapping) {

        // Reset
        clearPairs();

        // Load
        mapping.getFieldMappings().stream().forEach((e) -> {
            // Goes through addPair, so duplicate pairs in the mapping collapse into one entry
            // here.
            addPair(e.getSourceField(), e.getTargetField());
        });
    }

    // Source/target pair
    public class MappingPair {

        // Elements
        private final SimpleStringProperty source;
        private final SimpleStringProperty target;

        // Constructor
        public MappingPair(String src, String tgt) {

            // Init
            source = new SimpleStringProperty();
            target = new SimpleStringProperty();
            source.setValue(src);
            target.setValue(tgt);
        }

        // Getters
        public final SimpleStringProperty sourceProperty() {
            return source;
        }

        public final SimpleStringProperty targetProperty() {
            return target;
        }

        // Overrides
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof MappingPair)) {
                return false;
            }
            // Objects.equals treats two nulls as equal, so (null, "X") matches another (null,
            // "X").
            return Objects.equals(this.source.getValue(), ((MappingPair) obj).source.getValue()) && Objects.equals(this.target.getValue(), ((MappingPair) obj).target.getValue());
        }
    }
}
