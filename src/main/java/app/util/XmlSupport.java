/*
 * Holds the element and attribute names used to read and write the connection, mapping, project,
 * business-hours and metadata XML, plus helpers that build a "NULL" element and turn SOAP messages
 * and DOM nodes into strings. Many constants share the same text, for example "Type",
 * "NoMatchAction", "MultiMatchAction", "DefaultValue", "id", "Source" and "Target", so a lookup by
 * one of these names cannot tell them apart by name alone. Each is still its own literal, so
 * editing one changes only that constant. nodeToString changes the DOM it is given before
 * serializing it. No state is kept between calls.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;

import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every member is static, so callers use the class name directly and no instance is needed.
 */
public class XmlSupport {

	/**
	 * Tag name for the element that createNullElement builds.
	 */
	public static final String NULL_VALUE = "NULL";

	/* type=map */
	public static final String CONNECTION_ELEMENT = "Connection";
	/**
	 * These names and the server and database names below are distinct strings, unlike many later
	 * names that repeat the same text.
	 */
	public static final String USER_NAME = "UserName";
	public static final String PASSWORD = "Password";
	public static final String URL = "URL";

	public static final String SERVER_NAME = "ServerName";
	public static final String PORT = "Port";
	public static final String DATA_SOURCE = "DataSource";
	public static final String SERVICE_NAME = "ServiceName";
	public static final String DB_NAME = "DBName";
	public static final String SCHEMA = "Schema";
	public static final String DB_TYPE = "DBType";

	/* type=map */
	public static final String FIELD_MAPPING = "FieldMapping";
	/* type=map */
	public static final String VALUE_MAPPING = "ValueMapping";
	/* type=map */
	public static final String REFERENCE_FIELD_MAPPING = "ReferenceFieldMapping";
	/* type=field */
	public static final String SOURCE_FIELD = "SourceField";
	/**
	 * Unlike its neighbours, this name carries no type marker in its comment.
	 */
	public static final String HAS_TEMP_VARIABLE_SOURCE = "HasTempVariableSource";
	/* type=field */
	public static final String TARGET_FIELD = "TargetField";
	/* type=field */
	public static final String TARGET_VARIABLE = "TargetVariable";
	/* type=value */
	public static final String SOURCE_VALUE = "SourceValue";
	/* type=value */
	public static final String TARGET_VALUE = "TargetValue";
	/* type=single */
	public static final String DEFAULT_VALUE = "DefaultValue";
	/* type=map */
	public static final String SOURCE_MAPPING = "SourceMapping";
	/* type=form */
	public static final String TARGET_REFERENCE_FORM = "TargetReferenceForm";
	/* type=field */
	public static final String TARGET_REFERENCE_FIELD = "TargetReferenceField";
	/* type=form */
	public static final String SOURCE_REFERENCE_FORM = "SourceReferenceForm";
	/* type=field */
	public static final String REF_MAPPING_IDENTIFIER = "RefMappingIdentifier";
	/* type=single */
	public static final String REF_MAPPING_USE_SECONDARY_SOURCE_ID = "RefMappingUseSecondarySourceID";
	/* type=action */
	public static final String NO_MATCH_ACTION = "NoMatchAction";
	/* type=action */
	public static final String MULTI_MATCH_ACTION = "MultiMatchAction";
	/* type=field */
	public static final String LOOKUP_FIELD = "LookupField";
	/* type=action */
	public static final String LOOKUP_NO_MATCH_ACTION = "NoMatchAction";
	/* type=action */
	public static final String LOOKUP_MULTI_MATCH_ACTION = "MultiMatchAction";
	/* type=value */
	public static final String LOOKUP_DEFAULT_VALUE = "DefaultValue";
	/* type=action */
	public static final String ERROR_ACTION = "ErrorAction";
	/* type=action - Used in ValueMapping - NoMatchAction */
	public static final String VALUE_NO_MATCH_ACTION = "NoMatchAction";

