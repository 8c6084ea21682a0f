/*
 * Converts a table of source records into target records and decides, per record, whether it may
 * be created, updated, skipped or flagged as an error. setSourceTable must be called before
 * execute; it creates the target table that execute fills. execute first builds one target record
 * per source record and gives both arrays to the MappingProcessor. It then applies the field
 * mappings in batches, reordering them so that each mapping runs after the mappings it reads from.
 * Next it resolves target ids through a reference lookup chosen by the kind of id cache, and
 * finally applies the update and create options. cleanup releases the transformer and lookup, and
 * reset rebuilds the transformer so the step can run again.
 */
package app.deletion;

import migration.MigrationServer;
import migration.MigrationServer.MigrationMethod;
import migration.ServerConnectException;
import migration.error.CancelledException;
import migration.error.ConnectionException;
import migration.error.DuplicateIdException;
import migration.error.MigrationException;

import mapping.AppSettings.CreateOption;
import mapping.AppSettings.UpdateOption;
import mapping.AssignmentMapping;
import mapping.DataMappingDefinition;
import mapping.FieldMapping;
import mapping.IdListMapping;
import mapping.IdReplaceMapping;
import mapping.KeyMapping.KeyType;
import mapping.KeyMapping.MultiMatchAction;
import mapping.KeyMapping.NoMatchAction;
import mapping.LookupMapping;
import mapping.ReferenceFieldMapping;
import mapping.ValueMapping;

import records.Record;
import records.RecordSet;
import records.Result.Status;

import lookup.reference.DerivedReferenceLookup;
import lookup.reference.IdMappingReferenceLookup;
import lookup.reference.ReferenceLookup;
import lookup.reference.TargetKeyReferenceLookup;

import app.convert.ValueTransformer;
import app.execution.MappingProcessor;
import app.form.Form;

import keycache.BaseCache;
import keycache.CacheNames;
import keycache.DerivedIdCache;
import keycache.KeyMappingCache;

