/*
 * Turns SOAP faults and thrown exceptions into an immutable record of a message, an error category
 * and, where one can be cut from the fault text, a record id. Static helpers read the fault from a
 * response body. A missing fault or an unreadable body gives the shared empty instance, whose type
 * is NO_ERROR. Categories come from substring matches against the constants below.
 */
package migration;

import javax.xml.soap.Detail;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

/**
 * Container for Errors that come from SOAP Response documents.
 * -Helps to classify and deal with errors from the message, Looks
 * for known SOAP Fault types.
 */
public class SoapError {
	/**
	 * These are matched with contains, so they may appear anywhere in the fault or exception text.
	 */
	public static final String MISSING_RECORD_MESSAGE=
			"Web service update called for a missing record"; 
	public static final String PARSE_ERROR_MESSAGE="Unable to parse SOAP document"; 
	public static final String TIMEOUT_MESSAGE="request did not finish within"; 
	public static final String REQUEST_TIMEOUT_MESSAGE="Request Timeout"; 
	 
	public static final String SEND_FAILED_SUFFIX=": Message send failed"; 
	public static final String READ_TIMEOUT_SUFFIX=": Read timed out"; 
	public static final String READ_RESPONSE_SUFFIX=": Unable to read response"; 
	public static final String UNAUTHORIZED_MARKER= "401Unauthorized"; 
	 			
	public static final String INVALID_CONTENT_TYPE=
			"Invalid Content-Type:text/html";
	
	private static final String NO_POOL_MESSAGE="No database connection pool available";
	private static final String CONNECTION_RESET_MESSAGE="Connection reset";

	public static enum ErrorType { NO_ERROR, RECOVERABLE, MISSING_UPDATE_ENTRY, PARSE_ERROR, OTHER}
	
	public static final SoapError EMPTY_INSTANCE=new SoapError();
	
	public final String message;
	public final ErrorType errorType;
	public final String recordId;
	
	public static SoapError fromFault(SOAPFault fault) {
		if(fault==null) {
			return EMPTY_INSTANCE;
		} else 	return new SoapError(fault);
	}
	
	public static SoapError fromMessage(SOAPMessage response) {
		try {
			return fromFault(response.getSOAPBody().getFault());
		} catch(Exception ex) {
			return EMPTY_INSTANCE;
		}
	}
	
	public static SoapError fromException(Exception ex) {
		return new SoapError(ex);
	}

	public static boolean hasFault(SOAPMessage response) {
		try {
			return response.getSOAPBody().getFault()!=null;
		} catch(SOAPException ex) {
			// A body that cannot be read counts as a fault here, whereas isParseError treats the
			// same case as not a parse error.
			return true;
		}
	}
		
	public static boolean isParseError(SOAPMessage response) {
		try {
			SOAPFault fault=response.getSOAPBody().getFault();
			if(fault==null) {
				return false;
			} else {
				SoapError error=new SoapError(fault);
				return error.errorType==ErrorType.PARSE_ERROR;
			}
		} catch(SOAPException ex) {
			return false;
		}
	}
	
	public SoapError() {
		this.message="";
		this.errorType=ErrorType.NO_ERROR;
		this.recordId="";
	}
	
	private SoapError(Exception ex) {
		if(ex.getMessage()==null) {
			message=ex.getClass().getName();
		} else message=ex.getMessage();
		// Only these four substrings mark an exception as retryable; a null exception message
		// falls back to the class name, so matching never sees null.
		if(
			message.contains(SEND_FAILED_SUFFIX)
			|| message.contains(READ_TIMEOUT_SUFFIX)
			|| message.contains(NO_POOL_MESSAGE)
			|| message.contains(CONNECTION_RESET_MESSAGE)
			) {
			errorType=ErrorType.RECOVERABLE;
		} else {
			errorType=ErrorType.OTHER;
		}
		recordId="";
	}
	
	private SoapError(SOAPFault fault) {		
		String faultCode=fault.getFaultCode();
		String faultString=fault.getFaultString();
		Detail detail=fault.getDetail();
		String faultDetail=null;
		// The detail text is only added when it differs from the fault string.
		if(faultString!=null && detail!=null && !faultString.equals(detail.getTextContent())) {
			faultDetail=detail.getTextContent();
		}
		// Gives 'faultString [faultCode]', then a line break and the detail, with empty text in
		// place of any null part.
		message=String.format("%s [%s]%n%s",
				(faultString==null ? "" : faultString),
				(faultCode==null ? "" : faultCode),
				(faultDetail==null ? "" : faultDetail)
				);
		if(faultString!=null) {
			if(faultString.contains(PARSE_ERROR_MESSAGE)) {
				errorType=ErrorType.PARSE_ERROR;
				recordId="";
			} else if(faultString.contains(MISSING_RECORD_MESSAGE)) {	
				errorType=ErrorType.MISSING_UPDATE_ENTRY;
				// The id is the 32 characters after the ': ' that follows the marker; the marker
				// is 46 characters, so at index 0 the colon sits at 46, the id spans 48 to 79, and
				// the text must be at least 80 long.
				int sysIDStart=faultString.indexOf(": ",faultString.indexOf(MISSING_RECORD_MESSAGE));
				if(sysIDStart>0 && faultString.length()>sysIDStart+33) {
					recordId=faultString.substring(sysIDStart+2, sysIDStart+34);
				} else recordId="";
			} else {
				errorType=ErrorType.OTHER;
				// Otherwise the id is the 32 characters after a '^'; a caret at index 10 needs
				// length 43 and yields characters 11 to 42, while a caret at index 0 is ignored.
				int sysIDStart=faultString.indexOf("^");
				if(sysIDStart>0 && faultString.length()>sysIDStart+32) {
					recordId=faultString.substring(sysIDStart+1, sysIDStart+33);
				} else recordId="";
			}
		} else {
			errorType=ErrorType.OTHER;
			recordId="";			
		}
	}
	

}
