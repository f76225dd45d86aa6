/*
 * Turns the parser's syntax tree into stack-machine byte code, in post-order: each operand's code
 * is emitted before the instruction that consumes it. compile hands the top-level statements to
 * generate, which switches on the node's lexeme type and recurses into children. If-branches,
 * value blocks and function bodies are compiled into separate byte code and pushed as values, so
 * they run only when the machine chooses to. Dotted names rooted at a plain name fold into one
 * instruction carrying the whole path, and calls pick an invoke form by the shape of their callee.
 * Nodes with no instruction, and non-literal parameter defaults, raise a PXParserException.
 */
package com.ixletec.protostyle.expression.machine;

import com.ixletec.freestyle.expression.machine.value.PXRGBColorValue;
import com.ixletec.freestyle.parsing.PXParserException;
import com.ixletec.protostyle.expression.machine.builtin.bytecode.PXByteCodeFunction;
import com.ixletec.protostyle.expression.machine.builtin.bytecode.PXParameter;
import com.ixletec.protostyle.expression.machine.instruction.PXExpressionByteCode;
import com.ixletec.protostyle.expression.machine.instruction.PXExpressionInstruction;
import com.ixletec.protostyle.expression.machine.instruction.PXExpressionInstructionType;
import com.ixletec.protostyle.expression.machine.instruction.PXPushValueInstruction;
import com.ixletec.protostyle.expression.machine.value.PXBooleanValue;
import com.ixletec.protostyle.expression.machine.value.PXDoubleValue;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXNullValue;
import com.ixletec.protostyle.expression.machine.value.PXStringValue;
import com.ixletec.protostyle.expression.machine.value.PXUndefinedValue;
import com.ixletec.protostyle.expression.parsing.PXExpressionLexemeType;
import com.ixletec.protostyle.expression.parsing.model.PXBlockNode;
import com.ixletec.protostyle.expression.parsing.model.PXExpressionNode;
import com.ixletec.protostyle.expression.parsing.model.PXGenericNode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import static com.ixletec.protostyle.expression.machine.instruction.PXExpressionInstructionType.*;

/**
 * Generates byte code from the parser's syntax tree. Statement values stay on the stack, so the
 * value of a program is what its last statement leaves on top; assignments leave nothing.
 */
public class PXExpressionCompiler {

    public PXExpressionUnit compile(PXBlockNode program) {
        // The top-level nodes are inlined into one byte code with no block value around them, so
        // their statement values land directly on the evaluation stack.
        return new PXExpressionUnit(compileNodes(program.getNodes()));
    }

    private PXExpressionByteCode compileNodes(List<PXExpressionNode> nodes) {
        // Appends each node's code in list order to one fresh byte code; used for the program and
        // for value blocks.
        PXExpressionByteCode byteCode = new PXExpressionByteCode();
        for (PXExpressionNode node : nodes) {
            generate(node, byteCode);
        }
        return byteCode;
    }

    private PXExpressionByteCode compileNode(PXExpressionNode node) {
        // Compiles one node into its own byte code, for if-branches and function bodies that are
        // pushed as values instead of being inlined.
        PXExpressionByteCode byteCode = new PXExpressionByteCode();
        generate(node, byteCode);
        return byteCode;
    }

