/*
 * Checks for, creates, activates and removes scripted web service records, together with their
 * input and output parameter records, on a server. Each service is described by a group of
 * constants: a name, a version, a description, a function name, input names and output names.
 * buildWebServiceName joins the version into the record name, so a service with a new version has
 * a different name from the old record and gets created. Each public ensure method reads the
 * service's script resource, builds its name and calls one of the ensure methods. Those look up
 * the status by name, delete an inactive record, then create and activate a new one. Services that
 * already exist and are active are reused as they are.
 */
package migration;

import app.form.FieldDef;
import app.util.FileUtils;
import diagnostics.Logger;
import records.Record;
import records.RecordSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

public class WebServiceInstaller {
    /**
     * Return codes of checkWebServiceStatus: active record, record present but not active, and no
     * record with that name.
     */
    public static final int RESULT_ACTIVE   =  1;
    public static final int RESULT_INACTIVE =  0;
    public static final int RESULT_MISSING  = -1;
    
    public static final String TABLE_WEB_SERVICE        = "sys_web_service";
    public static final String TABLE_WEB_SERVICE_INPUT  = "sys_web_service_input";
    public static final String TABLE_WEB_SERVICE_OUTPUT = "sys_web_service_output";
    
    public static final String FIELD_SYS_ID           = "sys_id";
    public static final String FIELD_NAME             = "name";
    public static final String FIELD_ACTIVE           = "active";
    public static final String FIELD_FUNCTION_NAME    = "function_name";
    public static final String FIELD_SHORT_DESCRIPTION= "short_description";    
    public static final String FIELD_SCRIPT           = "script";    
    public static final String PARAM_NAME             = "name";  
    public static final String FIELD_ORDER            = "order";  
    public static final String FIELD_WEB_SERVICE      = "web_service";  
    
    
    /**
     * Field names of a web service record and of a parameter record. ACTIVE_FIELDS is used by
     * activateScriptedWebService for both the metadata lookup and the update record.
     */
    public static final String[] WS_FIELDS = {FIELD_NAME,FIELD_ACTIVE,FIELD_FUNCTION_NAME,FIELD_SHORT_DESCRIPTION,FIELD_SCRIPT};
    public static final String[] PARAM_FIELDS = {PARAM_NAME,FIELD_ORDER,FIELD_WEB_SERVICE};
    public static final String[] ACTIVE_FIELDS = {FIELD_ACTIVE};
    
    /**
     * Every input and output parameter is created with this same order value.
     */
    public static final String DEFAULT_ORDER = "100";
    
    /**
     * For example, the name built from this group with no scope prefix is
     * "ITSMB:GetAttachment_3.5".
     */
    public static final String GET_ATTACHMENT_WS = "ITSMB:GetAttachment";
    public static final String GET_ATTACHMENT_VERSION = "3.5";
    public static final String GET_ATTACHMENT_DESCRIPTION = "Used by Precision Bridge to retrieve attachment data for migration";
    public static final String GET_ATTACHMENT_FUNCTION = "execute";
    public static final String[] GET_ATTACHMENT_INPUTS = {"start_index","max_count","query"};
    /**
     * Empty output list, so createScriptedWebService creates no output parameter records for this
     * service.
     */
    public static final String[] GET_ATTACHMENT_OUTPUTS = {};
    
