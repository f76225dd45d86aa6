/*
 * A recursive-descent parser over the lexer's output. parse resets the lexeme list and cursor,
 * then reads statements until EOF into a top-level PXBlockNode. Each precedence level has its own
 * method that calls the next tighter one: ternary, or, and, equality, relational, additive,
 * multiplicative, unary, postfix and primary. Binary levels loop to build left-nested
 * PXGenericNode trees keyed by lexeme type. The cursor helpers never move past EOF, and errors
 * report the offset of the lexeme under the cursor. The lexeme list and position are instance
 * fields that each parse call overwrites.
 */
package com.ixletec.protostyle.expression.parsing;

import com.ixletec.freestyle.parsing.PXParserException;
import com.ixletec.protostyle.expression.parsing.model.PXBlockNode;
import com.ixletec.protostyle.expression.parsing.model.PXExpressionNode;
import com.ixletec.protostyle.expression.parsing.model.PXGenericNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.ixletec.protostyle.expression.parsing.PXExpressionLexemeType.*;

/**
 * Parses expression source into a syntax tree: a PXBlockNode of statements. Statements are
 * if/else, named functions, assignments and expressions, optionally separated by semicolons.
 */
public class PXExpressionParser {

    /**
     * The list is set by parse, and position indexes the next unread lexeme.
     */
    private List<PXExpressionLexeme> lexemes;
    private int position;

    public PXBlockNode parse(String source) {
        lexemes = PXExpressionLexer.lexemesForSource(source);
        position = 0;

        PXBlockNode program = new PXBlockNode();
        // Each statement consumes at least one lexeme or throws, because parsePrimary rejects EOF,
        // so this loop ends.
        while (!check(EOF)) {
            program.addNode(parseStatement());
        }
        return program;
    }

    // statements

    private PXExpressionNode parseStatement() {
        PXExpressionNode result;

        // Branch order relies on two-lexeme lookahead. "func name" is a named function, while a
        // bare "func(" falls through to an expression and becomes an anonymous function value in
        // parsePrimary.
        if (check(IF)) {
            result = parseIf();
        } else if (check(FUNC) && peek(1).getType() == IDENTIFIER) {
            // The first advance skips 'func', and the second reads the name.
            advance();
            String name = advance().getText();
            result = parseFunction(name);
        } else if (check(IDENTIFIER) && peek(1).getType() == ASSIGN) {
            String name = advance().getText();
            advance();
            // An assignment becomes a SYM node holding the value expression and the name; for
            // example, "a = 1 + 2" gives SYM(PLUS(1, 2), "a").
            result = new PXGenericNode(SYM, parseExpression(), name);
        } else {
            result = parseExpression();
            // This is reached when the left side is something like a.b or a[0] followed by '='.
            if (check(ASSIGN)) {
                // There is no instruction that sets a property, so only plain names are assigned.
                throw error("Only a name can be assigned");
            }
        }

        // Any number of semicolons may follow, including none, so "a;;b" and "a b" both yield two
        // statements.
        while (accept(SEMICOLON)) {
            // separators are optional
        }
        return result;
    }

    private PXExpressionNode parseIf() {
        expect(IF);
        expect(LPAREN);
        PXExpressionNode condition = parseExpression();
        expect(RPAREN);
        PXExpressionNode thenBody = parseBody();
        PXExpressionNode elseBody = null;
        if (accept(ELSE)) {
            // "else if" is handled by recursion, so the else part is itself an IF node rather than
            // a block.
            elseBody = check(IF) ? parseIf() : parseBody();
        }
        // elseBody stays null when there is no else.
        return new PXGenericNode(IF, condition, thenBody, elseBody);
    }

    private PXBlockNode parseBody() {
        expect(LCURLY);
        PXBlockNode block = new PXBlockNode();
        // The check for '}' comes first because accept consumes it; meeting EOF before it means
        // the body never closed.
        while (!accept(RCURLY)) {
            if (check(EOF)) {
                throw error("Missing '}'");
            }
            block.addNode(parseStatement());
        }
        return block;
    }

