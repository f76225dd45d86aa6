package com.ixletec.protostyle.expression.parsing.model;

import com.ixletec.protostyle.expression.parsing.PXExpressionLexemeType;

/**
 * Represents a basic component in the expression model.
 */
public class PXExpressionNode {

    /**
     * There is no setter, so the type chosen in the constructor, or in a subclass's super call,
     * stays for the node's lifetime.
     */
    private PXExpressionLexemeType type;

    /**
     * Constructor.
     * 
     * @param type
     *            the type of node to create.
     */
    public PXExpressionNode(PXExpressionLexemeType type) {
        this.type = type;
    }

    /**
     * Gets the type associated with this node.
     * 
     * @return the node type.
     */
    public PXExpressionLexemeType getType() {
        return type;
    }
}
