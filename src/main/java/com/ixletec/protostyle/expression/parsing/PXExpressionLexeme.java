package com.ixletec.protostyle.expression.parsing;

import java.util.Locale;

/**
 * One lexeme of an expression: its type, its text, its value (a Double, String, Boolean or
 * Integer colour) and its offset in the source.
 */
public class PXExpressionLexeme {

    private final PXExpressionLexemeType type;
    private final String text;
    private final Object value;
    private final int offset;

    public PXExpressionLexeme(PXExpressionLexemeType type, String text, Object value, int offset) {
        this.type = type;
        this.text = text;
        this.value = value;
        this.offset = offset;
    }

    public PXExpressionLexemeType getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public Object getValue() {
        return value;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s '%s' at %d", type, text, offset);
    }
}