    private PXExpressionNode parseFunction(String name) {
        expect(LPAREN);
        List<PXExpressionNode> parameters = new ArrayList<PXExpressionNode>();
        if (!check(RPAREN)) {
            do {
                String parameterName = expect(IDENTIFIER).getText();
                // A default is parsed only at unary level. "x = -1" works, but "x = 1 + 2" stops
                // at '+' and expect(RPAREN) then fails. Without a default, the parameter holds an
                // UNDEFINED node.
                PXExpressionNode defaultValue = accept(ASSIGN) ? parseUnary() : new PXGenericNode(UNDEFINED);
                parameters.add(new PXGenericNode(PARAMETER, defaultValue, parameterName));
            } while (accept(COMMA));
        }
        expect(RPAREN);
        // The EM_FUNC node holds the body, the parameter list and the name, which is null for an
        // anonymous function.
        return new PXGenericNode(EM_FUNC, parseBody(), parameters, name);
    }

    // expressions, loosest first

    /**
     * condition ? a : b, compiled as if/else with block values (the drag gesture's limits use it).
     */
    private PXExpressionNode parseExpression() {
        // The ternary binds loosest. Both branches recurse into parseExpression, so "a ? b : c ? d
        // : e" nests to the right.
        PXExpressionNode condition = parseOr();
        if (!accept(QUESTION)) {
            return condition;
        }
        // Each branch is wrapped in a one-statement block so the result has the same shape as a
        // statement if/else.
        PXBlockNode thenBody = new PXBlockNode();
        thenBody.addNode(parseExpression());
        expect(COLON);
        PXBlockNode elseBody = new PXBlockNode();
        elseBody.addNode(parseExpression());
        return new PXGenericNode(IF, condition, thenBody, elseBody);
    }

    private PXExpressionNode parseOr() {
        PXExpressionNode left = parseAnd();
        // The symbol and word forms parse alike, but the node keeps whichever was used: "a or b"
        // gives an OR node and "a || b" a LOGICAL_OR node.
        while (check(LOGICAL_OR) || check(OR)) {
            PXExpressionLexemeType type = advance().getType();
            // The loop makes the operator left-associative, so "a || b || c" becomes OR(OR(a, b),
            // c).
            left = new PXGenericNode(type, left, parseAnd());
        }
        return left;
    }

    private PXExpressionNode parseAnd() {
        PXExpressionNode left = parseEquality();
        while (check(LOGICAL_AND) || check(AND)) {
            PXExpressionLexemeType type = advance().getType();
            left = new PXGenericNode(type, left, parseEquality());
        }
        return left;
    }

    private PXExpressionNode parseEquality() {
        PXExpressionNode left = parseRelation();
        // Equality binds looser than relation, so "a < b == c" is EQUAL(LESS_THAN(a, b), c).
        while (check(EQUAL) || check(NOT_EQUAL) || check(EQ) || check(NE)) {
            PXExpressionLexemeType type = advance().getType();
            left = new PXGenericNode(type, left, parseRelation());
        }
        return left;
    }

    private PXExpressionNode parseRelation() {
        PXExpressionNode left = parseAdditive();
        while (check(LESS_THAN) || check(LESS_THAN_EQUAL) || check(GREATER_THAN)
                || check(GREATER_THAN_EQUAL) || check(LT) || check(LE) || check(GT) || check(GE)) {
            PXExpressionLexemeType type = advance().getType();
            left = new PXGenericNode(type, left, parseAdditive());
        }
        return left;
    }

    private PXExpressionNode parseAdditive() {
        PXExpressionNode left = parseMultiplicative();
        // "1 - 2 - 3" gives MINUS(MINUS(1, 2), 3), which is -4 and not 2.
        while (check(PLUS) || check(MINUS)) {
            PXExpressionLexemeType type = advance().getType();
            left = new PXGenericNode(type, left, parseMultiplicative());
        }
        return left;
    }

