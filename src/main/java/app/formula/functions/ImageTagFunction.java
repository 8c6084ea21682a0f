/*
 * Rewrites the image tags in an HTML string so that each IMG source points at an already-migrated
 * target attachment, as a formula function taking four string parameters. evaluate splits the
 * target file-name and attachment-ID lists and hands them to replaceImageTags, which walks the
 * HTML with one HtmlScanner cursor. Comments and CDATA sections are copied as they are, and
 * non-IMG tags are copied verbatim. Each IMG tag is parsed into an HtmlTag with TagAttribute
 * entries and rebuilt without its arattid, arentryid and arschema attributes. findAttachmentId
 * turns the arattid field ID into a source attachment file name and looks up the matching target
 * ID by position in the two lists.
 */
package app.formula.functions;

import com.bmc.arsys.api.AttachmentValue;
import com.bmc.arsys.api.Value;

import diagnostics.Logger;
import diagnostics.Logger.LogLevel;
import app.form.FieldDef;
import app.form.Form;
import app.form.FormCache;
import formula.Expression;
import formula.Expression.DataType2;
import formula.Function;
import formula.Operand;
import records.FieldValue;
import records.Record;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * getParamTypes, getParamTypeNames and the parameter indexes read in evaluate and
 * collectIdentifiers all assume the same four parameters in the same order, so change them
 * together.
 */
public class ImageTagFunction extends Function{

	@Override
	public String getName2() {
		return "SNOW_REPLACE_ARS_IMG_TAG";
	}

	@Override
	public DataType2 getReturnType() {
		return DataType2.STRING;
	}

	@Override
	public DataType2[] getParamTypes() {
		return new DataType2[] {
				DataType2.STRING,	DataType2.STRING,	DataType2.STRING,DataType2.STRING};
	}
	