    public static final String SYNC_IMPORT_SET_WS = "ITSMB:sync_import_set_ws";
    public static final String SYNC_IMPORT_SET_WS_VERSION = "4.1.16";
    public static final String SYNC_IMPORT_SET_WS_DESCRIPTION = "Used by Precision Bridge to create or synchronise an import set web service and transform map for a given target form";
    public static final String SYNC_IMPORT_SET_WS_FUNCTION = "execute";
    /**
     * Parameter names created as input records, one record per entry, in array order.
     */
    public static final String[] SYNC_IMPORT_SET_WS_INPUTS = {"table_name","import_ws_name","scope","run_business_rules"};
    public static final String[] SYNC_IMPORT_SET_WS_OUTPUTS = {"status","status_msg","log_messages","import_ws_id"};
    public static final String CREATE_IMPORT_SET_SCRIPT = "CreateImportWebServiceScript.js";
    
    
    public static final String MIGRATE_ATTACHMENTS_WS = "migrate_attachments";
    public static final String MIGRATE_ATTACHMENTS_VERSION = "3.7";
    public static final String MIGRATE_ATTACHMENTS_SCRIPT = "MigrateAttachmentsScript.js";
    public static final String MIGRATE_ATTACHMENTS_DESCRIPTION = "Used by Precision Bridge to migrate attachments and images between records on Service Now instances. REST API is used to obtain data from remote servers";
    public static final String MIGRATE_ATTACHMENTS_FUNCTION = "execute";
    /**
     * This service is created in the target scope given by the caller and is named with that
     * scope's prefix, unlike the global services.
     */
    public static final String[] MIGRATE_ATTACHMENTS_INPUTS = {"target_table","target_id","source_table","source_id","target_image_list","source_image_list","migrate_attachments","maxAttachSize","sourceURL","authorization"};
    public static final String[] MIGRATE_ATTACHMENTS_OUTPUTS = {"status","error_msg","update_count","create_count","skip_count","log_messages","processed_target_list","oversize_attachment_warnings","oversize_attachment_files"};
    public static final String SERVER_META_DATA_WS = "ITSMB:getServerMetaData";
    public static final String SERVER_META_DATA_VERSION = "4.0";
    public static final String SERVER_META_DATA_SCRIPT = "getServerMetaData.js";
    public static final String SERVER_META_DATA_DESCRIPTION = "Used by Precision Bridge to obtain meta data for initialisation such as form properties, application names, server, user and user session properties";
    public static final String SERVER_META_DATA_FUNCTION = "execute";
    public static final String[] SERVER_META_DATA_INPUTS = {"userName","getObjectCacheData","getServerSessionData"};
    /**
     * Empty output list; ensureServerMetaDataWebService creates only the main record and the input
     * records.
     */
    public static final String[] SERVER_META_DATA_OUTPUTS = {};

    
    
    
    
    public static final String GET_ATTACHMENT_SCRIPT = "GetAttachmentData.js";
    public static final String GET_DISPLAY_VALUE_SCRIPT = "GetDisplayValue.js";
    public static final String GET_SYS_ID_SCRIPT        = "GetSysIDFromDisplayValue.js";
    
    
    public static final String GET_DISPLAY_VALUE_WS = "ITSMB:GetDisplayValue";
    public static final String GET_SYS_ID_WS        = "ITSMB:GetSysIDFromDisplayValue";
    
    public static final String GET_DISPLAY_VALUE_VERSION = "3.9.15";
    public static final String GET_SYS_ID_VERSION        = "4.0.11";
    
    public static final String GET_DISPLAY_VALUE_DESCRIPTION = "Used by Precision Bridge to retrieve the display value for a sys id reference";
    public static final String GET_SYS_ID_DESCRIPTION        = "Used by Precision Bridge to retrieve the sys_id for a display value";
    
    public static final String GET_DISPLAY_VALUE_FUNCTION = "execute";
    public static final String GET_SYS_ID_FUNCTION        = "execute";
    
    public static final String[] GET_DISPLAY_VALUE_INPUTS = {"table_set","sys_id_set","record_id_set"};
    public static final String[] GET_DISPLAY_VALUE_OUTPUTS = {"record_id","status","error_msg","display_value"};
    
    public static final String[] GET_SYS_ID_INPUTS  = {"table_set","display_field_set","display_value_set","record_id_set"};
    public static final String[] GET_SYS_ID_OUTPUTS = {"record_id","status","error_msg","sys_id"};
    
       
    
