/*
 * Maps a target field or variable to the value of an assignment expression, plus an error action
 * and an optional default for when the assignment fails. The expression text is the stored state,
 * and the parsed Expression is built lazily from it, so the two can get out of step until the next
 * parse. Setters mark the Observable changed only on real differences, and that is what
 * isConfigured reports. appendXml and loadXml round-trip the assignment, default and error-action
 * label as child elements after the base target element. Both validation paths check the target,
 * the default and the assignment, and a successful build replaces assignmentText with the
 * project's result.
 */
package mapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import diagnostics.LogEntry;
import diagnostics.Logger.LogLevel;
import app.form.FieldDef;
import mapping.ProjectVariables.Variable;
import formula.Expression;

/**
 * Defines a Field Mapping based on evaluating an Expression.
 *
 */
public class AssignmentMapping extends FieldMapping implements ConnectionConfig {

	/**
	 * Constant names turn into labels by swapping underscores for spaces and back, so Skip_Record
	 * is shown as "Skip Record". SET_NULL is the fallback for a missing or unknown name.
	 */
	public static enum ErrorAction {

		SET_NULL, Skip_Record, Log_Error, Set_Default;
	}

	/**
	 * The assignment expression to compute the Mapping value.
	 */
	private String assignmentText;
	/**
	 * The default value used when the error action is Set_Default
	 */
	private String defaultValue = null;
	/**
	 * The action taken when the assignment fails
	 */
	private ErrorAction errorAction = ErrorAction.SET_NULL;
	/**
	 * The parsed assignment Expression
	 */
	private Expression expression;

	/**
	 * Used by FieldMapping.create; target, assignment and default stay unset, and the context is
	 * the project passed in rather than one read from the definition.
	 */
	public AssignmentMapping(Project project, MappingDefinition definition) {
		super();
		this.mappingType = FieldMapping.MappingType.Assignment;
		this.context = project;
		this.source = definition;
	}

	/**
	 * definition must be non-null and have a project model, because the context is read from it.
	 * An unknown error-action name makes valueOf throw IllegalArgumentException, while null or ""
	 * gives SET_NULL.
	 */
	public AssignmentMapping(MappingDefinition definition, String target, FieldMapping.TargetType tgtType, String strAssign, String def, String errAct)
			throws IllegalArgumentException {
		this.source = definition;
		this.mappingType = FieldMapping.MappingType.Assignment;
		this.assignmentText = strAssign;
		this.defaultValue = def;
		this.targetKind = tgtType;
		this.targetField = target;
		this.context = this.source.getProjectModel().getProject();
		setErrorActionName(errAct);
	}

	public String getAssignmentText() {
		return assignmentText;
	}

