// Precision Bridge - transform script of the virtual form vf_r2s_og_display_processing (ignore = true), used by
// Remedy-to-ServiceNow projects.
// Sets a reference field of a migrated record from a Remedy display text, e.g. an organisation or support group
// name: the referenced record is found by its display value.
// Import row columns: target_table, target_id (sys_id), field (the reference field), display_value.
(function runTransformScript(source, target, map, log) {
	ignore = true;
	var table = String(source.target_table);
	var id = String(source.target_id);
	var field = String(source.field);
	var display = String(source.display_value);

	var rec = new GlideRecord(table);
	if (!rec.get(id) || !rec.isValidField(field)) {
		error = true;
		error_message = 'No record ' + id + ' in ' + table + ', or no field ' + field;
		return;
	}
	if (display == '') {
		rec.setValue(field, '');
	} else {
		rec.setDisplayValue(field, display);
		if (rec.getValue(field) == null) {
			error = true;
			error_message = 'No ' + rec.getElement(field).getReferenceTable() + ' record is displayed as ' + display;
			return;
		}
	}
	rec.update();
})(source, target, map, log);
