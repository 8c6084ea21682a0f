/*
 * MappingProcessor turns the field mappings of one data mapping definition into target values for
 * batches of paired source and target records. The constructor resolves every target field and
 * builds the helper each mapping type needs. Query lookups are shared by query identifier and
 * reference lookups by key-mapping key; assignment expressions, ID list mappers and ID replacers
 * are keyed by target field. Calls must run in order: execute binds a batch and primes the
 * helpers, mapTarget then fills the target record at one index per call, and reset releases the
 * helpers and unbinds the batch. mapEntry maps a single record without a prepared batch, resolving
 * references straight from the ID mapping caches.
 */
package app.execution;

import migration.error.CancelledException;
import migration.error.ConnectionException;
import migration.error.DuplicateIdException;
import migration.error.FailureException;
import migration.error.MessageException;
import app.form.FieldDef;
import app.form.Form;
import keycache.BaseCache;
import keycache.CacheNames;
import keycache.KeyMappingCache;
import formula.Expression;
import formula.Operand;
import mapping.AppSettings;
import mapping.AssignmentMapping;
import mapping.ConnectionSource;
import mapping.DataMappingDefinition;
import mapping.FieldMapping;
import mapping.IdListMapping;
import mapping.IdReplaceMapping;
import mapping.LookupMapping;
import mapping.LookupQuery;
import mapping.ProjectVariables;
import mapping.ReferenceFieldMapping;
import mapping.SimpleMapping;
import mapping.ValueMapping;
import mapping.ValueMapping2;
import migration.MigrationServer;
import migration.ServerConnectException;
import app.convert.ValueTransformer;
import app.idlist.ListIdMapper;
import app.lookup.QueryLookup;
import app.match.IdReplacementMapping;
import lookup.reference.IdMappingReferenceLookup;
import lookup.reference.KeyToTargetReferenceLookup;
import lookup.reference.ReferenceLookup;
import records.FieldValue;
import records.Record;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MappingProcessor{
    /**
     * Keyed by the resolved field or variable name. A mapping whose target name has no entry here
     * is ignored by mapTarget and mapEntry, which then return null without doing anything.
     */
    private final Map<String,TargetField> targetFields;

    private final MigrationServer targetServer;
    private final MigrationServer sourceServer;
    /**
     * Converts source values to target types for simple, value, lookup and ID-field mappings.
     */
    private final ValueTransformer sourceToTarget;
    /**
     * Converts values already in target form, namely assignment results and lookups qualified
     * against the target server.
     */
    private final ValueTransformer targetToTarget;
    /**
     * The type of cache returned for a mapping's key-mapping identifier decides which reference
     * lookup class is built and how mapReferenceEntry resolves ids.
     */
    private final IdMappingCaches idMappings;
    private final Form sourceForm;
    private final Form targetForm;
    /**
     * One QueryLookup per query identifier, so every lookup mapping that uses the same query reads
     * from a single shared instance.
     */
    private final Map<String,QueryLookup> lookupFactories;
    /**
     * Keyed by key-mapping key rather than target field, so reference mappings on the same key
     * share one lookup.
     */
    private final Map<String,ReferenceLookup> referenceLookups;
    /**
     * Keyed by target field: one ID list mapper for each IDList mapping.
     */
    private final Map<String,ListIdMapper> idListLookups;
    /**
     * Keyed by target field: one replacer for each IDReplace mapping.
     */
    private final Map<String,IdReplacementMapping> idReplacers;
    /**
     * Assignment expressions are compiled once in the constructor and evaluated for each record in
     * mapAssignment.
     */
    private final Map<String,Expression> assignments;

    /**
     * Index-aligned batch arrays: position i in both arrays is the same record pair. They are set
     * by execute and cleared by reset, and isInitialised is true only while both are non-null.
     */
    private Record[] sourceEntries=null;
    private Record[] targetEntries=null;

    MappingProcessor(
            ValueTransformer s2tTransformer, ValueTransformer t2tTransformer,
            AppSettings settings, IdMappingCaches idMappings,
            DataMappingDefinition definition) throws Exception{

        sourceForm=definition.findSourceForm();
        targetForm=definition.findTargetForm();
        // Both servers come from the source-to-target transformer and must be set before the loop
        // below, because every helper is built against them.
        targetServer=s2tTransformer.targetServer;
        sourceServer=s2tTransformer.sourceServer;
        // Must run before the mapping loop, since the Assignment case reads assignmentDataType
        // from this map.
        targetFields=buildTargetMap(definition);
        this.idMappings=idMappings;
        sourceToTarget=s2tTransformer;
        targetToTarget=t2tTransformer;
        lookupFactories=new HashMap<>();
        referenceLookups=new HashMap<>();
        idListLookups=new HashMap<>();
        idReplacers=new HashMap<>();
        this.assignments=new HashMap<>();
        // Build the helper objects each mapping type needs, shared by key where possible
        for(FieldMapping fm:definition.getFieldMappings().getAll()){
            switch(fm.getType()){
                case Lookup: {
                    LookupMapping fml=(LookupMapping)fm;
                    // A lookup already built for this query identifier is reused; the query is
                    // only qualified and created the first time the identifier appears.
                    QueryLookup serverlookup=lookupFactories.get(fml.getQueryIdentifier());

                    if(serverlookup==null){
                        LookupQuery objQuery=fml.getLookupQuery();

                        MigrationServer searchServer;
                        // A lookup query of type "Target" runs against the target server; any
                        // other type runs against the source server.
                        if(fml.getLookupQuery().getType().equals("Target"))
                            searchServer=targetServer;
                        else
                            searchServer=sourceServer;

                        Form searchForm=searchServer.getCache().getForm(objQuery.getSearchForm());

                        // The final argument tells the qualifier builder whether the query runs on
                        // the target server.
                        MigrationServer.QueryContext serverQualificationObject
                                =searchServer.buildQualifier(searchForm.getName(),definition,
                                objQuery.getQuery(), searchServer==targetServer);

                        // Collect the value fields of every lookup mapping that shares this query
                        LinkedHashMap<String,FieldDef> retrieveFields=new LinkedHashMap<>();
                        // Scans all mappings again so that the one query retrieves every value
                        // field needed by any lookup mapping on the same query. The LinkedHashMap
                        // keeps mapping order, and a repeated value field keeps a single entry.
                        for(FieldMapping mapping:definition.getFieldMappings().getAll()){
                            if(mapping.getType()==FieldMapping.MappingType.Lookup){
                                LookupMapping lookup=(LookupMapping)mapping;
                                if(lookup.isLookupQuery(objQuery)){
                                    FieldDef field=searchForm.getField(lookup.getValueField());
                                    retrieveFields.put(lookup.getValueField(),field);
                                }
                            }
                        }

                        serverlookup=QueryLookup.create(sourceServer,targetServer,sourceToTarget,
                                searchForm.getName(),serverQualificationObject,
                                retrieveFields);

                        lookupFactories.put(fml.getQueryIdentifier(),serverlookup);
                    }
                    // The call goes to the shared instance, once for each mapping on this query
                    // that asks for CSV concatenation.
                    if(fml.getMultiMatchAction()== LookupQuery.ConcatMode.Concatenate_CSV)
                        serverlookup.concatenate();

                    break;
                }
                case Reference: {
                    ReferenceFieldMapping fmr=(ReferenceFieldMapping)fm;
                    // A KeyMappingCache yields a KeyToTargetReferenceLookup and a CacheNames
                    // yields an IdMappingReferenceLookup. Any other cache type registers nothing
                    // here.
                    BaseCache cache=idMappings.getCache(fmr.getKeyMappingIdentifier());


                    if(cache instanceof KeyMappingCache){
                        ReferenceLookup rl=referenceLookups.get(fmr.getKeyMappingKey());

                        if(rl==null){
                            rl=new KeyToTargetReferenceLookup(targetServer,sourceServer,
                                    (KeyMappingCache)cache,
                                    targetServer.getMaxBatchSize());
                            referenceLookups.put(fmr.getKeyMappingKey(), rl);
                        }
                        ((KeyToTargetReferenceLookup)rl).addSourceField(fmr.getSourceField());
                    }else if(cache instanceof CacheNames){
                        ReferenceLookup rl=referenceLookups.get(fmr.getKeyMappingKey());

                        if(rl==null){
                            // The secondary-id flag is taken from the first mapping that creates
                            // this lookup. Later mappings with the same key reuse it whatever
                            // their own flag says.
                            rl=new IdMappingReferenceLookup(targetServer,
                                    (CacheNames)cache,fmr.isUseSecondarySourceId(),
                                    targetServer.getMaxBatchSize()
                            );
                            referenceLookups.put(fmr.getKeyMappingKey(), rl);
                        }
                    }
                    break;
                }
                case Assignment: {
                    AssignmentMapping fma=(AssignmentMapping)fm;
                    // Compiled against the target cache with the target field's assignment data
                    // type. That type comes from targetFields, which is why buildTargetMap runs
                    // first.
                    this.assignments.put(fm.getTargetField(),
                            sourceServer.createAssignment(
                                    targetServer.getCache(), definition,fma.getAssignmentText(),
                                    targetFields.get(fm.getTargetField()).assignmentDataType
                            ));
                    break;
                }
                case IDList: {
                    IdListMapping fmi=(IdListMapping)fm;
                    // The mapper gets both reference form names, the display field mappings, the
                    // source and target fields and both match actions. Its per-record data is
                    // supplied later by prepareIdLists.
                    this.idListLookups.put(fm.getTargetField(),new ListIdMapper(
                            sourceServer,targetServer,
                            fmi.resolveSourceReferenceForm().getName(),fmi.resolveTargetReferenceForm().getName(),
                            fmi.getDisplayFieldMappings(), fmi.getSourceField(),
                            fmi.isTempVariableSource(),fmi.getTargetField(),
                            fmi.getNoMatchAction(), fmi.getMultiMatchAction() ));
                    break;
                }
                case IDReplace: {
                    this.idReplacers.put(fm.getTargetField(),
                            new IdReplacementMapping(
                                    sourceServer,targetServer,(IdReplaceMapping)fm
                            ));
                    break;
                }
            }
        }
    }

    /**
     * Binds a batch and primes each helper group. The fields are assigned first because
     * loadReferences reads this.sourceEntries rather than a parameter, and it also passes this
     * processor to key-based reference lookups.
     */
    public void execute(Record[] sourceEntries,Record[] targetEntries) throws Exception{
        this.sourceEntries=sourceEntries;
        this.targetEntries=targetEntries;

        prepareLookups(sourceEntries,targetEntries);
        prepareIdLists(sourceEntries,targetEntries);
        prepareIdReplacers(sourceEntries,targetEntries);
        this.loadReferences();
    }

    /**
     * The fields are cleared before resetLookups runs, so it receives nulls; it does not read its
     * arguments. Afterwards isInitialised returns false until execute is called again.
     */
    public void reset(){
        this.sourceEntries=null;
        this.targetEntries=null;

        this.resetLookups(sourceEntries,targetEntries);
        this.releaseReferences();

        releaseIdLists();
        releaseIdReplacers();
    }

    public boolean isInitialised(){
        return this.sourceEntries!=null&&this.targetEntries!=null;
    }

    /**
     * Computes the value for one mapping at one batch index and writes it into
     * targetEntries[index] under the target's type code. The return value is null on every path,
     * so callers get the result from the target record. execute must have been called, and index
     * must be valid for both arrays.
     */
    public Object mapTarget(FieldMapping mapping, int index) throws Exception{
        String targetName=mapping.getTargetField();
        TargetField target=targetFields.get(targetName);
        Record sourceEntry=sourceEntries[index];
        Record targetEntry=targetEntries[index];
        if(target!=null){
            try{
                Object targetValue;
                switch(mapping.getType()) {
                    case Simple: {
                        targetValue = mapSimple(target, sourceEntry, (SimpleMapping) mapping);
                        break;
                    }
                    case Reference: {
                        targetValue = mapReference(target, index, (ReferenceFieldMapping) mapping);
                        // mapReference returns null for the Skip_Record actions. Both records of
                        // the pair are flagged skipped with the same message and nothing is
                        // written.
                        if(targetValue==null) {
                            String msg = String.format("Skip entry [%s]: No match found for Reference Mapping",
                                    sourceEntry.getEntryId());
                            sourceEntry.setSkip(msg);
                            targetEntry.setSkip(msg);
                        }
                        break;
                    }
                    case Lookup: {
                        try {
                            targetValue = mapLookup(target, index, (LookupMapping) mapping);
                        }catch(FailureException failure){
                            sourceEntry.setSkip(failure.message);
                            targetEntry.setSkip(failure.message);
                            targetValue=null;
                        }
                        break;
                    }
                    case Assignment:{
                        targetValue=mapAssignment(target,sourceEntry,targetEntry,(AssignmentMapping)mapping,
                                assignments.get(mapping.getTargetField()));
                        // Null means the assignment's error action was Skip_Record, so the pair is
                        // skipped.
                        if(targetValue==null) {
                            String msg = String.format("Skip entry [%s]: Error in Assignment Calculation",
                                    sourceEntry.getEntryId());
                            sourceEntry.setSkip(msg);
                            targetEntry.setSkip(msg);
                        }
                        break;
                    }
                    case IDList:{
                        // A null here, from Skip_Record, writes nothing, but unlike Reference,
                        // Assignment and Value the records are not flagged skipped.
                        targetValue=mapIdList(target,index,(IdListMapping)mapping);
                        break;
                    }
                    case Value:{
                        String msg;
                        targetValue=mapValue(target,sourceEntry,targetEntry,(ValueMapping)mapping);
                        // Null comes from the Skip_Record no-match action or from Use_Source with
                        // a null value; both cases flag the pair skipped.
                        if(targetValue==null){
                            msg=String.format("Skip entry [%s]: No match found for source value in Value Mappings",
                                    sourceEntry.getEntryId());
                            sourceEntry.setSkip(msg);
                            targetEntry.setSkip(msg);
                        }
                        break;
                    }
                    case IDReplace:{
                        targetValue=mapIdReplace(index,sourceEntry,targetEntry,(IdReplaceMapping)mapping);
                        break;
                    }
                    default: {
                        throw new Exception(
                                String.format("[%s] Mapping Type is not supported.",
                                        targetName)
                        );
                    }
                }
                // Only non-null values are written, so a skipped or empty result leaves the target
                // field as it was.
                if(targetValue!=null){
                    targetEntry.putValue(targetName,targetValue, target.dataTypeCode);
                }
            }catch(ServerConnectException ex){
                // Connection failures are rethrown unwrapped. Every other exception marks the
                // source record with an error and is rethrown with the target name as a prefix.
                throw ex;
            }catch(Exception ex){
                sourceEntry.setError(ex.getMessage());
                throw new Exception(String.format("Failed to generate target value for %s%n%s",
                        targetName,ex.getMessage()),ex);
            }
        }
        return null;
    }

    /**
     * Single-record variant that returns the value instead of writing it. Lookup and IDList need a
     * prepared batch index, so they are rejected, and IDReplace reaches the unsupported default.
     * Null results from Assignment and Value become exceptions here rather than skip flags. A null
     * from Reference (Skip_Record) is returned as null.
     */
    public Object mapEntry(FieldMapping mapping, Record sourceEntry) throws Exception{
        String targetName=mapping.getTargetField();
        TargetField target=targetFields.get(targetName);

        if(target!=null){
            try{
                Object targetValue;

                switch(mapping.getType()) {
                    case IDList:
                    case Lookup:{
                        throw new Exception("Lookup Mappings are not supported here.");
                    }
                    case Simple: {
                        targetValue=mapSimple(target,sourceEntry,(SimpleMapping)mapping);
                        break;
                    }
                    case Reference: {
                        targetValue=mapReferenceEntry(sourceEntry,(ReferenceFieldMapping) mapping,
                                target.dataTypeCode);
                        break;
                    }
                    case Assignment:{
                        // No target record exists in this path, so null is passed as the target
                        // entry for the expression to read.
                        targetValue=mapAssignment(target,sourceEntry,null,(AssignmentMapping)mapping,
                                assignments.get(mapping.getTargetField()));
                        if(targetValue==null) throw new Exception("Error in Assignment Calculation");
                        break;
                    }
                    case Value:{
                        targetValue=mapValue(target,sourceEntry,null,(ValueMapping)mapping);
                        if(targetValue==null)
                            throw new Exception("No match found for source value in Value Mappings");
                        break;
                    }
                    default: {
                        throw new Exception("Mapping Type is not supported.");
                    }
                }
                return targetValue;
            }catch(ServerConnectException ex){
                throw ex;
            }catch(Exception ex){
                throw new Exception(String.format("Failed to generate target value for %s%n%s",
                        targetName,ex.getMessage()),ex);
            }
        }
        return null;
    }

    /**
     * With no source field the mapping is a constant. A null default or the exact string "NULL"
     * yields the server's null value; for example, a default of "0" becomes convertValue("0",
     * type). With a source field, a null or server-null source value falls back to the converted
     * default, and anything else is transformed using the source field definition.
     */
    private Object mapSimple(TargetField target, Record sourceEntry,
                             SimpleMapping mapping)throws Exception
    {
        String srcField=mapping.getSourceField();
        mapping.getTargetField();

        if(srcField==null){
            if(mapping.getDefaultValue()!=null&&!mapping.getDefaultValue().equals("NULL"))
                return targetServer.convertValue(mapping.getDefaultValue(),target.dataTypeCode);
            return targetServer.getNullValue();
        }
        else{
            FieldValue srcVal=sourceEntry.getValue(srcField);
            if(srcVal.value!=null&&!sourceServer.isNullValue(srcVal.value)){
                return sourceToTarget.transform(null, srcVal.value,
                        sourceForm.getField(srcField),target.dataTypeCode);
            }else{
                return targetServer.convertValue(mapping.getDefaultValue(),target.dataTypeCode);
            }
        }
    }

    /**
     * Resolves through the lookup prepared by loadReferences at this batch index. Without a
     * referenced mapping, the resolved key goes through targetServer.lookup; with one, the
     * referenced mapping's target field is read from the matched record. The Use_First multi-match
     * action is passed down as a boolean.
     */
    private Object mapReference(TargetField target,int index,ReferenceFieldMapping mapping) throws Exception{
        ReferenceLookup rLookup= referenceLookups.get(mapping.getKeyMappingKey());

        try{
            if(mapping.hasNoReferencedMapping())
                return targetServer.lookup(
                        rLookup.resolveFieldValue(index,mapping.getSourceField(),
                                mapping.getMultiMatchAction()== ReferenceFieldMapping.MultiMatchAction.Use_First)
                );
            else{
                FieldValue rVal=rLookup.resolveRecord(index,mapping.getSourceField(),
                        mapping.getReferencedMapping().getTargetField(),
                        mapping.getMultiMatchAction()==ReferenceFieldMapping.MultiMatchAction.Use_First);
                if(rVal==null) return targetServer.getNullValue();
                return rVal.value;
            }
        }catch(CancelledException|ConnectionException noMatch){
            // CancelledException and ConnectionException both count as no match. Skip_Record
            // returns null for the caller to skip. Log_Error reports a null key for
            // ConnectionException and a missing mapping otherwise. Set_Default without a default
            // falls through to the server null value.
            switch(mapping.getNoMatchAction()){
                case Skip_Record: return null;
                case Log_Error: {
                    if(noMatch instanceof ConnectionException)
                        throw new Exception(String.format(
                                "%s-Reference Mapping - uable to obtain a value due to Null key value%n",
                                mapping.getTargetField()));
                    else
                        throw new Exception(String.format(
                                "%s-Reference Mapping - No mapping found%n",
                                mapping.getTargetField()));
                }
                case Set_Default:
                    if(mapping.getDefaultValue()!=null){
                        return targetServer.convertValue(
                                mapping.getDefaultValue(),target.dataTypeCode
                        );
                    }
                default:return targetServer.getNullValue();
            }
        }catch(DuplicateIdException multiMatch){
            // On several matches, Set_Default without a default breaks out to the final null-value
            // return, Skip_Record returns null and Log_Error throws. Every other action yields the
            // server null value.
            switch(mapping.getMultiMatchAction()){
                case Set_Default:
                    if(mapping.getDefaultValue()!=null){
                        return targetServer.convertValue(
                                mapping.getDefaultValue(),target.dataTypeCode
                        );
                    }
                    break;
                default:
                    return targetServer.getNullValue();
                case Skip_Record: {return null;}
                case Log_Error:{
                    throw new Exception(String.format(
                            "%s-Reference Mapping - Multiple mappings found%n",
                            mapping.getTargetField()));
                }
            }
        }
        return targetServer.getNullValue();
    }

    // Resolves a reference directly from the ID mapping caches, without a prepared batch lookup
    public Object mapReferenceEntry(Record source, ReferenceFieldMapping mapping,int targetDataType)throws Exception{
        // The lookup key in every branch is the string form of the record's source field value.
        BaseCache cache=idMappings.getCache(mapping.getKeyMappingIdentifier());

        try{
            if(cache==null) targetServer.getNullValue();

            // A null cache fails both instanceof tests, so it reaches the CancelledException below
            // and is handled as no match. A CacheNames cache returns the primary or secondary id
            // according to the mapping's flag.
            if(cache instanceof CacheNames){
                CacheNames idCache=(CacheNames)cache;

                if(mapping.isUseSecondarySourceId())
                    return targetServer.toNativeValue(
                            idCache.getSecondaryId(source.getValue(mapping.getSourceField()).toString()),
                            targetDataType);
                else
                    return targetServer.toNativeValue(
                            idCache.getPrimaryId(source.getValue(mapping.getSourceField()).toString()),
                            targetDataType);
            }else if (!(cache instanceof KeyMappingCache)){
                throw new CancelledException();
            }

            KeyMappingCache keyCache=(KeyMappingCache)cache;
            if(mapping.hasNoReferencedMapping()){
                String targetID=keyCache.lookupTargetId(
                        source.getValue(mapping.getSourceField()).toString(),
                        mapping.getMultiMatchAction()== ReferenceFieldMapping.MultiMatchAction.Use_First);
                // A missing target id, like a missing field value below, is turned into
                // CancelledException so it follows the mapping's no-match action.
                if(targetID==null) throw new CancelledException();
                return targetServer.toNativeValue(targetID,targetDataType);
            }else{
                FieldValue rst=keyCache.getFieldValue(
                        source.getValue(mapping.getSourceField()).toString(),
                        mapping.getReferencedMapping().getTargetField(),
                        mapping.getMultiMatchAction()== ReferenceFieldMapping.MultiMatchAction.Use_First);
                if(rst==null)
                    throw new CancelledException();
                return rst.value;
            }
        }catch(CancelledException|ConnectionException noMatch){
            switch(mapping.getNoMatchAction()){
                case Skip_Record: return null;
                case Log_Error: {
                    if(noMatch instanceof ConnectionException)
                        throw new Exception(String.format(
                                "%s-Reference Mapping - uable to obtain a value due to Null key value%n",
                                mapping.getTargetField()));
                    else
                        throw new Exception(String.format(
                                "%s-Reference Mapping - No mapping found%n",
                                mapping.getTargetField()));
                }
                case Set_Default:
                    if(mapping.getDefaultValue()!=null){
                        return targetServer.convertValue(
                                mapping.getDefaultValue(),targetDataType
                        );
                    }
                default:return targetServer.getNullValue();
            }
        }catch(DuplicateIdException multiMatch){
            switch(mapping.getMultiMatchAction()){
                case Set_Default:
                    if(mapping.getDefaultValue()!=null){
                        return targetServer.convertValue(
                                mapping.getDefaultValue(),targetDataType
                        );
                    }
                    break;
                default:
                    return targetServer.getNullValue();
                case Skip_Record: {return null;}
                case Log_Error:{
                    throw new Exception(String.format(
                            "%s-Reference Mapping - Multiple mappings found%n",
                            mapping.getTargetField()));
                }
            }
        }
        return targetServer.getNullValue();
    }

    /**
     * Converts the mapper's value at this index to the target's native type. No match: Skip_Record
     * gives null, Log_Error throws and every other action gives the server null value. Several
     * matches: Skip_Record gives null, Log_Error throws, and every other action falls out to the
     * null value at the end.
     */
    private Object mapIdList(TargetField target,int index,IdListMapping mapping)throws Exception{
        ListIdMapper idt=idListLookups.get(mapping.getTargetField());
        try{
            return targetServer.toNativeValue(idt.getValue(index),target.dataTypeCode);
        }catch(CancelledException noMatch){
            switch(mapping.getNoMatchAction()){
                case Skip_Record: return null;
                case Log_Error: {
                    throw new Exception(String.format(
                            "%s-ID List Mapping - No Match Found%n",
                            mapping.getTargetField()));
                }
                default:return targetServer.getNullValue();
            }
        }catch(DuplicateIdException multiMatch){
            switch(mapping.getMultiMatchAction()){
                case Skip_Record: {return null;}
                case Log_Error:{
                    throw new Exception(String.format(
                            "%s-ID List Mapping - Multiple Matches Found%n",
                            mapping.getTargetField()));
                }
            }
        }
        return targetServer.getNullValue();
    }

    private Object mapIdReplace(int index, Record sourceEntry, Record targetEntry, IdReplaceMapping mapping) throws Exception{
        IdReplacementMapping idrt=idReplacers.get(mapping.getTargetField());
        // The replacer takes the target record before the source record, the reverse of this
        // method's parameters.
        return idrt.replaceIds(index,targetEntry,sourceEntry);
    }

    /**
     * A missing expression throws before the try, so the error action never applies to it.
     * Evaluation sees both caches, the source form name, both records (the target may be null from
     * mapEntry) and the target's assignment type. targetToTarget then converts the result from the
     * expression's data type to the target type code.
     */
    private Object mapAssignment(TargetField target,Record sourceEntry,Record targetEntry,
                                 AssignmentMapping mapping,Expression initialisedAssignment) throws Exception{
        if(initialisedAssignment==null) throw new Exception(
                String.format("%s-Assignment Mapping Failure%nAssignment is missing or invalid.",
                mapping.getTargetField())
        );
        try{
            Operand rst=initialisedAssignment.evaluate(
                    sourceServer.getCache(),targetServer.getCache(),sourceForm.getName(),sourceEntry,targetEntry,
                    target.assignmentDataType
            );
            return targetToTarget.transformResult(rst,initialisedAssignment.getDataType(),
                    target.dataTypeCode);
        }catch(ServerConnectException ex){
            throw ex;
        }catch(Exception ex){
            // Set_Default with no default falls through to the server null value. Log_Error uses
            // the exception's class name when it has no message.
            switch(mapping.getErrorAction()){
                case Skip_Record: return null;
                case Set_Default:{
                    if(mapping.getDefaultValue()!=null){
                        return targetServer.convertValue(mapping.getDefaultValue(),target.dataTypeCode
                        );
                    }
                }
                default: return targetServer.getNullValue();
                case Log_Error:
                    throw new Exception(String.format(
                            "%s-Assignment Mapping: Failed to calculate value.%n%s",
                            mapping.getTargetField(),ex.getMessage()==null?ex.getClass().getName():ex.getMessage()));
            }
        }
    }

    /**
     * Temp-variable sources are read from the target record; when there is none, as in mapEntry,
     * the value is null and the no-match path runs. The key is the value's string form and must
     * match exactly: a source value "A" with an entry "A" mapped to "Active" returns
     * convertValue("Active", type).
     */
    private Object mapValue(TargetField target,Record sourceEntry,Record targetEntry,
                                 ValueMapping mapping) throws Exception{
        FieldValue dataValue;
        if(mapping.isTempVariableSource()){
            if(targetEntry!=null)
                dataValue=targetEntry.getValue(mapping.getSourceField());
            else
                dataValue=null;
        }else{
            dataValue=sourceEntry.getValue(mapping.getSourceField());
        }

        ValueMapping2 vm=null;

        if(dataValue!=null) vm=(ValueMapping2)mapping.getValueMappings().get(dataValue.toString());

        if(vm!=null){
            String tgtVal=vm.getTargetValue();
            return targetServer.convertValue(tgtVal,target.dataTypeCode);
        }
        switch(mapping.getNoMatchAction()){
            case Skip_Record: return null;
            case Log_Error:{
                throw new Exception(targetServer.resolveTokens(String.format(
                        "%s-Value Mapping: No Mapping found for '%s'",
                        mapping.getTargetField(), dataValue==null?"NULL":dataValue.toString()
                )));
            }
            // With no default this case falls through to the server null value.
            case Set_Default:{
                if(mapping.getDefaultValue()!=null){
                    return targetServer.convertValue(mapping.getDefaultValue(),target.dataTypeCode);
                }
            }
            default: return targetServer.getNullValue();
            // Temp-variable values are returned as stored, without conversion. Source values are
            // transformed using the source field definition, and a null value is passed on as
            // null.
            case Use_Source:{
                if(mapping.isTempVariableSource())
                    return dataValue==null?null:dataValue.value;
                else
                    return sourceToTarget.transform(null,dataValue==null?null:dataValue.value,
                        sourceForm.getField(mapping.getSourceField()),target.dataTypeCode);
            }
        }
    }

    /**
     * Reads the shared QueryLookup's value for this index and value field. A null result or null
     * value gives the server null value. Target-qualified lookups use targetToTarget. Non-ID
     * source fields use sourceToTarget, with the field definition left out in CSV mode. ID fields
     * also fetch the id string and pass it as the first transform argument.
     */
    private Object mapLookup(TargetField target,int index,LookupMapping mapping) throws Exception,FailureException{
        QueryLookup lFactory= lookupFactories.get(mapping.getQueryIdentifier());
        try{
            FieldValue lookupValue=lFactory.getLookupValue(index,mapping.getValueField(),
                    mapping.getMultiMatchAction());
            if(lookupValue==null||lookupValue.value==null) return targetServer.getNullValue();
            FieldDef lookupValueFieldObject=mapping.getSearchField();

            if(lookupValueFieldObject==null)
                throw new Exception(String.format("Lookup Value Source Field could not be found [%s]",
                        mapping.getValueField()));

            if(lFactory.isTargetQualified())
                return targetToTarget.transform(null,lookupValue.value,
                    lookupValueFieldObject,target.dataTypeCode);
            else if(!sourceServer.isIdField(lookupValueFieldObject))
                return sourceToTarget.transform(null,lookupValue.value,
                        (mapping.getMultiMatchAction()== LookupQuery.ConcatMode.Concatenate_CSV)?
                                null:lookupValueFieldObject,
                        target.dataTypeCode);
            else{
                // Any failure while fetching the id or transforming it is replaced with a "Source
                // ID could not be found" message, which the generic catch below prefixes with the
                // target field.
                try{
                    String id=lFactory.getString(index,mapping.getMultiMatchAction());
                    return sourceToTarget.transform(
                            id,lookupValue.value,lookupValueFieldObject,target.dataTypeCode);
                }catch(Exception ex){
                    throw new Exception(String.format("Lookup Value Source ID could not be found [%s]",
                            mapping.getValueField()));
                }
            }
        }catch(CancelledException noMatch){
            // Skip_Record is reported as FailureException, which mapTarget turns into a skip.
            // Set_Default without a default, and actions with no case here, give the server null
            // value.
            switch(mapping.getNoMatchAction()){
                case Skip_Record:
                    throw new FailureException(String.format(
                            "No entry retrieved when running lookup query [%s]",
                            mapping.getQueryIdentifier())
                    );
                case Set_Default:
                    if (mapping.getDefaultValue()!=null) {
                        return targetServer.convertValue(mapping.getDefaultValue(),target.dataTypeCode);
                    }
                    break;
                case Log_Error:{
                    throw new Exception(targetServer.resolveTokens(String.format(
                            "%s-Lookup Mapping: No Value found in query '%s'",
                            mapping.getTargetField(), mapping.getQueryIdentifier()
                    )));
                }
            }
            return targetServer.getNullValue();
        }catch(DuplicateIdException multiMatch){
            switch(mapping.getMultiMatchAction()){
                case Skip_Record:
                    throw new FailureException(String.format(
                            "Multiple entries retrieved by lookup query [%s]",
                            mapping.getQueryIdentifier())
                    );
                case Set_Default:
                    if (mapping.getDefaultValue()!=null) {
                        return targetServer.convertValue(mapping.getDefaultValue(),target.dataTypeCode);
                    }
                    break;
                case Log_Error:{
                    throw new Exception(targetServer.resolveTokens(String.format(
                            "%s-Lookup Mapping: Multiple values found in query '%s'",
                            mapping.getTargetField(), mapping.getQueryIdentifier()
                    )));
                }
            }
            return targetServer.getNullValue();
        }catch(MessageException le){
            throw new Exception(String.format("%s-Lookup Mapping: %s",
                    mapping.getTargetField(),le.getMessage()),le
            );
        }catch(Exception ex){
            if(ex instanceof ServerConnectException) {
                throw ex;
            }else{
                throw new Exception(String.format("%s-Lookup Mapping: %s",
                        mapping.getTargetField(),ex.getMessage()),ex
                );
            }
        }
    }

    /**
     * Returns the shared lookup for a query identifier, or null if none was built.
     */
    public QueryLookup lookupFactory(String identifier){
        return lookupFactories.get(identifier);
    }

    /**
     * The identifier here is the key-mapping key used when the lookup was registered.
     */
    public ReferenceLookup referenceLookup(String identifier){
        return referenceLookups.get(identifier);
    }

    /**
     * Hands the batch to each shared query lookup once, however many mappings use it.
     */
    public void prepareLookups(Record[] sourceEntries,Record[] targetEntries) throws Exception{
        for(QueryLookup l:lookupFactories.values()){
            l.setSourceAndTargetEntries(sourceEntries,targetEntries);
        }
    }

    public void prepareIdLists(Record[] sourceEntries,Record[] targetEntries) throws Exception{
        for(ListIdMapper l:idListLookups.values()){
            l.setData(sourceEntries,targetEntries);
        }
    }

    public void prepareIdReplacers(Record[] sourceEntries,Record[] targetEntries) throws Exception{
        for(IdReplacementMapping l:idReplacers.values()){
            l.loadEntries(sourceEntries,targetEntries);
        }
    }

    /**
     * Each reference lookup is closed through its own class's close method; the batch must be
     * loaded again with loadReferences before more reference mapping.
     */
    public void releaseReferences(){
        for(ReferenceLookup referenceLookup:referenceLookups.values()){
            if(referenceLookup instanceof KeyToTargetReferenceLookup){
                ((KeyToTargetReferenceLookup)referenceLookup).close();
            }else if(referenceLookup instanceof IdMappingReferenceLookup){
                ((IdMappingReferenceLookup)referenceLookup).close();
            }
        }
    }

    public void releaseIdLists(){
        for(ListIdMapper idList:idListLookups.values()){
            idList.reset();
        }
    }

    public void releaseIdReplacers(){
        for(IdReplacementMapping replacer:idReplacers.values()){
            replacer.clearEntries();
        }
    }

    /**
     * Every lookup is reset, whether target-qualified or not; the record arguments are not read.
     */
    public void resetLookups(Record[] sourceEntries,Record[] targetEntries){
        for(QueryLookup lookup:lookupFactories.values()){
            if(lookup.isTargetQualified()){
                lookup.reset();
            }else{
                lookup.reset();
            }
        }
    }

    /**
     * Uses the batch stored by execute. Key-based lookups load the source entries and also receive
     * this processor, while id-mapping lookups are only given the source entries.
     */
    public void loadReferences()throws Exception{
        for(ReferenceLookup referenceLookup:referenceLookups.values()){
            if(referenceLookup instanceof KeyToTargetReferenceLookup) {
                ((KeyToTargetReferenceLookup) referenceLookup).loadEntries(sourceEntries, this);
            }else if(referenceLookup instanceof IdMappingReferenceLookup){
                ((IdMappingReferenceLookup)referenceLookup).setSourceEntries(sourceEntries);
            }
        }
    }

    public Form getTargetForm(){
        return this.targetForm;
    }

    /**
     * A variable maps its type to the target server's native type code; a field returns its
     * position value, which is used as its type code.
     */
    private int dataTypeOf(ConnectionSource e1){
        if(e1 instanceof ProjectVariables.Variable)
            return targetServer.getNativeTypeCode(((ProjectVariables.Variable)e1).getType());
        else
            return ((FieldDef)e1).getPosition();
    }

    /**
     * A variable gives its own declared type; a field gets its data type from the target server
     * for the given form.
     */
    private Expression.DataType2 dataTypeFor(String form, ConnectionSource e1){
        if(e1 instanceof ProjectVariables.Variable)
            return ((ProjectVariables.Variable)e1).getType();
        else
            return targetServer.getDataType(form,(FieldDef)e1);
    }

    /**
     * Resolves each mapping's target to a variable of the definition or a field of the target form
     * from the project schema. A missing name throws, and every failure is rewrapped with a
     * "Failed to Build the Target Map" prefix. Entries are keyed by the resolved name, so several
     * mappings to the same target share one entry.
     */
    private Map<String,TargetField> buildTargetMap(DataMappingDefinition dmd) throws Exception{
        // This local uses the project's server and hides the field of the same name, which the
        // constructor has not assigned yet at this point.
        MigrationServer targetServer=dmd.getProject().getServer();
        try {
            Map<String, TargetField> map = new HashMap<>(dmd.getFieldMappings().getAll().size());
            ConnectionSource e1;

            for (FieldMapping fm : dmd.getFieldMappings().getAll()) {
                switch (fm.getTargetKind()) {
                    case VARIABLE: {
                        e1 = dmd.getDefinition().findVariable(fm.getTargetField());
                        if (e1 == null)
                            throw new Exception(String.format("Temporary Variable %s does not exist on %s",
                                    fm.getTargetField(), dmd.getIdentifier()));
                        map.put(e1.getName(), new TargetField(e1,
                                ((ProjectVariables.Variable) e1).getType(), dataTypeOf(e1))
                        );
                        break;
                    }
                    default: {
                        e1 = dmd.getProject().getSchema().findField(dmd.getTargetForm(), fm.getTargetField());
                        if (e1 == null)
                            throw new Exception(String.format("Field %s does not exist on %s",
                                    fm.getTargetField(), dmd.getTargetForm()));
                        map.put(e1.getName(),new TargetField(e1,
                                targetServer.getDataType(dmd.getTargetForm(),(FieldDef)e1),((FieldDef)e1).getPosition()));
                        break;
                    }
                }
            }
            return map;
        }catch(Exception ex){
            throw new Exception(String.format("Failed to Build the Target Map. %s",
                    ex.getMessage()),ex);
        }
    }

    /**
     * Resolved target plus its two type views: assignmentDataType for expression evaluation and
     * dataTypeCode for value conversion and putValue. kind is derived from the instance's class,
     * not from the mapping's target kind.
     */
    private class TargetField{
        public final ConnectionSource target;
        public final FieldMapping.TargetType kind;
        public final Expression.DataType2 assignmentDataType;
        public final int dataTypeCode;

        public TargetField(ConnectionSource tgt,Expression.DataType2 assignmentDataType, int dataTypeCode){
            if(tgt instanceof ProjectVariables.Variable){
                kind= FieldMapping.TargetType.VARIABLE;
            }else{
                kind= FieldMapping.TargetType.FIELD;
            }
            this.target=tgt;
            this.assignmentDataType=assignmentDataType;
            this.dataTypeCode=dataTypeCode;
        }
    }
}
