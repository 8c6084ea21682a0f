/*
 * Pairs each variable defined in the project settings with its current value from the project
 * state, keeping the pairs in definition order. The pairs are exposed as a read-only list or as a
 * map keyed by identifier.
 */
package UI.mapping;

import mapping.Project;
import mapping.ProjectVariables;
import mapping.VariableProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

public class VariableListModel {

	private final ObservableList<VariableProperty> entries;
	private final Project project;

	public VariableListModel(Project project, ProjectVariables variables) {
		super();
		this.project = project;
		List<VariableProperty> list = new ArrayList();
		Map<String,String> valMap = project.getState().getVariables();
		ProjectVariables varList = project.getSettings().getDefinition();
		for (ProjectVariables.Variable variable:varList.getVariables()) {
			// Map.get gives null when the state holds no value for this identifier.
			String value = valMap.get(variable.getIdentifier()); 
			list.add(new VariableProperty(variable, value));
		}
		entries = FXCollections.observableList(list);
	}

	public ObservableList<VariableProperty> getEntries() {
		// The wrapper blocks callers from changing the list but still shows the same entries.
		return FXCollections.unmodifiableObservableList(entries);
	}
	public ObservableMap<String,VariableProperty> getEntryMap() {
		// A new map is built on each call; if two entries share an identifier, the later one wins.
		ObservableMap map = FXCollections.observableHashMap();
		for (VariableProperty property:this.entries) {
			map.put(property.identifierProperty().get(), property);
		}
		return map;
	}
}