    /**
     * Looks up the web service record by exact name and reports whether it is missing, inactive or
     * active. Only the first returned entry is examined.
     */
    public static int checkWebServiceStatus(ServiceNowMigrator server,String wsName,String sysID[]) throws Exception {
        String qual = String.format("name=%s",wsName);
        
        FieldDef active = new FieldDef(FIELD_ACTIVE, FIELD_ACTIVE, "String", false);
        FieldDef sys_id = new FieldDef(FIELD_SYS_ID, FIELD_SYS_ID, "String", false);
        // A LinkedHashMap keeps the requested fields in insertion order: active, then sys_id.
        LinkedHashMap<String, FieldDef> retrieveFields = new LinkedHashMap<>();
        retrieveFields.put(FIELD_ACTIVE, active);
        retrieveFields.put(FIELD_SYS_ID, sys_id);
        
        RecordSet entries = server.retrieveFields(TABLE_WEB_SERVICE,qual,0,1,retrieveFields);
        
        if (entries.size() == 0) return RESULT_MISSING;
        
        // sysID is an optional out-parameter, and only index 0 is written. It is filled for
        // inactive records too, so callers can delete them by sys_id.
        if (sysID != null && sysID.length > 0) {
            sysID[0] = entries.firstEntry().getValue(FIELD_SYS_ID).toString();
        }
        
        
        // Only the exact string "1" counts as active; any other value gives RESULT_INACTIVE.
        if (entries.firstEntry().getValue(FIELD_ACTIVE).toString().equals("1")) return RESULT_ACTIVE;    
        
        return RESULT_INACTIVE;
    }    
    
    /**
     * Only checks and never creates. The name must be built exactly as
     * ensureMigrateAttachmentsWebService builds it, with the target scope's prefix and the
     * version.
     */
    public static void requireMigrateAttachmentsWebService(ServiceNowMigrator server,String targetScope) throws Exception {        
        String prefix = getScopeName(server,targetScope);
        String wsName = buildWebServiceName(prefix,MIGRATE_ATTACHMENTS_WS,MIGRATE_ATTACHMENTS_VERSION);
        
        if (checkWebServiceStatus(server,wsName,null) != RESULT_ACTIVE) {
            throw new Exception(String.format("The required web service '%s' on server %s does not exist, or is inactive",wsName,server.getConnectionString()));
        }
    }   
    