	/* type=AssignmentMapping - Used within SourceMapping */
	public static final String ASSIGNMENT = "Assignment";
	/* type=action - Used in AssignmentMapping - NoMatchAction */
	public static final String ASSIGNMENT_NO_MATCH_ACTION = "NoMatchAction";
	/* type=action - Used in AssignmentMapping - MultiMatchAction */
	public static final String ASSIGNMENT_MULTI_MATCH_ACTION = "MultiMatchAction";
	/* type=action - Used in ValueSetMapping - NoMatchAction */
	public static final String VALUE_SET_NO_MATCH_ACTION = "NoMatchAction";
	/* type=action - Used in ValueSetMapping - MultiMatchAction */
	public static final String VALUE_SET_MULTI_MATCH_ACTION = "MultiMatchAction";

	/**
	 * The source and target identifiers pair with INCLUDE_ENCODED_QUERIES further down.
	 */
	public static final String ENCODED_QUERY_SOURCE_TABLE_IDENTIFIER = "EncodedQuerySourceTableIdentifier";

	public static final String ENCODED_QUERY_TARGET_TABLE_IDENTIFIER = "EncodedQueryTargetTableIdentifier";
	
	/* Identifies the type of list that defines how to export records from a source system
	 * type = <one of ListMappingType> */
	public static final String ID_LIST_MAPPING_TYPE = "IDListMappingType";

	public static final String STANDALONE_SOURCE_REF_TABLE_MAPPING = "StandaloneSourceRefTableMapping";
	public static final String STANDALONE_REF_TABLE_TARGET_MAPPING = "StandaloneRefTableTargetMapping";

	public static final String FIELD_MAPPINGS_DEFINITION = "FieldMappingsDefinition";
	public static final String DATA_MAPPINGS_DEFINITION = "DataMappingsDefinition";

	public static final String SOURCE_FORM = "SourceForm";
	public static final String TARGET_FORM = "TargetForm";

	public static final String SOURCE_QUERY = "SourceQuery";
	public static final String VALUE_SET_INCLUSION_FILTER = "ValueSetInclusionFilter";
	public static final String VALUE_SET_INCLUSION_SOURCE_FIELD = "ValueSetInclusionSourceField";
	public static final String VALUE_SET_INCLUSION_VALUE_SET_MAPPING = "ValueSetInclusionValueSetMapping";
	public static final String VALUE_SET_INCLUSION_VALUE_SET_SOURCE_FORM = "ValueSetInclusionValueSetSourceForm";
	public static final String VALUE_SET_INCLUSION_VALUE_SET_SOURCE_FIELD = "ValueSetInclusionValueSetSourceField";
	public static final String VALUE_SET_INCLUSION_VALUE_SET_SOURCE_QUERY = "ValueSetInclusionValueSetSourceQuery";

	public static final String BUSINESS_HOURS_OPTION = "BusinessHoursOption";

	public static final String UPDATE_OPTION = "UpdateOption";
	public static final String CREATE_OPTION = "CreateOption";
	public static final String MIGRATE_METHOD = "MigrateMethod";
	public static final String MIGRATE_OPTIONS = "MigrateOptions";
	public static final String MIGRATION_CHUNK_SIZE = "MigrationChunkSize";
	public static final String KEY_MAPPING = "KeyMapping";
	public static final String DELETE_OPTION = "DeleteOption";
	public static final String TARGET_QUERY = "TargetQuery";

	/**
	 * Defined from SOURCE_QUERY rather than its own literal, so both always hold "SourceQuery" and
	 * a change to SOURCE_QUERY carries over to this name.
	 */
	public static final String ALT_SOURCE_QUERY = SOURCE_QUERY;

	public static final String MATCH_MAPPING = "MatchMapping";

	public static final String DISPLAY_FIELDS = "DisplayFields";

	public static final String USE_KEY_MAPPING = "UseKeyMapping";

	public static final String EXCLUSION_OPTION = "ExclusionOption";

	public static final String TIMING = "Timing";

	public static final String LOOKUP_QUERY = "LookupQuery";

	public static final String FORM = "Form";
	public static final String ATTACHMENT_SET = "AttachmentSet";
	public static final String SEARCH_QUERY = "SearchQuery";

	public static final String NOTES = "Notes";
	// type=core - name is the Source Form name, location: path to source form,
	// version = version of source/target system
	public static final String NAME = "name";
	/**
	 * Lower-case like NAME, in contrast to the capitalised element names above.
	 */
	public static final String LOCATION = "location";
	public static final String VERSION = "version";
	/* type=FormMappingMap - Top level element for TQ_PROJECT.dmds user mapping */
	public static final String DMD_LIST = "DMDList";

