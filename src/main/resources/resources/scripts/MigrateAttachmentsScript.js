// Precision Bridge - scripted SOAP web service <scope>_migrate_attachments (function execute), run on the target.
// Copies the attachments and images of one source record to one target record, reading the source instance's
// REST attachment API.
// Inputs:
//   target_table, target_id       the target record
//   source_table, source_id       the source record
//   target_image_list, source_image_list  image fields, comma separated, in the same order (source field i goes to
//                                 target field i); the image of a field is the attachment of ZZ_YY<table> named
//                                 after the field
//   migrate_attachments           "true": copy the record's attachments too
//   maxAttachSize                 the largest file copied, in bytes (0: no limit)
//   sourceURL                     the source instance URL
//   authorization                 the Authorization header for the source instance
// Outputs: status ("success"/"error"), error_msg, update_count, create_count, skip_count, log_messages,
//   processed_target_list (sys_ids of the attachments written), oversize_attachment_warnings,
//   oversize_attachment_files (file names not copied because of their size).
var logMessages = [];
var processed = [];
var oversizeFiles = [];
var created = 0, updated = 0, skipped = 0;

function listOf(text) {
	var s = String(text == null ? '' : text);
	return s.length == 0 ? [] : s.split(',');
}

function restGet(path) {
	var rm = new sn_ws.RESTMessageV2();
	rm.setHttpMethod('get');
	rm.setEndpoint(String(request.sourceURL).replace(/\/+$/, '') + path);
	rm.setRequestHeader('Authorization', String(request.authorization));
	rm.setRequestHeader('Accept', 'application/json');
	return rm;
}

// the source attachments of a table and record: [{sys_id, file_name, content_type, size_bytes}]
function sourceAttachments(table, id, fileName) {
	var q = 'table_name=' + table + '^table_sys_id=' + id + (fileName ? '^file_name=' + fileName : '');
	var res = restGet('/api/now/attachment?sysparm_query=' + encodeURIComponent(q)).execute();
	if (res.getStatusCode() != 200)
		throw 'Source attachment list failed (HTTP ' + res.getStatusCode() + '): ' + res.getBody();
	return JSON.parse(res.getBody()).result;
}

function removeTargetAttachments(table, id, fileName) {
	var gr = new GlideRecord('sys_attachment');
	gr.addQuery('table_name', table);
	gr.addQuery('table_sys_id', id);
	gr.addQuery('file_name', fileName);
	gr.query();
	var found = gr.hasNext();
	var sa = new GlideSysAttachment();
	while (gr.next())
		sa.deleteAttachment(gr.getUniqueValue());
	return found;
}

// copies one source attachment to the target table and record under a file name
function copy(att, table, id, fileName) {
	var max = parseInt(request.maxAttachSize, 10);
	if (!isNaN(max) && max > 0 && parseInt(att.size_bytes, 10) > max) {
		oversizeFiles.push(att.file_name);
		skipped++;
		return;
	}
	var replaced = removeTargetAttachments(table, id, fileName);
	var rm = restGet('/api/now/attachment/' + att.sys_id + '/file');
	rm.setRequestHeader('Accept', '*/*');
	rm.saveResponseBodyAsAttachment(table, id, fileName, att.content_type);
	var res = rm.execute();
	if (res.getStatusCode() != 200)
		throw 'Reading ' + att.file_name + ' failed (HTTP ' + res.getStatusCode() + ')';
	processed.push(res.getResponseAttachmentSysid());
	if (replaced)
		updated++;
	else
		created++;
}

var status = 'success';
var errorMsg = '';
try {
	var target = new GlideRecord(String(request.target_table));
	if (!target.get(String(request.target_id)))
		throw 'No target record ' + request.target_id + ' in ' + request.target_table;

	if (String(request.migrate_attachments) == 'true') {
		var atts = sourceAttachments(String(request.source_table), String(request.source_id), null);
		for (var i = 0; i < atts.length; i++)
			copy(atts[i], String(request.target_table), String(request.target_id), atts[i].file_name);
		logMessages.push(atts.length + ' attachments read');
	}

	var sourceImages = listOf(request.source_image_list);
	var targetImages = listOf(request.target_image_list);
	for (var j = 0; j < sourceImages.length && j < targetImages.length; j++) {
		var images = sourceAttachments('ZZ_YY' + request.source_table, String(request.source_id), sourceImages[j]);
		if (images.length == 0) {
			skipped++;
			continue;
		}
		copy(images[0], 'ZZ_YY' + request.target_table, String(request.target_id), targetImages[j]);
		target.setValue(targetImages[j], targetImages[j]);
	}
	if (targetImages.length > 0)
		target.update();
} catch (e) {
	status = 'error';
	errorMsg = String(e);
}

response.status = status;
response.error_msg = errorMsg;
response.update_count = updated;
response.create_count = created;
response.skip_count = skipped;
response.log_messages = logMessages.join('\n');
response.processed_target_list = processed.join(',');
response.oversize_attachment_warnings = oversizeFiles.length > 0 ? oversizeFiles.length + ' attachments were larger than ' + request.maxAttachSize + ' bytes' : '';
response.oversize_attachment_files = oversizeFiles.join(',');