    private void generate(PXExpressionNode node, PXExpressionByteCode bc) {
        if (node instanceof PXBlockNode) {
            PXBlockNode block = (PXBlockNode) node;
            // A value block is compiled on its own and pushed as one block value; any other block
            // is inlined statement by statement and adds no instruction of its own.
            if (block.isBlockValue()) {
                bc.addInstruction(PXPushValueInstruction.blockValue(compileNodes(block.getNodes())));
            } else {
                for (PXExpressionNode statement : block.getNodes()) {
                    generate(statement, bc);
                }
            }
            return;
        }

        // Every non-block node is cast to a generic node; another node class would fail here with
        // a ClassCastException.
        PXGenericNode ast = (PXGenericNode) node;
        PXExpressionLexemeType type = ast.getType();
        switch (type) {
            case NUMBER:
            case STRING:
            case BOOLEAN:
            case COLOR:
            case NULL:
            case UNDEFINED:
                // Literal constants are built now, at compile time, and pushed as ready values.
                bc.addInstruction(PXPushValueInstruction.expressionValue(literal(ast)));
                break;
            case THIS:
                // "this" is looked up by name through the scopes at run time, like any identifier.
                bc.addInstruction(new PXExpressionInstruction(INSTRUCTION_SCOPE_GET_SYMBOL_NAME, "this"));
                break;
            case IDENTIFIER:
                bc.addInstruction(new PXExpressionInstruction(INSTRUCTION_SCOPE_GET_SYMBOL_NAME, ast.getStringValue()));
                break;
            case DOT: {
                // For a.b.c the path is [a, b, c] and one instruction resolves a and walks b then
                // c; a chain rooted at anything else, such as a call result, gets null and falls
                // back to evaluating the object and reading one property.
                LinkedList<String> path = symbolPath(ast);
                if (path != null) {
                    bc.addInstruction(symbolPathInstruction(INSTRUCTION_MIX_GET_SYMBOL_PROPERTY, path, 0));
                } else {
                    generate(ast.getNodeValue(), bc);
                    bc.addInstruction(new PXExpressionInstruction(INSTRUCTION_OBJECT_GET_PROPERTY_NAME, ast.getStringValue()));
                }
                break;
            }
            case LBRACKET: {
                PXExpressionNode index = ast.getNodeValue2();
                generate(ast.getNodeValue(), bc);
                // The object is generated first; a string literal index becomes a named property
                // read, so o["x"] compiles exactly like o.x.
                if (index.getType() == PXExpressionLexemeType.STRING) {
                    bc.addInstruction(new PXExpressionInstruction(INSTRUCTION_OBJECT_GET_PROPERTY_NAME,
                            ((PXGenericNode) index).getStringValue()));
                } else if (index.getType() == PXExpressionLexemeType.NUMBER
                        && ((PXGenericNode) index).getDoubleValue() >= 0) {
                    // A non-negative number literal is baked in as an int, and the cast truncates,
                    // so a[1.7] reads index 1; negative literals and computed indices take the
                    // general path below.
                    bc.addInstruction(new PXExpressionInstruction(INSTRUCTION_ARRAY_GET_ELEMENT_AT_INDEX,
                            (int) ((PXGenericNode) index).getDoubleValue()));
                } else {
                    // Pushes the index value so the element read pops both it and the object at
                    // run time.
                    generate(index, bc);
                    bc.addInstruction(new PXExpressionInstruction(INSTRUCTION_ARRAY_GET_ELEMENT));
                }
                break;
            }
            case LPAREN:
                generateCall(ast, bc);
                break;
            case RBRACKET:
                // Elements are pushed left to right and the count says how many to pop; [1, 2, 3]
                // pushes three values, then creates with count 3.
                for (PXExpressionNode element : ast.getArrayValue()) {
                    generate(element, bc);
                }
                bc.addInstruction(new PXExpressionInstruction(INSTRUCTION_ARRAY_CREATE_WITH_COUNT, ast.getArrayValue().size()));
                break;
            case RCURLY:
                // Each entry is a colon node holding the key as its string and the value as its
                // child; the key is pushed before its value, so {a: 1, b: 2} leaves four values
                // and a count of 2 pairs.
                for (PXExpressionNode entry : ast.getArrayValue()) {
                    PXGenericNode colon = (PXGenericNode) entry;
                    bc.addInstruction(PXPushValueInstruction.stringValue(colon.getStringValue()));
                    generate(colon.getNodeValue(), bc);
                }
                bc.addInstruction(new PXExpressionInstruction(INSTRUCTION_OBJECT_CREATE_WITH_COUNT, ast.getArrayValue().size()));
                break;
            case NEG:
                generate(ast.getNodeValue(), bc);
                bc.addInstruction(new PXExpressionInstruction(INSTRUCTION_MATH_NEGATE));
                break;
            case LOGICAL_NOT:
            // Both lexeme types compile to the same boolean negation.
            case NOT:
                generate(ast.getNodeValue(), bc);
                bc.addInstruction(new PXExpressionInstruction(INSTRUCTION_BOOLEAN_NOT));
                break;
            case SYM:
                // A declaration without a value pushes undefined, so the set instruction always
                // has something to store.
                if (ast.getNodeValue() != null) {
                    generate(ast.getNodeValue(), bc);
                } else {
                    bc.addInstruction(PXPushValueInstruction.expressionValue(PXUndefinedValue.UNDEFINED));
                }
                bc.addInstruction(new PXExpressionInstruction(INSTRUCTION_SCOPE_SET_SYMBOL_NAME, ast.getStringValue()));
                break;
            case IF:
                // The condition is evaluated now, but the branches are only pushed as block
                // values; the flow instruction pops them and runs the chosen one, using the
                // two-operand form when there is no else.
                generate(ast.getNodeValue(), bc);
                bc.addInstruction(PXPushValueInstruction.blockValue(compileNode(ast.getNodeValue2())));
                if (ast.getNodeValue3() != null) {
                    bc.addInstruction(PXPushValueInstruction.blockValue(compileNode(ast.getNodeValue3())));
                    bc.addInstruction(new PXExpressionInstruction(INSTRUCTION_FLOW_IF_ELSE));
                } else {
                    bc.addInstruction(new PXExpressionInstruction(INSTRUCTION_FLOW_IF));
                }
                break;
            case EM_FUNC: {
                List<PXParameter> parameters = new ArrayList<PXParameter>();
                // Each parameter node carries its name and a default node; literal throws unless
                // the default is a literal.
                for (PXExpressionNode parameter : ast.getArrayValue()) {
                    PXGenericNode parameterNode = (PXGenericNode) parameter;
                    parameters.add(new PXParameter(parameterNode.getStringValue(), literal((PXGenericNode) parameterNode.getNodeValue())));
                }
                // The body becomes its own unit inside a function value and is not executed at
                // this point.
                PXExpressionUnit body = new PXExpressionUnit(compileNode(ast.getNodeValue()));
                bc.addInstruction(PXPushValueInstruction.expressionValue(new PXByteCodeFunction(body, parameters)));
                // A named function is also stored under its name; an anonymous one just stays on
                // the stack as the expression's value.
                if (ast.getStringValue() != null) {
                    bc.addInstruction(new PXExpressionInstruction(INSTRUCTION_SCOPE_SET_SYMBOL_NAME, ast.getStringValue()));
                }
                break;
            }
            default: {
                // Any type not handled above must be a binary operator; a - b pushes a, then b,
                // then the subtraction instruction.
                PXExpressionInstructionType instruction = binaryInstruction(type);
                if (instruction == null) {
                    throw new PXParserException("Cannot compile a " + type + " node");
                }
                generate(ast.getNodeValue(), bc);
                generate(ast.getNodeValue2(), bc);
                bc.addInstruction(new PXExpressionInstruction(instruction));
                break;
            }
        }
    }