	@Override
	public Operand evaluate(FormCache fieldCache, FormCache variableCache, String form,
			Record sourceEntry, Record targetEntry,DataType2 targetDataType) throws Exception {
		try{
			Logger log= fieldCache.getConnection().getLogger();
			
			if (log.isEnabled()){
				log.log(LogLevel.DETAIL,"Updating Image Tags: source ID=%s",sourceEntry.getEntryId());
			}
			
			// Only the first three parameters are evaluated here; the fourth is only read as
			// expression text by collectIdentifiers.
			Operand param1 = paramList.getParam(0).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry,targetDataType);
			Operand param2 = paramList.getParam(1).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry,targetDataType);
			Operand param3 = paramList.getParam(2).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry,targetDataType);
			checkParams(param2,param3);
			
			// Both lists are split with the same limit and later paired by index, so the n-th file
			// name belongs to the n-th attachment ID.
			String[] fileNames=splitValues(param2.asString(),100);
			String[] attachIDs=splitValues(param3.asString(),100);
			
			// The form name is resolved to its Form so that findAttachmentId can map arattid field
			// IDs to field labels in the source record.
			String rst = replaceImageTags(param1.asString(),fieldCache.getForm(form),sourceEntry,fileNames,attachIDs);
			
			// A null source HTML passes through replaceImageTags as null and comes back as an
			// empty Operand.
			if(rst != null)
				return new Operand(rst);
			else
				return new Operand();
		}catch(Exception ex){
			// Every failure is rethrown with only its message, prefixed by the function name.
			throw new Exception(String.format("Failure in %s Function call\n%s",getName2(), ex.getMessage()));
		}
	}

	@Override
	public void collectIdentifiers(Set<String> set) {
		paramList.getParam(0).collectIdentifiers(set);
		paramList.getParam(1).collectIdentifiers(set);
		paramList.getParam(2).collectIdentifiers(set);
		Expression param4 = paramList.getParam(3);
		// The fourth parameter's expression text, not its evaluated value, is split into names; if
		// that fails, nothing is added for it and collection still succeeds.
		try {
			
			String[] sourceFieldNames = splitValues(param4.toString(), 100);
			for (String id : sourceFieldNames) {
				set.add(id);
			}
		}catch(Exception ex){
			//Just don't add any names...
		}
	}
	

	
	@Override
	public String[] getParamTypeNames(){
		return new String[]{"source HTML","tgt file names csv","tgt attachment ids csv",
				"src attach field ids csv"};
	}

	@Override
	public String describe() {
		StringBuilder str = new StringBuilder(super.describe());
		str.append("\n");
		str.append("Function to change the image tabs in html originating from BMC Remedy so that they reference the migrated Service Now attachments\n");
		str.append("This advanced function is intended when migrating BMC Remedy Source HTML strings to Service Now ONLY\n");
		str.append("Relies on the arattid attributes for the image tag containing the name of the image file attachment on the source server.\n");
		str.append("The attachments referenced in the HTML must already have been migrated in an earlier form mapping.");
		str.append("The first parameter is the BMC Remedy HTML string to be migrated\n");
		str.append("The second parameter is a comma seperated list of previously migrated target attachment file names\n");
		str.append("The third parameter is a comma seperated list of previously migrated target attachment sys_id's\n");
		str.append("The fourth parameter is a comma seperated list of source attachment field names, and should include \n");
		str.append("    the names of any attachment fields that could be referenced in the source HTML string\n");
		str.append("The values in the lists may be delimited using a double quote (\") character.\n");
		str.append("The lists of target file names should have the same length as the list of target  attachment sys id's\n");
		str.append("The function will search the HTML looking for image <IMG> tags. For each one found:\n");
		str.append("  - Record the 'src and 'arattid' attribute values\n");
		str.append("  - Use the arattid value to obtain the source file name of the attachment it references\n");
		str.append("  - Identify the position of the source file name value in the file names csv\n");
		str.append("  - Look up the attachment sys_id in the attachments ids csv, using the position found in the previous step\n");
		str.append("    Build the new src attribute (src=\"sys_attachment.do>sys_id=<attachment_sys_id>\"\n");
		str.append("    Replace the existing src attribute\n");
		str.append("    Remove the ARS specific attributes (arattid, arschema, arentryid) as well as any attributes that are not well formed xml\n");
		str.append("All other tags remain unchanged. The updated HTML string is returned.");
		return str.toString();
	}
	
	/**
	 * Resolves the field by ID, reads its value by label and matches the attachment name against
	 * fileNames. For example, a field holding "logo.png" with fileNames {"a.png","logo.png"} and
	 * attachIDs {"x1","x2"} returns "x2". With duplicate names the first match wins, and attachIDs
	 * must have an entry at every index fileNames has.
	 */
	private String findAttachmentId(String sourceFieldID, Form form, Record fieldValues,
			String[] fileNames,String[] attachIDs) throws Exception {
		FieldDef fld = form.getFieldById(sourceFieldID);
		if (fld != null) {
			FieldValue val = fieldValues.getValue(fld.getLabel());
			if (val != null && val.value instanceof Value) {
				Value svrVal = (Value) val.value;
				if (svrVal.getValue() instanceof AttachmentValue) {
					String sourceFileName = ((AttachmentValue) svrVal.getValue()).getName();
					for (int i = 0; i < fileNames.length; i++) {
						if (fileNames[i].equals(sourceFileName)) {
							return attachIDs[i];
						}
					}
				}
			}
		}
		// A placeholder is returned when the field is unknown, holds no attachment or its name is
		// not listed, so the unmatched reference stays visible in the output src.
		return String.format("{UNMATCHED ATTACHMENT: Src Form=%s Src Field ID =%s Src Entry ID=%s}", form.getName(),
				sourceFieldID, fieldValues.getEntryId());
	}
	
	public String replaceImageTags(String strInput, Form form, Record sourceData,
			String[] fileNames,String[] attachIDs) throws Exception {

		// Only the exact substrings "<img" or "<IMG" trigger parsing, so HTML with only mixed-case
		// tags such as "<Img" is returned unchanged.
		if (strInput == null||!(strInput.contains("<img")||strInput.contains("<IMG"))) {
			return strInput;
		}
		
		StringBuilder output = new StringBuilder(strInput.length()+50);
		HtmlScanner input = new HtmlScanner(strInput);

		
		while (input.hasNext()) {
			// hasNext has just confirmed a character remains, so readChar cannot return -1 here.
			char ch = (char)input.readChar();
			switch (ch) {
			case '<': // Start of a tag
				// Handles "<!" openings. Comments and CDATA are copied whole so that tags inside
				// them are never rewritten.
				if (input.peekChar() == '!') { // check for a CDATA section <![CDATA[ ... ]]>
												// or a comment <!-- ... -->
					
					String closePattern=null;
					String openPattern=null;
					
					if (input.startsWithAt("!--")) {
						openPattern = "!--";
						closePattern = "--";
					} else if (input.startsWithAt("![CDATA[")) {
						openPattern = "![CDATA[";
						closePattern = "]]";
					}
					if (closePattern != null) {
						input.advance(openPattern.length());
						input.setMark();
						// On success searchTo leaves the cursor at the start of closePattern, so
						// textSinceMark is exactly the section body.
						if (input.searchTo(closePattern)) {
							
							output.append('<').append(openPattern).append(input.textSinceMark()).append(closePattern).append('>');
							input.advance(closePattern.length());
							// Whitespace between the close pattern and '>' is accepted but
							// dropped, so "<!-- x -- >" is written as "<!-- x -->".
							input.skipWhitespace();
							if (input.readChar() != '>') {
								throw new Exception("< expected when parsing tag");
							}
							break;
						} else {
							// An unterminated comment or CDATA section fails the whole call.
							throw new Exception(
									String.format("Failed to find closing pattern %s", closePattern));
						}
					} else {
						// Other "<!" forms, such as a doctype, emit only the '<' here; the rest of
						// the tag is then copied character by character by the default branch.
						output.append(ch);
						break;
					}

				} else { // parse out the tag; for IMG tags copy attributes, except for
							// arattid, arentryid etc.
					HtmlTag tag=new HtmlTag(input);
					
					String attachID= null;
					TagAttribute src = null;
					
					// The HtmlTag constructor has already consumed the tag through its '>'. Only
					// IMG tags, matched in any case, are parsed further and rebuilt.
					if(tag.tagName.equalsIgnoreCase("IMG")){
						tag.parseAttributes(input);
						//remove ARS specific attributes like arattid...
					
						Iterator<TagAttribute> attrIterator= tag.attributes.iterator();
						while(attrIterator.hasNext()){
							TagAttribute attribute= attrIterator.next();
							
							// A name read as a quoted string keeps its leading quote, and such
							// attributes are dropped.
							if(attribute.name.startsWith("\"")){
								attrIterator.remove();
								continue;
							}
							switch(attribute.name.toLowerCase()){
								// arattid records its value and then falls through so it is
								// removed too. Attributes come out of a HashSet in no fixed order,
								// which is why src and attachID are only combined after the loop.
								case "arattid" : attachID=attribute.value; //fall through ...
								case "arentryid" : //fall through ...
								case "arschema" : attrIterator.remove();
									break;
								case "src" : src = attribute; 
									break;
							}
						}
						
						//replace the src attribute if we found one...
						if (src != null) {
							if (attachID != null) {
								// For example, an arattid whose attachment maps to "x2" yields
								// src="sys_attachment.do?sys_id=x2".
								src.value = String.format("sys_attachment.do?sys_id=%s",
										findAttachmentId(attachID, form, sourceData,fileNames,attachIDs));
							} else {
								// An IMG with a src but no arattid gets a placeholder ID with
								// "???" in place of the field ID.
								src.value = String.format("sys_attachment.do?sys_id={UNMATCHED ATTACHMENT: Src Form=%s Src Field ID =??? Src Entry ID=%s}", form.getName(), sourceData.getEntryId());
							}
						}
						// The rebuilt tag lists attributes in set order, double-quotes every
						// value, writes bare attributes as name="" and collapses whitespace. An
						// IMG without a src is still rebuilt without its AR attributes.
						tag.appendTo(output);
					} else {
						// startPos is just after the '<' and the cursor is now past the '>', so a
						// non-IMG tag is copied exactly as written.
						output.append('<').append(input.textFrom(tag.startPos));
					}
				}				
				break;
				
			default:
				output.append(ch);
				break;
			}
		}
		return output.toString();
	}
	
	
	
	
	
	/**
	 * A single cursor over the HTML, shared by replaceImageTags, HtmlTag and TagAttribute. Every
	 * read moves pos, and the limit arguments bound scans to a tag's attribute region.
	 */
	private class HtmlScanner{
		private char[] data;   //raw string in character array
		private int pos;       //current position in the array
		private int mark;      //mark used for block retrieval
		
		public HtmlScanner(String str){
			data= str.toCharArray();
			pos=0;
			mark =0;
		}
		
		public int readChar(){
			return data.length > pos?data[pos++]:-1;
		}
		
		public void advance(int count){
			pos+=count;
			if (pos>data.length){
				pos=-1;
			}
		}
		
		public int peekChar(){
			return data.length > pos?data[pos]:-1;
		}
		
		public void setMark(){
			mark=pos;
		}
		
		public void resetToMark(){
			if (mark>0){
				pos=mark;
			}else{
				pos=0;
			}
		}
		
		public boolean hasNext(){
			return pos<data.length;
		}
		
		public String textSinceMark(){
			if (mark<0){
				return null;
			}
			return String.copyValueOf(data,mark,pos-mark);
		}
		
		public void seekTo(int target){
			pos=target;
		}
		
		/**
		 * Compares the pattern at the cursor without moving it; returns false if the pattern would
		 * run past the data.
		 */
		public boolean startsWithAt(String pattern){
			char[] pChars = pattern.toCharArray();
			if (pos+pChars.length>data.length){
				return false;
			}
			for(int i=0;i<pChars.length;i++){
				if (data[pos+i]!=pChars[i]){
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Moves pos forward one step at a time and, on a match, leaves it at the start of the
		 * match rather than after it. Only start positions where pos plus the pattern length is
		 * below limit are tried.
		 */
		public boolean searchUntil(String pattern, int limit){
			char[] pChars = pattern.toCharArray();
			while (limit > pos+pChars.length){
				for (int i=0;i<pChars.length;i++){
					if (data[pos+i]!=pChars[i]){
						break;
					}
					if (i==pChars.length-1){
						return true;
					}
				}
				pos++;
			}
			return false;
		}
		
		public boolean searchTo(String pattern){
			return searchUntil(pattern,data.length);
		}
		
		public String textFrom(int startPos){
			return String.copyValueOf(data, startPos,pos-startPos);
		}
		
		public int position(){
			return pos;
		}
		
		/**
		 * A doubled delimiter is read as an escaped one. The scan stops on a single delimiter
		 * without consuming it.
		 */
		public String readDelimited(char delim,int limit){
			int start = pos;
			boolean endFound=false;
			while ((limit > pos) && !endFound){
				char ch = data[pos];
				if (ch == delim) {
					if ((data.length>pos+1)&&(data[pos+1] == delim)){
						pos++;  //read through an escaped delim
					}else{
						endFound = true; 
					}
				}
				if (!endFound){
					pos++;
				}
			}
			return String.copyValueOf(data,start,pos-start);
		}
		
		/**
		 * Stops on tChar or whitespace without consuming it, and returns the text read so far.
		 */
		public String readToken(char tChar,int limit){
			int start = pos;
			boolean endFound=false;
			while (limit > pos && !endFound){
				char ch = data[pos];
				if (ch == tChar||Character.isWhitespace(ch)) {
					endFound = true; 
				}else{
					pos++;
				}
			}
			return String.copyValueOf(data,start,pos-start);
		}
		
		public String readTokenUntil(char tChar){
			return readToken(tChar,data.length);
		}
		
		/**
		 * Consumes the opening quote and stops on the closing one without consuming it. For the
		 * text "a""b", it returns a""b with doubled quotes kept as written.
		 */
		public String readQuoted(boolean includeDelimChars,int limit){
			int i;
			char delimChar=data[pos++];
			int start = pos;
			if (includeDelimChars){
				start--;
			}
			boolean endFound = false;
			while ((limit > pos) && !endFound){
				char ch = data[pos];
				if (ch == delimChar) {
					if ((data.length > pos+1)&&(data[pos+1] == delimChar)){
						pos++;  //read through an escaped quote
					}else{
						endFound=true;
					}
				}
				if (!endFound){
					pos++;
				}
			}
			i=pos;
			// The closing quote is included only when the scan really stopped on one rather than
			// at limit.
			if ((includeDelimChars)&&(data[pos]==delimChar)){
				i=pos+1;
			}
			return String.copyValueOf(data,start,i-start);
		}
		
		public String readQuotedDefault(boolean includeDelimChars){
			return readQuoted(includeDelimChars,data.length);
		}
		
		/**
		 * Leaves pos on the searchChar where it stops, or at limit if none is found, and returns
		 * that position.
		 */
		public int indexOfOutsideQuotes(char searchChar,char delimChar,int limit){
			boolean endFound=false;
			boolean isDelim=false;
			while ((limit > pos)&& !endFound){
				char ch =data[pos];
				if (ch ==delimChar){
					if (isDelim&&(data.length<pos+1)&&(data[pos+1]==delimChar)){
						pos++; //real escaped quote so read thru it.
					}else{
						isDelim=!isDelim;
					}
				}else if (ch==searchChar){
					endFound=true;
				}
				if (!endFound){
					pos++;
				}
			}
			return pos;
		}
		
		public int indexOfOutsideQuotesDefault(char searchChar,char delimChar){
			return indexOfOutsideQuotes(searchChar,delimChar,data.length);
		}
		
		public int indexOfChar(char searchChar,int limit){
			boolean endFound=false;
			while ((limit > pos)&&!endFound ){
				char ch = data[pos];
				if (ch==searchChar){
					endFound=true;
				}else{
					pos++;
				}
			}
			return pos;
		}
		
		public String readTrimmedUntil(char searchChar,int limit) {
			int i;
			skipWhitespace();
			int start = pos;
			boolean endFound=false;
			while ((limit > pos)&& !endFound){
				char ch = data[pos];
				if (ch == searchChar){
					endFound=true;
				}else{
					pos++;
				}
			}
			i=pos;
			while(Character.isWhitespace(data[i])){
				i--;
			}
			return String.copyValueOf(data,start,i-start);
		}
		
		/**
		 * Reads up to searchChar or whitespace, then skips whitespace, which can move pos past
		 * limit.
		 */
		public String readWord(char searchChar,int limit){
			int start = pos;
			boolean endFound=false;
			while ((limit > pos)&& !endFound){
				char ch = data[pos];
				if ((ch==searchChar)||(Character.isWhitespace(ch))){
					endFound = true;
				} else {
					pos ++;
				}
			}
			
			String val = String.copyValueOf(data,start,pos-start);
			skipWhitespace();
			return val;
		}
		
		public String readWordDefault(char searchChar){
			return readWord(searchChar,data.length);
		}
		
		@Override	
		public String toString(){
			if ((pos==-1)||(pos>data.length)){
				return "EOF";
			}else{
				return String.copyValueOf(data,pos,(data.length-pos)>50?50:data.length-pos);
			}
		}

		public int skipWhitespace() {
			while ((pos<data.length)&&Character.isWhitespace(data[pos])){
				pos++;
			}
			return pos;
		}		
	}
	
	private class TagAttribute{
		public final String name;
		public String value;
		/**
		 * Reads one attribute at the cursor: the name, an optional '=' and a value, all bounded by
		 * the parent's attrsEnd.
		 */
		private TagAttribute(HtmlScanner input,HtmlTag parent) throws Exception{
			input.skipWhitespace();
			String n=null;
			boolean delim=false;
			char c = (char)input.peekChar();
			switch(c){
				case '"' : 
					// The quoted name keeps both quotes, and readChar then consumes the character
					// after it.
					name=input.readQuoted(true,parent.attrsEnd);
					input.readChar();
					break;
				default:
					name=input.readWord('=', parent.attrsEnd);
					break;
			}

			input.skipWhitespace();
			if (input.peekChar()=='='){
				input.readChar();
				input.skipWhitespace();
				String raw=null;
				if(input.peekChar() == '"'){
					//we have a quoted value, just use standard quote matching logic...
					value = input.readQuoted(false,parent.attrsEnd);
					// Reaching attrsEnd without a closing quote throws; parseAttributes adds the
					// tag name to the message.
					if (input.peekChar() != '"'){
						throw new Exception(String.format("\" delimiter expected to close attribute %s", name));
					}
					input.readChar();
				}else{
					//we don't have a quoted value so just extract the value until whitespace or > 
					raw = input.readWord('>',parent.attrsEnd);
					// A trailing backslash is dropped and the rest is trimmed.
					if (raw.endsWith("\\")) {
						value=raw.substring(0, raw.length()-1).trim();
					}else{
						value=raw;
					}
				}
			}else{
				// Bare attributes such as ismap get an empty value and are later written as
				// ismap="".
				value="";
			}
			

		}
		
		@Override
		public String toString(){
			return String.format("%s=\"%s\"", name,value);
		}
		
		public void appendTo(StringBuilder output){
			// The value is written without escaping, so a quoted value read with doubled quotes is
			// written back in that form.
			output.append(name).append("=").append('"').append(value).append('"');
		}
	}
	
	private class HtmlTag{
		/**
		 * Position just after the '<', used by replaceImageTags to copy non-IMG tags verbatim.
		 */
		final int startPos;
		final int attrsEnd;
		final int attrsStart;
		final boolean selfClosing;
		final String tagName;
		Set<TagAttribute> attributes=null;
		
		public HtmlTag(HtmlScanner input)throws Exception{
			startPos=input.position();
			input.skipWhitespace();
			input.setMark();
			
			// The tag name ends at the first whitespace or '>'; attrsStart is the position right
			// after it.
			String n= input.readTokenUntil('>');
			attrsStart=input.position();
			// end becomes the position of the '>' that closes the tag.
			input.indexOfOutsideQuotesDefault('>', '"');
			int end=input.position();
			// "<br/>" gives the token "br/", so the slash is stripped from the name.
			if (n.endsWith("/")) {
				tagName=n.substring(0, n.length()-1).trim();
				selfClosing=true;
			} else if (end>attrsStart && input.data[end-1]=='/') {
				tagName=n;
				selfClosing=true;
				end--;
			} else{
				tagName=n;
				selfClosing=false;
			}
			
			attrsEnd=end;
			// Consumes the '>' so that the main scan resumes after the tag.
			input.readChar();
		}
		
		/**
		 * Must run after the constructor. It re-reads from attrsStart to attrsEnd and then
		 * restores the cursor in finally, so the main scan still continues after the '>'.
		 */
		public void parseAttributes(HtmlScanner input) throws Exception{
			
			int currentPos=input.position();
			
			try{
				attributes=new HashSet<TagAttribute>();
				input.seekTo(attrsStart);
				input.skipWhitespace();
				while (input.position() < attrsEnd){
					TagAttribute attr=new TagAttribute(input,this);
					attributes.add(attr);
					input.skipWhitespace();
				}
				
			}catch(Exception ex){
				// On failure no partial attribute set is kept.
				attributes=null;
				throw new Exception(String.format("Error Reading Atributes in tag %s\n[%s]",tagName,ex.getMessage()));
			}finally{
				input.seekTo(currentPos);
			}
		}
		
		@Override
		public String toString(){
			StringBuilder str=new StringBuilder();
			appendTo(str);
			return str.toString();
		}
		
		public void appendTo(StringBuilder output){
			output.append("<").append(tagName);
			if (attributes!=null){
				for(TagAttribute attr:attributes){
					output.append(' ');
					attr.appendTo(output);
				}
			}
			if (selfClosing){
				output.append('/');
			}
			output.append('>');
		}
	}
}