    private PXExpressionNode parseMultiplicative() {
        PXExpressionNode left = parseUnary();
        // This level is tighter than additive, so "1 + 2 * 3" is PLUS(1, TIMES(2, 3)).
        while (check(TIMES) || check(DIVIDE) || check(MODULO)) {
            PXExpressionLexemeType type = advance().getType();
            left = new PXGenericNode(type, left, parseUnary());
        }
        return left;
    }

    private PXExpressionNode parseUnary() {
        // Unary minus recurses, so a run of minus signs nests.
        if (accept(MINUS)) {
            PXExpressionNode operand = parseUnary();
            // A literal operand is folded: "-5" becomes NUMBER -5, and "--5" folds twice back to
            // 5. Postfix binds tighter, so "-a.b" negates the whole property access.
            if (operand.getType() == NUMBER) {
                // a negative literal, so that -65536 is a constant
                return new PXGenericNode(NUMBER, -((PXGenericNode) operand).getDoubleValue());
            }
            // Any other operand keeps an explicit NEG node.
            return new PXGenericNode(NEG, operand);
        }
        // Both forms apply only to the next unary operand, so "!a && b" negates a alone.
        if (check(LOGICAL_NOT) || check(NOT)) {
            PXExpressionLexemeType type = advance().getType();
            return new PXGenericNode(type, parseUnary());
        }
        return parsePostfix();
    }

    private PXExpressionNode parsePostfix() {
        PXExpressionNode node = parsePrimary();
        while (true) {
            // Postfix operators chain left to right: "a.b[0](1)" yields LPAREN(LBRACKET(DOT(a,
            // "b"), 0), [1]).
            if (accept(DOT)) {
                node = new PXGenericNode(DOT, node, parseName());
            } else if (accept(LBRACKET)) {
                PXExpressionNode index = parseExpression();
                expect(RBRACKET);
                node = new PXGenericNode(LBRACKET, node, index);
            } else if (accept(LPAREN)) {
                // A call becomes an LPAREN node of the callee and its argument list.
                node = new PXGenericNode(LPAREN, node, parseList(RPAREN));
            } else {
                return node;
            }
        }
    }

    private PXExpressionNode parsePrimary() {
        // The lexeme is consumed before the switch. At EOF, advance does not move, so empty or
        // truncated input ends in "Unexpected end of expression".
        PXExpressionLexeme lexeme = advance();

        switch (lexeme.getType()) {
            case NUMBER:
                return new PXGenericNode(NUMBER, ((Double) lexeme.getValue()).doubleValue());
            case STRING:
                return new PXGenericNode(STRING, (String) lexeme.getValue());
            case BOOLEAN:
                return new PXGenericNode(BOOLEAN, ((Boolean) lexeme.getValue()).booleanValue());
            case COLOR:
                return new PXGenericNode(COLOR, ((Integer) lexeme.getValue()).intValue());
            case NULL:
            case UNDEFINED:
            case THIS:
                return new PXGenericNode(lexeme.getType());
            case IDENTIFIER:
                return new PXGenericNode(IDENTIFIER, lexeme.getText());
            // Parentheses only group and add no node of their own.
            case LPAREN: {
                PXExpressionNode inner = parseExpression();
                expect(RPAREN);
                return inner;
            }
            case LBRACKET:
                // An array literal is an RBRACKET node of its items.
                return new PXGenericNode(RBRACKET, parseList(RBRACKET));
            case LCURLY:
                return parseCurly();
            case FUNC:
                // 'func' in expression position yields a function value, and the name is optional.
                return parseFunction(check(IDENTIFIER) ? advance().getText() : null);
            default:
                throw error("Unexpected " + describe(lexeme));
        }
    }