    /**
     * Inserts the web service record first, because its returned sys_id is written into the
     * web_service field of every parameter record. Then it inserts one input record per input name
     * and one output record per output name. Records inserted before an exception are not removed
     * here. An empty input or output array creates no records of that kind.
     */
    public static String createScriptedWebService(ServiceNowMigrator server, String name,String description,String functionName, String script,String[] inputValues,String[] outputValues,boolean isTargetServer) throws Exception {
        List<FieldDef> wsFieldList = new ArrayList<>();
        
        // The second argument of each FieldDef is its position, in the same order as the record's
        // field list.
        wsFieldList.add(new FieldDef(FIELD_NAME,              "0","string", true));
        wsFieldList.add(new FieldDef(FIELD_ACTIVE,            "1","boolean", true));
        wsFieldList.add(new FieldDef(FIELD_FUNCTION_NAME,     "2","string", true));
        wsFieldList.add(new FieldDef(FIELD_SHORT_DESCRIPTION, "3","string", true));            
        wsFieldList.add(new FieldDef(FIELD_SCRIPT,            "4","string", true));            
        
        List<FieldDef> paramFieldList = new ArrayList<>();
        
        
        paramFieldList.add(new FieldDef(PARAM_NAME,  "0","string", true));
        paramFieldList.add(new FieldDef(FIELD_ORDER, "1","integer", true));            
        paramFieldList.add(new FieldDef(FIELD_WEB_SERVICE,  "2","string", true));          
        
        
        List<String> wsFieldNames = wsFieldList.stream().map(t -> t.getName()).collect(Collectors.toList());         
        List<String> paramFieldNames = paramFieldList.stream().map(t -> t.getName()).collect(Collectors.toList());                 
        
        Record entry = new Record(wsFieldNames);
        
        entry.putValue(FIELD_NAME              ,name          ,1);
        // The record is already stored with active "1", yet every ensure method except
        // ensureServerMetaDataWebService still calls activateScriptedWebService afterwards.
        entry.putValue(FIELD_ACTIVE            ,"1"           ,3);  
        entry.putValue(FIELD_FUNCTION_NAME     ,functionName  ,1);
        entry.putValue(FIELD_SHORT_DESCRIPTION ,description   ,1);
        entry.putValue(FIELD_SCRIPT            ,script        ,1);
        
        // The returned sys_id is both the link used by the parameter records and the return value
        // of this method.
        String webServiceSysID = server.createEntry(TABLE_WEB_SERVICE,entry, wsFieldList);
        
        server.getLog().write(String.format("[%s Server] Scripted Web Service %s added",isTargetServer? "Target" : "Source",name), Logger.LogLevel.INFO);
        
        for(String iv : inputValues) {
            entry = new Record(paramFieldNames);
        
            entry.putValue(PARAM_NAME     ,iv              ,1);
            entry.putValue(FIELD_ORDER    ,DEFAULT_ORDER   ,2);  
            entry.putValue(FIELD_WEB_SERVICE ,webServiceSysID,9);
                               
            server.createEntry(TABLE_WEB_SERVICE_INPUT,entry, paramFieldList);
            
            if (server.getLog().isDetailEnabled()) {
                server.getLog().write(String.format("[%s Server] Scripted Web Service Input Parameter %s added to %s",isTargetServer? "Target" : "Source",iv,name), Logger.LogLevel.DETAIL);
            }
        }  
        
        for(String iv : outputValues) {
            entry = new Record(paramFieldNames);
        
            entry.putValue(PARAM_NAME     ,iv              ,1);
            entry.putValue(FIELD_ORDER    ,DEFAULT_ORDER   ,2);  
            entry.putValue(FIELD_WEB_SERVICE ,webServiceSysID,2);
                               
            server.createEntry(TABLE_WEB_SERVICE_OUTPUT,entry, paramFieldList);
            
            if (server.getLog().isDetailEnabled()) {
                server.getLog().write(String.format("[%s Server] Scripted Web Service Output Parameter %s added to %s",isTargetServer? "Target" : "Source",iv,name), Logger.LogLevel.DETAIL);
            }
        }        
        
        return webServiceSysID;
    }
    
