// Precision Bridge - transform script of the virtual form vf_wf_act_variable_value_migrator (ignore = true).
// Sets the value of a variable of a workflow activity (sys_variable_value of a wf_activity).
// Import row columns: activity (sys_id of wf_activity), variable (sys_id or name of the variable), value.
(function runTransformScript(source, target, map, log) {
	ignore = true;
	var activityId = String(source.activity);
	var variable = String(source.variable);
	var value = String(source.value);

	var activity = new GlideRecord('wf_activity');
	if (!activity.get(activityId)) {
		error = true;
		error_message = 'No workflow activity ' + activityId;
		return;
	}
	var v = new GlideRecord('sys_variable_value');
	v.addQuery('document', 'wf_activity');
	v.addQuery('document_key', activityId);
	var q = v.addQuery('variable', variable);
	q.addOrCondition('variable.element', variable);
	v.query();
	if (v.next()) {
		v.setValue('value', value);
		v.update();
		return;
	}
	var def = new GlideRecord('var_dictionary');
	def.addQuery('model', activity.getValue('activity_definition'));
	var dq = def.addQuery('sys_id', variable);
	dq.addOrCondition('element', variable);
	def.query();
	if (!def.next()) {
		error = true;
		error_message = 'No variable ' + variable + ' on activity ' + activityId;
		return;
	}
	v.initialize();
	v.setValue('document', 'wf_activity');
	v.setValue('document_key', activityId);
	v.setValue('variable', def.getUniqueValue());
	v.setValue('value', value);
	v.insert();
})(source, target, map, log);