	/**
	 * One label per constant in declaration order, such as "SET NULL" and "Set Default";
	 * setErrorActionName accepts these labels.
	 */
	public static List<String> getErrorActionNames() {
		List<String> names = new ArrayList<>();
		for (ErrorAction value : ErrorAction.values()) {
			names.add(value.name().replace("_", " "));
		}
		return names;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public ErrorAction getErrorAction() {
		return errorAction;
	}

	public String getErrorActionLabel() {
		return errorAction.toString().replace("_", " ");
	}

	public void setDefaultValue(String value) {
		// An empty string is stored as null, so "" and null are one unset state and switching
		// between them does not flag a change.
		if (value != null && value.isEmpty()) {
			value = null;
		}
		// Null-safe comparison: the changed flag is set only when the stored value really differs.
		if (defaultValue == null ? value != null : !defaultValue.equals(value)) {
			this.setChanged();
		}
		defaultValue = value;
	}

	public void setErrorAction(ErrorAction action) {
		if (errorAction == null ? action != null : !(errorAction.equals(action))) {
			this.setChanged();
		}
		errorAction = action;
	}

	/**
	 * Declared final because the constructor calls it. A label such as "Log Error" becomes
	 * Log_Error. A null or empty name sets SET_NULL directly, without going through
	 * setErrorAction, so no change is flagged.
	 */
	public final void setErrorActionName(String name) throws IllegalArgumentException {
		if (name == null || name.isEmpty()) {
			errorAction = ErrorAction.SET_NULL;
		} else {
			setErrorAction(ErrorAction.valueOf(name.replace(" ", "_")));
		}
	}

	/**
	 * When the text parses, the stored text is the Expression's own toString, so the returned
	 * value can differ from the input. When parsing throws, the raw text is kept and expression is
	 * cleared, so getExpression parses again and throws to its caller. Unchanged text is not
	 * reparsed.
	 */
	public String setAssignmentText(String text) {
		if (text != null && text.isEmpty()) {
			text = null;
		}
		if (assignmentText == null ? text != null : !this.assignmentText.equals(text)) {
			this.setChanged();
			try {
				this.expression = new Expression(text);
				this.assignmentText = expression.toString();
			} catch (Exception ex) {
				this.assignmentText = text;
				this.expression = null;
			}
		}
		return assignmentText;
	}

	/**
	 * Lazy parse: returns null when there is no text, and passes parse exceptions to the caller.
	 */
	public Expression getExpression() throws Exception {
		if (expression == null && assignmentText != null && !assignmentText.isEmpty()) {
			expression = new Expression(assignmentText);
		}
		return expression;
	}

	/**
	 * Return the set of field identifiers referenced in the expression.
	 *
	 * @return
	 */
	@Override
	public Set<String> getFieldNames() {
		// Any failure, including a null expression, is swallowed and gives an empty set, so
		// callers cannot tell a bad expression from one with no identifiers.
		Set<String> names = new HashSet<>();
		try {
			getExpression().collectIdentifiers(names);
		} catch (Exception ex) {
		}
		return names;
	}

	/**
	 * Build a textual description of the mapping for presentation purposes.
	 */
	@Override
	public String describe(String sourceFormName, String targetFormName) {
		// Gives a multi-line summary in which the expression and the error-action label are on
		// separate lines.
		if (assignmentText == null) {
			return "Incomplete Mapping";
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append(String.format("EXPRESSION: %s%n", this.assignmentText));
			builder.append(String.format("ON ERROR: %s", this.getErrorActionLabel()));
			if (this.errorAction == ErrorAction.Set_Default && this.defaultValue != null) {
				builder.append(String.format("DEFAULT: %s", this.defaultValue));
			}
			return builder.toString();
		}
	}

	@Override
	public String getDisplayValue(String sourceFormName, String targetFormName) {
		// The form names are not used; the short describe() text is shown.
		return describe();
	}

	@Override
	public String describe() {
		// Disabled mappings, such as the placeholders from FieldMapping.createFor, show
		// brokenLabel whatever text they hold.
		if (disabled) {
			return brokenLabel;
		}
		if (assignmentText != null) {
			return assignmentText;
		} else {
			return "--INCOMPLETE--";
		}
	}

	@Override
	public Element appendXml(Document doc, Element parent) {
		// The base element carries the target; its Type attribute is overwritten with the display
		// name "Assignment", which FieldMapping.parseType accepts as well as the constant name.
		Element fm = super.appendXml(doc, parent);
		fm.setAttribute("Type", getTypeName(FieldMapping.MappingType.Assignment));
		if (assignmentText != null) {
			Element srcField = doc.createElement("Assignment");
			srcField.appendChild(doc.createTextNode(this.assignmentText));
			fm.appendChild(srcField);
		}
		if (defaultValue != null) {
			Element defValue = doc.createElement("DefaultValue");
			defValue.appendChild(doc.createTextNode(this.defaultValue));
			fm.appendChild(defValue);
		}
		// The error action is always written, as its spaced label; loadXml turns it back into a
		// constant.
		Element errAction = doc.createElement("ErrorAction");
		errAction.appendChild(doc.createTextNode(this.getErrorActionLabel()));
		fm.appendChild(errAction);

		return fm;
	}

	@Override
	public void loadXml(Document doc, Element root) {
		super.loadXml(doc, root);
		// Element names match here case-insensitively, and other elements are left to
		// super.loadXml. An empty element becomes null. A bad error-action label falls back to
		// SET_NULL so loading does not fail. These setters flag changes during loading, which
		// afterLoad clears.
		NodeList nl = root.getChildNodes();
		for (int index = 0; index < nl.getLength(); index++) {
			String textContent = nl.item(index).getTextContent();
			if (nl.item(index).getNodeName().equalsIgnoreCase("Assignment")) {
				if (!textContent.isEmpty()) {
					setAssignmentText(textContent);
				} else {
					setAssignmentText((String) null);
				}
			} else if (nl.item(index).getNodeName().equalsIgnoreCase("DefaultValue")) {
				if (!textContent.isEmpty()) {
					setDefaultValue(textContent);
				} else {
					setDefaultValue((String) null);
				}
			} else if (nl.item(index).getNodeName().equalsIgnoreCase("ErrorAction")) {
				if (!textContent.isEmpty()) {
					try {
						setErrorActionName(textContent);
					} catch (IllegalArgumentException wrongAction) {
						setErrorActionName((String) null);
					}
				} else {
					setErrorActionName((String) null);
				}
			}
		}
	}

	@Override
	public boolean collectErrors(List<LogEntry> errorList, String sourceDescription) {

		// Returns true only if no entry was appended: per-check problems are WARNING entries, and
		// an exception thrown anywhere becomes a single ERROR entry.
		int ec = errorList.size();

		try {
			if (targetField != null && !targetField.isEmpty()) {
				if (targetKind == FieldMapping.TargetType.VARIABLE) {
					// A variable target is resolved through the project definition, while a field
					// target is looked up in the target session's form.
					Variable var = source.getProjectModel().getDefinition().findVariable(targetField);
					if (var == null) {
						errorList.add(new LogEntry(String.format("%s: Variable %s is not defined\n", sourceDescription, targetField), LogLevel.WARNING));
					}
				} else {
					// Look for the Target field
					FieldDef tgt = context.getTargetSession().findField(source.getTargetFormName(), targetField);

					if (tgt == null) {
						errorList.add(new LogEntry(String.format("%s: Target field %s does not exist on the server\n",
								sourceDescription, targetField), LogLevel.WARNING));
					}
				}
				if (assignmentText == null || assignmentText.isEmpty()) {
					errorList.add(new LogEntry(String.format("%s: [Target] %s : %s", sourceDescription, targetField,
							context.getSourceName("Assignment string is empty")), LogLevel.WARNING));
				} else {
					// Try to parse the expression
					try {
						// A successful build writes straight into assignmentText without
						// setAssignmentText, so the cached expression and the changed flag are
						// left as they were.
						assignmentText = buildAssignment();
					} catch (Exception ex) {
						errorList.add(new LogEntry(
								String.format("%s: [Target] %s : Invalid Assignment String\n%s", sourceDescription, targetField, ex.getMessage()),
								LogLevel.WARNING));
					}
				}
				if (this.errorAction == ErrorAction.Set_Default && (defaultValue == null || defaultValue.isEmpty())) {
					errorList.add(new LogEntry(String.format("%s: [Target] %s : %s", sourceDescription, targetField, context.getSourceName("No Default specified to on error")), LogLevel.WARNING));

				}

			} else {
				// With no target, every other check is skipped and two warnings are added in their
				// place.
				errorList.add(new LogEntry(context.getTargetName(String.format("%s: %s", sourceDescription, "Target [#Field#] is empty")), LogLevel.WARNING));
				errorList.add(new LogEntry(String.format("%s: %s", sourceDescription, "Unable to validate Assignment Mapping properties"), LogLevel.WARNING));
			}
		} catch (Exception ex) {
			errorList.add(new LogEntry(
					String.format("%s: Failure while performing validation\n%s\n", sourceDescription, ex.getMessage()),
					LogLevel.ERROR));
		}
		return errorList.size() > ec ? false : true;
	}

	@Override
	public boolean validate(Referenceable object, String sourceDescription, List<ProjectRef> references, boolean deepSearch) {

		// Only Variables are audited, by their identifier inside the parsed expression. A parse
		// failure counts as no reference. references may be null when the caller only needs the
		// yes or no answer.
		if (object instanceof Variable) {
			String tgtMappingIdentifier = ((Variable) object).getIdentifier();
			// Audit the Variable Identifiers used in the Expression
			Expression parsed = null;
			try {
				parsed = getExpression();
			} catch (Exception noUsage) {
			}
			if (parsed != null && parsed.hasVariable(tgtMappingIdentifier)) {
				if (references != null) {
					if (sourceDescription == null) {
						sourceDescription = "";
					}
					StringBuilder str = new StringBuilder(100);
					str.append(sourceDescription).append(": Assignment Expression");
					references.add(new ProjectRef(this, str.toString()));
				}
				return true;
			}
		}
		return false;
	}

	private String buildAssignment() throws Exception {
		try {
			// The project context builds the final text. On failure the message is passed through
			// getTargetName, falls back to the exception class name if that is null, and is
			// wrapped with the original as cause.
			return context.buildAssignment(this.source.getProjectModel(), targetKind, targetField, assignmentText);
		} catch (Exception ex) {
			String msg = context.getTargetName(ex.getMessage());
			if (msg == null) {
				msg = ex.getClass().getName();
			}
			throw new Exception(msg, ex);
		}

	}

	@Override
	public int renameTarget(String oldID, String newID) {

		Expression parsed = null;
		try {
			parsed = getExpression();
		} catch (Exception notParsed) {
		}
		// Counts renames inside the expression plus the base class's rename of a variable target:
		// a variable target "v1" whose expression also uses "v1", renamed to "v2", gives 1 + 1 =
		// 2.
		int changeCount = parsed == null ? 0 : parsed.renameIdentifier(oldID, newID);
		if (changeCount > 0) {
			// Rebuilds the stored text from the renamed expression; setAssignmentText sets the
			// changed flag only if the text differs, and notifyObservers delivers only when that
			// flag is set.
			this.setAssignmentText(expression.toString());
			notifyObservers(new ChangeEvent(this, ChangeEvent.ChangeKind.UPDATE));
		}
		changeCount += super.renameTarget(oldID, newID);
		return changeCount;
	}

	@Override
	public boolean isVariable() {
		try {
			// Unlike the base class, this looks at variable references in the expression, not at
			// the target kind, so a variable target whose expression uses no variables gives
			// false.
			return getExpression().hasVariableReference();
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public boolean validate(MessageLog validationResults, int options) throws Exception {

		// The base checks the target first; the default value is checked only when that target
		// resolves, against the variable or the field definition.
		boolean error = !super.validate(validationResults, options);

		if (defaultValue != null && !defaultValue.isEmpty()) {
			if (this.targetKind == FieldMapping.TargetType.VARIABLE) {
				Variable var = source.getProjectModel().getDefinition().findVariable(targetField);
				if (var != null) {
					error = error | !validateVariableDefault(defaultValue, var, validationResults);
				}
			} else {
				// Look for the Target field
				FieldDef tgt = context.getTargetSession().findField(source.getTargetFormName(), targetField);

				if (tgt != null) {
					error = error | !validateFieldDefault(defaultValue, tgt, validationResults, source.getProjectModel().getProject().getTargetServer());
				}
			}
		}
		if (assignmentText == null || assignmentText.isEmpty()) {
			error = error | validationResults.addFailure(false, this, "Assignment string is empty");
		} else {
			// Try to parse the expression
			try {
				// As in collectErrors, a successful build replaces assignmentText without
				// reparsing the expression.
				assignmentText = buildAssignment();
			} catch (Exception ex) {
				error = error | validationResults.addFailure(false, this, String.format("Invalid Assignment String. [%s]", targetField, ex.getMessage()));
			}
		}
		// Set_Default with no default is reported even when everything else passes.
		if (this.errorAction == ErrorAction.Set_Default && (defaultValue == null || defaultValue.isEmpty())) {
			error = error | validationResults.addFailure(false, this, String.format("No Default specified for 'On Error'"));

		}
		return !error;
	}

}
