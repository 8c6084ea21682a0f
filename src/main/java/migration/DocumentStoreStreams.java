/*
 * Adapts a SQL Server source so the documents table gets a fixed two-column key and its file bytes
 * come from the streams table. Key columns are cast to text and joined with the separator into one
 * #KEY# value. splitKey breaks such a value apart, and loadContent uses the parts to run the
 * content query.
 */
package migration;

import app.form.Form;
import diagnostics.Logger;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

/**
 * Source for document tables whose file blobs are stored in a separate
 * streams table; this class does the joins required to load the content.
 */
public class DocumentStoreStreams extends SqlServerSource {
	public final String STREAMS_TABLE="AllDocStreams";
	public final String DOCS_TABLE="AllDocs";
	public final String KEY_COLUMNS="[Id], [Level]";
    public final int KEY_ID_INDEX=0;
    public final int KEY_LEVEL_INDEX=1;
	public final String KEY_SEPARATOR="#!#";
	public final String CONTENT_QUERY="SELECT content FROM AllDocStreams s,AllDocs d "
			+ "WHERE d.Id=s.Id AND d.InternalVersion=s.InternalVersion "
			+ "AND d.Id='%s' AND d.Level=%s";

	
	public DocumentStoreStreams(Logger logger) {
		super(logger);
	}
	protected DocumentStoreStreams(DocumentStoreStreams originalServer,
			Logger newLog) {
		super(originalServer, newLog);
	}

	@Override
	protected String getPrimaryKeyColumns(DatabaseMetaData metaData, String schemaName, String table)
			throws Exception {
		// Table names may carry a schema prefix, so 'dbo.AllDocs' also gets the fixed key without
		// reading metadata.
		if(stripSchemaName(table).equals(DOCS_TABLE)) {
			return KEY_COLUMNS;
		} else return super.getPrimaryKeyColumns(metaData, schemaName, table);
	}
	
	@Override
	public boolean canBeSourceForm(Form sourceForm) {
		return serverType==ServerType.Sharepoint_2010 && stripSchemaName(
				sourceForm.getName()).equals(DOCS_TABLE);
	}
	
	public String [] splitKey(String keyString) {
		if(keyString==null) {
			return null;
		} else return keyString.split(KEY_SEPARATOR);
	}

    @Override
	protected String buildKeyExpression(String keyColumnString) {
		// With '[Id], [Level]' this yields (CAST([Id] as varchar(255))) +'#!#' + (CAST([Level] as
		// varchar(255))) AS #KEY#; each further column would get its own separator.
		return "(CAST("+keyColumnString.replace("], [", "] as varchar(255))) +'"+KEY_SEPARATOR+"' + (CAST([") 
				+ " as varchar(255))) AS #KEY#";
	}

	public byte[] loadContent(String entryIDString) throws Exception {
		// A key such as 'abc#!#1' gives id 'abc' and level 1; a key without the separator makes
		// the level lookup throw, and a non-numeric level throws NumberFormatException.
		String[] keyValues=splitKey(entryIDString);
		// The id is quoted and the level read as a number so the key cannot alter the query
		String qry=String.format(CONTENT_QUERY,keyValues[KEY_ID_INDEX].replace("'", "''"),
				Integer.parseInt(keyValues[KEY_LEVEL_INDEX].trim()));
		log.write(Logger.LogLevel.DETAIL, "Executing Query to extract File Content:\n%s",qry);
		ResultSet r=this.executeQuery(qry);
		// Only the first row is read, and no matching row gives null.
		if(r.next()) {
			return r.getBytes(1);
		} else return null;
	}

	private String stripSchemaName(String tableName) {
		int seperator=tableName.lastIndexOf(".");
		if(seperator==-1) {
			return tableName;
		} else return tableName.substring(seperator+1,tableName.length());
	}
}
