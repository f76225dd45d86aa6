/*
 * Renders a parsed expression tree as indented text through a PXSourceWriter, with most nodes
 * printed as one label line and their children nested one level deeper. The string overload makes
 * a fresh writer, runs the recursive writer-based walk and trims the result. The walk dispatches
 * on node type. LCURLY blocks print their child nodes, and IF nodes print a condition followed by
 * braced branches. Every other type is cast to PXGenericNode and either printed directly or given
 * a label that shared code after the switch prints. Indentation lives in the writer and is shared
 * across the whole recursion, so each increaseIndent needs a matching decreaseIndent to keep
 * sibling output aligned.
 */
package com.ixletec.protostyle.expression.parsing;

import com.ixletec.freestyle.parsing.PXSourceWriter;
import com.ixletec.protostyle.expression.parsing.model.PXBlockNode;
import com.ixletec.protostyle.expression.parsing.model.PXExpressionNode;
import com.ixletec.protostyle.expression.parsing.model.PXGenericNode;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;

import java.util.List;
import java.util.Locale;

/**
 * Holds only static helpers and no instance state; all formatting state travels in the writer that
 * callers pass along.
 */
public class PXExpressionNodeUtils {

    /**
     * Log tag used when a node type has no printing rule.
     */
    private static final String TAG = PXExpressionNodeUtils.class.getSimpleName();

    /**
     * Used both as the public entry point and internally to inline a parameter or default value on
     * the current line; trim strips surrounding whitespace such as the final line break and any
     * leading indent.
     */
    public static String toString( PXExpressionNode node ) {
        PXSourceWriter writer = new PXSourceWriter();
        toString( node, writer );
        return writer.toString().trim();
    }

