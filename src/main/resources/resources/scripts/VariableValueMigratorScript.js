// Precision Bridge - transform script of the virtual form vf_variable_value_migrator (ignore = true).
// Sets the value of a catalog variable of a requested item.
// Import row columns: request_item (sys_id of sc_req_item), variable (sys_id or name of the item_option_new),
//   value.
// The existing answer (sc_item_option linked through sc_item_option_mtom) is updated, otherwise one is created.
(function runTransformScript(source, target, map, log) {
	ignore = true;
	var itemId = String(source.request_item);
	var variable = String(source.variable);
	var value = String(source.value);

	var question = new GlideRecord('item_option_new');
	if (!question.get(variable) && !question.get('name', variable)) {
		error = true;
		error_message = 'No catalog variable ' + variable;
		return;
	}
	var mtom = new GlideRecord('sc_item_option_mtom');
	mtom.addQuery('request_item', itemId);
	mtom.addQuery('sc_item_option.item_option_new', question.getUniqueValue());
	mtom.query();
	if (mtom.next()) {
		var answer = mtom.sc_item_option.getRefRecord();
		answer.setValue('value', value);
		answer.update();
		return;
	}
	var option = new GlideRecord('sc_item_option');
	option.initialize();
	option.setValue('item_option_new', question.getUniqueValue());
	option.setValue('value', value);
	var optionId = option.insert();

	mtom.initialize();
	mtom.setValue('request_item', itemId);
	mtom.setValue('sc_item_option', optionId);
	mtom.insert();
})(source, target, map, log);
