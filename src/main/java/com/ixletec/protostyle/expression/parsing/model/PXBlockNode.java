package com.ixletec.protostyle.expression.parsing.model;

import com.ixletec.protostyle.expression.parsing.PXExpressionLexemeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a block node in the expression model.
 */
public class PXBlockNode extends PXExpressionNode {

    private boolean blockValue;
    private List<PXExpressionNode> nodes = new ArrayList<>();

    /**
     * Default constructor.
     */
    public PXBlockNode() {
        // Every block node carries the LCURLY type, so callers tell block kinds apart with
        // isBlockValue rather than by type.
        super(PXExpressionLexemeType.LCURLY);
    }

    /**
     * Adds an expression node to the block.
     * 
     * @param node
     *            the expression node to add.
     */
    public void addNode(PXExpressionNode node) {
        // Null nodes are silently dropped, so getNodes never holds null and its size counts only
        // the non-null additions.
        if (node != null) {
            nodes.add(node);
        }
    }

    /**
     * Gets an unmodifiable list of nodes contained in this block.
     * 
     * @return the list of expression nodes.
     */
    public List<PXExpressionNode> getNodes() {
        // This is a read-only view, not a copy, so nodes added later also show up in a list
        // obtained earlier.
        return Collections.unmodifiableList(nodes);
    }

    /**
     * Sets whether or not this block behaves as a value (rather than as a scope
     * block).
     * 
     * @param value
     *            <code>true</code> if this block acts as a value,
     *            <code>false</code> if it acts as a scope block.
     */
    public void setIsBlock(boolean value) {
        blockValue = value;
    }

    /**
     * Returns whether or not this block behaves as a value (rather than as a
     * scope block).
     * 
     * @return <code>true</code> if this block acts as a value,
     *         <code>false</code> if it acts as a scope block.
     */
    public boolean isBlockValue() {
        return blockValue;
    }
}
