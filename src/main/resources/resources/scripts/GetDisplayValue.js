// Precision Bridge - scripted SOAP web service ITSMB:GetDisplayValue (function execute), global scope.
// Finds the display value of referenced records.
// Inputs, comma separated lists of the same length (one item per reference):
//   table_set      the table of each referenced record
//   sys_id_set     the sys_id of each referenced record
//   record_id_set  the id of the migrated record each reference belongs to (returned as it came)
// Output: one <result> element per reference, in input order, with
//   record_id, display_value, status ("ok", "unmatched" when the record does not exist, "error"), status_msg.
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

var tables = splitList(request.table_set);
var ids = splitList(request.sys_id_set);
var records = splitList(request.record_id_set);

if (tables.length != ids.length || tables.length != records.length) {
	addElement(response.soapResponseElement, 'error',
		'table_set, sys_id_set and record_id_set differ in length: ' + tables.length + ', ' + ids.length + ', ' + records.length);
} else {
	for (var i = 0; i < tables.length; i++) {
		var result = addElement(response.soapResponseElement, 'result', null);
		addElement(result, 'record_id', records[i]);
		var gr = new GlideRecord(tables[i]);
		if (!gr.isValid()) {
			addElement(result, 'display_value', '');
			addElement(result, 'status', 'error');
			addElement(result, 'status_msg', 'Invalid table ' + tables[i]);
		} else if (gr.get(ids[i])) {
			addElement(result, 'display_value', gr.getDisplayValue());
			addElement(result, 'status', 'ok');
			addElement(result, 'status_msg', '');
		} else {
			addElement(result, 'display_value', '');
			addElement(result, 'status', 'unmatched');
			addElement(result, 'status_msg', 'No record ' + ids[i] + ' in ' + tables[i]);
		}
	}
}
