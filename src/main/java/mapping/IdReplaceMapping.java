/*
 * Holds and checks the settings of a mapping that replaces ID values. It stores a source field or
 * project variable and a target field or variable. It also stores two optional encoded-query table
 * identifiers, each either a form name or the key of another mapping whose target supplies the
 * table, two standalone reference-table mapping keys, and the actions chosen for no match and for
 * several matches. Each setter marks the object changed through setChanged. loadXml and appendXml
 * round-trip every setting through child elements and root attributes, with enum values stored as
 * labels that use spaces in place of underscores. collectErrors and validate(MessageLog, int) run
 * the same checks over these settings: one returns a count and message text, the other writes to a
 * log.
 */
package mapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.form.FieldDef;
import diagnostics.LogEntry;
import formula.Expression.DataType2;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Besides its own settings, it uses the inherited context, source, targetField, targetKind,
 * disabled and brokenLabel members, so those must be set before any lookup or validation is run.
 */
public class IdReplaceMapping extends FieldMapping implements ConnectionConfig
  {
    /**
     * Each constant's name maps to its stored and displayed label by turning underscores into
     * spaces, so Skip_Record is written as "Skip Record" and read back through parseNoMatchAction.
     */
    public enum NoMatchAction
      {
        Use_Source,
        Set_Null,
        Skip_Record,
        Log_Error

      }

    /**
     * Same labelling rule as NoMatchAction, handled by multiMatchActionLabel,
     * parseMultiMatchAction and multiMatchActionNames.
     */
    public enum MultiMatchAction
      {
        Use_Source,
        Use_First,
        Set_Null,
        Skip_Record,
        Log_Error

      }

    /**
     * Both actions start as Use_Source, but loadXml can set either one to null when its element is
     * empty or holds an unknown label, and both validators then report it as undefined.
     */
    private NoMatchAction noMatchAction = NoMatchAction.Use_Source;
    private MultiMatchAction multiMatchAction = MultiMatchAction.Use_Source;
    /**
     * Holds a project variable name when hasTempVariableSource is true, and otherwise a field ID
     * that is looked up on the source form of the source session.
     */
    private String sourceField;
    /**
     * Read as a mapping key when targetTableFromMapping is true and as a form name on the target
     * session otherwise; the flag and the value are always set together by setTargetTable.
     */
    private String targetTable;
    /**
     * Read as a mapping key when sourceTableFromMapping is true and as a form name on the source
     * session otherwise, matching the two branches of the encoded-query checks.
     */
    private String sourceTable;
    private boolean sourceTableFromMapping;
    private boolean targetTableFromMapping;
    private boolean hasTempVariableSource;

    /**
     * At least one of these two flags must be on for the validators to pass; both may be on, and
     * each turns on its own group of checks.
     */
    private boolean includeEncodedQueries;
    private boolean includeStandaloneIDs;
    /**
     * Both standalone values are mapping keys passed to findMapping; appendXml writes them only
     * while includeStandaloneIDs is true, so they are dropped on save when that flag is off.
     */
    private String  standaloneSourceRefTable;
    private String  standaloneTargetRefTable;

    /**
     * Leaves the source field, the tables and both include flags unset, and does not call
     * setChanged, so a mapping built this way starts unchanged.
     */
    public IdReplaceMapping(Project context, MappingDefinition source)
      {
        mappingType = MappingType.IDReplace;
        this.context = context;
        this.source = source;
      }


    /**
     * Routes the actions and tables through their setters, so the new object ends up marked
     * changed: setSourceTable and setTargetTable always call setChanged, even when the action
     * setters see no difference from the Use_Source defaults.
     */
    public IdReplaceMapping(Project context, MappingDefinition source, String tgtFieldID, TargetType targetType, boolean tempVarSource, String sourceFieldID,
            boolean sourceTableFromMapping, String sourceTable,
            boolean targetTableFromMapping, String targetTable,
            boolean includeEncodedQueries, boolean includeStandaloneIDs, String standaloneSourceRefTable, String standaloneTargetRefTable,
            NoMatchAction noMatchAction, MultiMatchAction multiMatchAction)
      {
        this.context = context;
        this.source = source;
        mappingType = MappingType.IDReplace;
        sourceField = sourceFieldID;
        hasTempVariableSource = tempVarSource;
        targetField = tgtFieldID;
        targetKind = targetType;
        // setNoMatchAction and setMultiMatchAction are final, so calling them from the constructor
        // cannot reach a subclass override.
        setNoMatchAction(noMatchAction);
        setMultiMatchAction(multiMatchAction);

        setSourceTable(sourceTable, sourceTableFromMapping);
        setTargetTable(targetTable, targetTableFromMapping);
        // The last four settings are assigned directly without setChanged; the table setters above
        // have already marked the object changed.
        this.standaloneSourceRefTable = standaloneSourceRefTable;
        this.standaloneTargetRefTable = standaloneTargetRefTable;
        this.includeEncodedQueries = includeEncodedQueries;
        this.includeStandaloneIDs = includeStandaloneIDs;
      }


    /**
     * A null action gives an empty string, which appendXml writes as empty element text and
     * loadXml turns back into null; for example Log_Error gives "Log Error".
     */
    public static String noMatchActionLabel(NoMatchAction action)
      {
        if ( action == null)
          return "";
        String lbl = action.name().replace("_", " ");
        return lbl;
      }


    /**
     * Same rule as noMatchActionLabel: Use_First gives "Use First", and null gives "".
     */
    public static String multiMatchActionLabel(MultiMatchAction action)
      {
        if ( action == null)
          return "";
        String lbl = action.name().replace("_", " ");
        return lbl;
      }


    /**
     * Reverses the label by turning spaces into underscores before valueOf, so "Skip Record" gives
     * Skip_Record. Matching is case-sensitive, so "skip record" gives null, as does any unknown
     * text; the exception from valueOf is caught and never reaches the caller.
     */
    public static NoMatchAction parseNoMatchAction(String text)
      {
        if ( text == null)
          return null;
        try
          {
            NoMatchAction action = NoMatchAction.valueOf(text.replace(" ", "_"));
            return action;
          } catch (IllegalArgumentException ex)
          {
            return null;
          }
      }


    /**
     * Works like parseNoMatchAction: "Use First" gives Use_First, while null, unknown or wrongly
     * cased text gives null.
     */
    public static MultiMatchAction parseMultiMatchAction(String text)
      {
        if ( text == null)
          return null;
        try
          {
            MultiMatchAction action = MultiMatchAction.valueOf(text.replace(" ", "_"));
            return action;
          } catch (IllegalArgumentException ex)
          {
            return null;
          }
      }


    /**
     * Picks between the two arguments using the same flag as getSourceElement; the argument that
     * is not chosen is ignored and may be null.
     */
    public static ConnectionSource chooseSourceElement(boolean tempVarSource, FieldDef field, ProjectVariables.Variable variable)
      {
        if ( tempVarSource)
          {
            return variable;
          }
        else
          return field;
      }


    /**
     * Lists the labels in declaration order; each entry parses back through parseNoMatchAction, so
     * the list can serve as the full set of allowed values.
     */
    public static List<String> noMatchActionNames()
      {
        List<String> lst = new ArrayList<>();
        for (NoMatchAction a : NoMatchAction.values())
          lst.add(a.name().replace("_", " "));
        return lst;
      }


    /**
     * Declaration-order labels for MultiMatchAction; each one round-trips through
     * parseMultiMatchAction.
     */
    public static List<String> multiMatchActionNames()
      {
        List<String> lst = new ArrayList<>();
        for (MultiMatchAction a : MultiMatchAction.values())
          lst.add(a.name().replace("_", " "));
        return lst;
      }


    public NoMatchAction getNoMatchAction()
      { return noMatchAction; }


    /**
     * The identity comparison is enough for enum constants. setChanged fires only on a real
     * change, including a change to or from null.
     */
    public final void setNoMatchAction(NoMatchAction action)
      {
        if ( action != noMatchAction)
          {
            noMatchAction = action;
            setChanged();
          }
      }


    /**
     * Marks the object changed only when the value differs; null is accepted and is later reported
     * by the validators.
     */
    public final void setMultiMatchAction(MultiMatchAction action)
      {
        if ( action != multiMatchAction)
          {
            multiMatchAction = action;
            setChanged();
          }
      }


    public MultiMatchAction getMultiMatchAction()
      { return multiMatchAction; }


    /**
     * Unlike the action setters, this and the setters below call setChanged even when the new
     * value equals the old one.
     */
    public void setTempVariableSource(boolean flag)
      {
        hasTempVariableSource = flag;
        setChanged();
      }


    public boolean isTempVariableSource()
      { return hasTempVariableSource; }

    public void setSourceField(String fieldID)
      {
        sourceField = fieldID;
        setChanged();
      }

    /**
     * Sets the value and its meaning in one call, so a table name is never paired with a stale
     * flag from an earlier mapping key.
     */
    public final void setSourceTable(String sourceTable, boolean fromMapping)
      {
        this.sourceTable = sourceTable;
        this.sourceTableFromMapping = fromMapping;
        setChanged();
      }

    public final void setTargetTable(String targetTable, boolean fromMapping)
      {
        this.targetTable = targetTable;
        this.targetTableFromMapping = fromMapping;
        setChanged();
      }

    /**
     * The value is the key of another mapping, not a table name; it is resolved with findMapping
     * and compared with other mappings' target fields in validate.
     */
    public final void setStandaloneSourceRefTable(String tableMappingID)
      {
        standaloneSourceRefTable = tableMappingID;
        setChanged();
      }

    public final void setStandaloneTargetRefTable(String tableMappingID)
      {
        standaloneTargetRefTable = tableMappingID;
        setChanged();
      }

    public void setIncludeStandaloneIDs(boolean flag)
      { includeStandaloneIDs = flag;
        setChanged();
      }

    public void setIncludeEncodedQueries(boolean flag)
      { includeEncodedQueries = flag;
        setChanged();
      }

    public String getSourceTable()
      { return sourceTable; }

    public String getTargetTable()
      { return targetTable; }

    public boolean isTargetTableFromMapping()
      { return targetTableFromMapping; }

    public boolean isSourceTableFromMapping()
      { return sourceTableFromMapping; }

    public String getSourceField()
      { return sourceField; }

    public boolean isIncludeEncodedQueries()
      { return includeEncodedQueries; }

    public boolean isIncludeStandaloneIDs()
      { return includeStandaloneIDs; }

    public String getStandaloneSourceRefTable()
      { return standaloneSourceRefTable; }

    public String getStandaloneTargetRefTable()
      { return standaloneTargetRefTable; }


    /**
     * When the source is a variable, sourceField is passed to findVariable even if it is null.
     * When the source is a field, a null sourceField returns null without asking the source
     * session.
     */
    public ConnectionSource getSourceElement() throws Exception
      {
        if ( hasTempVariableSource)
          {
            return this.source.getProject().getVariables().findVariable(sourceField);
          }
        else
        if ( sourceField != null)
          return context.getSourceSession().findField(source.getSourceForm(), sourceField);
        return null;
      }


    /**
     * Resolves the target table indirectly: the mapping stored under targetTable is found, and the
     * field or variable it writes to is returned. The result is null when the table is a plain
     * form name or when no mapping has that key.
     */
    public ConnectionSource getTargetTableElement() throws Exception
      {
        if ( !targetTableFromMapping)
          return null;
        FieldMapping mapping = source.findMapping(targetTable);
        if ( mapping == null)
          return null;
        return mapping.lookupTarget();
      }


    /**
     * Mirrors getTargetTableElement for sourceTable; the returned element comes from the other
     * mapping's lookupTarget, so it is resolved on the target side.
     */
    public ConnectionSource getSourceTableElement() throws Exception
      {
        if ( !sourceTableFromMapping)
          return null;
        FieldMapping mapping = source.findMapping(sourceTable);
        if ( mapping == null)
          return null;
        return mapping.lookupTarget();
      }


    /**
     * Chooses a project variable when targetKind is VARIABLE. Otherwise it looks the field up on
     * the target form of the target session, and returns null when no target field is set.
     */
    @Override
    public ConnectionSource lookupTarget()  throws Exception
      {
        if ( targetKind == TargetType.VARIABLE)
          {
            return this.source.getProject().getVariables().findVariable(targetField);
          }
        else
        if ( targetField != null)
          return context.getTargetSession().findField(source.getTargetForm(), targetField);
        return null;
      }


    /**
     * Returns a set holding only the source field ID, or an empty set when the source is a
     * variable. A null sourceField with a field source is added as a null entry, which HashSet
     * allows.
     */
    @Override
    public Set<String> getFieldNames()
      {
        Set<String> lst = new HashSet<>(1);
        if ( !hasTempVariableSource)
          lst.add(sourceField);
        return lst;
      }


    /**
     * Builds three lines, for example "Source Field: Account\nNo Match Option: Use Source\nMulti
     * Match Option: Log Error"; the form name parameters are not used.
     */
    @Override
    public String describe(String sourceForm, String targetForm) throws Exception
      {
        StringBuilder value = new StringBuilder(200);

        // The local name hides the source field of the class for the rest of this method;
        // getSourceElement still uses the class field internally.
        ConnectionSource source = getSourceElement();
        if ( source != null )
          {
            if ( hasTempVariableSource )
              value.append("Source Variable: ").append(source.getName());
            else
              value.append("Source Field: ").append(source.getName());
          }
        else
          value.append("Source: #UNDEFINED#");
        value.append("\n");
        value.append("No Match Option: ").append(noMatchActionLabel(noMatchAction)).append("\n");
        value.append("Multi Match Option: ").append(multiMatchActionLabel(multiMatchAction));
        return value.toString();
      }

    /**
     * A disabled mapping shows brokenLabel without any lookup. Otherwise it shows the resolved
     * source's name, or "--INCOMPLETE--" when the source cannot be resolved.
     */
    @Override
    public String getDisplayValue(String sourceForm, String targetForm) throws Exception
      {
        if ( disabled)
          return brokenLabel;
        ConnectionSource element = getSourceElement();

        if ( element != null)
          return element.getName();

        return "--INCOMPLETE--";
      }


    /**
     * Returns the raw source field ID or variable name, which may be null.
     */
    @Override
    public String describe()
      { return sourceField; }


    @Override
    public boolean collectErrors(List<LogEntry> errors, String target)
      {
        return true;
      }


    /**
     * Each failed check appends one newline-ended message and adds one to the count, and checking
     * continues after a failure. A mapping with no target, no source and both identification
     * methods off therefore returns 3. Lookups use the context and sourceMapping arguments rather
     * than the fields of the object, and 0 means every check passed.
     */
    public int collectErrors(StringBuilder errorBuf, Project context, MappingDefinition sourceMapping) throws Exception
      {
        int errorCount = 0;

        ConnectionSource targetFld = null;
        ConnectionSource sourceFld = null;
        try
          {
            // ----- check the target field or variable
            if ( targetField == null )
              {
                errorBuf.append("Target field cannot be NULL\n");
                errorCount++;
              }
            else
            if ( targetKind == TargetType.VARIABLE)
              {
                // A variable target must exist and be of type STRING; if it is missing, the type
                // check is skipped and only one error is counted.
                targetFld = sourceMapping.getProject().getVariables().findVariable(targetField);
                if ( targetFld == null )
                  {
                    errorBuf.append(String.format("Variable %s is not defined\n", targetField));
                    errorCount++;
                  }
                else
                if (((ProjectVariables.Variable)targetFld).getType() != DataType2.STRING)
                  {
                    errorBuf.append(String.format("Target Variable %s must be of type 'String'\n", targetFld));
                    errorCount++;
                  }
              }
            else
              {
                // locate the field by name on the target server
                targetFld = context.getTargetSession().findField(sourceMapping.getTargetForm(), targetField);
                if ( targetFld == null )
                  {
                    errorBuf.append(String.format("Target field %s does not exist on the server\n", targetField));
                    errorCount++;
                  }
                else
                  {
                    //
                    // ensure that the serer will validate the object as compatible with a string.
                    if ( !context.getTargetServer().isStringCompatible((FieldDef)targetFld))
                      {
                        errorBuf.append(String.format("Target field %s must be a String compatible type\n", targetField));
                        errorCount++;
                      }
                  }
              }

            // ----- check the source field or variable
            if ( sourceField == null )
              {
                // The message names a Variable or a Field according to hasTempVariableSource, so a
                // null ID is still reported in the right terms.
                errorBuf.append(String.format("Source %s is not defined\n", hasTempVariableSource ? "Variable" : "Field"));
                errorCount++;
              }
            else
            if ( hasTempVariableSource)
              {
                // Applies the same rules to the source as to the target, but variables come from
                // the project of sourceMapping and fields come from the source session and source
                // server.
                sourceFld  = sourceMapping.getProject().getVariables().findVariable(sourceField);
                if ( sourceFld == null )
                  {
                    errorBuf.append(String.format("Variable %s is not defined\n", sourceField));
                    errorCount++;
                  }
                else
                if (((ProjectVariables.Variable)sourceFld).getType() != DataType2.STRING)
                  {
                    errorBuf.append(String.format("Variable %s must be of type 'String'\n", sourceField));
                    errorCount++;
                  }
              }
            else
              {
                // locate the field by name on the source server
                sourceFld = context.getSourceSession().findField(sourceMapping.getSourceForm(), sourceField);
                if ( sourceFld == null )
                  {
                    errorBuf.append(String.format("Source field %s does not exist on the server\n", sourceField));
                    errorCount++;
                  }
                else
                  {
                    //
                    // ensure that the serer will validate the object as compatible with a string.
                    if ( !context.getSourceServer().isStringCompatible((FieldDef)sourceFld))
                      {
                        errorBuf.append(String.format("Source Field %s must be a String compatible type\n", sourceField));
                        errorCount++;
                      }
                  }
              }

            // The actions are null only when loadXml or a setter has cleared them, since both
            // start as Use_Source.
            if ( noMatchAction == null)
              {
                errorBuf.append("The No Match Action is not defined\n");
                errorCount++;
              }

            if ( multiMatchAction == null)
              {
                errorBuf.append("The Multiple Match Action is not defined\n");
                errorCount++;
              }


            // Both identification methods may be enabled together; only the case where neither is
            // enabled is an error.
            if ( !includeEncodedQueries && !includeStandaloneIDs)
              {
                errorBuf.append("No Field Identification Methods have been selected\n");
                errorCount++;
              }
            // The encoded-query checks handle the source table and then the target table. For each
            // one, a mapping key must be set, point to an existing mapping, and resolve to a
            // STRING variable or a string-compatible field; a plain form name must exist on the
            // matching session.
            if ( includeEncodedQueries)
              {
                if ( sourceTableFromMapping )
                  {
                    if ( sourceTable == null)
                      {
                        errorBuf.append("No Enoded Query String Source Table Mapping has been selected for this mapping\n");
                        errorCount++;
                      }
                    else
                      {
                        FieldMapping mapping = sourceMapping.findMapping(sourceTable);
                        if ( mapping == null)
                          {
                            errorBuf.append("The Encoded Query Source Table Mapping selected for this mapping does not exist\n");
                            errorCount++;
                          }
                        else
                          {
                            // lookupTarget on the referenced mapping resolves against the target
                            // session, so when the element is a field its compatibility is asked
                            // of the target server, even for the source table.
                            ConnectionSource element = mapping.lookupTarget();
                            if ( element == null)
                              {
                                errorBuf.append("The Encoded Query Source Table Mapping selected has an invalid target\n");
                                errorCount++;
                              }
                            else
                            if ( element instanceof ProjectVariables.Variable)
                              {
                                if (((ProjectVariables.Variable)element).getType() != DataType2.STRING)
                                  {
                                    errorBuf.append("The Encoded Query Source Table Mapping selected for this mapping is not of type STRING\n");
                                    errorCount++;
                                  }
                              }
                            else
                              {
                                if ( !context.getTargetServer().isStringCompatible((FieldDef)element))
                                  {
                                    errorBuf.append("The Encoded Query Source Table Mapping selected for this mapping is not STRING compatible\n");
                                    errorCount++;
                                  }
                              }
                          }
                      }
                  }
                else
                  {
                    // Without the mapping flag, sourceTable is taken as a form name and must be
                    // found by the source session.
                    if ( context.getSourceSession().getForm(sourceTable) == null)
                      {
                        errorBuf.append("The Encoded Query Source Table selected for this mapping does not exist on the Source server\n");
                        errorCount++;
                      }
                  }

                // Same three-stage chain as for the source table: the key is set, the mapping
                // exists, and its target is string-typed or string-compatible.
                if ( targetTableFromMapping )
                  {
                    if ( targetTable == null)
                      {
                        errorBuf.append("No Encoded Query Target Table Mapping has been selected for this mapping\n");
                        errorCount++;
                      }
                    else
                      {
                        FieldMapping mapping = sourceMapping.findMapping(targetTable);
                        if ( mapping == null)
                          {
                            errorBuf.append("The Encoded Query Target Table Mapping selected for this mapping does not exist\n");
                            errorCount++;
                          }
                        else
                          {
                            ConnectionSource element = mapping.lookupTarget();
                            if ( element == null)
                              {
                                errorBuf.append("The Encoded Query Target Table Mapping selected has an invalid target\n");
                                errorCount++;
                              }
                            else
                            if ( element instanceof ProjectVariables.Variable)
                              {
                                if (((ProjectVariables.Variable)element).getType() != DataType2.STRING)
                                  {
                                    errorBuf.append("The Encoded Query Target Table Mapping selected for this mapping is not of type STRING\n");
                                    errorCount++;
                                  }
                              }
                            else
                              {
                                if ( !context.getTargetServer().isStringCompatible((FieldDef)element))
                                  {
                                    errorBuf.append("The Encoded Query Target Table Mapping selected for this mapping is not STRING compatible\n");
                                    errorCount++;
                                  }
                              }
                          }
                      }
                  }
                else
                  {
                    // A plain target table name must exist as a form in the target session.
                    if ( context.getTargetSession().getForm(targetTable) == null)
                      {
                        errorBuf.append("The Encoded Query Target Table selected for this mapping does not exist on the Target server\n");
                        errorCount++;
                      }
                  }
              }
            // Both reference mappings are checked on their own, so a bad source reference and a
            // bad target reference add two separate errors; the first message covers both a key
            // that was never selected and one that matches no mapping.
            if ( includeStandaloneIDs)
              {
                FieldMapping mapping = sourceMapping.findMapping(standaloneSourceRefTable);
                if ( mapping == null)
                  {
                    errorBuf.append("The Mapping used to identify the source reference table for ID values has not been selected or does not exist\n");
                    errorCount++;
                  }
                else
                  {
                    ConnectionSource element = mapping.lookupTarget();
                    if ( element == null)
                      {
                        errorBuf.append("The Mapping used to identify the source reference table for ID values has an invalid target\n");
                        errorCount++;
                      }
                    else
                    if ( element instanceof ProjectVariables.Variable)
                      {
                        if (((ProjectVariables.Variable)element).getType() != DataType2.STRING)
                          {
                            errorBuf.append("The Mapping used to identify the source reference table for ID values has a target that is not of type STRING\n");
                            errorCount++;
                          }
                      }
                    else
                      {
                        if ( !context.getTargetServer().isStringCompatible((FieldDef)element))
                          {
                            errorBuf.append("The Mapping used to identify the source reference table for ID values has a target that is not STRING compatible\n");
                            errorCount++;
                          }
                      }
                  }
                // Reuses the local mapping variable for the target reference; the result of the
                // source reference check no longer affects anything from here on.
                mapping = sourceMapping.findMapping(standaloneTargetRefTable);
                if ( mapping == null)
                  {
                    errorBuf.append("The Mapping used to identify the target reference table for ID values has not been selected or does not exist\n");
                    errorCount++;
                  }
                else
                  {
                    ConnectionSource element = mapping.lookupTarget();
                    if ( element == null)
                      {
                        errorBuf.append("The Mapping used to identify the target reference table for ID values has an invalid target\n");
                        errorCount++;
                      }
                    else
                    if ( element instanceof ProjectVariables.Variable)
                      {
                        if (((ProjectVariables.Variable)element).getType() != DataType2.STRING)
                          {
                            errorBuf.append("The Mapping used to identify the target reference table for ID values has a target that is not of type STRING\n");
                            errorCount++;
                          }
                      }
                    else
                      {
                        if ( !context.getTargetServer().isStringCompatible((FieldDef)element))
                          {
                            errorBuf.append("The Mapping used to identify the target reference table for ID values has a target that is not STRING compatible\n");
                            errorCount++;
                          }
                      }
                  }
              }

          } catch (Exception ex)
          {
            // Any exception from a lookup or a cast stops checking and is rethrown with the
            // original as the cause; messages already appended remain in errorBuf, but the running
            // count is not returned.
            throw new Exception(String.format("Failure while performing validation\n%s\n", ex.getMessage()), ex);
          }
        return errorCount;
      }


    /**
     * Reads the base settings first, then walks the direct children of parent and matches element
     * names case-insensitively. An empty value leaves the current field unchanged, except for the
     * two action elements, which set the action to null. Settings that have no element keep the
     * values they had before loading.
     */
    @Override
    public void loadXml(Document doc, Element parent)
      {
        Node node;
        String value;
        super.loadXml(doc, parent);
        NodeList lst = parent.getChildNodes();
        for (int i = 0; i < lst.getLength(); i++)
          {
            // Whitespace text nodes between elements also pass through this loop; their names,
            // such as "#text", match no branch, so they change nothing.
            value = lst.item(i).getTextContent();
            node = lst.item(i);

            // Root attributes are read inside the loop and give the same result on every pass;
            // with no child nodes the loop never runs, and both flags keep their earlier values. A
            // missing attribute comes back from DOM getAttribute as an empty string, so only a
            // case-insensitive "YES" turns a flag on.
            includeEncodedQueries = ( parent.getAttribute("IncludeEncodedQueries") != null && parent.getAttribute("IncludeEncodedQueries").equalsIgnoreCase("YES"));
            includeStandaloneIDs = ( parent.getAttribute("IncludeStandaloneIDs") != null && parent.getAttribute("IncludeStandaloneIDs").equalsIgnoreCase("YES"));

            if (node.getNodeName().equalsIgnoreCase("SourceField"))
              {
                if (!value.isEmpty())
                  sourceField = value;
              }
            else
            if (node.getNodeName().equalsIgnoreCase("HasTempVariableSource"))
              {
                // This element can only turn the flag on; since appendXml writes it only when the
                // flag is true, a document without it leaves the flag as it was.
                if (!value.isEmpty() && value.equalsIgnoreCase("YES"))
                  hasTempVariableSource = true;
              }
            else
            if (node.getNodeName().equalsIgnoreCase("EncodedQuerySourceTableIdentifier"))
              {
                if (!value.isEmpty())
                  sourceTable = value;
                // The cast holds because only element nodes carry this name; text nodes are named
                // "#text".
                Element elem = (Element)node;
                // Only a case-insensitive "mapping" marks the value as a mapping key; "table", any
                // other text or a missing attribute means a form name.
                if ( elem.getAttribute("Type") != null && elem.getAttribute("Type").equalsIgnoreCase("mapping"))
                  sourceTableFromMapping = true;
                else
                  sourceTableFromMapping = false;
              }
            else
            if (node.getNodeName().equalsIgnoreCase("EncodedQueryTargetTableIdentifier"))
              {
                if (!value.isEmpty())
                  targetTable = value;
                Element elem = (Element)node;
                if ( elem.getAttribute("Type") != null && elem.getAttribute("Type").equalsIgnoreCase("mapping"))
                  targetTableFromMapping = true;
                else
                  targetTableFromMapping = false;
              }
            else
            if (node.getNodeName().equalsIgnoreCase("StandaloneSourceRefTableMapping"))
              {
                if (!value.isEmpty())
                  standaloneSourceRefTable = value;
              }
            else
            if (node.getNodeName().equalsIgnoreCase("StandaloneRefTableTargetMapping"))
              {
                // The element name here differs in word order from the source one, and must match
                // the name used in appendXml exactly, apart from letter case.
                if (!value.isEmpty())
                  standaloneTargetRefTable = value;
              }
            else
            if (lst.item(i).getNodeName().equalsIgnoreCase("NoMatchAction"))
              {
                // An unknown label such as "Ignore" gives null through parseNoMatchAction, the
                // same result as an empty element.
                if (!value.isEmpty())
                  setNoMatchAction(parseNoMatchAction(value));
                else
                  setNoMatchAction(null);
              }
            else
            if (lst.item(i).getNodeName().equalsIgnoreCase("MultiMatchAction"))
              {
                if (!value.isEmpty())
                  setMultiMatchAction(parseMultiMatchAction(value));
                else
                  setMultiMatchAction(null);
              }
            if (node.getNodeName().equalsIgnoreCase("SourceField"))
              {
                if (!value.isEmpty())
                  sourceField = value;
              }
          }
      }


    /**
     * Adds the settings to the root element created by the base class. The flags are written as
     * YES or NO attributes, and each optional child element is written only when its value is set,
     * so loadXml keeps its current values for anything left out.
     */
    @Override
    public Element appendXml(Document doc, Element parent)
      {
        Element element;
        Element root = super.appendXml(doc, parent); // append the standard map information
        root.setAttribute("Type", FieldMapping.getTypeName(MappingType.IDReplace));
        root.setAttribute("IncludeEncodedQueries", includeEncodedQueries ? "YES" : "NO");
        root.setAttribute("IncludeStandaloneIDs", includeStandaloneIDs ? "YES" : "NO");
        // Written only when true, matching loadXml, which can only set this flag and never clears
        // it.
        if ( hasTempVariableSource)
          {
            element = doc.createElement( "HasTempVariableSource");
            element.appendChild(doc.createTextNode("YES"));
            root.appendChild(element);
          }
        if ( sourceField != null)
          {
            element = doc.createElement("SourceField");
            element.appendChild(doc.createTextNode(sourceField));
            root.appendChild(element);
          }
        if ( sourceTable != null)
          {
            element = doc.createElement("EncodedQuerySourceTableIdentifier");
            element.appendChild(doc.createTextNode(sourceTable));
            root.appendChild(element);
            // Setting the attribute after appending the element makes no difference to the DOM
            // tree that results.
            element.setAttribute("Type", sourceTableFromMapping ? "mapping" : "table");
          }
        if ( targetTable != null)
          {
            element = doc.createElement("EncodedQueryTargetTableIdentifier");
            element.appendChild(doc.createTextNode(targetTable));
            root.appendChild(element);
            element.setAttribute("Type", targetTableFromMapping ? "mapping" : "table");
          }
        // Standalone keys are saved only while the feature is on, so switching it off and saving
        // drops both keys from the document.
        if ( includeStandaloneIDs)
          {
            if ( standaloneSourceRefTable != null)
              {
                element = doc.createElement("StandaloneSourceRefTableMapping");
                element.appendChild(doc.createTextNode(standaloneSourceRefTable));
                root.appendChild(element);
              }
            if ( standaloneTargetRefTable != null)
              {
                element = doc.createElement("StandaloneRefTableTargetMapping");
                element.appendChild(doc.createTextNode(standaloneTargetRefTable));
                root.appendChild(element);
              }
          }
        // Both action elements are always written; a null action becomes empty text, which loadXml
        // reads back as null.
        element = doc.createElement("NoMatchAction");
        element.appendChild(doc.createTextNode(noMatchActionLabel(noMatchAction)));
        root.appendChild(element);

        element = doc.createElement("MultiMatchAction");
        element.appendChild(doc.createTextNode(multiMatchActionLabel(multiMatchAction)));
        root.appendChild(element);
        return root;
      }


    /**
     * Starts from the base result and adds one ProjectRef for each setting that names the given
     * mapping, so a single mapping used as both source and target table adds two entries. A stored
     * key is matched against that mapping's target field, the same value passed to findMapping.
     * True means the object is referenced, and nothing is recorded when references is null.
     */
    @Override
    public boolean validate(Referenceable object, String parentType, List<ProjectRef> references, boolean suppressIDS)
      {
        boolean invalid = super.validate(object, parentType, references, suppressIDS);
        // check table mapping references
        if ( sourceTableFromMapping)
          {
            if ( object instanceof FieldMapping)
              {
                // Table keys are compared only when the table is marked as a mapping key, because
                // a plain form name could equal a target field by chance.
                if ( ((FieldMapping)object).getTargetField().equals(sourceTable) && references != null)
                  {
                    if ( parentType == null)
                      parentType = "";

                    StringBuilder sbTemp = new StringBuilder(100);
                    // The label gets a prefix only when parentType is not empty: "Group 1" gives
                    // "Group 1: Source Table Mapping\n", while null or "" gives "Source Table
                    // Mapping\n".
                    sbTemp.append(parentType).append(parentType.isEmpty() ? "" : ": ");
                    sbTemp.append("Source Table Mapping\n");
                    references.add(new ProjectRef(this, sbTemp.toString()));
                    invalid = true;
                  }
              }
          }
        if ( targetTableFromMapping)
          {
            if ( object instanceof FieldMapping)
              {
                if (((FieldMapping)object).getTargetField().equals(targetTable) && references != null)
                  {
                    if ( parentType == null)
                      parentType = "";
                    StringBuilder sbTemp = new StringBuilder(100);
                    sbTemp.append(parentType).append(parentType.isEmpty() ? "" : ": ");
                    sbTemp.append("Target Table Mapping\n");
                    references.add(new ProjectRef(this, sbTemp.toString()));
                    invalid = true;
                  }
              }
          }
        // The standalone keys are compared whenever they are set, whether or not
        // includeStandaloneIDs is on.
        if ( standaloneSourceRefTable != null)
          {
            if ( object instanceof FieldMapping)
              {
                if ( ((FieldMapping)object).getTargetField().equals(standaloneSourceRefTable) && references != null)
                  {
                    if ( parentType == null)
                      parentType = "";

                    StringBuilder sbTemp = new StringBuilder(100);
                    sbTemp.append(parentType).append(parentType.isEmpty() ? "" : ": ");
                    sbTemp.append("Source Field Mapping\n");
                    references.add(new ProjectRef(this, sbTemp.toString()));
                    invalid = true;
                  }
              }
          }
        if ( standaloneTargetRefTable != null)
          {
            if ( object instanceof FieldMapping)
              {
                if ( ((FieldMapping)object).getTargetField().equals(standaloneTargetRefTable) && references != null)
                  {
                    if ( parentType == null)
                      parentType = "";

                    StringBuilder sbTemp = new StringBuilder(100);
                    sbTemp.append(parentType).append(parentType.isEmpty() ? "" : ": ");
                    sbTemp.append("Target Field Mapping\n");
                    references.add(new ProjectRef(this, sbTemp.toString()));
                    invalid = true;
                  }
              }
          }
        return invalid;
      }


    /**
     * Only a variable source is renamed here: when oldName equals sourceField, the name is
     * replaced, observers get an UPDATE event, and 1 is returned as the count of renamed
     * references; otherwise 0 is returned and nothing changes.
     */
    @Override
    public int renameTarget(String oldName, String newName)
      {
        if ( hasTempVariableSource && oldName.equals(sourceField))
          {
            setSourceField(newName);
            notifyObservers(new ChangeEvent(this, ChangeEvent.ChangeKind.UPDATE));
            return 1;
          }
        return 0;
      }


    /**
     * Runs the same checks as collectErrors but reports each failure to the log, using the source
     * and context fields of the object instead of arguments. Unlike collectErrors, a missing
     * target field or variable adds no failure here; only a target that is found is type-checked.
     */
    @Override
    public boolean validate(MessageLog log, int index) throws Exception
      {
        // fail starts true when the base validation returns false, and each addFailure result is
        // ORed in, so once fail is true it stays true; the method returns true only when fail
        // stayed false.
        boolean fail = !super.validate(log, index);

        ConnectionSource targetFld = null;
        ConnectionSource sourceFld = null;
        try
          {
            // ----- check the target field or variable
            if ( targetKind == TargetType.VARIABLE)
              {
                // findVariable is called even when targetField is null, since this method has no
                // separate null-target check.
                targetFld = source.getProject().getVariables().findVariable(targetField);
                if ( targetFld != null )
                {
                  if (((ProjectVariables.Variable)targetFld).getType() != DataType2.STRING)
                    fail |= log.addFailure(false, this, String.format("Target Variable %s must be of type 'String'", targetFld));
                }
              }
            else
              {
                // locate the field by name on the target server
                targetFld = context.getTargetSession().findField(source.getTargetForm(), targetField);
                if ( targetFld != null )
                  {
                    //
                    // ensure that the serer will validate the object as compatible with a string.
                    if ( !context.getTargetServer().isStringCompatible((FieldDef)targetFld))
                      fail |= log.addFailure(false, this, String.format("Target field %s must be a String compatible type", targetField));
                  }
              }

            // ----- check the source field or variable
            if ( sourceField == null )
              fail |= log.addFailure(false, this, String.format("Source %s is not defined", hasTempVariableSource ? "Variable" : "Field"));
            else
            if ( hasTempVariableSource)
              {
                sourceFld  = source.getProject().getVariables().findVariable(sourceField);
                if ( sourceFld == null )
                  fail |= log.addFailure(false, this, String.format("Variable %s is not defined", sourceField));
                else
                if (((ProjectVariables.Variable)sourceFld).getType() != DataType2.STRING)
                  fail |= log.addFailure(false, this, String.format("Variable %s must be of type 'String'", sourceField));
              }
            else
              {
                // locate the field by name on the source server
                sourceFld = context.getSourceSession().findField(source.getSourceForm(), sourceField);
                if ( sourceFld == null )
                  {
                    fail |= log.addFailure(false, this, String.format("Source field %s does not exist on the server", sourceField));
                  }
                else
                  {
                    //
                    // ensure that the serer will validate the object as compatible with a string.
                    if ( !context.getSourceServer().isStringCompatible((FieldDef)sourceFld))
                      {
                        fail |= log.addFailure(false, this, String.format("Source Field %s must be a String compatible type", sourceField));
                      }
                  }
              }

            // These three checks are independent of one another, so a mapping can log all three
            // failures in one run.
            if ( noMatchAction == null)
                fail |= log.addFailure(false, this, "The No Match Action is not defined");

            if ( multiMatchAction == null)
                fail |= log.addFailure(false, this, "The Multiple Match Action is not defined");

            if ( !includeEncodedQueries && !includeStandaloneIDs)
                fail |= log.addFailure(false, this, "No Field Identification Methods have been selected");

            // Same chain as in collectErrors: a mapping key must be set, exist and resolve to a
            // string target, and a plain form name must exist on the matching session.
            if ( includeEncodedQueries)
              {
                if ( sourceTableFromMapping )
                  {
                    if ( sourceTable == null)
                      {
                        fail |= log.addFailure(false, this, "No Encoded Query String Source Table Mapping has been selected for this mapping");
                      }
                    else
                      {
                        FieldMapping mapping = source.findMapping(sourceTable);
                        if ( mapping == null)
                          {
                            fail |= log.addFailure(false, this, "The Encoded Query Source Table Mapping selected for this mapping does not exist");
                          }
                        else
                          {
                            ConnectionSource element = mapping.lookupTarget();
                            if ( element == null)
                              {
                                fail |= log.addFailure(false, this, "The Encoded Query Source Table Mapping selected has an invalid target");
                              }
                            else
                            if ( element instanceof ProjectVariables.Variable)
                              {
                                if (((ProjectVariables.Variable)element).getType() != DataType2.STRING)
                                    fail |= log.addFailure(false, this, "The Encoded Query Source Table Mapping selected for this mapping is not of type STRING");
                              }
                            else
                              {
                                // The target server is asked because the referenced mapping's
                                // lookupTarget resolves fields in the target session.
                                if ( !context.getTargetServer().isStringCompatible((FieldDef)element))
                                    fail |= log.addFailure(false, this, "The Encoded Query Source Table Mapping selected for this mapping is not STRING compatible");
                              }
                          }
                      }
                  }
                else
                  {
                    if ( context.getSourceSession().getForm(sourceTable) == null)
                        fail |= log.addFailure(false, this, "The Encoded Query Source Table selected for this mapping does not exist on the Source server");
                  }

                if ( targetTableFromMapping )
                  {
                    if ( targetTable == null)
                        fail |= log.addFailure(false, this, "No Encoded Query Target Table Mapping has been selected for this mapping");
                    else
                      {
                        FieldMapping mapping = source.findMapping(targetTable);
                        if ( mapping == null)
                            fail |= log.addFailure(false, this, "The Encoded Query Target Table Mapping selected for this mapping does not exist");
                        else
                          {
                            ConnectionSource element = mapping.lookupTarget();
                            if ( element == null)
                                fail |= log.addFailure(false, this, "The Encoded Query Target Table Mapping selected has an invalid target");
                            else
                            if ( element instanceof ProjectVariables.Variable)
                              {
                                if (((ProjectVariables.Variable)element).getType() != DataType2.STRING)
                                    fail |= log.addFailure(false, this, "The Encoded Query Target Table Mapping selected for this mapping is not of type STRING");
                              }
                            else
                              {
                                if ( !context.getTargetServer().isStringCompatible((FieldDef)element))
                                    fail |= log.addFailure(false, this, "The Encoded Query Target Table Mapping selected for this mapping is not STRING compatible");
                              }
                          }
                      }
                  }
                else
                  {
                    // A plain target table name must exist as a form in the target session.
                    if ( context.getTargetSession().getForm(targetTable) == null)
                        fail |= log.addFailure(false, this, "The Encoded Query Target Table selected for this mapping does not exist on the Target server");
                  }
              }
            // Each reference mapping is checked in full, so failures for the source and target
            // references are logged separately.
            if ( includeStandaloneIDs)
              {
                FieldMapping mapping = source.findMapping(standaloneSourceRefTable);
                if ( mapping == null)
                    fail |= log.addFailure(false, this, "The Mapping used to identify the source reference table for ID values has not been selected or does not exist");
                else
                  {
                    ConnectionSource element = mapping.lookupTarget();
                    if ( element == null)
                        fail |= log.addFailure(false, this, "The Mapping used to identify the source reference table for ID values has an invalid target");
                    else
                    if ( element instanceof ProjectVariables.Variable)
                      {
                        if (((ProjectVariables.Variable)element).getType() != DataType2.STRING)
                            fail |= log.addFailure(false, this, "The Mapping used to identify the source reference table for ID values has a target that is not of type STRING");
                      }
                    else
                      {
                        if ( !context.getTargetServer().isStringCompatible((FieldDef)element))
                            fail |= log.addFailure(false, this, "The Mapping used to identify the source reference table for ID values has a target that is not STRING compatible");
                      }
                  }
                // The local mapping variable is reused for the target reference; the source
                // reference result plays no further part.
                mapping = source.findMapping(standaloneTargetRefTable);
                if ( mapping == null)
                    fail |= log.addFailure(false, this, "The Mapping used to identify the target reference table for ID values has not been selected or does not exist");
                else
                  {
                    ConnectionSource element = mapping.lookupTarget();
                    if ( element == null)
                        fail |= log.addFailure(false, this, "The Mapping used to identify the target reference table for ID values has an invalid target");
                    else
                    if ( element instanceof ProjectVariables.Variable)
                      {
                        if (((ProjectVariables.Variable)element).getType() != DataType2.STRING)
                            fail |= log.addFailure(false, this, "The Mapping used to identify the target reference table for ID values has a target that is not of type STRING");
                      }
                    else
                      {
                        if ( !context.getTargetServer().isStringCompatible((FieldDef)element))
                            fail |= log.addFailure(false, this, "The Mapping used to identify the target reference table for ID values has a target that is not STRING compatible");
                      }
                  }
              }

          } catch (Exception ex)
          { fail |= log.addFailure(false, this, String.format("Failure while performing validation [%s]", ex.getMessage()));
          }
        return !fail;
      }


  }
