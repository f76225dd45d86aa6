/*
 * Turns expression source into a flat list of lexemes in one left-to-right pass, choosing a branch
 * by the current character. Whitespace is skipped, while numbers, names and keywords, quoted
 * strings, hex colours and punctuation each yield one lexeme that records its start offset.
 * Keywords and operators come from two static tables filled once when the class loads. Malformed
 * input throws PXParserException naming the offset where the bad lexeme began; otherwise an EOF
 * lexeme at the source length closes the list.
 */
package com.ixletec.protostyle.expression.parsing;

import com.ixletec.freestyle.parsing.PXParserException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Splits expression source into lexemes. The list always ends with an EOF lexeme.
 */
public class PXExpressionLexer {

    /**
     * Reserved words with their lexeme types; a name not found here becomes an IDENTIFIER. Both
     * true and false map to BOOLEAN, and their value is taken from the text later.
     */
    private static final Map<String, PXExpressionLexemeType> KEYWORDS = new HashMap<String, PXExpressionLexemeType>();
    static {
        KEYWORDS.put("true", PXExpressionLexemeType.BOOLEAN);
        KEYWORDS.put("false", PXExpressionLexemeType.BOOLEAN);
        KEYWORDS.put("null", PXExpressionLexemeType.NULL);
        KEYWORDS.put("undefined", PXExpressionLexemeType.UNDEFINED);
        KEYWORDS.put("this", PXExpressionLexemeType.THIS);
        KEYWORDS.put("if", PXExpressionLexemeType.IF);
        KEYWORDS.put("else", PXExpressionLexemeType.ELSE);
        KEYWORDS.put("func", PXExpressionLexemeType.FUNC);
        // Word operators, since '<' and '&' are awkward inside markup attributes.
        KEYWORDS.put("and", PXExpressionLexemeType.AND);
        KEYWORDS.put("or", PXExpressionLexemeType.OR);
        KEYWORDS.put("not", PXExpressionLexemeType.NOT);
        KEYWORDS.put("lt", PXExpressionLexemeType.LT);
        KEYWORDS.put("le", PXExpressionLexemeType.LE);
        KEYWORDS.put("eq", PXExpressionLexemeType.EQ);
        KEYWORDS.put("ne", PXExpressionLexemeType.NE);
        KEYWORDS.put("gt", PXExpressionLexemeType.GT);
        KEYWORDS.put("ge", PXExpressionLexemeType.GE);
    }

    /**
     * Punctuation of one or two characters. Pairs are tried first, so "<=" becomes LESS_THAN_EQUAL
     * instead of LESS_THAN followed by ASSIGN.
     */
    private static final Map<String, PXExpressionLexemeType> OPERATORS = new HashMap<String, PXExpressionLexemeType>();
    static {
        OPERATORS.put("==", PXExpressionLexemeType.EQUAL);
        OPERATORS.put("!=", PXExpressionLexemeType.NOT_EQUAL);
        OPERATORS.put("<=", PXExpressionLexemeType.LESS_THAN_EQUAL);
        OPERATORS.put(">=", PXExpressionLexemeType.GREATER_THAN_EQUAL);
        OPERATORS.put("&&", PXExpressionLexemeType.LOGICAL_AND);
        OPERATORS.put("||", PXExpressionLexemeType.LOGICAL_OR);
        OPERATORS.put("<", PXExpressionLexemeType.LESS_THAN);
        OPERATORS.put(">", PXExpressionLexemeType.GREATER_THAN);
        OPERATORS.put("!", PXExpressionLexemeType.LOGICAL_NOT);
        OPERATORS.put("=", PXExpressionLexemeType.ASSIGN);
        OPERATORS.put("+", PXExpressionLexemeType.PLUS);
        OPERATORS.put("-", PXExpressionLexemeType.MINUS);
        OPERATORS.put("*", PXExpressionLexemeType.TIMES);
        OPERATORS.put("/", PXExpressionLexemeType.DIVIDE);
        OPERATORS.put("%", PXExpressionLexemeType.MODULO);
        OPERATORS.put("(", PXExpressionLexemeType.LPAREN);
        OPERATORS.put(")", PXExpressionLexemeType.RPAREN);
        OPERATORS.put("[", PXExpressionLexemeType.LBRACKET);
        OPERATORS.put("]", PXExpressionLexemeType.RBRACKET);
        OPERATORS.put("{", PXExpressionLexemeType.LCURLY);
        OPERATORS.put("}", PXExpressionLexemeType.RCURLY);
        OPERATORS.put(".", PXExpressionLexemeType.DOT);
        OPERATORS.put(",", PXExpressionLexemeType.COMMA);
        OPERATORS.put(":", PXExpressionLexemeType.COLON);
        OPERATORS.put("?", PXExpressionLexemeType.QUESTION);
        OPERATORS.put(";", PXExpressionLexemeType.SEMICOLON);
    }

