package com.ixletec.freestyle.styling.parsing;

/**
 * One lexeme of a style value: its type, its text and its value (the address of a URL, the text of
 * a string, or a number).
 */
public class PXStylesheetLexeme {

    public enum Type {
        URL, STRING, NUMBER, IDENTIFIER, SYMBOL
    }

    private final Type type;
    private final String text;
    private final Object value;

    public PXStylesheetLexeme(Type type, String text, Object value) {
        this.type = type;
        this.text = text;
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public Object getValue() {
        return value;
    }
}
