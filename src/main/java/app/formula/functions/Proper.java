package app.formula.functions;

/**
 * Function to convert a string to proper case: the first letter of each word in upper case, the others in lower case
 */
public class Proper extends Lower {

    @Override
    public String getName2() {
        return "PROPER";
    }

    @Override
    protected String convert(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        boolean wordStart = true;
        for (char c : text.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '\'') {
                builder.append(wordStart ? Character.toUpperCase(c) : Character.toLowerCase(c));
                wordStart = false;
            } else {
                builder.append(c);
                wordStart = true;
            }
        }
        return builder.toString();
    }

    @Override
    public String describe() {
        return describe("proper case: the first letter of each word in upper case, the others in lower case", "PROPER('hELLO wORLD') = 'Hello World'");
    }
}
