package app.formula.functions;

/**
 * Function to convert a string to upper case
 */
public class Upper extends Lower {

    @Override
    public String getName2() {
        return "UPPER";
    }

    @Override
    protected String convert(String text) {
        return text.toUpperCase();
    }

    @Override
    public String describe() {
        return describe("upper case", "UPPER('Hello World') = 'HELLO WORLD'");
    }
}
