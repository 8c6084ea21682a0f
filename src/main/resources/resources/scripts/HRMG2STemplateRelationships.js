// Precision Bridge - transform script of the virtual form vf_hrm_g2s_template_rel_processing (ignore = true), used
// when HR data moves from the global HR application to the scoped one (global to scoped, G2S).
// Relates a migrated HR template to another record through a many-to-many table, once.
// Import row columns: m2m_table, template_field, template_id, related_field, related_id.
(function runTransformScript(source, target, map, log) {
	ignore = true;
	var table = String(source.m2m_table);
	var templateField = String(source.template_field);
	var relatedField = String(source.related_field);
	var templateId = String(source.template_id);
	var relatedId = String(source.related_id);

	var rel = new GlideRecord(table);
	if (!rel.isValid() || !rel.isValidField(templateField) || !rel.isValidField(relatedField)) {
		error = true;
		error_message = 'No table ' + table + ' with fields ' + templateField + ' and ' + relatedField;
		return;
	}
	rel.addQuery(templateField, templateId);
	rel.addQuery(relatedField, relatedId);
	rel.query();
	if (rel.hasNext())
		return;
	rel.initialize();
	rel.setValue(templateField, templateId);
	rel.setValue(relatedField, relatedId);
	rel.insert();
})(source, target, map, log);
