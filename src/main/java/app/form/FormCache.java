/*
 * Caches the form definitions of one MigrationServer connection and answers lookups about forms,
 * fields and choice values from that cache. The forms map stays null until the first lookup, when
 * loadForms fetches it from the server and sets the observable loaded flag. Nearly every public
 * query calls loadForms first and then reads the map, so callers need no separate load step. The
 * query results are returned as plain lists or as fresh JavaFX observable lists. connect with
 * reset drops the cache so the next lookup fetches the forms again. The second constructor gives
 * another server its own copies of an already loaded cache.
 */
package app.form;

import formula.Expression;
import formula.Operand;

import migration.MigrationServer;

import mapping.ConnectParameters;
import mapping.VariableProperty;

import records.FieldValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class FormCache
{
	/**
	 * Shared instance built by the private constructor, so its connection is null.
	 */
	public static final FormCache instance = new FormCache();
	
	private final MigrationServer connection;
	/**
	 * Form name to definition; null means not fetched yet, which loadForms and isCached both test.
	 */
	private Map<String,Form> forms = null;
	/**
	 * Set true once forms is filled and set back to false by a reset; exposed read-only through
	 * loadedProperty.
	 */
	private BooleanProperty loaded = new SimpleBooleanProperty(false);
	
	public FormCache(MigrationServer server) {
		connection = server;
		server.getOptionLabel(this);
	}
	private FormCache() {
		connection = null;
	}
	
	public void connect(ConnectParameters connectParameters) throws Exception {
		if (!connection.isConnected()) 
			connection.connect(connectParameters);
	}
	
	public ReadOnlyBooleanProperty loadedProperty() {
		return loaded;
	}
	
	public boolean isLoaded() {
		return loaded.getValue();
	}
	
	/**
	 * Requires sharedCache to be loaded, since its forms map is read directly; each form is copied
	 * against the new server into a TreeMap, so names iterate in sorted order, and the cache
	 * counts as loaded with no server fetch.
	 */
	public FormCache(FormCache sharedCache, MigrationServer server) {
		connection = server;
		server.getOptionLabel(this);
		forms = new TreeMap<String,Form>();
		for(Map.Entry<String, Form> e: sharedCache.forms.entrySet()) {
			forms.put(e.getKey(),Form.copyWithServer(e.getValue(),connection));
		}
		loaded.setValue(true);
	}
	
	public MigrationServer getConnection() {
		return connection;
	}
	
	
	/**
	 * With reset, the order matters: disconnect first, then clear the map and the flag, so the
	 * connect call below opens a fresh session and the load step fetches from it.
	 */
	public void connect(ConnectParameters connectParameters,boolean reset) throws Exception {
		if (reset) {
			connection.disconnect();
			forms = null;
			
			loaded.setValue(false);
		}
		connect(connectParameters);
		// loadForms fetches only when forms is null, so an empty map from an earlier load is kept
		// as it is.
		if (forms == null || forms.isEmpty())
			loadForms(connection);
	}
	
	
	/**
	 * Returns a new list of the keys in the map's own iteration order; changing it does not touch
	 * the cache.
	 */
	public List<String> getFormNames() throws Exception {
		loadForms(connection);
		Iterator<String> i = forms.keySet().iterator();
		List<String> formNames = new ArrayList<String>(forms.keySet().size());
		while(i.hasNext()) formNames.add(i.next());
		return formNames;
	}

	

	
	public List<Form> getForms(String nameFilter,String typeFilter,String detailFilter,Set<String> excludeSet, Set<String> includeSet,Form.FormFilter filter) throws Exception {
		loadForms(connection);
		Iterator<Map.Entry<String,Form>> i = forms.entrySet().iterator();
		// The local list hides the field of the same name, so the field is reached through
		// this.forms.
		List<Form> forms = new ArrayList<Form>(this.forms.keySet().size());
		while(i.hasNext()) {
			Form f = i.next().getValue();
			if (matchesFilter(f,nameFilter,typeFilter,detailFilter,excludeSet,includeSet,filter)) {
				forms.add(f);
			}
		}
		return forms;
	}
	
	public List<String> getMatchingFormNames(String nameFilter,String typeFilter,String detailFilter,Set<String> excludeSet, Set<String> includeSet,Form.FormFilter filter) throws Exception {
		loadForms(connection);
		Iterator<Map.Entry<String,Form>> i = forms.entrySet().iterator();
		List<String> formNames = new ArrayList<String>(forms.keySet().size());
		while(i.hasNext()) {
			Form f = i.next().getValue();
			if (matchesFilter(f,nameFilter,typeFilter,detailFilter,excludeSet,includeSet,filter)) {
				formNames.add(f.getName());
			}
		}
		return formNames;
	}

	/**
	 * Holds a snapshot of the names matching when called; later changes to the cache do not show
	 * up in it.
	 */
	public ObservableList<String> observeFormNames(String nameFilter,String typeFilter,String detailFilter,Set<String> excludeSet,Set<String> includeSet, Form.FormFilter filter) throws Exception {
		loadForms(connection);
		ObservableList<String> formNames = FXCollections.observableArrayList();
		formNames.addAll(getMatchingFormNames(nameFilter,typeFilter,detailFilter,excludeSet,includeSet,filter));
		return formNames;
	}
	public ObservableList<String> observeAllFormNames() throws Exception {
		// All six filters null, so matchesFilter keeps every form.
		return observeFormNames(null,null,null,null,null,null);
	}
	
	public ObservableList<Form> observeForms(String nameFilter,String typeFilter,String detailFilter,Set<String> excludeSet,Set<String> includeSet, Form.FormFilter filter) throws Exception {
		loadForms(connection);
		ObservableList<Form> forms = FXCollections.observableArrayList();
		forms.addAll(getForms(nameFilter,typeFilter,detailFilter,excludeSet,includeSet,filter));
		return forms;
	}
	public ObservableList<FieldDef> observeFields(String formName, String nameFilter,String typeFilter,boolean mandatoryOnly,Set<String> excludeSet,Set<String> includeSet) throws Exception 
	{
		List<FieldDef> fieldList = getFields(formName, nameFilter,typeFilter,mandatoryOnly,excludeSet,includeSet);
		ObservableList<FieldDef> fieldNames = FXCollections.observableArrayList();
		fieldNames.addAll(fieldList);
		return fieldNames;
	}
	public ObservableList<ChoiceOption> observeValues(String formName, String fieldName, String nameFilter,Set<String> excludeSet,Set<String> includeSet) throws Exception 
	{
		List<ChoiceOption> valueList = getValues(formName, fieldName, nameFilter,excludeSet,includeSet);
		ObservableList<ChoiceOption> valueNames = FXCollections.observableArrayList();
		// getValues returns null when the field has no choice list; that case gives an empty list
		// here.
		if (valueList != null) valueNames.addAll(valueList);
		return valueNames;
	}
	public ObservableList<String> observeFieldNames(String formName, String nameFilter,String typeFilter,boolean mandatoryOnly,Set<String> excludeSet,Set<String> includeSet) throws Exception 
	{
		List<String> fieldList = getFieldNames(formName, nameFilter,typeFilter,mandatoryOnly,excludeSet,includeSet);
		ObservableList<String> fieldNames = FXCollections.observableArrayList();
		fieldNames.addAll(fieldList);
		return fieldNames;
	}
	public Form getForm(String formName) throws Exception {
		loadForms(connection);
		// The null check comes after the load, so even a null name fills the cache.
		if (formName == null) return null;
		return forms.get(formName);
	}
	/**
	 * An unknown name gets a new Form bound to this connection, stored in the cache so later
	 * getForm calls return the same object; type and detail are used only when a new form is made.
	 */
	public Form getOrCreateForm(String formName,String type,String detail) throws Exception{
		loadForms(connection);
		Form frm = forms.get(formName);
		if (frm == null) {
			frm = new Form(connection,formName,type,detail,true,true);
			forms.put(formName, frm);
		}
		return frm;
	}
	public Form findForm(String formName) throws Exception {
		return getForm(formName);
	}
	public FieldDef findField(String formName, String fieldName) throws Exception {
		return getField(formName, fieldName);
	}
	public FieldDef getField(String formName, String fieldName) throws Exception {
		loadForms(connection);
		Form f = forms.get(formName);
		// A missing form throws, naming the form and the connection string; a missing field on an
		// existing form is left to Form.getField.
		if (f == null) throw new Exception(String.format("The form %s does not exist on %s.",formName,connection.getConnectionString()));
		return f.getField(fieldName);
	}
	public List<String> getFieldNames(String formName, String nameFilter,String typeFilter,boolean mandatoryOnly,Set<String> excludeSet,Set<String> includeSet) throws Exception {
		loadForms(connection);
		Form f = forms.get(formName);
		if (f == null) throw new Exception(String.format("The form %s does not exist on %s.",formName,connection.getConnectionString()));
		return f.findFieldNames(nameFilter, mandatoryOnly, typeFilter, excludeSet, includeSet);
	}
	public List<FieldDef> getFields(String formName, String nameFilter,String typeFilter,boolean mandatoryOnly,Set<String> excludeSet,Set<String> includeSet) throws Exception {
		loadForms(connection);
		Form f = forms.get(formName);
		if (f == null) throw new Exception(String.format("The form %s does not exist on %s.",formName,connection.getConnectionString()));
		return f.findFields(nameFilter, mandatoryOnly, typeFilter, excludeSet, includeSet);
	}
	
	public List<FieldDef> getFieldList(String formName,List<String> includedFieldNames) throws Exception
	{
		return getFieldList(formName,includedFieldNames.toArray(new String[0]));
	}
	
	/**
	 * An unknown form gives an empty list instead of an exception; names the form does not resolve
	 * are skipped, and the rest keep the order of the input array.
	 */
	public List<FieldDef> getFieldList(String formName,String[] includedFieldNames) throws Exception
	{
		List<FieldDef> fieldList = new ArrayList<FieldDef>();
		loadForms(connection);
		Form f = forms.get(formName);
		if (f != null)
		{
			for(String s: includedFieldNames) 
			{
				FieldDef fld = f.getField(s);
				if (fld != null) fieldList.add(fld);
			}					
		}
		return fieldList;		
	}
	
	/**
	 * Keyed by the resolved field name, so two input names that resolve to the same name leave one
	 * entry, at the first one's position.
	 */
	public LinkedHashMap<String,FieldDef> getFieldMap(String formName,String[] includedFieldNames) throws Exception
	{
		LinkedHashMap<String,FieldDef> fieldMap = new LinkedHashMap<String,FieldDef>();
		loadForms(connection);
		Form f = forms.get(formName);
		if (f != null)
		{
			for(String s: includedFieldNames) 
			{
				FieldDef fld = f.getField(s);
				if (fld != null) fieldMap.put(fld.getName(),fld);
			}					
		}
		return fieldMap;		
	}
	
	public Iterator<FieldDef> fieldIterator(String formName) throws Exception {
		loadForms(connection);
		Form f = forms.get(formName);
		// Unlike getField, a missing form gives null here instead of an exception.
		if (f == null) return null;
 		return f.fieldIterator();
	}
	
	public List<String> getFieldNamesOf(String formName) throws Exception {
		loadForms(connection);
		Form f = forms.get(formName);
		if (f == null) return null;
 		else return f.getFieldNames();
	}
	public boolean hasForm(String formName) throws Exception {
		loadForms(connection);
		// A null name is false, not a lookup.
		return formName != null && forms.containsKey(formName);
	}
	public boolean hasField(String formName,String fieldName) throws Exception {
		loadForms(connection);
		Form frm = getForm(formName);
		return frm != null && frm.hasField(fieldName);
	}
	/**
	 * Filter order per choice: name filter first, then excludeSet, then includeSet. A choice with
	 * a null value is dropped whenever either set is given. Example: nameFilter "red" keeps a
	 * choice with value "R1" and label "Dark Red", since the label contains "RED" when
	 * upper-cased.
	 */
	public List<ChoiceOption> getValues(String formName,String fieldName,String nameFilter,Set<String> excludeSet,Set<String> includeSet) throws Exception {
		// getField throws when the form is missing, so a null result here can only come from the
		// form's own field lookup.
		FieldDef f = this.getField(formName,fieldName);
		if (f !=null && f.listObjects() != null) {
			List<ChoiceOption> valList = new ArrayList<ChoiceOption>();
			for(ChoiceOption v: f.listObjects()) {
				// skip choices that fail the name filter or the exclude/include sets
				if (nameFilter != null && ((v.getValue() == null || !v.getValue().toUpperCase().contains(nameFilter.toUpperCase()))
					&& (v.getDisplayLabel() == null || !v.getDisplayLabel().toUpperCase().contains(nameFilter.toUpperCase()))))
				{
					
				} else if (excludeSet != null && (v.getValue() == null || excludeSet.contains(v.getValue()))) {	
				} else if (includeSet != null && (v.getValue() == null || !includeSet.contains(v.getValue()))) { }
				else {
					valList.add(v);
				}
			}
			return valList;
		}
		return null;
	}
	
	public boolean containsLabelOrValue(String formName,String fieldName,String labelOrValue) throws Exception {
		FieldDef f = this.getField(formName,fieldName);
		if (f == null) throw new Exception(String.format("Field not Found [%s]",fieldName));
		return f.isValidChoice(labelOrValue);
	}
	
	public String getValueForLabel(String formName,String fieldName,String label) throws Exception {
		FieldDef f = this.getField(formName,fieldName);
		if (f== null) throw new Exception(String.format("Field not Found [%s]",fieldName));
		return f.getValueForLabel(label);
	}
	public String getLabelForValue(String formName,String fieldName,String value) throws Exception {
		FieldDef f = this.getField(formName,fieldName);
		if (f== null) throw new Exception(String.format("Field not Found [%s]",fieldName));
		return f.getLabelForValue(value);
	}
	
	// Fetches the form definitions from the server on first use.
	private Map<String,Form> loadForms(MigrationServer server) throws Exception {
		if (forms == null) 
		{
			forms = server.getForms();
			loaded.setValue(true);
		}
		return forms;
	}
	
	/**
	 * Every test must pass to keep a form. Name and detail are matched case-insensitively as
	 * substrings, the type as a whole string ignoring case. A form whose name, type or detail is
	 * null passes that test. Example: nameFilter "cust" keeps a form named "Customer", or one
	 * whose visible Label contains "CUST".
	 */
	private boolean matchesFilter(Form f,String nameFilter,String typeFilter,String detailFilter,Set<String> excludeSet, Set<String> includeSet,Form.FormFilter filter) {
		boolean include = true;
		if (filter != null) 
		{
			if (!filter.accept(f)) include = false;
		}
		
		if (include && nameFilter != null && f.getName() != null) {
			String uFilter = nameFilter.toUpperCase();
			String lbl = f.getVisibleAttribute("Label", true);
			
			if (!f.getName().toUpperCase().contains(uFilter)
				&& (lbl == null || !lbl.toUpperCase().contains(uFilter))) {
				include = false;
			}
		}
		
		if (include && typeFilter != null && f.getFormType() != null && !f.getFormType().equalsIgnoreCase(typeFilter)) 
		{
			include = false;
		}
		
		if (include && detailFilter != null && f.getDetail() != null) {
			String uFilter = detailFilter.toUpperCase();
			if (!f.getDetail().toUpperCase().contains(uFilter)) {
				include =false;
			}
		}
		// The exclude and include sets match the exact form name, with case as stored.
		if (include && excludeSet != null && excludeSet.contains(f.getName())) {
			include = false;
		}
		if (include && includeSet != null && !includeSet.contains(f.getName())) {
			include = false;
		}
		return include;
	}
	
	/**
	 * These two lists come straight from the connection and do not read the form cache.
	 */
	public ObservableList<String> observeConnectionNames() {
		return FXCollections.observableArrayList(connection.getFormNames());
	}
	public ObservableList<String> observeConnectionTypes() {
		return FXCollections.observableArrayList(connection.getTableNames());	
	}
	public  String getFieldValue(String formName,String fieldName) throws Exception {
		FieldDef f =  getField(formName,fieldName);
		if (f == null) return null;
		return f.getSchemaName();
	}
	public String resolve(String source) {
		return connection.resolveTokens(source);
	}
	public String translate(String source) {
		// Same as resolve: token replacement done by the connection.
		return resolve(source);
	}
	/**
	 * Errors from the field lookup are passed on; an unknown field falls back to the raw field
	 * name.
	 */
	public String getFieldDisplay(String form,String fieldName) throws Exception {
		FieldDef f = null;
		try {
			f = getField(form,fieldName);
		} catch(Exception ex) {
			throw ex;
		}
		if (f == null) return fieldName;
		return f.toString();
	}
	/**
	 * Unlike getFieldDisplay, any error is swallowed here, so an unknown form or a failed load
	 * shows the name as given.
	 */
	public String getFormDisplay(String formName) {
		Form f = null;
		try {
			f = getForm(formName);
		} catch(Exception ex) {
		}
		if (f == null) return formName;
		return f.toString();
	}
	
	public MigrationServer.QueryContext evaluate(String form,Map<String, VariableProperty> propertyMap,String script) throws Exception {
		 return connection.buildQualifier(form, propertyMap,script);
	}
	
	public Expression.DataType2 readFieldDetails(String form,String fieldName ) throws Exception {
		FieldDef fld = getField(form,fieldName);
		if (fld == null) throw new Exception(String.format("Field [%s] not found.",fieldName));
		return connection.getDataType(form,fld);
	}
	public Operand fillField(String formName, String fieldName,FieldValue value) throws Exception {
		return connection.evaluateField(formName, fieldName,value);
	}
	public boolean isCached() {
		return forms != null;
	}
	
	/**
	 * Asks the connection for the form's id field; getDisplayField below asks its getKeyField
	 * instead.
	 */
	public FieldDef getKeyField(String form) throws Exception {
		Form frm = this.getForm(form);
		if (frm != null) return connection.getIdField(frm);
		return null;
	}
	public String getKeyName(String form) throws Exception {
		FieldDef fld = getKeyField(form);
		if (fld != null) return fld.getName();
		return null;
	}
	public FieldDef getDisplayField(String form) throws Exception {
		Form frm = this.getForm(form);
		if (frm != null) return connection.getKeyField(frm);
		return null;
	}
	public String getDisplayName(String form) throws Exception {
		Form frm = this.getForm(form);
		if (frm != null) {
			FieldDef f = connection.getKeyField(frm);
			if (f != null)
				return f.getName();
		}
		return null;
	}
	public Set<String> getFormKeys(String formName) throws Exception {
		return connection.getFormFieldNames(formName);
	}
	
	/**
	 * Removes through the iterator so the list can change while it is walked; the break stops once
	 * a field matches one excluded entry, as judged by the connection's isSameField.
	 */
	public List<FieldDef> getFieldsExcluding(String form,List<FieldDef> excludedFields ) throws Exception {
		List<FieldDef> l = this.getFields(form, null,null, false,null,null);
		Iterator<FieldDef> iFld = l.iterator();
		while(iFld.hasNext()) {
			FieldDef f = iFld.next();
			for(FieldDef fldExcluded: excludedFields) {
				if (connection.isSameField(f, fldExcluded)) {
					iFld.remove();
					break;
				} 
			}
		}
		return l;
	}
	/**
	 * Returns the live cache map, or null before the first load; changes made through it change
	 * the cache.
	 */
	public Map<String, Form> getFormMap() {
		return forms;
	}

	
}
