// Precision Bridge - scripted SOAP web service ITSMB:sync_import_set_ws (function execute), global scope.
// Creates, or brings up to date, the import set web service through which records of a table are migrated:
//   - the import set table import_ws_name (extends sys_import_set_row), one string column per field of the target
//     table (names longer than 30 characters become their first 14 and last 14 characters joined by _; sys_class_name,
//     sys_scope, sys_domain, sys_domain_path and sys_domain_code become target_class_name ... target_domain_code),
//     and the column target_sys_id;
//   - the web service record (sys_web_service, name = import_ws_name), so that <import_ws_name>.do?SOAP takes inserts;
//   - the transform map (sys_transform_map, name = import_ws_name) from the import set table to the target table,
//     running business rules as asked, with one field map (sys_transform_entry) per column: column -> field, and
//     target_sys_id -> sys_id as the coalesce field (a row carrying the sys_id of an existing record updates it).
// System fields (sys_created_*, sys_updated_*, sys_mod_count, sys_id) get no column; a scripted transform (the map's
// script, written by Precision Bridge after this call) sets what it needs.
// Inputs: table_name (the target table), import_ws_name, scope (an application scope, "global" by default),
//         run_business_rules ("true"/"false").
// Outputs: status ("success" or "error"), status_msg, log_messages, import_ws_id (sys_id of the web service record).
var logMessages = [];

function note(text) {
	logMessages.push(String(text));
}

// the sys_ fields the import set row has itself arrive in target_<name> columns
var RENAMED = {sys_class_name: 'target_class_name', sys_scope: 'target_scope', sys_domain: 'target_domain',
	sys_domain_path: 'target_domain_path', sys_domain_code: 'target_domain_code'};

function columnName(field) {
	if (RENAMED[field])
		return RENAMED[field];
	return field.length > 30 ? field.substring(0, 14) + '_' + field.substring(field.length - 14) : field;
}

function isSystemField(field) {
	return field == 'sys_id' || field == 'sys_created_on' || field == 'sys_created_by' || field == 'sys_updated_on' ||
		field == 'sys_updated_by' || field == 'sys_mod_count' || field == 'sys_import_set' || field == 'sys_import_row' ||
		field == 'sys_import_state';
}

// field name -> column name, for the fields of the table and the tables it extends
function targetColumns(table) {
	var columns = {};
	var tables = new GlideTableHierarchy(table).getTables();
	for (var t = 0; t < tables.length; t++) {
		var dict = new GlideRecord('sys_dictionary');
		dict.addQuery('name', tables[t]);
		dict.addNotNullQuery('element');
		dict.query();
		while (dict.next()) {
			var field = String(dict.element);
			if (!isSystemField(field))
				columns[field] = columnName(field);
		}
	}
	return columns;
}

function ensureImportTable(importTable, columns) {
	var attrs = new Packages.java.util.HashMap();
	var names = ['target_sys_id'];
	for (var f in columns)
		names.push(columns[f]);
	for (var i = 0; i < names.length; i++) {
		var ca = new GlideColumnAttributes(names[i]);
		ca.setType('string');
		ca.setUsePrefix(false);
		ca.setLength(4000);
		attrs.put(names[i], ca);
	}
	var tc = new GlideTableCreator(importTable, importTable);
	tc.setColumnAttributes(attrs);
	tc.setExtends('sys_import_set_row');
	tc.setOverrideUpdate(true);
	tc.update();
	note('Import set table ' + importTable + ' has ' + names.length + ' columns');
}

function ensureRecord(table, keyField, keyValue, values) {
	var gr = new GlideRecord(table);
	gr.addQuery(keyField, keyValue);
	gr.query();
	var exists = gr.next();
	if (!exists) {
		gr.initialize();
		gr.setValue(keyField, keyValue);
	}
	for (var v in values)
		gr.setValue(v, values[v]);
	return exists ? gr.update() : gr.insert();
}

var status = 'success';
var statusMsg = '';
var wsId = '';
try {
	var table = String(request.table_name);
	var importTable = String(request.import_ws_name);
	var scope = (request.scope == null || String(request.scope) == '') ? 'global' : String(request.scope);
	var runRules = String(request.run_business_rules) == 'true';

	if (!new GlideRecord(table).isValid())
		throw 'The table ' + table + ' does not exist';

	var columns = targetColumns(table);
	ensureImportTable(importTable, columns);

	wsId = ensureRecord('sys_web_service', 'name', importTable, {
		active: 'true',
		short_description: 'Precision Bridge import set web service for ' + table + ' (' + scope + ')'
	});

	var mapId = ensureRecord('sys_transform_map', 'name', importTable, {
		source_table: importTable,
		target_table: table,
		active: 'true',
		run_business_rules: runRules ? 'true' : 'false'
	});

	var old = new GlideRecord('sys_transform_entry');
	old.addQuery('map', mapId);
	old.deleteMultiple();

	var maps = [['target_sys_id', 'sys_id', true]];
	for (var field in columns)
		maps.push([columns[field], field, false]);
	for (var m = 0; m < maps.length; m++) {
		var entry = new GlideRecord('sys_transform_entry');
		entry.initialize();
		entry.setValue('map', mapId);
		entry.setValue('source_table', importTable);
		entry.setValue('target_table', table);
		entry.setValue('source_field', maps[m][0]);
		entry.setValue('target_field', maps[m][1]);
		entry.setValue('coalesce', maps[m][2] ? 'true' : 'false');
		entry.insert();
	}
	note('Transform map ' + importTable + ' -> ' + table + ' has ' + maps.length + ' field maps');
} catch (e) {
	status = 'error';
	statusMsg = String(e);
}

response.status = status;
response.status_msg = statusMsg;
response.log_messages = logMessages.join('\n');
response.import_ws_id = wsId;
