/*
 * Builds the names of per-form import set web services, makes sure those services exist on the
 * server, and produces the transform map scripts they run. The public resolve methods all go
 * through resolveWebServiceOrCreate. That method either synchronises the service on the server and
 * registers its name in server.cache (ensureWebService), or only checks the cache for the name
 * that buildWebServiceName derives (requireWebService). A form that ServiceNowMigrator knows as
 * virtual uses a fixed script resource from the lookup map. Other scripted forms get a script
 * generated from their fields, with one setter line per field placed into a template. The lookup
 * map and the template are static, filled on first use and reused after that.
 */
package migration;

import app.form.FieldDef;
import app.form.Form;
import app.util.FileUtils;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ImportSetScripts {
    
    /**
     * Stays null until the first call to getVirtualFormScripts, which fills it, so other code
     * should read it through that getter.
     */
    public static Map<String,String> virtualFormScripts = null; 
    
    /**
     * Appended after the scope prefix and an underscore by buildDummyWebServiceName.
     */
    public static String dummyImportSetTarget = "dummy_import_set_target";
    /**
     * The script resource names below are read with FileUtils.readScriptResource; six of them are
     * values in the virtual form map.
     */
    public static String journalEntryScript = "JournalEntryMigratorScript.js";
    public static String variableValueScript = "VariableValueMigratorScript.js";    
    public static String wfActVariableValueScript = "WFActVariableValueMigratorScript.js";    
    public static String ogDisplayScript = "OGDisplayProcessingScript.js";
    public static String pdtWorkflowScript = "PDTWFProcessingScript.js";
    /**
     * The template must contain the marker "//##REPLACE WITH FIELD MAPPINGS##", which
     * buildScriptedFieldMappings replaces with the generated setter lines.
     */
    public static String transformMapTemplate = "TransformMapTemplateScript.js";
    public static String hrmRelationshipsScript = "HRMG2STemplateRelationships.js";
           
    
    /**
     * Holds the template text after the first successful read; if the read throws it stays null,
     * and the next call tries again.
     */
    private static String cachedTransformMapTemplate = null;
    
    
    /**
     * Each format takes the target field name, then the source field name, then the target name
     * again as the third argument. Each line is indented with four tabs and ends with a newline.
     */
    private final static String setValueFormat           = "\t\t\t\tsetValue(target.getElement('%s'),source.getElement('%s'),'%s');\n";
    private final static String setChoiceValueFormat     = "\t\t\t\tsetChoiceValue(target.getElement('%s'),source.getElement('%s'),'%s');\n";
    private final static String setDateTimeValueFormat   = "\t\t\t\tsetDateTimeValue(target.getElement('%s'),source.getElement('%s'),'%s');\n";
    private final static String setReferenceValueFormat  = "\t\t\t\tsetReferenceValue(target.getElement('%s'),source.getElement('%s'),'%s');\n";
    
    /** 
     * Creates a name for the Web Service based on the table/form name, shortened to at most 40 characters
    */     
    public static String buildWebServiceName(String formName, boolean includeBusinessRules,boolean isScripted,String importSetScope) throws Exception {
        // The prefix comes from the scope and is used twice: it is stripped from the form name and
        // then added back as the leading part.
        String prefix = ServiceNowMigrator.getPrefixForApp(importSetScope);
        
        // Every "prefix_" in the form name is removed first, so a name that already carries the
        // prefix is not prefixed twice. The suffix depends on the flags, and isScripted wins: "_s"
        // for a scripted service, nothing when business rules run, and "_n" when they do not. For
        // example, prefix "x_app" and form "x_app_task" with isScripted false and rules off give
        // "x_app_task_n".
        String name = prefix + "_" + formName.replace(prefix + "_", "")+(isScripted ? "_s" : includeBusinessRules ? "" : "_n");
        
        // Names longer than 40 keep their first 30 characters, then "__", then their last 8, so
        // they come out at exactly 40. A 45-character name keeps characters 1 to 30 and 38 to 45,
        // so the suffix survives. requireWebService uses this same method, so any change alters
        // which cache entries it finds.
        if (name.length() > 40) {
            name = name.substring(0, 30) + "__"+name.substring(name.length()-8, name.length());
        }
        
        return name;
    }  
    
    /** 
     * Creates the name of the dummy import set target Web Service for the scope
    */     
    public static String buildDummyWebServiceName(ServiceNowMigrator server,String importSetScope) throws Exception {
        String prefix = ServiceNowMigrator.getPrefixForApp(importSetScope);
        
        // Only the prefix depends on the scope; the server argument plays no part in the name.
        String name = prefix + "_" + dummyImportSetTarget;
                
        return name;
    } 
    
    /**
     * Resolves the web service using include business rules
    */
    public static String resolveWebService(ServiceNowMigrator server,Form form,boolean allowImportSetWSCreation,String importSetApplication) throws Exception {        
        // Runs with business rules and not scripted, so the derived name has no suffix.
        return resolveWebServiceOrCreate(server,form,true,false,allowImportSetWSCreation,importSetApplication);
    } 
    
    /**
     * Resolves the web service not including business logic
    */
    public static String resolveWebServiceWithoutRules(ServiceNowMigrator server,Form form,boolean allowImportSetWSCreation,String importSetApplication) throws Exception {        
        // Runs without business rules and not scripted, so the derived name ends in "_n".
        return resolveWebServiceOrCreate(server,form,false,false,allowImportSetWSCreation,importSetApplication);
    }   
    
    
    /**
     * Resolves the scripted variant. isScripted is true, so the derived name ends in "_s" whatever
     * the business-rules flag is.
     */
    public static String resolveScriptedWebService(ServiceNowMigrator server,Form form,boolean allowImportSetWSCreation,String importSetApplication) throws Exception {        
        return resolveWebServiceOrCreate(server,form,true,true,allowImportSetWSCreation,importSetApplication);
    }   
    
    /**
     * When creation is allowed, every call synchronises the service on the server. Otherwise the
     * call only looks the name up in the local cache. A failed lookup is rethrown with guidance
     * for the user, and the original exception is kept as the cause.
     */
    private static String resolveWebServiceOrCreate(ServiceNowMigrator server,Form form,boolean includeBusinessRules,boolean isScripted,boolean allowImportSetWSCreation,String importSetApplication) throws Exception {                   
        if (allowImportSetWSCreation) {            
            return ensureWebService(server,form,includeBusinessRules,isScripted,importSetApplication);
        } else {
            try {
                return requireWebService(server,form.getName(),includeBusinessRules,isScripted,importSetApplication);      
            } catch (Exception ex) {
                throw new Exception(String.format("Unable to Retrieve the Import Set Web Service and not allowed to create it. Either create/import this object into your Service Now Application or check 'Allow Import Set  Web Service Synchronisation' in the advanced execution settings.\n[%s]",ex.getMessage()), ex);
            }                                 
        }
    }        
    
    
    
    /**
     * Synchronises the import set web service for the specified form and adds it to the cache if missing
     */
    public static String ensureWebService(ServiceNowMigrator server,Form form,boolean includeBusinessRules,boolean isScripted,String scope) throws Exception {
        // Stays null for a form that is neither virtual nor scripted, and it is passed to
        // synchronisation that way.
        String script = null;
        
        boolean isVirtual = false;
        
        // Virtual forms always take their fixed resource script, even when isScripted is false. A
        // name that isKnownForm accepts but the map lacks makes loadVirtualFormScript throw.
        if (ServiceNowMigrator.isKnownForm(form.getName())) {
            script = loadVirtualFormScript(form.getName());    
            isVirtual = true;
        } else {
            if (isScripted) {
                script = buildScriptedFieldMappings(server,form);  
            }             
        }
            
           
        // The name the server returns is what the cache entry is keyed on, and it is also what
        // this method returns.
        String importSetWS = server.synchroniseWebService(isVirtual,server.getMigrationMethodNames(false), form, includeBusinessRules,isScripted,scope,script);
                
        // and add the object to the cache
        Form frm = server.cache.findForm(importSetWS);
        // A placeholder form of type "Extends: Import Set Row" is registered only when the name is
        // absent. A later findForm on the same name then succeeds without another call to the
        // server.
        if (frm == null) {
            server.cache.getOrCreateForm(importSetWS,(String)null,"Extends: Import Set Row");
        } 
        
        return importSetWS;
    }    
    
  
    /**
     * Resolve the name of the import set web service, failing if it is not in the cache
     */
    public static String requireWebService(ServiceNowMigrator server,String formName,boolean includeBusinessRules,boolean isScripted,String importSetScope) throws Exception {
        // The name is derived with the same rules used to create the service, so the flags must
        // match the ones used at creation.
        String wsName = buildWebServiceName(formName,includeBusinessRules,isScripted,importSetScope);
                 
        // return the web service name if it has been created before
        Form frm = server.cache.findForm(wsName);
        if (frm == null) {
            throw new Exception(String.format("The Import Set Web Service %s required for migration of data to the target table %s does not exist",wsName, formName));
        }

        return wsName;
    }
    
    
    
    public static String getScopeName(ServiceNowMigrator server,String applicationPrefix) throws Exception {
        // Delegates to the server without any local caching.
        return server.getScopePrefix(applicationPrefix);
    }      
    
    /**
     * Load the JavaScript for the specified virtual form
     */
    public static String loadVirtualFormScript(String formName) throws Exception {
        // Keys are virtual form names and values are script resource names. A name that is not in
        // the map throws instead of returning null.
        String scriptName = getVirtualFormScripts().get(formName);
        
        if (scriptName == null) {
            throw new Exception(String.format("No script found for virtual form %s",formName));
        }
        
        return FileUtils.readScriptResource(scriptName); 
    }    
    
    
    public static Map<String,String> getVirtualFormScripts() {
        // The map is built once, on first access, and the same instance is returned afterwards.
        if (virtualFormScripts == null) {
            virtualFormScripts = new HashMap<>();
            
            virtualFormScripts.put("vf_journal_entry_migrator", journalEntryScript);  
            virtualFormScripts.put("vf_variable_value_migrator", variableValueScript);  
            virtualFormScripts.put("vf_wf_act_variable_value_migrator", wfActVariableValueScript);  
            virtualFormScripts.put("vf_r2s_og_display_processing", ogDisplayScript);
            virtualFormScripts.put("vf_r2s_wf_transform_processing", pdtWorkflowScript);
            virtualFormScripts.put("vf_hrm_g2s_template_rel_processing", hrmRelationshipsScript);
        }    
        
        return virtualFormScripts;
    }
    
    
    
    
    /**
     * The template is read once and then served from cachedTransformMapTemplate for the rest of
     * the process.
     */
    public static String getTransformMapTemplate() throws Exception {
        if (cachedTransformMapTemplate == null) {
            cachedTransformMapTemplate = FileUtils.readScriptResource(transformMapTemplate);
        }
        
        return cachedTransformMapTemplate;
    }
    
    
   
    
    /**
     * Walks the fields in the order the form returns them and appends one setter line per mapped
     * field. The lines replace the marker in the transform map template, and the finished script
     * is returned.
     */
    public static String buildScriptedFieldMappings(ServiceNowMigrator server,Form form) throws Exception {
        Collection<FieldDef> fields = form.getFields();
        
        // Capacity assumes roughly 100 characters per field; it only affects how often the buffer
        // grows.
        StringBuilder scriptedFieldMappingBuilder = new StringBuilder(fields.size()*100); // reserve space
       
        for(FieldDef fld : fields) {
            switch (fld.getName()) {
                // Audit, import-bookkeeping and sys_id fields get no mapping line, so these values
                // are never copied from the import row.
                case "sys_created_on" :
                case "sys_created_by" :
                case "sys_updated_on" :
                case "sys_updated_by" :
                case "sys_mod_count"  :
                case "sys_import_set" :
                case "sys_import_row" :
                case "sys_import_state" :
                case "sys_id" :
                    
                    continue;   // ignore
                
                // In these five cases the source and target arguments are swapped on purpose. The
                // import row column target_class_name is written into the target's sys_class_name;
                // the same pattern holds for scope and the three domain fields.
                case "sys_class_name" :
                    scriptedFieldMappingBuilder.append(setValueLine("target_class_name", "sys_class_name")); 
                    
                    continue;                      
                case "sys_scope" :
                    scriptedFieldMappingBuilder.append(setValueLine("target_scope", "sys_scope")); 
                    continue;                                   
                case "sys_domain" :
                    scriptedFieldMappingBuilder.append(setValueLine("target_domain", "sys_domain")); 
                    continue;                                 
                case "sys_domain_path" :
                    scriptedFieldMappingBuilder.append(setValueLine("target_domain_path", "sys_domain_path")); 
                    continue;                                   
                case "sys_domain_code" :
                    scriptedFieldMappingBuilder.append(setValueLine("target_domain_code", "sys_domain_code")); 
                    continue;
                
                default :
                {                    
                    String sourceFieldName = fld.getName();
                    // Source column names longer than 30 become the first 14 characters, an
                    // underscore and the last 14, which is 29 characters. A 40-character name
                    // keeps characters 1 to 14 and 27 to 40. Only the source side is shortened;
                    // the target element keeps the full field name.
                    if (sourceFieldName.length() > 30) {
                        sourceFieldName = sourceFieldName.substring(0, 14) + "_" + sourceFieldName.substring(sourceFieldName.length()-14);
                    }
                    
                    String targetFieldName = fld.getName();
                
                    

                    // The field position decides the setter: positions 4 and 8 use
                    // setDateTimeValue, position 9 uses setReferenceValue, and every other
                    // position falls to the editable check.
                    switch (fld.getPosition()) {
                        // date and time fields
                        case 4 :
                        case 8 :                        
                        {         
                            scriptedFieldMappingBuilder.append(setDateTimeValueLine(sourceFieldName, targetFieldName)); 
                        } continue;  
                        
                        // reference fields
                        case 9 :
                        {                      
                            scriptedFieldMappingBuilder.append(setReferenceValueLine(sourceFieldName, targetFieldName)); 
                        } continue;
                            
                        default: 
                        {                
                            // Editable fields get setChoiceValue and all other fields get plain
                            // setValue.
                            if (fld.isEditable()) {
                                scriptedFieldMappingBuilder.append(setChoiceValueLine(sourceFieldName, targetFieldName)); 
                            } else {
                                scriptedFieldMappingBuilder.append(setValueLine(sourceFieldName, targetFieldName)); 
                            }
                        } continue;  
                        
                    } 
                } 
                
                
            }                       
        }
        
        String template = getTransformMapTemplate();
        
        // String.replace accepts the StringBuilder as a CharSequence and replaces every occurrence
        // of the marker. If the template lacks the marker, it comes back unchanged with no
        // mappings.
        return template.replace("//##REPLACE WITH FIELD MAPPINGS##", scriptedFieldMappingBuilder);
    }
    
    
    private static String setValueLine(String sourceFieldName,String targetFieldName) {
        // Arguments are reordered into the format's order: target, source, target.
        return String.format(setValueFormat,targetFieldName,sourceFieldName,targetFieldName);
    }
    
    private static String setChoiceValueLine(String sourceFieldName,String targetFieldName) {
        return String.format(setChoiceValueFormat,targetFieldName,sourceFieldName,targetFieldName);
    }
    
    private static String setDateTimeValueLine(String sourceFieldName,String targetFieldName) {
        return String.format(setDateTimeValueFormat,targetFieldName,sourceFieldName,targetFieldName);
    }
    
    private static String setReferenceValueLine(String sourceFieldName,String targetFieldName) {
        return String.format(setReferenceValueFormat,targetFieldName,sourceFieldName,targetFieldName);
    }    
}
