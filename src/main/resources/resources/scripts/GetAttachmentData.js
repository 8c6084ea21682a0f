// Precision Bridge - scripted SOAP web service ITSMB:GetAttachment (function execute), global scope.
// Reads attachments with their content.
// Inputs:
//   query        an encoded query on sys_attachment
//   start_index  the index of the first matching attachment (0 based, ordered by sys_id)
//   max_count    the number of attachments wanted
// Output: one <attachment> element per attachment with
//   sys_id, table_name, table_sys_id, file_name, content_type, size_bytes, compressed ("false": data is the file
//   itself) and data (the file's bytes, base64).
var doc = response.soapResponseElement.getOwnerDocument();

function addElement(parent, name, text) {
	var e = doc.createElement(name);
	e.appendChild(doc.createTextNode(text == null ? '' : String(text)));
	parent.appendChild(e);
	return e;
}

var start = parseInt(request.start_index, 10);
var max = parseInt(request.max_count, 10);
if (isNaN(start) || start < 0)
	start = 0;
if (isNaN(max) || max <= 0)
	max = 50;

var sa = new GlideSysAttachment();
var gr = new GlideRecord('sys_attachment');
gr.addEncodedQuery(String(request.query));
gr.orderBy('sys_id');
gr.chooseWindow(start, start + max);
gr.query();
while (gr.next()) {
	var a = addElement(response.soapResponseElement, 'attachment', null);
	addElement(a, 'sys_id', gr.getUniqueValue());
	addElement(a, 'table_name', gr.getValue('table_name'));
	addElement(a, 'table_sys_id', gr.getValue('table_sys_id'));
	addElement(a, 'file_name', gr.getValue('file_name'));
	addElement(a, 'content_type', gr.getValue('content_type'));
	addElement(a, 'size_bytes', gr.getValue('size_bytes'));
	addElement(a, 'compressed', 'false');
	addElement(a, 'data', sa.getContentBase64(gr));
}