	/* type=Project - Definition of the Project dmds element */
	public static final String PROJECT = "Project";

	/*
	 * type=Variable - Definition of the Variable that is assigned the the current
	 * user's dmds
	 */
	public static final String VARIABLE = "Variable";

	/*
	 * type=UserVariableList - Definition of the List of User variable populated by
	 * the dmds
	 */
	public static final String VARIABLE_LIST = "VariableList";

	public static final String BUSINESS_HOURS_SET = "BusinessHoursSet";
	public static final String BUSINESS_HOURS = "BusinessHours";
	public static final String START_TIME = "StartTime";
	public static final String END_TIME = "EndTime";
	public static final String HOUR = "Hour";
	public static final String MINUTE = "Minute";
	public static final String RECORD_AUTHENTICATION = "RecordAuthentication";
	// type
	public static final String MAPPING_TYPE = "Type";
	// type
	public static final String APP_VERSION = "AppVersion";
	// type
	public static final String SERVER_TYPE = "ServerType";

	// type
	public static final String CONNECTION_TYPE = "ConnectionType";

	// type
	public static final String REFERENCE_TYPE = "Type";
	/**
	 * Holds "Type", as do MAPPING_TYPE, REFERENCE_TYPE, FIELD_TYPE, OPTION_TYPE, FILTER_TYPE,
	 * VALUE_TYPE, ACTION_TYPE, TIMING_TYPE and EXPORT_TYPE. Each is a separate literal, so editing
	 * this one leaves the others at "Type".
	 */
	public static final String SOURCE_TYPE = "Type";
	// type
	public static final String LOAD_CACHE = "LoadCache";
	// type
	public static final String ALLOW_NULL_KEY_VALUES = "AllowNullKeyValues";
	// type
	public static final String FIELD_TYPE = "Type";

	public static final String SIZE = "Size";

	// type
	public static final String DAY_OF_WEEK = "DayOfWeek";

	public static final String OPTION_TYPE = "Type";

	public static final String FILTER_TYPE = "Type";

	public static final String NULL_VALUE_ACTION = "NullValueAction";

	public static final String VALUE_TYPE = "Type";

	public static final String ACTION_TYPE = "Type";

	/**
	 * ID_ATTRIBUTE and ID_ELEMENT both hold "id"; one name serves as both an attribute and an
	 * element name.
	 */
	public static final String ID_ATTRIBUTE = "id";

	// Identifies the Element that represents the the component being defined
	// Applies to "Mapping" elements and "Tables"
	public static final String ID_ELEMENT = "id";

	public static final String ENABLED = "enabled";

	public static final String INCLUDE_ATTACHMENTS = "includeAttachments";
	public static final String ATTACHMENTS_OPTION = "attachmentsOption";

	/**
	 * These snake_case names differ from the element names with a similar meaning. For example
	 * MULTI_MATCH_ACTION_ATTRIBUTE is "multi_match_action" while MULTI_MATCH_ACTION is
	 * "MultiMatchAction", so the two never match each other.
	 */
	public static final String RECORD_SECOND_SOURCE_ID = "record_second_source_id";
	public static final String RECORD_ALTERNATE_SOURCE_ID = "record_alternate_source_id";
	public static final String USE_ALTERNATE_SOURCE_ID_AS_PRIMARY = "use_alternate_source_id_as_primary";
	public static final String USE_SECONDARY_SOURCE_ID = "use_secondary_source_id";
	public static final String MULTI_MATCH_ACTION_ATTRIBUTE = "multi_match_action";
	public static final String NOMATCH_ACTION_ATTRIBUTE = "nomatch_action";

	public static final String TIMING_TYPE = "Type";

	public static final String EXPORT_TYPE = "Type";

	public static final String INCLUDE_ENCODED_QUERIES = "IncludeEncodedQueries";
	
	public static final String INCLUDE_STANDALONE_IDS = "IncludeStandaloneIDs";

	// MetaData Bulk Update section
	public static final String SOURCE = "Source";
	/**
	 * TARGET_ALT and SOURCE_ALT below hold the same text as TARGET and SOURCE but are separate
	 * literals.
	 */
	public static final String TARGET = "Target";
	public static final String STANDARD = "Standard";
	public static final String TEMPLATE = "Template";
	public static final String TARGET_ALT = "Target";
	public static final String SOURCE_ALT = "Source";