    /**
     * Each printed node normally ends its own line, except PARAMETER, which is written inline so
     * an EM_FUNC header can join its parameters with commas. LCURLY nodes must be PXBlockNode and
     * every other node must be PXGenericNode, or the casts below throw ClassCastException.
     */
    public static void toString( PXExpressionNode node, PXSourceWriter writer ) {
        if ( node.getType() == PXExpressionLexemeType.LCURLY ) {
            PXBlockNode block = (PXBlockNode) node;
            // Only block-valued blocks get braces and an extra indent level; otherwise the
            // children print at the current level, so a plain statement list appears flat.
            if ( block.isBlockValue() ) {
                writer.printIndent();
                writer.println( '{' );
                writer.increaseIndent();
            }
            for ( PXExpressionNode expression : block.getNodes() ) {
                toString( expression, writer );
            }
            if ( block.isBlockValue() ) {
                writer.decreaseIndent();
                writer.printIndent();
                writer.println( '}' );
            }
        } else if ( node.getType() == PXExpressionLexemeType.IF ) {
            PXGenericNode ast = (PXGenericNode) node;
            writer.printIndent();
            writer.println( "if" );
            // A null condition prints only the bare "if" line. Otherwise the condition, the
            // then-branch and an optional else-branch all nest one level under "if", and the two
            // branches differ only by order because both are wrapped in braces.
            if ( ast.getNodeValue() != null ) {
                writer.increaseIndent();
                toString( ast.getNodeValue(), writer );
                writer.printIndent();
                writer.println( '{' );
                writer.increaseIndent();
                toString( ast.getNodeValue2(), writer );
                writer.decreaseIndent();
                writer.printIndent();
                writer.println( '}' );
                // check for else statement
                if ( ast.getNodeValue3() != null ) {
                    writer.printIndent();
                    writer.println( '{' );
                    writer.increaseIndent();
                    toString( ast.getNodeValue3(), writer );
                    writer.decreaseIndent();
                    writer.printIndent();
                    writer.println( '}' );
                }
                writer.decreaseIndent();
            }
        } else {
            PXGenericNode ast = (PXGenericNode) node;
            String name = null;
            // PARAMETER output is spliced into an EM_FUNC parameter line, so it must not start
            // with indentation the way every other node line does.
            if ( ast.getType() != PXExpressionLexemeType.PARAMETER ) {
                writer.printIndent();
            }
            // Each case either writes its whole output here or only sets name; named cases share
            // the layout applied after the switch.
            switch ( ast.getType() ) {
            // JSON types
            case IDENTIFIER:
                writer.println( ast.getStringValue() );
                break;
            case NUMBER:
                // Numbers are held as doubles, so a value of 3 prints as "3.0".
                writer.println( String.valueOf( ast.getDoubleValue() ) );
                break;
            // Prints the function header on one line, for example a function f with parameters a
            // and b defaulting to 1 gives "f(a,b=1.0)", then the body one level deeper.
            case EM_FUNC:
                writer.print( ast.getStringValue() );
                writer.print( '(' );
                int index = 0;
                for ( PXExpressionNode parameter : ast.getArrayValue() ) {
                    if ( index > 0 ) {
                        writer.print( ',' );
                    }
                    // Each parameter is rendered by the string overload with its own writer and
                    // then trimmed, which keeps the whole list on a single line.
                    writer.print( toString( parameter ) );
                    index++;
                }
                writer.println( ')' );
                writer.increaseIndent();
                toString( ast.getNodeValue(), writer );
                writer.decreaseIndent();
                break;
            // SymbolicMath types
            case LT:
                name = "lt";
                break;
            case LE:
                name = "le";
                break;
            case EQ:
                name = "eq";
                break;
            case NE:
                name = "ne";
                break;
            case GE:
                name = "ge";
                break;
            case GT:
                name = "gt";
                break;
            case NOT:
                name = "not";
                break;
            case OR:
                name = "or";
                break;
            case AND:
                name = "and";
                break;
            case THIS:
                writer.println( "this" );
                break;
            case NULL:
                writer.println( "null" );
                break;
            case UNDEFINED:
                writer.println( "undefined" );
                break;
            case SYM:
                writer.println( "sym" );
                writer.increaseIndent();
                writer.printIndent();
                writer.println( ast.getStringValue() );
                if ( ast.getNodeValue() != null ) {
                    toString( ast.getNodeValue(), writer );
                }
                writer.decreaseIndent();
                break;
            case LPAREN:
                PXExpressionNode nodeValue = ast.getNodeValue();
                // A callee that is a plain identifier is shown quoted, like "'max'()", with no
                // child line. Any other callee prints ">()" and is rendered as the first child.
                // Each branch raises the indent itself so the single decreaseIndent after the
                // argument loop balances either path.
                if ( (nodeValue instanceof PXGenericNode)
                        && (nodeValue.getType() == PXExpressionLexemeType.IDENTIFIER) ) {
                    PXGenericNode identifier = (PXGenericNode) nodeValue;
                    writer.println( String.format( Locale.US, "'%s'()", identifier.getStringValue() ) );
                    writer.increaseIndent();
                } else {
                    writer.println( ">()" );
                    writer.increaseIndent();
                    toString( nodeValue, writer );
                }

                // Arguments follow the callee at the same nested level.
                for ( PXExpressionNode arg : ast.getArrayValue() ) {
                    toString( arg, writer );
                }
                writer.decreaseIndent();
                break;
            case LBRACKET:
                name = "getElement";
                break;
            case RBRACKET:
                // An array literal prints "[]" and indents its elements only when there are any;
                // the RCURLY object case below follows the same pattern for its entries.
                writer.println( "[]" );
                List<PXExpressionNode> arrayValue = ast.getArrayValue();
                if ( arrayValue.size() > 0 ) {
                    writer.increaseIndent();
                    for ( PXExpressionNode element : arrayValue ) {
                        toString( element, writer );
                    }
                    writer.decreaseIndent();
                }
                break;
            case RCURLY:
                writer.println( "{}" );

                List<PXExpressionNode> entries = ast.getArrayValue();
                if ( entries.size() > 0 ) {
                    writer.increaseIndent();
                    for ( PXExpressionNode element : entries ) {
                        toString( element, writer );
                    }
                    writer.decreaseIndent();
                }
                break;
            // Expression types
            case LESS_THAN:
                name = "<";
                break;
            case LESS_THAN_EQUAL:
                name = "<=";
                break;
            case EQUAL:
                name = "==";
                break;
            case NOT_EQUAL:
                name = "!=";
                break;
            case GREATER_THAN_EQUAL:
                name = ">=";
                break;
            case GREATER_THAN:
                name = ">";
                break;
            case LOGICAL_NOT:
                writer.println( '!' );
                writer.increaseIndent();
                toString( ast.getNodeValue(), writer );
                writer.decreaseIndent();
                break;
            case LOGICAL_OR:
                name = "||";
                break;
            case LOGICAL_AND:
                name = "&&";
                break;
            case PLUS:
                name = "+";
                break;
            case MINUS:
                name = "-";
                break;
            case TIMES:
                name = "*";
                break;
            case DIVIDE:
                name = "/";
                break;
            case MODULO:
                name = "%";
                break;
            case DOT:
                // Member access prints the target first and then the member.
                writer.println( '.' );
                writer.increaseIndent();
                toString( ast.getNodeValue(), writer );
                // A non-empty string value means a fixed property name, shown quoted on its own
                // line; otherwise the member is a computed expression taken from the second child.
                if ( !StringUtil.isEmpty( ast.getStringValue() ) ) {
                    writer.printIndent();
                    writer.print( '\'' );
                    writer.print( ast.getStringValue() );
                    writer.println( '\'' );
                } else {
                    toString( ast.getNodeValue2(), writer );
                }
                writer.decreaseIndent();
                break;
            case COLON:
                // An object entry prints its quoted key on the current line, then its value at the
                // same indent level with no extra nesting.
                writer.print( '\'' );
                writer.print( ast.getStringValue() );
                writer.println( '\'' );
                toString( ast.getNodeValue(), writer );
                break;
            case STRING:
                // The string is routed through name instead of being printed here, so it goes
                // through the shared named-node path; for example, hello prints as 'hello'.
                name = String.format( Locale.US, "'%s'", ast.getStringValue() );
                break;
            // -----------------------
            // StackExecutable
            // -----------------------
            case APPLY:
                String applyName = ast.getStringValue();
                if ( !StringUtil.isEmpty( applyName ) ) {
                    writer.println( String.format( Locale.US, "apply('%s')", applyName ) );
                } else {
                    writer.println( "apply" );
                }
                break;
            case CREATE_ARRAY:
                // The count is shown only when positive; zero or a negative count falls back to
                // the bare name. CREATE_OBJECT below does the same.
                if ( ast.getIntValue() > 0 ) {
                    writer.println( String.format( Locale.US, "createArray(%d)", ast.getIntValue() ) );
                } else {
                    writer.println( "createArray" );
                }
                break;
            case CREATE_OBJECT:
                if ( ast.getIntValue() > 0 ) {
                    writer.println( String.format( Locale.US, "createObject(%d)", ast.getIntValue() ) );
                } else {
                    writer.println( "createObject" );
                }
                break;
            case DUP:
                name = "dup";
                break;
            case EXEC:
                name = "exec";
                break;
            case GET_ELEMENT:
                // Integer.MAX_VALUE marks "no index", and every other value is printed, including
                // 0 and negatives, for example "getElement(0)".
                if ( ast.getIntValue() != Integer.MAX_VALUE ) {
                    writer.println( String.format( Locale.US, "getElement(%d)", ast.getIntValue() ) );
                } else {
                    writer.println( "getElement" );
                }
                break;
            case GET_PROPERTY:
                String property = ast.getStringValue();
                if ( !StringUtil.isEmpty( property ) ) {
                    writer.println( String.format( Locale.US, "getProperty('%s')", property ) );
                } else {
                    writer.println( "getProperty" );
                }
                break;
            case GET_SYMBOL:
                String symbol = ast.getStringValue();
                if ( !StringUtil.isEmpty( symbol ) ) {
                    writer.println( String.format( Locale.US, "getSymbol('%s')", symbol ) );
                } else {
                    writer.println( "getSymbol" );
                }
                break;
            case GLOBAL:
                name = "global";
                break;
            case IF_ELSE:
                name = "ifelse";
                break;
            case INVOKE:
                String functionName = ast.getStringValue();
                // Chooses among four forms depending on whether there is a function name and a
                // positive argument count: invoke('f', 2), invoke('f'), invoke(2) or invoke.
                if ( !StringUtil.isEmpty( functionName ) ) {
                    if ( ast.getIntValue() > 0 ) {
                        writer.println( String.format( Locale.US, "invoke('%s', %d)",
                                functionName,
                                ast.getIntValue() ) );
                    } else {
                        writer.println( String.format( Locale.US, "invoke('%s')",
                                functionName ) );
                    }
                } else {
                    if ( ast.getIntValue() > 0 ) {
                        writer.println( String.format( Locale.US, "invoke(%d)",
                                ast.getIntValue() ) );
                    } else {
                        writer.println( "invoke" );
                    }
                }
                break;
            case POP:
                name = "pop";
                break;
            case SET_SYMBOL:
                String symbolName = ast.getStringValue();
                if ( !StringUtil.isEmpty( symbolName ) ) {
                    writer.println( String.format( Locale.US, "setSymbol('%s')", symbolName ) );
                } else {
                    writer.println( "setSymbol" );
                }
                break;
            case SWAP:
                name = "swap";
                break;
            // ---------------------------
            // StackMathExecutable
            // ---------------------------
            case ADD:
                name = "add";
                break;
            case SUB:
                name = "sub";
                break;
            case MUL:
                name = "mul";
                break;
            case DIV:
                name = "div";
                break;
            case MOD:
                name = "mod";
                break;
            case NEG:
                // Unary minus prints its single operand one level deeper, like LOGICAL_NOT above;
                // it does not use the named path, which needs two children.
                writer.println( '-' );
                writer.increaseIndent();
                toString( ast.getNodeValue(), writer );
                writer.decreaseIndent();
                break;
            // ---------------------------
            // StackStatement
            // ---------------------------
            case MARK:
                name = "mark";
                break;
            // Other
            case BOOLEAN:
                writer.println( Boolean.toString( ast.getBooleanValue() ) );
                break;
            case PARAMETER:
                PXExpressionNode defaultValue = ast.getNodeValue();
                // No line break is written here, because the caller of the string overload places
                // this text inside a parameter list.
                writer.print( ast.getStringValue() );
                // The default is appended after '=' only when its type is not UNDEFINED, so x with
                // a default of 5 prints as "x=5.0".
                if ( defaultValue.getType() != PXExpressionLexemeType.UNDEFINED ) {
                    writer.print( '=' );
                    writer.print( toString( defaultValue ) );
                }
                break;
            default:
                // Unknown types get only this log entry and print nothing else, although the
                // indentation for their line has already been written.
                ProtostyleLog.i( TAG, "Unrecognized EM node type: %d", ast.getType() );
                break;
            }
            // Named nodes print their label, then both children one level deeper, but only when
            // both children are non-null. A named node with just one child, or none, prints the
            // label alone. For example, PLUS over the numbers 1 and 2 prints "+" and then "1.0"
            // and "2.0" indented beneath it.
            if ( !StringUtil.isEmpty( name ) ) {
                writer.println( name );
                if ( ast.getNodeValue() != null && ast.getNodeValue2() != null ) {
                    writer.increaseIndent();
                    toString( ast.getNodeValue(), writer );
                    toString( ast.getNodeValue2(), writer );
                    writer.decreaseIndent();
                }
            }
        }
    }
}
