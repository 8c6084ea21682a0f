package formula;

import app.form.FormCache;
import formula.Expression.DataType2;
import records.Record;

import java.util.Set;

/**
 * evaluates a field (column) reference, and returns the result of the evaluation
 */
public class FieldReference extends Fragment implements Operand2 {

    /**
     * the name of the referenced field
     */
    private String text;
    DataType2 dataType = null;

    /**
     * constructor - creates a new instance
     * @param parent the parent fragment
     * @throws Exception if there were syntax errors
     */
    public FieldReference(Fragment parent) throws Exception {
        super(parent);

        chars = parent.chars;
        length = parent.length;
        offset = parent.offset;

        if (chars[offset] == '['){
            int delimEnd = findClosingDelim(offset);
            if (delimEnd != this.getEnd())
                throw new Exception(String.format("Unexpected characters found. [position %d]%n%s", delimEnd+2, describePosition(delimEnd+2)));
            advance(1);
            shorten(1);

            text = String.copyValueOf(chars,offset,length).replace("]]","]");

        } else {
            throw new Exception(String.format("Field expected. [position %d]%n%s", offset+1, describePosition(offset+1)));
        }
    }

    /**
     * convert the field reference into formula text
     * @return the field reference in brackets
     */
    @Override
    public String toString(){
        return String.format("[%s]", text.replace("]","]]"));
    }

    /**
     * get the name of the referenced field
     * @return the name of the field referenced in this rule
     */
    public String getName2(){
        return text;
    }

    @Override
    public DataType2 getDataType() throws Exception {
        if (dataType == null) throw new Exception("Unknown Assignment Data Type");
        return dataType;
    }

    @Override
    public Operand evaluate(FormCache fieldCache, FormCache variableCache, String form, Record sourceEntry, Record targetEntry, DataType2 targetDataType) throws Exception {

        return fieldCache.fillField(form, text, sourceEntry.getValue(text));
    }

    @Override
    public DataType2 resolveType(FormCache fieldCache, FormCache variableCache, String catalog, DataType2 dataType2) throws Exception {

        dataType = fieldCache.readFieldDetails(catalog, text);
        return dataType;
    }

    @Override
    public void collectIdentifiers(Set<String> identifiers) {
        if (!identifiers.contains(text))
            identifiers.add(text);
    }

    @Override
    public int renameIdentifier(String oldIdentifier, String newIdentifier) {
        return 0;
    }
}