    /**
     * Does not check allowUpdates and does not touch scopes. An active record with a non-empty
     * sys_id is reused as it is. An inactive record is deleted and recreated, and a missing one is
     * created.
     */
    public static String ensureScriptedWebService(ServiceNowMigrator server, String name,String description,String functionName, String script,String[] inputValues,String[] outputValues,boolean isTargetServer) throws Exception {
        String[] sysIDArray = {null};
        
        int wsStatus = checkWebServiceStatus(server,name,sysIDArray);
        
        // An active record whose sys_id came back null or empty skips the reuse branch and also
        // the removal branch, because the status is not RESULT_INACTIVE. It goes straight to
        // creation.
        if (wsStatus == RESULT_ACTIVE && !(sysIDArray[0] == null || sysIDArray[0].isEmpty())) {
            return sysIDArray[0];
        }
        
        if (wsStatus == RESULT_INACTIVE) {
            removeScriptedWebService(server,name,sysIDArray[0],isTargetServer);
        }
        
        String sysID = createScriptedWebService(server,name,description,functionName,script,inputValues,outputValues,isTargetServer);
        
        activateScriptedWebService(server,sysID,isTargetServer);
        
        return sysID;
    }
    
 
    /**
     * Behaves like ensureScriptedWebService, but refuses to create unless allowUpdates is set. It
     * also logs the switch to targetScope before any change and the revert to currentScope
     * afterwards.
     */
    public static String ensureScriptedWebServiceInScope(ServiceNowMigrator server, String name,String description,String functionName, String script,String[] inputValues,String[] outputValues,boolean isTargetServer,String currentScope,String targetScope,boolean allowUpdates) throws Exception {
        String[] sysIDArray = {null};
        
        int wsStatus = checkWebServiceStatus(server,name,sysIDArray);
        
        if (wsStatus == RESULT_ACTIVE && !(sysIDArray[0] == null || sysIDArray[0].isEmpty())) {
            return sysIDArray[0];
        }
        
        // The finally block runs on success and on every exception, including the one raised when
        // updates are not allowed.
        try {
            if (!allowUpdates) {
                throw new Exception(String.format("The Scripted Web Service %s does not exist or is inactive. [%s]",name,isTargetServer ? "Target Server" : "Source Server"));
            }
            
            // The log message and the 100 ms pause happen only when isApplicationActive returns
            // true for targetScope. An interrupt during the sleep propagates as an exception.
            if (server.isApplicationActive(targetScope)) {
                server.getLog().write(String.format("%s: Application Scope set to '%s'",server.getConnectionString(),targetScope), Logger.LogLevel.INFO);

                Thread.sleep(100);  
            }
            
            if (wsStatus == RESULT_INACTIVE) {
                removeScriptedWebService(server,name,sysIDArray[0],isTargetServer);
            }

            String sysID = createScriptedWebService(server,name,description,functionName,script,inputValues,outputValues,isTargetServer);

            activateScriptedWebService(server,sysID,isTargetServer);

            return sysID;              
        } finally {
            // The scope check and log run whether creation succeeded or failed. An exception
            // thrown here replaces any exception from the try block.
            if (server.isApplicationActive(currentScope)) {
                server.getLog().write(Logger.LogLevel.INFO, "%s: Application Scope  reverted to to '%s'", server.getConnectionString(),currentScope);
                Thread.sleep(100);  
            }           
        }
    }
    
    
    /**
     * Same decision sequence as ensureScriptedWebService, guarded by allowUpdates, with no scope
     * handling. An active record is returned even when updates are not allowed.
     */
    public static String ensureWebServiceUpdatable(ServiceNowMigrator server, String name,String description,String functionName, String script,String[] inputValues,String[] outputValues,boolean isTargetServer,boolean allowUpdates) throws Exception {
        String[] sysIDArray = {null};
        
        int wsStatus = checkWebServiceStatus(server,name,sysIDArray);
        
        if (wsStatus == RESULT_ACTIVE && !(sysIDArray[0] == null || sysIDArray[0].isEmpty())) {
            return sysIDArray[0];
        }
        
       
        if (!allowUpdates) {
            throw new Exception(String.format("The Scripted Web Service %s does not exist or is inactive. [%s]",name,isTargetServer ? "Target Server" : "Source Server"));
        }
            
        if (wsStatus == RESULT_INACTIVE) {
            removeScriptedWebService(server,name,sysIDArray[0],isTargetServer);
        }
            
        String sysID = createScriptedWebService(server,name,description,functionName,script,inputValues,outputValues,isTargetServer);
            
        activateScriptedWebService(server,sysID,isTargetServer);
                    
        return sysID;             
    }    

    
    
