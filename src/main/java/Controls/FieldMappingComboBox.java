package Controls;

import mapping.FieldMapping;

import java.util.Iterator;

import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.util.StringConverter;

public class FieldMappingComboBox extends AutocompleteComboBox<FieldMapping> {
    private MapChangeListener<String,FieldMapping> mapListener;

    private ObservableMap<String,FieldMapping> mappings;
    private boolean includeFieldMappings;
    private boolean includeVariableMappings;

    public FieldMappingComboBox() {
        super();
        setConverter(new StringConverter<FieldMapping>() {
            @Override
            public String toString(FieldMapping m) {
                if(m==null) return null;
                // When the target lookup throws, the mapping has no display text.
                try {
                    return m.lookupTarget().getName();
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public FieldMapping fromString(String string) {
                for (FieldMapping m:getItems()) {
                    try {
                        if (m.lookupTarget().getName().equals(string)) return m;
                    } catch (Exception e) {
                        return null;
                    }
                }
                return null;
            }
        });
    }

    public void setMappings(ObservableMap<String, FieldMapping> map, boolean includeFieldMappings,
                            boolean includeVariableMappings) {
        ObservableList l;
        mappings=map;
        this.includeFieldMappings=includeFieldMappings;
        this.includeVariableMappings=includeVariableMappings;
        if(mappings!=null) {
            l=FXCollections.observableArrayList(mappings.values().toArray());
            Iterator<FieldMapping> i=l.iterator();
            while(i.hasNext()) {
                FieldMapping m=i.next();
                // Target kinds other than VARIABLE and FIELD are kept whatever the flags say.
                switch(m.getTargetKind()) {
                    case VARIABLE:
                        if(!includeVariableMappings) i.remove();
                        break;
                    case FIELD:
                        if(!includeFieldMappings) i.remove();
                        break;
                }
            }
            if(mapListener!=null) mappings.removeListener(mapListener);
            // Keep the item list in step with the mapping map
            mapListener=new MapChangeListener<String, FieldMapping>() {
                @Override
                public void onChanged(Change<? extends String, ? extends FieldMapping> change) {
                    if(change.wasRemoved()) {
                        for(FieldMapping m:getItems()) {
                            // A removed mapping is matched by its target field, and only the first
                            // match is taken out.
                            if(m.getTargetField().equals(change.getValueRemoved().getTargetField())) {
                                l.remove(m);
                                break;
                            }
                        }
                    }
                    if(change.wasAdded()) {
                        // Added mappings pass the same kind filter as the initial list.
                        switch(change.getValueAdded().getTargetKind()) {
                            case VARIABLE:
                                if(includeVariableMappings) l.add(change.getValueAdded());
                                break;
                            case FIELD:
                                if(includeFieldMappings) l.add(change.getValueAdded());
                                break;
                        }
                    }
                }
            };
            // baseItems is the sorted view of l, so filtering and restoreItems list mappings by
            // target field, and mappings the listener adds to l appear in it in order.
            baseItems=l.sorted(FieldMapping.byTargetFieldComparator());
            setItems(baseItems);
            map.addListener(mapListener);
        } else {
            // With no map the box gets an empty list and no listener.
            l=FXCollections.observableArrayList();
            setItems(l.sorted());
        }
    }
}
