// Precision Bridge - scripted SOAP web service ITSMB:getServerMetaData (function execute), global scope.
// Reads what Precision Bridge needs at start: the user, the tables and the session.
// Inputs:
//   userName              the user whose properties are read
//   getObjectCacheData    "true": add one <table> element per table (name, label, super_class = parent table name)
//   getServerSessionData  "true": add a <session> element (instance_name, build, time_zone, current_scope)
// Output: a <user> element (user_name, sys_id, time_zone, current_scope) and the elements asked for; an <error>
// element when the user does not exist.
var doc = response.soapResponseElement.getOwnerDocument();

function addElement(parent, name, text) {
	var e = doc.createElement(name);
	e.appendChild(doc.createTextNode(text == null ? '' : String(text)));
	parent.appendChild(e);
	return e;
}

function currentScope(userId) {
	var pref = new GlideRecord('sys_user_preference');
	pref.addQuery('user', userId);
	pref.addQuery('name', 'apps.current_app');
	pref.query();
	if (pref.next()) {
		var app = new GlideRecord('sys_scope');
		if (app.get(pref.getValue('value')))
			return app.getValue('scope');
	}
	return 'global';
}

var user = new GlideRecord('sys_user');
if (!user.get('user_name', String(request.userName))) {
	addElement(response.soapResponseElement, 'error', 'No user ' + request.userName);
} else {
	var u = addElement(response.soapResponseElement, 'user', null);
	addElement(u, 'user_name', user.getValue('user_name'));
	addElement(u, 'sys_id', user.getUniqueValue());
	addElement(u, 'time_zone', user.getValue('time_zone'));
	addElement(u, 'current_scope', currentScope(user.getUniqueValue()));

	if (String(request.getObjectCacheData) == 'true') {
		var t = new GlideRecord('sys_db_object');
		t.orderBy('name');
		t.query();
		while (t.next()) {
			var e = addElement(response.soapResponseElement, 'table', null);
			addElement(e, 'name', t.getValue('name'));
			addElement(e, 'label', t.getValue('label'));
			addElement(e, 'super_class', t.super_class.name);
		}
	}

	if (String(request.getServerSessionData) == 'true') {
		var s = addElement(response.soapResponseElement, 'session', null);
		addElement(s, 'instance_name', gs.getProperty('instance_name'));
		addElement(s, 'build', gs.getProperty('glide.buildtag'));
		addElement(s, 'time_zone', gs.getSession().getTimeZoneName());
		addElement(s, 'current_scope', currentScope(user.getUniqueValue()));
	}
}