import diagnostics.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class TransformStep extends EntryStep {
    public static int defaultBatchSize = 5;
    private RecordSet sourceTable;
    private List<String> mappedFieldNames;
    private RecordSet targetTable;
    /**
     * Holds the definition's field mappings in definition order; execute never changes this list
     * and reorders a copy of it through orderMappings.
     */
    private final List<FieldMapping> mappings;
    private final Form sourceFormat;
    private final Form targetFormat;
    /**
     * Obtained from the context's transform factories and set to null by cleanup, so reset must
     * run before execute is called again after cleanup.
     */
    MappingProcessor transformer;
    /**
     * Taken from the key mapping only when the key mode is Mappings; any other mode uses
     * Log_Error. Duplicate-match handling in execute and the Use_First flag passed to resolveValue
     * both come from this value.
     */
    private final MultiMatchAction mappingPolicy;
    /**
     * Taken from the key mapping only when the key mode is Derived; any other mode uses
     * Create_New. execute consults it when id resolution reports that no target matched.
     */
    private final NoMatchAction referenceErrorPolicy;
    private UpdateOption updateMode;
    private CreateOption createMode;
    /**
     * True when MigrationServer reports default update behaviour; execute then skips the
     * update/create rules when no id lookup exists.
     */
    private boolean skipIdMapping=false;
    private int totalEffort=0;
    /**
     * Target connection's maximum batch size, passed to whichever reference lookup execute builds.
     */
    private final int cacheLimit;
    /**
     * Built lazily on the first execute that finds an id cache, reused by later executes with
     * fresh entry arrays, and closed by cleanup.
     */
    private ReferenceLookup idMapper=null;
    
    /**
     * Field setup order matters: mappings is filled before computeTotalEffort, because
     * computeEntryEffort iterates that list and would see it empty otherwise.
     */
    public TransformStep(DataMigrateStep parent,DataMappingDefinition mappingDefinition) throws Exception {
        super(parent, MigrationStep2.StepType.TRANSFORM,mappingDefinition);
        sourceFormat=mappingDefinition.findTargetForm();
        targetFormat=mappingDefinition.findSourceForm();
        mappings=new ArrayList<>(mappingDefinition.getFieldMappings().getMappings().size());
        cacheLimit=targetConnection.getMaxBatchSize();
        updateMode=getUpdateMode();
        createMode=getCreateMode();
        skipIdMapping=isPassThrough();
        if (definition.getKeyMappingMode() == KeyType.Mappings) {
            mappingPolicy = definition.getKeyMapping().getMultiMatchAction();
        } 
        else {
            mappingPolicy = MultiMatchAction.Log_Error;
        }
        if (definition.getKeyMappingMode() == KeyType.Derived) {
            referenceErrorPolicy = definition.getKeyMapping().getNoMatchAction();
        } 
        else {
            referenceErrorPolicy = NoMatchAction.Create_New;
        }
        
        // Fixed column list for every target table that setSourceTable creates.
        mappedFieldNames = Collections.unmodifiableList(definition.getFieldMappings().getFieldNames());
        for(FieldMapping mapping : definition.getFieldMappings().getMappings()) mappings.add(mapping);
        
		// The ValueTransformer is created with the resolved match mode, so getMatchMode must
		// already see definition and migrationOptions set by the superclass constructor.
		transformer = parent.context.getTransformFactories().getOrCreate(mappingDefinition,ValueTransformer.create(context,this.getMatchMode()));
        computeTotalEffort();
    }
    
    public List<String> getMappedFieldNames(){
        return mappedFieldNames;
    }
    
    /**
     * Replaces any earlier target table with an empty one that has the mapped field columns and is
     * sized by the source key count; a null argument fails on sourceTable.keys().
     */
    public void setSourceTable(RecordSet src){
        sourceTable=src;
        targetTable=new RecordSet(mappedFieldNames, sourceTable.keys().size());
    }
    
    /**
     * Example: key mode Mappings gives base 3; one Lookup (2.5) plus one Value (0.2) gives entry
     * effort 2.7, truncated to 2, so totalEffort is 5.
     */
    private void computeTotalEffort(){
        totalEffort=computeTotalEffortBase()+computeEntryEffort();
    }
  
    @Override
    public double getItemWeight() {
        return totalEffort;
    }
        
    public RecordSet getTargetTable(){
        return targetTable;
    }
    
    public RecordSet getSourceTable(){
        return sourceTable;
    }
    
    @Override
    public boolean execute() throws Exception {
        
        // An empty source leaves the target table empty and never touches the id lookup.
        if(sourceTable.size()==0){           
            // Nothing to transform
            updateProgress(0,"Transformation Complete (no entries)");
            return true;
        }
        
        // Source and target arrays share indexes: slot i of each refers to the same record, and
        // both mapTarget and resolveValue address records only by that index.
        Record[] sourceEntries = sourceTable.entryCollection().toArray(new Record[0]);
        // Slots for invalid source records are null, so every later loop checks for null before
        // touching a target entry.
        Record[] targetEntries=createTargetEntries(sourceEntries);
        int attempts;
        // Both arrays are handed to the transformer here; the later mapTarget calls pass only a
        // mapping and an index, so this call has to come first.
        transformer.execute(sourceEntries, targetEntries);            
        
        // Batches hold at most 100 entries. Example: 250 entries run as 0-99, 100-199 and 200-249,
        // because the inner loop also stops at the array length.
        int batchSize=Integer.min(100, sourceEntries.length);
        
        // The cache is looked up by the definition identifier, and its class picks the lookup
        // type. A null cache leaves idMapper unchanged, so a lookup built by an earlier execute
        // would still be used.
        BaseCache idCache=idMappingCache.getCache(definition.getIdentifier());  
        if(idCache!=null){
            if(idCache instanceof KeyMappingCache){
                if(idMapper==null) {
                    // The final argument asks the lookup to load the cache when it has not been
                    // loaded yet.
                    idMapper=new TargetKeyReferenceLookup(targetConnection,(KeyMappingCache) idCache, cacheLimit,!idCache.isLoaded());
                }
                ((TargetKeyReferenceLookup)idMapper).setTargetEntries(targetEntries);
            }
            else if(idCache instanceof CacheNames){
                if(idMapper==null){
                    idMapper=new IdMappingReferenceLookup(targetConnection,(CacheNames)idCache,definition.getKeyMapping().isPrimarySourceIdUsed(),cacheLimit);
                }
                ((IdMappingReferenceLookup)idMapper).setSourceEntries(sourceEntries);
            }
            else if(idCache instanceof DerivedIdCache){
                if(idMapper==null) {
                    idMapper=new DerivedReferenceLookup(targetConnection,(DerivedIdCache)idCache,cacheLimit);   
                }
                ((DerivedReferenceLookup)idMapper).setSourceEntries(sourceEntries);
            }
        } 
        attempts=0;
        // start advances only after a batch completes. A retried connection error reruns the same
        // batch with every mapping, because mapTarget recomputes each value anyway.
        int start=0;                 
        while(start<sourceEntries.length){
            // Cancellation is checked once per batch, so a cancel request takes effect within at
            // most one batch of work.
            checkCancelled();
            try{
                if(this.getLogger().isDetailEnabled()){
                    getLogger().log(Logger.LogLevel.DETAIL, "%s: Transforming Records %d - %d", definition.getIdentifier(),start,start+batchSize);
                }

                // Reordered on every batch. Mapping k runs over the whole batch before mapping k+1
                // starts, so values a later mapping depends on already exist for those records.
                for(FieldMapping mInfo:orderMappings(mappings)){
                    if(this.getLogger().isDetailEnabled()){
                        // Only the slower mapping kinds get a per-mapping start message; plain
                        // value mappings are not logged here.
                        switch(mInfo.getType()){
                            case Lookup:
                            case Reference:  
                            case IDList:
                            case IDReplace:
                            case Assignment:{
                                getLogger().log(Logger.LogLevel.DETAIL, "%s: %s: Start %s Transformation for Records %d - %d", 
                                        definition.getIdentifier(),mInfo.getTargetField(),FieldMapping.getTypeLabel(mInfo.getType()),start,start+batchSize);
                            }break;
                        }
                    }
                    for(int i=start;i<(start+batchSize)&&i<sourceEntries.length;i++){                                                                             
                        try{
                            transformer.mapTarget(mInfo,i);
                        }
                        catch(ServerConnectException ex){
                            throw ex;
                        }
                        catch(Exception ex){
                            // Only entries that are still valid record the error. An entry that
                            // already failed under an earlier mapping keeps its first message and
                            // is not logged again.
                            if(targetEntries[i]!=null && targetEntries[i].isValid()){
                                targetEntries[i].setError(ex.getMessage());
                                sourceEntries[i].setError(ex.getMessage());
                                context.getLogger().log(
                                    createException(MigrationException.ErrorLevel.ENTRY_LEVEL,ex.getMessage(),sourceEntries[i].getEntryId(),ex)
                                );
                            }
                        }

                    }
                }                
                // A flush happens only after a batch succeeds following one or more connection
                // retries, and the retry counter then restarts for the next batch.
                if(attempts>0)flush();
                attempts=0;
                start+=batchSize;
                // The transform phase fills the first half of the progress range: weight 0.5 times
                // start. Example: after two batches start is 200, so progress is reported as 100.
                reportProgress(0, sourceEntries.length, 0.5,start, "Transforming data");
            }
            catch(ServerConnectException connectError){
                // handleConnectionError decides from the error and the current attempt count.
                // RETRY loops back to the same start with attempts incremented, and ABORT ends the
                // step with a fatal exception.
                switch(this.handleConnectionError("Connection Error While Transforming Records",connectError, attempts)){
                    case RETRY:{
                        attempts++;
                        logError(String.format("Error while transforming batch of records [%d to %d of %d]. Retrying [%d]...%n"
                                ,start+1,Integer.min(start + batchSize,sourceEntries.length),sourceEntries.length,attempts));
                    }break;
                    case ABORT:{
                        throw createException(MigrationException.ErrorLevel.FATAL,
                                String.format("User Aborted: Failed to transform batch of records [%d to %d of %d] after %d attempts%n%s"
                                        , start+1,Integer.min(start + batchSize,sourceEntries.length),sourceEntries.length,attempts,connectError.getMessage()), null, connectError);
                    }
                }
            }           
        }
        if(attempts>0)flush();
        // ID mapping phase: each valid target entry gets its target id from the lookup by index,
        // and the update/create rules then run against that id.
        if(idMapper!=null){
            for(int i=0;i<sourceEntries.length;i++){  
                // Skips null slots and entries already in error or skipped from the transform
                // phase, so they never reach the lookup.
                if(targetEntries[i]!=null && targetEntries[i].isValid()){
                    try { 
                        // The second argument is true only under Use_First, so the lookup may
                        // return the first of several matches instead of throwing
                        // DuplicateIdException.
                        targetEntries[i].setEntryId(idMapper.resolveValue(i,mappingPolicy==MultiMatchAction.Use_First));
                        applyUpdateRules(targetEntries[i]); 
                        // A successful entry after connection retries triggers a flush and resets
                        // the retry count.
                        if(attempts>0)flush();
                        attempts=0;
                    }
                    catch(CancelledException cancelled) { 
                        switch(referenceErrorPolicy){           
                            case Log_Error:{
                                targetEntries[i].setError("No Mapped target record could be found");
                                targetEntries[i].setEntryId(null);
                            }break;                            
                            case Skip_Record:{
                                targetEntries[i].setSkip("No Mapped target record could be found");
                                targetEntries[i].setEntryId(null);
                            }break;
                            default:{
                                targetEntries[i].setEntryId(null);
                                applyUpdateRules(targetEntries[i]);
                            }
                        };
                    }
                    catch (ConnectionException nullKey){
                        targetEntries[i].setError("Entry contains a NULL key field value");
                        targetEntries[i].setEntryId(nullKey.targetId);
                    }
                    catch(DuplicateIdException duplicate){
                        switch(mappingPolicy){             
                            case Use_First:{
                                targetEntries[i].markDuplicate(); 
                                try { 
                                    targetEntries[i].setEntryId(idMapper.resolveValue(i,true)); 
                                } 
                                catch(CancelledException cancelled2){
                                    // keep the entry as it is
                                }
                                catch (ConnectionException nullKey2){
                                    targetEntries[i].setError("Entry contains a NULL key field value");
                                    targetEntries[i].setEntryId(nullKey2.targetId);
                                }
                                catch (DuplicateIdException duplicate2){
                                    targetEntries[i].setEntryId(duplicate2.duplicateTargetId);
                                    targetEntries[i].setSourceId(duplicate2.duplicateSourceId); 
                                }
                            }break;                            
                            case Skip_Record:{
                                targetEntries[i].setSkip("Multiple matching target records found for update");
                            }break;
                            case Log_Error:{
                                targetEntries[i].setError("Multiple matching target records found for update");
                            }
                        };             
                    }    
                    catch(ServerConnectException connectError){
                        // RETRY decrements i so the loop's i++ lands on the same entry, retrying
                        // only that entry rather than the whole phase.
                        switch(this.handleConnectionError("Connection Error while mapping IDs",connectError, attempts)){
                            case RETRY:{
                                attempts++;
                                // repeat the same entry
                                i--;
                                logError(String.format("Error while mapping IDs. Retrying [%d]...%n",attempts));
                            }break;
                            case ABORT:{
                                throw createException(MigrationException.ErrorLevel.FATAL,
                                            String.format("User Aborted: Failed to map ID or source entry [%s] after %d attempts%n%s", sourceEntries[i].getEntryId(),attempts,connectError.getMessage()), null, connectError);
                            }  
                        }
                    }
                }
                // Progress updates and cancel checks happen every 100 entries. The second half of
                // the range is 0.5*length + 0.5*i; example: 1000 entries at i=200 report 600.
                if((i>0&&i%100==0) || i==sourceEntries.length){
                    reportProgress(0.5, sourceEntries.length, 0.5, i,"ID Mapping");
                    checkCancelled();
                }
            }
        }
        else if(!skipIdMapping){
            for(int i=0;i<sourceEntries.length;i++){  
                if(targetEntries[i]!=null){
                    applyUpdateRules(targetEntries[i]);
                }
            }
        }
        // Reports full progress: 1*length plus a zero-weight term.
        reportProgress(1, sourceEntries.length, 0.0,sourceEntries.length, "Transform Completed");
        return true;
    }

    @Override
    protected MigrationException createException(MigrationException.ErrorLevel eType,String msg,String id, Throwable source) {
        return buildException(eType,getStepName(),msg, targetFormat.getName(), sourceFormat.getName(),id, source);
    }

    @Override
    public String getStepName(){
        return "Transformation";
    }
    
    @Override
    public String toString(){
        return String.format("%s step [%s->%s]"
                ,getStepName()
                ,targetFormat
                ,sourceFormat);
    }

    @Override
    protected void cleanup() {
        targetTable=null;
        sourceTable=null;
        transformer.reset();
        transformer=null;
        if(idMapper!=null){
            idMapper.close();
            idMapper=null;
        }
    }

    @Override
    public void reset() throws Exception {
        updateMode=getUpdateMode();
        createMode=getCreateMode();
        transformer = context.getTransformFactories().getOrCreate(definition, ValueTransformer.create(context, this.getMatchMode()));             
    }
    
    /**
     * Does nothing when updates and creates are both fully allowed (UPDATE and CREATE). Otherwise
     * a present entry id is judged by the update option and a null id by the create option, and
     * options other than ERROR or SKIP leave the record untouched. Callers ignore the returned
     * status.
     */
    private Status applyUpdateRules(Record data) throws Exception {
        String sourceId=data.getKeyRef();
        // The source id used in the log messages is the key reference that createTargetEntries
        // copied from the source entry id.
        if(updateMode != UpdateOption.UPDATE || createMode != CreateOption.CREATE){   
            String targetId=data.getEntryId();
            if(targetId!=null){
                // There's a matching target entry...
                switch(updateMode){
                    case ERROR:{
                        context.getLogger().log(
                            createException(MigrationException.ErrorLevel.ENTRY_LEVEL,
                                String.format("Existing target Entry [%s] detected for source entry %s. This entry will be skipped",targetId,sourceId)
                                    ,sourceId,null));
                        data.setError("Target Entry Exists and No Updates Allowed");                   
                    }break;

                    case SKIP:{
                        data.setSkip("Target Entry Exists and No Updates Allowed");
                    }break;            
                }
            }
            else{
                // No target match found..
                switch(createMode){
                    case ERROR:{                            
                        data.setError("Target Entry does not Exist and No Creates Allowed");
                        context.getLogger().log(
                            createException(MigrationException.ErrorLevel.ENTRY_LEVEL,
                                String.format("Create Entry detected for source entry %s. This entry will be skipped",sourceId)
                                    ,sourceId,null));
                    }break;
                    case SKIP:{
                        data.setSkip("Target Entry does not Exist and No Creates Allowed");
                    }break;
                }
            }
        }
        return data.getStatus();
    }            

    // Moves every mapping behind the mappings whose values it references
    private List<FieldMapping> orderMappings(List<FieldMapping> mappings) throws Exception{
        // Works in repeated passes. Each pass swaps a mapping with any mapping it reads that sits
        // later in the list, and passes repeat until one makes no swap or 100 have run. The cap
        // keeps circular references from looping forever. Example: [A assigns from B, B] becomes
        // [B, A] in pass one, and pass two confirms it.
        int swapCount;
        int loopCount=0;
        List<FieldMapping> orderedList = new ArrayList<>(mappings);
        try {
            do{
                swapCount=0;
                loopCount++;
                    // ArrayList.set is not a structural change, so swapping during this for-each
                    // does not raise ConcurrentModificationException. A mapping moved later in the
                    // list is visited again in the same pass.
                    for(FieldMapping mapping : orderedList) {
                    if(null != mapping.getType())switch (mapping.getType()) {
                        case Lookup: {
                            LookupMapping lookup = (LookupMapping)mapping;
                            if(lookup.getLookupQuery() != null) {
                                // For target-side lookup queries every template variable counts as
                                // a dependency; for source-side queries only the temporary
                                // variables do, because other source values come from the record
                                // itself.
                                if(lookup.getLookupQuery().getType().equals("Target")) {
                                    for(String fieldName : transformer.lookupFactory(lookup.getQueryIdentifier()).getQualTemplate().variableMap.values()) {
                                        FieldMapping referencedMapping=definition.getFieldMappings().findMapping(fieldName);
                                        if(referencedMapping!=null){
                                            int referencedMappingIndex=orderedList.indexOf(referencedMapping);
                                            int referencingMappingIndex=orderedList.indexOf(mapping) ;
                                            if(referencingMappingIndex < referencedMappingIndex){
                                                orderedList.set(referencingMappingIndex, referencedMapping);
                                                orderedList.set(referencedMappingIndex,mapping);
                                                swapCount++;
                                            }
                                        }
                                    }       
                                } else if (lookup.getLookupQuery().getType().equals("Source")) {
                                    List<String> tempVars = transformer.lookupFactory(lookup.getQueryIdentifier()).getQualTemplate().variableMap.entrySet().stream()
                                            .filter(q -> q.getKey().isTemporary).map(t -> t.getValue()).collect(Collectors.toList());
                                    for (String fieldName : tempVars) {
                                        FieldMapping referencedMapping = definition.getFieldMappings().findMapping(fieldName);
                                        if (referencedMapping != null) {
                                            int referencedMappingIndex = orderedList.indexOf(referencedMapping);
                                            int referencingMappingIndex = orderedList.indexOf(mapping);
                                            if (referencingMappingIndex < referencedMappingIndex) {
                                                orderedList.set(referencingMappingIndex, referencedMapping);
                                                orderedList.set(referencedMappingIndex, mapping);
                                                swapCount++;
                                            }
                                        }
                                    }
                                }
                            }                                          
                        }break;    
                        // IDList and Value mappings depend on another mapping only when their
                        // source is a temporary variable produced by that mapping.
                        case IDList:{
                            IdListMapping idlm=(IdListMapping)mapping;
                            if(idlm.isTempVariableSource()){
                                FieldMapping referencedMapping=  definition.getFieldMappings().findMapping(idlm.getSourceField());
                                if(referencedMapping!=null){
                                    int referencedMappingIndex=orderedList.indexOf(referencedMapping);
                                    int referencingMappingIndex=orderedList.indexOf(mapping) ;
                                    if(referencingMappingIndex < referencedMappingIndex){
                                        orderedList.set(referencingMappingIndex, referencedMapping);
                                        orderedList.set(referencedMappingIndex,mapping);
                                        swapCount++;
                                    }
                                }
                            }
                        }break;
                        // An IDReplace mapping can depend on up to five named references: its
                        // temp-variable source, its source and target tables when those come from
                        // mappings, and its standalone source and target reference tables.
                        case IDReplace:{
                            IdReplaceMapping idrm=(IdReplaceMapping)mapping;
                            if(idrm.isTempVariableSource()){
                                FieldMapping referencedMapping = definition.getFieldMappings().findMapping(idrm.getSourceField());
                                if(referencedMapping!=null){
                                    int referencedMappingIndex=orderedList.indexOf(referencedMapping);
                                    int referencingMappingIndex=orderedList.indexOf(mapping) ;
                                    if(referencingMappingIndex < referencedMappingIndex){
                                        orderedList.set(referencingMappingIndex, referencedMapping);
                                        orderedList.set(referencedMappingIndex,mapping);
                                        swapCount++;
                                    }
                                }
                            }                              
                            if(idrm.isSourceTableFromMapping()){
                                FieldMapping referencedMapping =definition.getFieldMappings().findMapping(idrm.getSourceTable());
                                if(referencedMapping!=null){
                                    int referencedMappingIndex=orderedList.indexOf(referencedMapping);
                                    int referencingMappingIndex=orderedList.indexOf(mapping) ;
                                    if(referencingMappingIndex < referencedMappingIndex){
                                        orderedList.set(referencingMappingIndex, referencedMapping);
                                        orderedList.set(referencedMappingIndex,mapping);
                                        swapCount++;
                                    }
                                }
                            }                                
                            if(idrm.isTargetTableFromMapping()){
                                FieldMapping referencedMapping = definition.getFieldMappings().findMapping(idrm.getStandaloneTargetRefTable());
                                if(referencedMapping!=null){
                                    int referencedMappingIndex=orderedList.indexOf(referencedMapping);
                                    int referencingMappingIndex=orderedList.indexOf(mapping) ;
                                    if(referencingMappingIndex < referencedMappingIndex){
                                        orderedList.set(referencingMappingIndex, referencedMapping);
                                        orderedList.set(referencedMappingIndex,mapping);
                                        swapCount++;
                                    }
                                }
                            }                               

                            if(idrm.getStandaloneSourceRefTable()!=null){
                                FieldMapping referencedMapping =definition.getFieldMappings().findMapping(idrm.getStandaloneSourceRefTable());
                                if(referencedMapping!=null){
                                    int referencedMappingIndex=orderedList.indexOf(referencedMapping);
                                    int referencingMappingIndex=orderedList.indexOf(mapping) ;
                                    if(referencingMappingIndex < referencedMappingIndex){
                                        orderedList.set(referencingMappingIndex, referencedMapping);
                                        orderedList.set(referencedMappingIndex,mapping);
                                        swapCount++;
                                    }
                                }
                            }
                            if(idrm.getStandaloneTargetRefTable()!=null){
                                FieldMapping referencedMapping =definition.getFieldMappings().findMapping(idrm.getStandaloneTargetRefTable());
                                if(referencedMapping!=null){
                                    int referencedMappingIndex=orderedList.indexOf(referencedMapping);
                                    int referencingMappingIndex=orderedList.indexOf(mapping) ;
                                    if(referencingMappingIndex < referencedMappingIndex){
                                        orderedList.set(referencingMappingIndex, referencedMapping);
                                        orderedList.set(referencedMappingIndex,mapping);
                                        swapCount++;
                                    }
                                }
                            }
                        }break;
                        // Every name used in the assignment expression is treated as a possible
                        // dependency; names that match no mapping are ignored.
                        case Assignment: {
                            AssignmentMapping assignment = (AssignmentMapping)mapping;
                            for(String varName : assignment.getExpression().getNameArray()) {
                                FieldMapping referencedMapping=definition.getFieldMappings().findMapping(varName);
                                if(referencedMapping!=null){
                                    int referencedMappingIndex=orderedList.indexOf(referencedMapping);
                                    int referencingMappingIndex=orderedList.indexOf(mapping) ;
                                    if(referencingMappingIndex < referencedMappingIndex){
                                        orderedList.set(referencingMappingIndex, referencedMapping);
                                        orderedList.set(referencedMappingIndex,mapping);
                                        swapCount++;
                                    }
                                }
                            }
                        }break;
                        case Value: {
                            ValueMapping valueMapping = (ValueMapping)mapping;
                            if(valueMapping.isTempVariableSource()) {
                                FieldMapping referencedMapping=definition.getFieldMappings().findMapping(valueMapping.getSourceField());
                                if(referencedMapping!=null){
                                    int referencedMappingIndex=orderedList.indexOf(referencedMapping);
                                    int referencingMappingIndex=orderedList.indexOf(mapping) ;
                                    if(referencingMappingIndex < referencedMappingIndex){
                                        orderedList.set(referencingMappingIndex, referencedMapping);
                                        orderedList.set(referencedMappingIndex,mapping);
                                        swapCount++;
                                    }
                                }
                            }
                        }break;
                    }
                }
            }while(swapCount>0 && loopCount<100);            
        }
        catch(Exception ex){
            project.getLog().log(String.format("Failed to complete re-order the mapping list\n[%s] %s"
                    ,ex.getClass().getName(),ex.getMessage()), Logger.LogLevel.ERROR);
        }
        return orderedList;
    }

    /**
     * Base effort by key mode: RecordID counts 1, Mappings counts 3, and any other mode counts 0.
     */
    private int computeTotalEffortBase(){
        switch(definition.getKeyMappingMode()){
            case RecordID:
                return 1;
            case Mappings:
                return 3;
            default:
                return 0;
        }
    }
    
    /**
     * Adds a weight per mapping, truncates the sum to an int, and clamps it to 1..50. Example: two
     * Value mappings sum to 0.4, which truncates to 0 and is raised to 1; three Reference mappings
     * into Mappings-mode definitions sum to 3.75, which becomes 3.
     */
    private int computeEntryEffort(){
        double entryEffort=0;
        for(FieldMapping mapping : this.mappings){
            switch(mapping.getType()){                
                case Reference:{
                    // Any failure while finding the referenced definition, including a null result
                    // that makes getKeyMappingMode throw, falls back to the higher weight of 2.5.
                    try{
                        String keyMappIdent=((ReferenceFieldMapping)mapping).getKeyMappingIdentifier();
                        DataMappingDefinition d = project.findMapping(keyMappIdent);
                        if(d.getKeyMappingMode()==KeyType.Mappings){
                            entryEffort+=1.25;
                        }
                        else{
                            entryEffort+=2.5;
                        }
                    }
                    catch(Exception ex){
                        entryEffort+=2.5;
                    }
                }break;
                case Lookup:{
                    entryEffort+=2.5;
                }break;
                case IDList:{
                    entryEffort+=5;
                }break;
                case IDReplace:{
                    entryEffort+=2.5;
                }break;
                case Assignment:{
                    entryEffort+=0.2;
                    entryEffort+=2.5;
                }break;
                case Value:{
                    entryEffort+=0.2;
                }break;    
                default:{
                    entryEffort+=0.1;
                }break;
            }
        }
        return Integer.max(1,Integer.min((int)entryEffort,50));
    }    
        
    /**
     * Every source record gets a target row in the table, including invalid ones. Invalid ones
     * copy the source result and get a null array slot, so they appear in the output without being
     * transformed or mapped.
     */
    private Record[] createTargetEntries(Record[] sourceEntries){
        Record[] targetEntries=new Record[sourceEntries.length];
        for(int i=0;i<sourceEntries.length;i++){
            Record newEntry=targetTable.addEntryFrom(sourceEntries[i]);
            newEntry.setKeyRef(sourceEntries[i].getEntryId());
            newEntry.setLinkId(sourceEntries[i].getLinkId());
            if(sourceEntries[i].isValid()){
                targetEntries[i]=newEntry;
            }
            else{
                newEntry.copyResultFrom(sourceEntries[i]);
                targetEntries[i]=null;
            }
        }
        return targetEntries;
    }
    
    /**
     * A DEFAULT option on the definition defers to the migration-wide option, and getCreateMode
     * follows the same rule.
     */
    private UpdateOption getUpdateMode() {
        UpdateOption mode= definition.getUpdateOption();
        if(mode==UpdateOption.DEFAULT)
            mode= migrationOptions.getUpdateOption();
        return mode;
    }  
    
    private CreateOption getCreateMode() {
        CreateOption mode=  definition.getCreateOption();
        if(mode==CreateOption.DEFAULT)
            mode= migrationOptions.getCreateOption();
        return mode;
    } 
    
    /**
     * When this is true and execute builds no id lookup, the update/create rules are skipped
     * entirely.
     */
    private boolean isPassThrough(){
        return MigrationServer.isDefaultUpdate(targetConnection, migrationOptions, definition);
    }
    
    /**
     * Each term is truncated separately. Example: completedProgress 0.5, 250 entries, weight 0.5,
     * 101 done gives 125 + 50 = 175.
     */
    private void  reportProgress( double completedProgress,int totalEntryCount,double weight, int entriesCompleted,String task){
        updateProgress((int)(completedProgress*totalEntryCount)+(int)(weight*entriesCompleted),String.format("%s - %d completed...",task,entriesCompleted));              
    }

   /**
    * The definition's method applies unless it is DEFAULT, in which case the migration-wide method
    * is used.
    */
   public final MigrationMethod getMatchMode() {
       return  definition.getMigrateMethod()== MigrationMethod.DEFAULT ?
               migrationOptions.getMigrateMethod(): definition.getMigrateMethod();
    }
}