    /** An object literal when empty or when a key and colon follow; otherwise a block value. */
    private PXExpressionNode parseCurly() {
        // This uses two-lexeme lookahead: "{}" and "{a: 1}" are objects, while "{ a = 1 }" or "{ x
        // }" are block values.
        if (check(RCURLY) || (isName(peek(0)) || check(STRING) || check(NUMBER)) && peek(1).getType() == COLON) {
            List<PXExpressionNode> entries = new ArrayList<PXExpressionNode>();
            if (!check(RCURLY)) {
                do {
                    PXExpressionLexeme key = advance();
                    // A key may be a name (keywords such as "if" included), a string or a number.
                    if (!isName(key) && key.getType() != STRING && key.getType() != NUMBER) {
                        throw error("Bad object key " + describe(key));
                    }
                    // A string key uses its decoded value, so {"a b": 1} has key a b. Other keys
                    // keep their raw text, so 1.50 stays "1.50".
                    String name = (key.getType() == STRING) ? (String) key.getValue() : key.getText();
                    expect(COLON);
                    // Each entry is a COLON node of value and key. A trailing comma fails, because
                    // the '}' that follows is read as a key and rejected.
                    entries.add(new PXGenericNode(COLON, parseExpression(), name));
                } while (accept(COMMA));
            }
            expect(RCURLY);
            return new PXGenericNode(RCURLY, entries);
        }

        PXBlockNode block = new PXBlockNode();
        // The flag marks a block value, distinguishing it from the bodies of if and func built by
        // parseBody.
        block.setIsBlock(true);
        while (!accept(RCURLY)) {
            if (check(EOF)) {
                throw error("Missing '}'");
            }
            block.addNode(parseStatement());
        }
        return block;
    }

    private List<PXExpressionNode> parseList(PXExpressionLexemeType end) {
        List<PXExpressionNode> items = new ArrayList<PXExpressionNode>();
        // A closing lexeme found at once gives an empty list. A trailing comma fails, because
        // parseExpression then meets the closing lexeme.
        if (!accept(end)) {
            do {
                items.add(parseExpression());
            } while (accept(COMMA));
            expect(end);
        }
        return items;
    }

    /** After a dot and as an object key, keywords are plain names. */
    private String parseName() {
        PXExpressionLexeme lexeme = advance();
        // isName tests the text and not the type, so keywords such as "if", "true" or "this" are
        // accepted after a dot.
        if (!isName(lexeme)) {
            throw error("Expected a name, found " + describe(lexeme));
        }
        return lexeme.getText();
    }

    private static boolean isName(PXExpressionLexeme lexeme) {
        String text = lexeme.getText();
        // EOF's empty text fails this test, so EOF is never taken as a name.
        return lexeme.getType() != STRING && lexeme.getType() != NUMBER && lexeme.getType() != COLOR
                && !text.isEmpty() && (Character.isLetter(text.charAt(0)) || text.charAt(0) == '_' || text.charAt(0) == '$');
    }

    // lexeme helpers

    private PXExpressionLexeme peek(int ahead) {
        // The index is clamped to the last element, which is always EOF, so looking past the end
        // sees EOF.
        return lexemes.get(Math.min(position + ahead, lexemes.size() - 1));
    }

    private boolean check(PXExpressionLexemeType type) {
        return peek(0).getType() == type;
    }

    private PXExpressionLexeme advance() {
        PXExpressionLexeme lexeme = peek(0);
        // The cursor never moves past EOF, so repeated calls at the end keep returning it.
        if (lexeme.getType() != EOF) {
            position++;
        }
        return lexeme;
    }

    private boolean accept(PXExpressionLexemeType type) {
        if (check(type)) {
            advance();
            return true;
        }
        return false;
    }

    private PXExpressionLexeme expect(PXExpressionLexemeType type) {
        if (!check(type)) {
            throw error(String.format(Locale.US, "Expected %s, found %s", type, describe(peek(0))));
        }
        return advance();
    }

    private PXParserException error(String message) {
        // The offset is that of the lexeme under the cursor; for EOF it is the source length.
        return new PXParserException(String.format(Locale.US, "%s at offset %d", message, peek(0).getOffset()));
    }

    private static String describe(PXExpressionLexeme lexeme) {
        return lexeme.getType() == EOF ? "end of expression" : "'" + lexeme.getText() + "'";
    }
}
