// Precision Bridge - template of the "Run script" of a scripted import set transform map (<prefix>_<table>_s).
// Precision Bridge replaces the marker line below with one call per field of the target table:
//   setValue / setChoiceValue / setDateTimeValue / setReferenceValue(target.getElement('<field>'),
//   source.getElement('<column>'), '<field>')
// Transform script variables: source (the import set row), target (the target record), map, log, ignore, error.
// A column left empty leaves its field as it is.

function isEmpty(sourceElement) {
	return sourceElement == null || sourceElement.nil();
}

// plain values
function setValue(targetElement, sourceElement, fieldName) {
	if (targetElement == null || isEmpty(sourceElement))
		return;
	target.setValue(fieldName, sourceElement.toString());
}

// choices: a choice value, or the label of one
function setChoiceValue(targetElement, sourceElement, fieldName) {
	if (targetElement == null || isEmpty(sourceElement))
		return;
	var text = sourceElement.toString();
	var choice = new GlideRecord('sys_choice');
	choice.addQuery('name', target.getTableName());
	choice.addQuery('element', fieldName);
	choice.addQuery('label', text);
	choice.addQuery('value', '!=', text);
	choice.query();
	target.setValue(fieldName, choice.next() ? choice.getValue('value') : text);
}

// dates and times, sent as yyyy-MM-dd HH:mm:ss in UTC
function setDateTimeValue(targetElement, sourceElement, fieldName) {
	if (targetElement == null || isEmpty(sourceElement))
		return;
	var gdt = new GlideDateTime();
	gdt.setValue(sourceElement.toString());
	target.setValue(fieldName, gdt.getValue());
}

// references: a sys_id, or the display value of the referenced record
function setReferenceValue(targetElement, sourceElement, fieldName) {
	if (targetElement == null || isEmpty(sourceElement))
		return;
	var text = sourceElement.toString();
	if (/^[0-9a-f]{32}$/i.test(text))
		target.setValue(fieldName, text);
	else
		target.setDisplayValue(fieldName, text);
}

(function runTransformScript(source, target, map, log) {
	try {
		if (!isEmpty(source.getElement('target_sys_id')) && target.isNewRecord()) {
			error = true;
			error_message = 'Record ' + source.getElement('target_sys_id') + ' of ' + target.getTableName() + ' does not exist';
		} else {
//##REPLACE WITH FIELD MAPPINGS##
		}
	} catch (e) {
		error = true;
		error_message = String(e);
		log.error('Precision Bridge transform of ' + target.getTableName() + ': ' + e);
	}
})(source, target, map, log);
