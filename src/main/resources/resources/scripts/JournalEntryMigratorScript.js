// Precision Bridge - transform script of the virtual form vf_journal_entry_migrator (run script of its import set
// transform map; the row itself is never written to the target table: ignore = true).
// Adds one journal entry (work note, comment ...) to a record, with its original author and time.
// Import row columns: target_table, target_id (sys_id of the record), element (the journal field), value,
//   created_by (user name), created_on (yyyy-MM-dd HH:mm:ss, UTC).
// An entry with the same record, field, time and text is not added twice.
(function runTransformScript(source, target, map, log) {
	ignore = true;
	var table = String(source.target_table);
	var id = String(source.target_id);
	var element = String(source.element);
	var value = String(source.value);
	var createdOn = String(source.created_on);

	var rec = new GlideRecord(table);
	if (!rec.get(id)) {
		error = true;
		error_message = 'No record ' + id + ' in ' + table;
		return;
	}
	var dup = new GlideRecord('sys_journal_field');
	dup.addQuery('element_id', id);
	dup.addQuery('element', element);
	dup.addQuery('sys_created_on', createdOn);
	dup.addQuery('value', value);
	dup.query();
	if (dup.hasNext())
		return;

	var je = new GlideRecord('sys_journal_field');
	je.initialize();
	je.autoSysFields(false);
	je.setValue('name', table);
	je.setValue('element_id', id);
	je.setValue('element', element);
	je.setValue('value', value);
	je.setValue('sys_created_by', String(source.created_by));
	je.setValue('sys_created_on', createdOn);
	je.insert();
})(source, target, map, log);