    /**
     * Builds a record that carries only the active field and sets its entry id to sysid, so
     * saveEntry writes to that existing record. Returns true when saveEntry returns a non-null
     * result.
     */
    public static boolean activateScriptedWebService(ServiceNowMigrator server,String sysid,boolean isTargetServer) throws Exception {
        List<FieldDef> fields = server.getMetadata().getFieldsFor(TABLE_WEB_SERVICE,ACTIVE_FIELDS);
        
        
        Record entry = new Record(Arrays.asList(ACTIVE_FIELDS));
        
        entry.setEntryId(sysid);
        entry.putValue(FIELD_ACTIVE            ,"1"           ,3);                    

        if (server.saveEntry(TABLE_WEB_SERVICE,entry,fields)!= null) { 
            if (server.getLog().isDetailEnabled()) {
                server.getLog().write(String.format("[%s Server] Scripted Web Service %s activated",isTargetServer? "Target" : "Source",sysid), Logger.LogLevel.DETAIL);
            }
            
            return true;
        }
        
        return false;
    }   
    
    
    public static boolean removeScriptedWebService(ServiceNowMigrator server,String name,String id,boolean isTargetServer) throws Exception {
        // Deletes by sys_id only; the name is used for the log message alone. Returns whatever
        // deleteRecord reports.
        if (server.deleteRecord(TABLE_WEB_SERVICE,id)) {
            if (server.getLog().isDetailEnabled()) {
                server.getLog().write(String.format("[%s Server] Scripted Web Service %s removed",isTargetServer? "Target" : "Source",name), Logger.LogLevel.DETAIL);
            }            
            return true;
        }
        
        return false;
    }    
    
    
    public static String ensureGetAttachmentWebService(ServiceNowMigrator server,String currentScope,boolean allowUpdates) throws Exception {
        // The script is read before the status check, so a missing resource throws even when the
        // service already exists.
        String script = FileUtils.readScriptResource(GET_ATTACHMENT_SCRIPT); 
        // A null prefix gives a name without a scope part. The service is then ensured in the
        // "global" scope on the source side, since isTargetServer is false.
        String wsName = buildWebServiceName(null,GET_ATTACHMENT_WS,GET_ATTACHMENT_VERSION);
            
        String wsID = ensureScriptedWebServiceInScope(server,wsName,GET_ATTACHMENT_DESCRIPTION,GET_ATTACHMENT_FUNCTION,script,GET_ATTACHMENT_INPUTS,GET_ATTACHMENT_OUTPUTS,false,currentScope,"global",allowUpdates);
        
        // Returns the sys_id of the web service record, whereas the other ensure methods here
        // return its name.
        return wsID;
    }
       
    
    public static String ensureSyncImportSetWebService(ServiceNowMigrator server,String currentScope,boolean allowUpdates) throws Exception {
        String script = FileUtils.readScriptResource(CREATE_IMPORT_SET_SCRIPT); 
        String wsName = buildWebServiceName(null,SYNC_IMPORT_SET_WS,SYNC_IMPORT_SET_WS_VERSION);
            
        ensureScriptedWebServiceInScope(server,wsName,SYNC_IMPORT_SET_WS_DESCRIPTION,SYNC_IMPORT_SET_WS_FUNCTION,script,SYNC_IMPORT_SET_WS_INPUTS,SYNC_IMPORT_SET_WS_OUTPUTS,false,currentScope,"global",allowUpdates);
        
        return wsName;
    }    
    
    public static String ensureMigrateAttachmentsWebService(ServiceNowMigrator server,String currentScope,String targetScope,boolean allowUpdates) throws Exception {
        String script = FileUtils.readScriptResource(MIGRATE_ATTACHMENTS_SCRIPT); 
        // The prefix of targetScope goes into the name, which must stay in step with
        // requireMigrateAttachmentsWebService.
        String prefix = getScopeName(server,targetScope);
        String wsName = buildWebServiceName(prefix,MIGRATE_ATTACHMENTS_WS,MIGRATE_ATTACHMENTS_VERSION);
            
        ensureScriptedWebServiceInScope(server,wsName,MIGRATE_ATTACHMENTS_DESCRIPTION,MIGRATE_ATTACHMENTS_FUNCTION,script,MIGRATE_ATTACHMENTS_INPUTS,MIGRATE_ATTACHMENTS_OUTPUTS,false,currentScope,targetScope,allowUpdates);
        
        return wsName;
    }    
    
     
    public static String ensureGetDisplayValueWebService(ServiceNowMigrator server,String currentScope,boolean allowUpdates) throws Exception {
        String script = FileUtils.readScriptResource(GET_DISPLAY_VALUE_SCRIPT); 
        String wsName = buildWebServiceName(null,GET_DISPLAY_VALUE_WS,GET_DISPLAY_VALUE_VERSION);
            
        ensureScriptedWebServiceInScope(server,wsName,GET_DISPLAY_VALUE_DESCRIPTION,GET_DISPLAY_VALUE_FUNCTION,script,GET_DISPLAY_VALUE_INPUTS,GET_DISPLAY_VALUE_OUTPUTS,false,currentScope, "global",allowUpdates);
        
        return wsName;
    }    
    