    /** Arguments go first, left to right; then the callee in the cheapest form that fits it. */
    private void generateCall(PXGenericNode call, PXExpressionByteCode bc) {
        // The argument count travels in the invoke instruction so the machine knows how many stack
        // values belong to the call.
        List<PXExpressionNode> args = call.getArrayValue();
        for (PXExpressionNode arg : args) {
            generate(arg, bc);
        }
        int count = args.size();
        PXExpressionNode callee = call.getNodeValue();

        if (callee.getType() == PXExpressionLexemeType.IDENTIFIER) {
            // A call through a plain name, such as f(1, 2), is one instruction holding the name
            // and count 2, resolved at run time.
            bc.addInstruction(new PXExpressionInstruction(INSTRUCTION_FUNCTION_INVOKE_NAME_WITH_COUNT,
                    ((PXGenericNode) callee).getStringValue(), count));
        } else if (callee.getType() == PXExpressionLexemeType.DOT) {
            LinkedList<String> path = symbolPath((PXGenericNode) callee);
            if (path != null) {
                // a.b.c(x) with a plain-name root is likewise one instruction carrying the path
                // [a, b, c] and count 1.
                bc.addInstruction(symbolPathInstruction(INSTRUCTION_MIX_INVOKE_SYMBOL_PROPERTY_WITH_COUNT, path, count));
            } else {
                // the receiver, then the method taken from it, over the arguments
                generate(((PXGenericNode) callee).getNodeValue(), bc);
                // Without the duplicate, the property read would consume the only copy of the
                // receiver and the invoke would have no object to call the method on.
                bc.addInstruction(new PXExpressionInstruction(INSTRUCTION_STACK_DUPLICATE));
                bc.addInstruction(new PXExpressionInstruction(INSTRUCTION_OBJECT_GET_PROPERTY_NAME,
                        ((PXGenericNode) callee).getStringValue()));
                bc.addInstruction(new PXExpressionInstruction(INSTRUCTION_FUNCTION_INVOKE_WITH_COUNT, count));
            }
        } else {
            // Any other callee, such as a bracket read or a call result, gets the global object
            // beneath it where the dotted form has its receiver.
            bc.addInstruction(new PXExpressionInstruction(INSTRUCTION_STACK_PUSH_GLOBAL));
            generate(callee, bc);
            bc.addInstruction(new PXExpressionInstruction(INSTRUCTION_FUNCTION_INVOKE_WITH_COUNT, count));
        }
    }

