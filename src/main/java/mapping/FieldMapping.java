/*
 * Abstract base for one target mapping in a mapping definition. It holds the owner, the project
 * context, the target name and kind, the mapping type, and the disabled and changed flags.
 * setChanged also records the change for isConfigured, until afterLoad clears it. Static helpers
 * map MappingType to display names by ordinal, create subclasses by type, build disabled
 * placeholders, gather field names and sort by target. Subclasses extend appendXml, loadXml and
 * validation by calling super first, and equality and hashing use only the target name.
 */
package mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Set;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleStringProperty;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.form.FieldDef;
import mapping.ProjectVariables.Variable;
import app.form.Form;
import app.util.AppConstants;
import diagnostics.LogEntry;
import diagnostics.Logger.LogLevel;
import migration.MigrationServer;

/**
 * Abstract class to define the Field Mapping API.
 *
 */
public abstract class FieldMapping extends Observable implements ConnectionConfig, ValidationNode,
        Validator, Referenceable {

	/**
	 * Shown by subclasses and descriptionProperty for disabled or ownerless mappings; the field is
	 * public, static and mutable.
	 */
	public static String brokenLabel = "{Broken}";

	/**
	 * The owner of the Mapping
	 */
	protected MappingDefinition source;
	/**
	 * Optional wider project context if owned by a Mapping Definition
	 */
	protected Project context;
	protected boolean disabled = false;
	/**
	 * Set by setChanged and cleared by afterLoad; this is what isConfigured returns.
	 */
	protected boolean changed;
	protected MappingType mappingType = MappingType.None;
	protected String targetField = null;
	protected TargetType targetKind = TargetType.FIELD;

	/**
	 * The types of Target Mapping that can be applied
	 */
	public enum MappingType {

		None, Simple, Assignment, Value, Reference, Lookup, IDList, IDReplace;
	}

	public enum TargetType {

		FIELD, VARIABLE;
	}

	public FieldMapping() {
	}

	public abstract Set<String> getFieldNames();

	public abstract String describe(String sourceFormName, String targetFormName) throws Exception;

	abstract public String getDisplayValue(String sourceFormName, String targetFormName) throws Exception;

	/**
	 * Lazily built caches indexed by MappingType ordinal, which line up only with the list built
	 * with all three flags true: Unmapped, Simple, Assignment, Value Match, Reference, Lookup, ID
	 * List, ID Replacement.
	 */
	private static List<String> typeNames;
	private static List<String> typeLabels;

	/**
	 * Each false flag drops an entry, so such a list no longer lines up with the enum ordinals and
	 * is not used for lookups here.
	 */
	public static List<String> buildTypeNames(boolean supportReferenceMappings, boolean supportIDListMappings, boolean supportIDReplaceMappings) {
		List<String> names = new ArrayList<>();
		names.add("Unmapped");
		names.add("Simple");
		names.add("Assignment");
		names.add("Value Match");
		if (supportReferenceMappings) {
			names.add("Reference");
		}
		names.add("Lookup");
		if (supportIDListMappings) {
			names.add("ID List");
		}
		if (supportIDReplaceMappings) {
			names.add("ID Replacement");
		}
		return names;
	}

	/**
	 * Ordinal lookup, so Value (ordinal 3) gives "Value Match" and IDList (ordinal 6) gives "ID
	 * List".
	 */
	public static String getTypeName(MappingType type) {

		if (typeNames == null) {
			typeNames = buildTypeNames(true, true, true);
		}
		return type == null ? null : typeNames.get(type.ordinal());
	}

	public static String getTypeLabel(MappingType type) {

		if (typeLabels == null) {
			typeLabels = buildTypeNames(true, true, true);
		}
		return type == null ? null : typeLabels.get(type.ordinal());
	}

	/**
	 * Only variable targets are renamed here, and the caller gets 1 or 0; targetField must be
	 * non-null when the kind is VARIABLE. Subclasses add their own renames to this count.
	 */
	public int renameTarget(String oldID, String newID) {

		if (targetKind == TargetType.VARIABLE
				&& targetField.equals(oldID)) {
			setTarget(newID, targetKind);
			this.setChanged();
			notifyObservers(new ChangeEvent(this, ChangeEvent.ChangeKind.UPDATE));
			return 1;
		}
		return 0;
	}

	/**
	 * Accepts a display name or a constant name: "ID List" and "IDList" both give IDList. Anything
	 * else, null included, gives None, because indexOf(null) is -1 and the exception from valueOf
	 * is caught.
	 */
	public static MappingType parseType(String name) {

		if (typeNames == null) {
			typeNames = buildTypeNames(true, true, true);
		}
		if (typeNames.indexOf(name) >= 0) {
			return MappingType.values()[typeNames.indexOf(name)];
		}
		try {
			return MappingType.valueOf(name);
		} catch (Exception ex) {
			return MappingType.None;
		}
	}

	public MappingDefinition getSource() {
		return source;
	}

	public MappingType getType() {
		return mappingType;
	}

	public TargetType getTargetKind() {
		return targetKind;
	}

	public String getTargetField() {
		return targetField;
	}

	/**
	 * Returns the Variable for variable targets, or else the field on the target form, or null
	 * when that form is not found.
	 */
	public ConnectionSource lookupTarget() throws Exception {

		if (targetKind == TargetType.VARIABLE) {
			return source.getProjectModel().getDefinition().findVariable(targetField);
		} else {
			Form form = source.getProjectModel().findTargetForm();
			return form == null ? null : form.getField(targetField);
		}
	}

	public void setType(MappingType type) {
		this.mappingType = type;
	}

	/**
	 * Unlike parseType, this takes constant names only, and an unknown name throws
	 * IllegalArgumentException.
	 */
	public void setTypeName(String name) throws IllegalArgumentException {

		if (name == null) {
			mappingType = MappingType.None;
		} else {
			mappingType = MappingType.valueOf(name);
		}
	}

	/**
	 * Does not flag a change; renameTarget sets the flag itself after calling this.
	 */
	public void setTarget(String nameOrIdentifier, FieldMapping.TargetType targetType) {

		targetField = nameOrIdentifier;
		this.targetKind = targetType;
	}

	/**
	 * Whether the mapping targets or uses a Project Variable
	 *
	 * @return
	 */
	public boolean isVariable() {
		return targetKind == TargetType.VARIABLE;
	}

	@Override
	public Element appendXml(Document doc, Element parent) {

		// The element is attached to parent before its children, and subclasses add their own
		// children to the returned element.
		Element fm = doc.createElement("FieldMapping");
		parent.appendChild(fm);
		if (mappingType != null) {
			fm.setAttribute("Type", mappingType.toString());
		} else {
			fm.setAttribute("Type", null);
		}
		if (targetField != null) {
			Element targetElement;
			// Any kind other than VARIABLE is written as TargetField.
			switch (targetKind) {
				case VARIABLE:
					targetElement = doc.createElement("TargetVariable");
					break;
				default:
					targetElement = doc.createElement("TargetField");
					break;
			}
			targetElement.appendChild(doc.createTextNode(this.targetField));
			fm.appendChild(targetElement);
		}
		return fm;
	}

	@Override
	public void loadXml(Document doc, Element root) {

		// Element names must match exactly here; if there are several target elements, the last
		// one wins, and empty content clears the target.
		NodeList nl = root.getChildNodes();
		for (int index = 0; index < nl.getLength(); index++) {
			String textContent = nl.item(index).getTextContent();
			switch (nl.item(index).getNodeName()) {
				case "TargetVariable":
					if (!textContent.isEmpty()) {
						setTarget(textContent, TargetType.VARIABLE);
					} else {
						setTarget((String) null, TargetType.VARIABLE);
					}
					break;
				case "TargetField":
					if (!textContent.isEmpty()) {
						setTarget(textContent, TargetType.FIELD);
					} else {
						setTarget((String) null, TargetType.FIELD);
					}
					break;
			}
		}

	}

	@Override
	public boolean collectErrors(List<LogEntry> errorList, String sourceDescription) {

		int ec = errorList.size();
		// context must be non-null when the target is missing, since it formats the message.
		if (targetField == null || targetField.isEmpty()) {
			errorList.add(new LogEntry(context.getTargetName(String.format("%s: %s", sourceDescription, "Target [#Field#] is empty")),
					LogLevel.ERROR));
		}
		return errorList.size() > ec ? false : true;
	}

	public static FieldMapping create(Project project, MappingDefinition definition, FieldMapping.MappingType type) {

		// None gives null, so callers must handle a missing mapping; a null type throws from the
		// switch.
		switch (type) {
			case Reference:
				return new ReferenceFieldMapping(project, definition);
			case Simple:
				return new SimpleMapping(project, definition);
			case Assignment:
				return new AssignmentMapping(project, definition);
			case Value:
				return new ValueMapping(project, definition);
			case Lookup:
				return new LookupMapping(project, definition);
			case IDList:
				return new IdListMapping(project, definition);
			case IDReplace:
				return new IdReplaceMapping(project, definition);
			default:
				return null;
		}
	}

	public void attachTo(ProjectModel model) {
	}

	@Override
	public void afterLoad() {
		// Runs after loading so that setter calls made while reading XML do not count as user
		// edits.
		changed = false;
	}

	@Override
	public void setChanged() {
		super.setChanged();
		this.changed = true;
	}

	/**
	 * Returns whether the mapping has changed since it was last loaded.
	 *
	 * @return
	 */
	@Override
	public boolean isConfigured() {
		return changed;
	}

	public void removeObservers() {
		deleteObservers();
	}

	public javafx.beans.property.Property<String> nameProperty() {

		// Makes a new, unbound property on each call, so later setTarget calls do not update it.
		return (new javafx.beans.property.SimpleStringProperty(targetField));
	}

	public Property<String> descriptionProperty() {

		if (source == null) {
			return new SimpleStringProperty(brokenLabel);
		}
		try {
			return new SimpleStringProperty(getDisplayValue(source.getSourceFormName(), source.getTargetFormName()));
		} catch (Exception ex) {
			return new javafx.beans.property.SimpleStringProperty(String.format("Error obtaining Description [%s]", ex.getMessage()));
		}
	}

	@Override
	public String toString() {
		return targetField;
	}

	public void disable() {
		disabled = true;
	}

	public boolean isEnabled() {
		return !disabled;
	}

	public static FieldMapping createFor(MappingDefinition definition, String targetField, FieldMapping.TargetType type) {

		FieldMapping mapping = new SimpleMapping(definition.getProjectModel().getProject(), definition);
		mapping.setTarget(targetField, type);
		mapping.disable();
		return mapping;

	}

	public static Set<String> collectFields(Collection<FieldMapping> mappings) {

		// Union of every mapping's field names; a null collection gives an empty set.
		Set<String> fields = new HashSet<>();
		if (mappings != null) {
			for (FieldMapping mapping : mappings) {
				fields.addAll(mapping.getFieldNames());
			}
		}
		return fields;
	}

	public static Comparator<FieldMapping> byTargetFieldComparator() {

		// Null mappings come first, then target names compare case-insensitively with null names
		// first: "b", null mapping, "A" sort as null mapping, "A", "b".
		return new Comparator() {
			public int compareTargetFields(FieldMapping o1, FieldMapping o2) {
				if (o1 == null) {
					if (o2 == null) {
						return 0;
					}
					return -1;
				}
				if (o2 == null) {
					return 1;
				}
				return Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER).compare(o1.getTargetField(), o2.getTargetField());
			}

			@Override
			public int compare(Object o, Object o1) {
				return compareTargetFields((FieldMapping) o, (FieldMapping) o1);
			}
		};
	}

	/**
	 * Keeps identity comparison available, since equals is overridden to compare targets.
	 */
	public boolean equalsIdentity(Object obj) {
		return super.equals(obj);
	}

	@Override
	public boolean equals(Object obj) {

		if (obj == null) {
			return false;
		}
		if (!(obj instanceof FieldMapping)) {
			return false;
		}
		// Type and owner are ignored, so two mappings of different kinds with the same target are
		// equal.
		return AppConstants.equalsOrBothEmpty(targetField, ((FieldMapping) obj).targetField);
	}

	@Override
	public int hashCode() {
		// A null target and "" both hash to 71 * 7 + 0 = 497, since Objects.hashCode(null) and
		// "".hashCode() are both 0.
		int hash = 7;
		hash = 71 * hash + Objects.hashCode(this.targetField);
		return hash;
	}

	/**
	 * Validate a field default value against the target field definition
	 */
	public int checkDefaultValue(String defaultValue, FieldDef tgt, StringBuilder errors, MigrationServer svr) {

		// Appends at most one message and returns 0 or 1; a null target or an empty default is
		// skipped.
		int errorCount = 0;

		if (tgt != null && defaultValue != null && !defaultValue.isEmpty()) {

			// Editable, loaded fields are checked against their choices, and supportsDataType
			// decides whether labels are accepted as well as values. Other fields must convert
			// through the server's formatValue.
			if (tgt.isEditable() && tgt.isLoaded()) {
				// The field type allows discrete values, so check against them
				if (svr.supportsDataType(tgt.getPosition())) {
					if (!tgt.containsChoice(defaultValue)) {
						errors.append(String.format("Field cannot accept the value or label [%s]\n", defaultValue));
						errorCount++;
					}
				} else {
					if (!tgt.isValidChoice(defaultValue)) {
						errors.append(String.format("Field cannot accept the value [%s]\n", defaultValue));
						errorCount++;
					}
				}
			} else {
				// Otherwise check that the server can convert the value to the target type
				try {
					svr.formatValue(defaultValue, tgt.getPosition());
				} catch (Exception ex) {
					errors.append(String.format("Default Value '%s' cannot be converted to the Target Type\n\t[%s]\n", defaultValue, ex.getMessage()));
					errorCount++;
				}
			}
		}

		return errorCount;
	}

	public int checkVariableDefault(String defaultValue, Variable var, StringBuilder errors) {

		int errorCount = 0;

		// Same rule for variables: a null variable or an empty default is skipped, and a
		// validateValue exception counts as one error.
		if (var != null && defaultValue != null && !defaultValue.isEmpty()) {

			try {
				var.validateValue(defaultValue);
			} catch (Exception ex) {
				errors.append(String.format("Variable %s cannot accept the default value [%s]\n%s", var.getName(), defaultValue,
						ex.getMessage()));
				errorCount++;
			}
		}

		return errorCount;
	}

	@Override
	public boolean validate(Referenceable object, String sourceDescription, List<ProjectRef> references, boolean deepSearch) {
		// By default a mapping reports no reference to any object; subclasses override this.
		return false;
	}

	@Override
	public String getName4() {
		return targetField;
	}

	@Override
	public ValidationNode getParent2() {
		return source;
	}

	public boolean validateVariableDefault(String defaultValue, Variable var, MessageLog validationResultSet) {

		if (var != null && defaultValue != null && !defaultValue.isEmpty()) {

			try {
				var.validateValue(defaultValue);
			} catch (Exception ex) {
				// Returns true when nothing fails; on failure it returns the negation of
				// addFailure's result.
				return !validationResultSet.addFailure(true, this,
						String.format("Variable %s cannot accept the default value [%s]\n%s", var.getName(), defaultValue,
						ex.getMessage()));

			}
		}

		return true;
	}

	/**
	 * Validate a field default value against the target field definition and
	 * log any errors
	 */
	public boolean validateFieldDefault(String defaultValue, FieldDef tgt, MessageLog validationResultSet, MigrationServer svr) {

		// Same checks as checkDefaultValue, but the first failure is logged to the MessageLog and
		// returned at once.
		if (tgt != null && defaultValue != null && !defaultValue.isEmpty()) {

			if (tgt.isEditable() && tgt.isLoaded()) {
				// The field type allows discrete values, so check against them
				if (svr.supportsDataType(tgt.getPosition())) {
					if (!tgt.containsChoice(defaultValue)) {
						return !validationResultSet.addFailure(true, this,
								String.format("Field cannot accept the value or label [%s]\n", defaultValue));
					}
				} else {
					if (!tgt.isValidChoice(defaultValue)) {
						return !validationResultSet.addFailure(true, this,
								String.format("Field cannot accept the value [%s]\n", defaultValue));
					}
				}
			} else {
				// Otherwise check that the server can convert the value to the target type
				try {
					svr.formatValue(defaultValue, tgt.getPosition());
				} catch (Exception ex) {
					return !validationResultSet.addFailure(true, this,
							String.format("Default Value '%s' cannot be converted to the Target Type\n\t[%s]\n", defaultValue, ex.getMessage()));
				}
			}
		}

		return true;
	}

	@Override
	public boolean validate(MessageLog validationResults, int options) throws Exception {

		// Failures are ORed together, so every check runs and the result is the negation of the
		// combined flag.
		boolean error = false;

		if (targetField == null) {
			error = error | validationResults.addFailure(false, this, "Target field cannot be NULL");
		}
		if (targetField != null) {
			if (targetKind == FieldMapping.TargetType.VARIABLE) {
				Variable var = source.getProjectModel().getDefinition().findVariable(targetField);
				if (var == null) {
					error = error | validationResults.addFailure(false, this, String.format("Variable %s is not defined", targetField));
				}
			} else {
				// Look for the Target field
				FieldDef tgt = context.getTargetSession().findField(source.getTargetFormName(), targetField);

				if (tgt == null) {
					error = error | validationResults.addFailure(false, this, String.format("Target field %s does not exist on the server\n", targetField));
				}
			}
		}
		return !error;
	}
}