    public static String ensureGetSysIdWebService(ServiceNowMigrator server,String currentScope,boolean allowUpdates) throws Exception {
        String script = FileUtils.readScriptResource(GET_SYS_ID_SCRIPT); 
        String wsName = buildWebServiceName(null,GET_SYS_ID_WS,GET_SYS_ID_VERSION);
            
        ensureScriptedWebServiceInScope(server,wsName,GET_SYS_ID_DESCRIPTION,GET_SYS_ID_FUNCTION,script,GET_SYS_ID_INPUTS,GET_SYS_ID_OUTPUTS,false,currentScope, "global",allowUpdates);
        
        return wsName;
    } 
    
    
    /**
     * Counts records with this name, whether active or not, and returns at once when any exist.
     * Otherwise it creates the service directly, with no inactive cleanup and no call to
     * activateScriptedWebService. It relies on the active "1" set at creation.
     */
    public static String ensureServerMetaDataWebService(ServiceNowMigrator server) throws Exception {
        String wsName = buildWebServiceName(null,SERVER_META_DATA_WS,SERVER_META_DATA_VERSION);
            
        if (server.countMatchingRecords(TABLE_WEB_SERVICE, String.format("%s=%s",FIELD_NAME,wsName)) > 0) {
            return wsName;
        } 
        
        // Stays "global" if getScopeName throws, so the finally block then attempts no reset.
        String originalApplicationScopeID = "global";
        
        try {
            // The value that getScopeName returns for "global" is kept, and the finally block
            // passes it back to getScopeName when it differs from "global".
            originalApplicationScopeID = server.getScopeName("global");

            String script = FileUtils.readScriptResource(SERVER_META_DATA_SCRIPT); 

            createScriptedWebService(server,wsName,SERVER_META_DATA_DESCRIPTION,SERVER_META_DATA_FUNCTION,script,SERVER_META_DATA_INPUTS,SERVER_META_DATA_OUTPUTS,false);
        } finally {
            // Failures while resetting the scope are logged, not thrown, so they never replace the
            // method's result or an exception already in flight from the try block.
            try {
                if (!originalApplicationScopeID.equals("global")) {
                    server.getScopeName(originalApplicationScopeID);
                }
            } catch (Exception ex) {
                server.log.write(String.format("%s Server: Failed to reset application scope to its original value for current user",server.target? "Target" : "Source"), ex);
            }
        }
        
        return wsName;
    }    
    
    /**
     * Joins the parts with underscores, leaving out a null or empty prefix. For example, (null,
     * "ITSMB:GetDisplayValue", "3.9.15") gives "ITSMB:GetDisplayValue_3.9.15", and ("x_app",
     * "migrate_attachments", "3.7") gives "x_app_migrate_attachments_3.7".
     */
    public static String buildWebServiceName(String scopePrefix,String wsName, String wsVersion) {
        if (scopePrefix == null || scopePrefix.isEmpty()) {
            return String.format("%s_%s",wsName,wsVersion);
        }
        
        return String.format("%s_%s_%s",scopePrefix,wsName,wsVersion);        
    }

    public static String getScopeName(ServiceNowMigrator server,String appName) throws Exception {
        // Returns the server's prefix for the application; the result becomes the leading part of
        // scoped service names.
        return  server.getScopePrefix(appName);

    }      
    
    
    
    
}