	/**
	 * Lower- and camel-case names, written as they appear in the XML.
	 */
	public static final String TABLE = "table";
	public static final String MAPPING = "mapping";
	public static final String REPORT_DEFINITION = "ReportDefinition";
	public static final String FORM_DEFINITION = "FormDefinition";
	public static final String TYPE_ATTRIBUTE = "type";
	public static final String TARGET_FORM_ATTRIBUTE = "targetForm";
	public static final String SOURCE_FORM_ATTRIBUTE = "sourceForm";

	/**
	 * The incMissing prefix is shared by three names that differ only in their last part: Tgt, Src
	 * and Diff.
	 */
	public static final String INC_MISSING_TARGET = "incMissingTgt";
	public static final String INC_MISSING_SOURCE = "incMissingSrc";
	public static final String INC_MISSING_DIFF = "incMissingDiff";
	public static final String FIELD_MATCH_TYPE = "fieldMatchType";

	/**
	 * In the DOM, createElement gives an element owned by doc but not attached to any parent, so
	 * the caller must append the result where the "NULL" marker belongs.
	 */
	public static Element createNullElement(Document doc) {
		return doc.createElement(NULL_VALUE);
	}

	/**
	 * Writes the whole SOAP message to a byte buffer and decodes it with the platform default
	 * charset. Any exception during writing is caught and the literal "ERROR" is returned instead
	 * of being thrown.
	 */
	public static String soapMessageToString(SOAPMessage msg) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			msg.writeTo(out);
			return new String(out.toByteArray());
		} catch (Exception ex) {
			return "ERROR";
		}
	}

	/**
	 * @param node
	 *            Node or Document object
	 * @param omitXmlDeclaration
	 *            Indicate if the resulting could should have an XML declaration
	 *            at the top
	 * @param prettyPrint
	 *            indicate if the result should be formatted
	 * @return the XML string representation of the given node or document
	 */
	public static String nodeToString(Node node, boolean omitXmlDeclaration, boolean prettyPrint) {
		// Rejects null before any parsing or transformer setup is done.
		if (node == null) {
			throw new IllegalArgumentException("node is null.");
		}

		try {

			// Remove unwanted whitespaces
			node.normalize();
			// The path starts with "//", which in XPath runs from the root of the node's owning
			// document, so whitespace-only text nodes anywhere in that document are selected, not
			// only those under node.
			XPath xpath = XPathFactory.newInstance().newXPath();
			// normalize-space() of a text node made only of spaces, tabs or newlines is the empty
			// string. For <a>\n  <b>x</b>\n</a>, the two newline-and-indent nodes match and "x"
			// does not.
			XPathExpression expr = xpath.compile("//text()[normalize-space()='']");
			NodeList nodeList = (NodeList) expr.evaluate(node, XPathConstants.NODESET);

			// Each matched node is detached from its parent, so the caller's DOM stays changed
			// after this method returns. Removing the old indentation keeps it from mixing with
			// the new indentation when prettyPrint is set.
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node nd = nodeList.item(i);
				nd.getParentNode().removeChild(nd);
			}

			// Create and setup transformer
			Transformer transformer = TransformerFactory.newInstance().newTransformer();

			// Output goes to a StringWriter as characters, so this setting governs the encoding
			// named in the XML declaration rather than any byte conversion here.
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

			if (omitXmlDeclaration) {
				// An identity transformer writes an XML declaration by default, so this is the
				// only way the declaration is dropped.
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			}

			if (prettyPrint) {
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				// Standard INDENT alone may not indent child levels in the JDK transformer; this
				// Apache-specific key sets four spaces per nesting level.
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			}

			// Turn the node into a string
			StringWriter writer = new StringWriter();
			// An identity transform that copies node, whether an element or a whole Document,
			// unchanged into the writer.
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			// Checked transform errors are wrapped unchecked, so callers need no throws clause and
			// get the cause through getCause.
			throw new RuntimeException(e);
		} catch (XPathExpressionException e) {
			// A compile or evaluate failure of the fixed whitespace path is wrapped in the same
			// way.
			throw new RuntimeException(e);
		}

	}

}