    /** For a.b.c returns [a, b, c]; null when the chain is not rooted at a plain name. */
    private LinkedList<String> symbolPath(PXGenericNode dot) {
        // Recursion walks to the leftmost object: for a.b.c the inner call on a.b returns [a, b]
        // and this level appends c; a root that is not a plain name returns null, and the check
        // below passes that null upward.
        PXExpressionNode object = dot.getNodeValue();
        LinkedList<String> path;
        if (object.getType() == PXExpressionLexemeType.IDENTIFIER) {
            path = new LinkedList<String>();
            path.add(((PXGenericNode) object).getStringValue());
        } else if (object.getType() == PXExpressionLexemeType.DOT) {
            path = symbolPath((PXGenericNode) object);
        } else {
            return null;
        }
        if (path != null) {
            path.add(dot.getStringValue());
        }
        return path;
    }

    private PXExpressionInstruction symbolPathInstruction(PXExpressionInstructionType type, LinkedList<String> path, int count) {
        // Consumes the path list; a DOT path always has at least two names, the root and one
        // property, so both removeFirst calls succeed. For [a, b, c], a becomes the symbol operand
        // with the count and b starts the property list.
        PXExpressionInstruction instruction = new PXExpressionInstruction(type, path.removeFirst(), count);
        // preserve keeps the symbol as the single operand and starts the property list
        instruction.pushStringValue(path.removeFirst(), true);
        // The remaining names, here c, are appended to the property list in order.
        for (String name : path) {
            instruction.pushStringValue(name);
        }
        return instruction;
    }

    /**
     * Shared by pushed literals and parameter defaults; any non-literal node type ends in a parse
     * exception.
     */
    private static PXExpressionValue literal(PXGenericNode node) {
        switch (node.getType()) {
            case NUMBER:
                return new PXDoubleValue(node.getDoubleValue());
            case STRING:
                return new PXStringValue(node.getStringValue());
            case BOOLEAN:
                return new PXBooleanValue(node.getBooleanValue());
            case COLOR:
                return new PXRGBColorValue(node.getIntValue());
            case NULL:
                return PXNullValue.NULL_VALUE;
            case UNDEFINED:
                return PXUndefinedValue.UNDEFINED;
            default:
                throw new PXParserException("A default value must be a literal, not " + node.getType());
        }
    }

    /**
     * Each instruction is reached from either of two lexeme types; null marks a type that is not a
     * binary operator, which the default branch turns into an error.
     */
    private static PXExpressionInstructionType binaryInstruction(PXExpressionLexemeType type) {
        switch (type) {
            case PLUS: case ADD: return INSTRUCTION_MATH_ADDITION;
            case MINUS: case SUB: return INSTRUCTION_MATH_SUBTRACTION;
            case TIMES: case MUL: return INSTRUCTION_MATH_MULTIPLICATION;
            case DIVIDE: case DIV: return INSTRUCTION_MATH_DIVISION;
            case MODULO: case MOD: return INSTRUCTION_MATH_MOD;
            case LESS_THAN: case LT: return INSTRUCTION_COMPARISON_LESS_THAN;
            case LESS_THAN_EQUAL: case LE: return INSTRUCTION_COMPARISON_LESS_THAN_EQUAL;
            case EQUAL: case EQ: return INSTRUCTION_COMPARISON_EQUAL;
            case NOT_EQUAL: case NE: return INSTRUCTION_COMPARISON_NOT_EQUAL;
            case GREATER_THAN_EQUAL: case GE: return INSTRUCTION_COMPARISON_GREATER_THAN_EQUAL;
            case GREATER_THAN: case GT: return INSTRUCTION_COMPARISON_GREATER_THAN;
            case LOGICAL_AND: case AND: return INSTRUCTION_BOOLEAN_AND;
            case LOGICAL_OR: case OR: return INSTRUCTION_BOOLEAN_OR;
            default: return null;
        }
    }
}