    public static List<PXExpressionLexeme> lexemesForSource(String source) {
        List<PXExpressionLexeme> result = new ArrayList<PXExpressionLexeme>();
        int length = source.length();
        int i = 0;

        while (i < length) {
            char c = source.charAt(i);
            int start = i;

            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c)
                    || (c == '.' && i + 1 < length && Character.isDigit(source.charAt(i + 1)))) {
                // The run takes every dot as well as digits, so "1.2.3" is gathered as one text
                // and rejected by parseDouble. A leading dot starts a number only when a digit
                // follows, so ".5" is a number while a lone "." falls through to DOT.
                while (i < length && (Character.isDigit(source.charAt(i)) || source.charAt(i) == '.')) {
                    i++;
                }
                // The exponent is optional: "2e-3" takes the e, the sign and the digits. "2e"
                // alone is kept as the text and then fails in parseDouble.
                if (i < length && (source.charAt(i) == 'e' || source.charAt(i) == 'E')) {
                    i++;
                    if (i < length && (source.charAt(i) == '+' || source.charAt(i) == '-')) {
                        i++;
                    }
                    while (i < length && Character.isDigit(source.charAt(i))) {
                        i++;
                    }
                }
                String text = source.substring(start, i);
                try {
                    // The value is a boxed Double, which the parser casts back and unboxes.
                    result.add(new PXExpressionLexeme(PXExpressionLexemeType.NUMBER, text, Double.parseDouble(text), start));
                } catch (NumberFormatException e) {
                    throw error("Bad number '" + text + "'", start);
                }
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                // Letters, digits, '_' and '$' all continue a name, so "a1$b" is a single lexeme.
                while (i < length && (Character.isLetterOrDigit(source.charAt(i))
                        || source.charAt(i) == '_' || source.charAt(i) == '$')) {
                    i++;
                }
                String text = source.substring(start, i);
                // The lookup is case-sensitive, so "True" or "AND" stays an identifier.
                PXExpressionLexemeType type = KEYWORDS.get(text);
                if (type == null) {
                    result.add(new PXExpressionLexeme(PXExpressionLexemeType.IDENTIFIER, text, text, start));
                } else {
                    // Boolean.valueOf turns "true" into TRUE and "false" into FALSE. Other
                    // keywords keep their text as the value.
                    Object value = (type == PXExpressionLexemeType.BOOLEAN) ? Boolean.valueOf(text) : text;
                    result.add(new PXExpressionLexeme(type, text, value, start));
                }
            } else if (c == '\'' || c == '"') {
                StringBuilder value = new StringBuilder();
                i++;
                // Scanning stops only at the quote kind that opened the string, so the other kind
                // may appear unescaped, as in "it's".
                while (i < length && source.charAt(i) != c) {
                    char ch = source.charAt(i++);
                    // A backslash takes the next character literally, except n, t and r, which
                    // become control characters; so \' yields a quote and \\ a backslash. A
                    // backslash as the last character is appended as itself, and the string is
                    // then reported as unterminated.
                    if (ch == '\\' && i < length) {
                        ch = source.charAt(i++);
                        switch (ch) {
                            case 'n': ch = '\n'; break;
                            case 't': ch = '\t'; break;
                            case 'r': ch = '\r'; break;
                            default: break;
                        }
                    }
                    value.append(ch);
                }
                // Reaching the end of the source before the closing quote means the string was
                // never closed.
                if (i >= length) {
                    throw error("Unterminated string", start);
                }
                i++;
                // The text keeps the quotes and raw escapes, while the value holds the decoded
                // content.
                result.add(new PXExpressionLexeme(PXExpressionLexemeType.STRING, source.substring(start, i), value.toString(), start));
            } else if (c == '#') {
                i++;
                // Hex digits are gathered with no length limit; parseColor decides whether the
                // count is valid.
                while (i < length && Character.digit(source.charAt(i), 16) >= 0) {
                    i++;
                }
                String text = source.substring(start, i);
                result.add(new PXExpressionLexeme(PXExpressionLexemeType.COLOR, text, parseColor(text, start), start));
            } else {
                // A pair is tried before a single character. At the last character there is no
                // pair, so only the single form is looked up.
                String two = (i + 1 < length) ? source.substring(i, i + 2) : null;
                PXExpressionLexemeType type = (two != null) ? OPERATORS.get(two) : null;
                String text = two;
                if (type == null) {
                    text = String.valueOf(c);
                    type = OPERATORS.get(text);
                }
                if (type == null) {
                    // A character found in neither table, such as '@', stops lexing.
                    throw error("Unexpected character '" + c + "'", start);
                }
                // Advances by the length of the matched text, 1 or 2.
                i += text.length();
                result.add(new PXExpressionLexeme(type, text, text, start));
            }
        }

        // EOF has empty text and a null value. Because it is always present, the parser's
        // lookahead can clamp to it instead of running off the list.
        result.add(new PXExpressionLexeme(PXExpressionLexemeType.EOF, "", null, length));
        return result;
    }

    /** #rgb, #rrggbb or #aarrggbb as an ARGB int; without alpha the colour is opaque. */
    private static Integer parseColor(String text, int offset) {
        String hex = text.substring(1);
        // The short form doubles each digit, so "#f80" becomes "ff8800".
        if (hex.length() == 3) {
            hex = new StringBuilder().append(hex.charAt(0)).append(hex.charAt(0))
                    .append(hex.charAt(1)).append(hex.charAt(1))
                    .append(hex.charAt(2)).append(hex.charAt(2)).toString();
        }
        // Six digits get an "ff" alpha prefix, which makes the colour opaque.
        if (hex.length() == 6) {
            hex = "ff" + hex;
        }
        // Any other count fails, for example "#" alone or 4, 5 or 7 digits.
        if (hex.length() != 8) {
            throw error("Bad colour '" + text + "'", offset);
        }
        // The text is parsed as a long because 8 hex digits can exceed int's range. The cast keeps
        // the low 32 bits, so "ffff0000" becomes the int -65536.
        return (int) Long.parseLong(hex, 16);
    }

    private static PXParserException error(String message, int offset) {
        return new PXParserException(String.format(Locale.US, "%s at offset %d", message, offset));
    }
}
