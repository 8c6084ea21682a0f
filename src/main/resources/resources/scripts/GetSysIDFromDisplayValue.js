// Precision Bridge - scripted SOAP web service ITSMB:GetSysIDFromDisplayValue (function execute), global scope.
// Finds the sys_id of records by the value of their display field.
// Inputs, comma separated lists of the same length (one item per reference):
//   table_set          the table searched
//   display_field_set  the display field of that table
//   display_value_set  the display value searched; a comma inside a value is written \,
//   record_id_set      the id of the migrated record each reference belongs to (returned as it came)
// Output: one <result> element per reference, in input order, with
//   record_id, sys_id (the first match), status ("ok", "multimatch" when more than one record matches,
//   "unmatched" when none does, "error"), status_msg.
// An <error> element (and no results) when the inputs do not match.
var doc = response.soapResponseElement.getOwnerDocument();

function addElement(parent, name, text) {
	var e = doc.createElement(name);
	e.appendChild(doc.createTextNode(text == null ? '' : String(text)));
	parent.appendChild(e);
	return e;
}

function splitList(text) {
	var s = String(text == null ? '' : text);
	return s.length == 0 ? [] : s.split(',');
}

// splits at the commas not written \, and turns \, back into ,
function splitEscapedList(text) {
	var s = String(text == null ? '' : text);
	var list = [];
	var item = '';
	for (var i = 0; i < s.length; i++) {
		var ch = s.charAt(i);
		if (ch == '\\' && i + 1 < s.length && s.charAt(i + 1) == ',') {
			item += ',';
			i++;
		} else if (ch == ',') {
			list.push(item);
			item = '';
		} else {
			item += ch;
		}
	}
	if (s.length > 0)
		list.push(item);
	return list;
}

var tables = splitList(request.table_set);
var fields = splitList(request.display_field_set);
var values = splitEscapedList(request.display_value_set);
var records = splitList(request.record_id_set);

if (tables.length != fields.length || tables.length != values.length || tables.length != records.length) {
	addElement(response.soapResponseElement, 'error',
		'table_set, display_field_set, display_value_set and record_id_set differ in length: ' +
		tables.length + ', ' + fields.length + ', ' + values.length + ', ' + records.length);
} else {
	for (var i = 0; i < tables.length; i++) {
		var result = addElement(response.soapResponseElement, 'result', null);
		addElement(result, 'record_id', records[i]);
		var gr = new GlideRecord(tables[i]);
		if (!gr.isValid() || !gr.isValidField(fields[i])) {
			addElement(result, 'sys_id', '');
			addElement(result, 'status', 'error');
			addElement(result, 'status_msg', 'Invalid table or field ' + tables[i] + '.' + fields[i]);
			continue;
		}
		if (values[i] == '') {
			addElement(result, 'sys_id', '');
			addElement(result, 'status', 'unmatched');
			addElement(result, 'status_msg', 'No display value');
			continue;
		}
		gr.addQuery(fields[i], values[i]);
		gr.orderBy('sys_created_on');
		gr.setLimit(2);
		gr.query();
		if (!gr.next()) {
			addElement(result, 'sys_id', '');
			addElement(result, 'status', 'unmatched');
			addElement(result, 'status_msg', 'No record of ' + tables[i] + ' has ' + fields[i] + ' = ' + values[i]);
			continue;
		}
		addElement(result, 'sys_id', gr.getUniqueValue());
		if (gr.next()) {
			addElement(result, 'status', 'multimatch');
			addElement(result, 'status_msg', 'More than one record of ' + tables[i] + ' has ' + fields[i] + ' = ' + values[i]);
		} else {
			addElement(result, 'status', 'ok');
			addElement(result, 'status_msg', '');
		}
	}
}
