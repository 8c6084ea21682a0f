// Precision Bridge - transform script of the virtual form vf_r2s_wf_transform_processing (ignore = true), used by
// Remedy-to-ServiceNow projects: a Remedy process definition template (PDT) becomes a ServiceNow workflow.
// Starts the named workflow on a migrated record unless a context of it is already running there.
// Import row columns: target_table, target_id (sys_id), workflow (name of the published wf_workflow).
(function runTransformScript(source, target, map, log) {
	ignore = true;
	var table = String(source.target_table);
	var id = String(source.target_id);
	var name = String(source.workflow);

	var rec = new GlideRecord(table);
	if (!rec.get(id)) {
		error = true;
		error_message = 'No record ' + id + ' in ' + table;
		return;
	}
	var wf = new Workflow();
	var wfId = wf.getWorkflowFromName(name);
	if (!wfId) {
		error = true;
		error_message = 'No workflow ' + name;
		return;
	}
	var ctx = new GlideRecord('wf_context');
	ctx.addQuery('id', id);
	ctx.addQuery('workflow_version.workflow', wfId);
	ctx.addQuery('state', 'executing');
	ctx.query();
	if (ctx.hasNext())
		return;
	wf.startFlow(wfId, rec, 'insert');
})(source, target, map, log);
