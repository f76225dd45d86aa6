package com.ixletec.freestyle.parsing;

/**
 * Collects text with an indent level, for printing syntax trees.
 */
public class PXSourceWriter {

    private static final String INDENT = "  ";

    private final StringBuilder builder = new StringBuilder();
    private int indent;

    public PXSourceWriter() {
    }

    public void printIndent() {
        for (int i = 0; i < indent; i++) {
            builder.append(INDENT);
        }
    }

    public void print(String text) {
        builder.append(text);
    }

    public void print(char c) {
        builder.append(c);
    }

    public void println(String text) {
        builder.append(text).append('\n');
    }

    public void println(char c) {
        builder.append(c).append('\n');
    }

    public void increaseIndent() {
        indent++;
    }

    public void decreaseIndent() {
        if (indent > 0) {
            indent--;
        }
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
