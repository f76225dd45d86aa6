package com.ixletec.protostyle.expression.parsing.model;

import com.ixletec.protostyle.expression.parsing.PXExpressionLexemeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a generic node in the parsing model. This node is used for almost
 * everything. Other nodes are only used in special cases.
 */
public class PXGenericNode extends PXExpressionNode {

    /**
     * This list is non-null only when the four-argument constructor ran, directly or through the
     * list, string, node, node-and-string or node-and-list constructors. The boolean, double, int,
     * string-and-int, two-node, three-node and type-only constructors leave it null.
     */
    private List<PXExpressionNode> arrayValue;
    private double doubleValue;
    private boolean booleanValue;
    private int intValue;
    private String stringValue;
    /**
     * Fields that a constructor does not set keep Java defaults: 0, 0.0, false or null.
     */
    private PXExpressionNode nodeValue, nodeValue2, nodeValue3;

    /**
     * Convenience constructor for specifying a node type with a list of nodes
     * (type should allow for an underlying list...).
     * 
     * @param type
     *            the type of this node.
     * @param arrayValue
     *            the list of nodes.
     */
    public PXGenericNode(PXExpressionLexemeType type,
                         List<PXExpressionNode> arrayValue) {
        // This goes through the four-argument constructor, so the list is copied and the node and
        // string stay null.
        this(type, null, arrayValue, null);
    }

    /**
     * Convenience constructor for specifying a node type with a string argument
     * (type should allow for an underlying string...). This constructor should
     * be used if the string is not also specifying a dotted expression.
     * 
     * @param type
     *            the type of this node.
     * @param stringValue
     *            the string argument.
     */
    public PXGenericNode(PXExpressionLexemeType type, String stringValue) {
        // Routing through the four-argument form gives this node an empty list instead of a null
        // one.
        this(type, null, null, stringValue);
    }

    /**
     * Convenience constructor for specifying a node type with a boolean
     * argument (type should allow for an underlying value...).
     * 
     * @param type
     *            the type of this node.
     * @param booleanValue
     *            the boolean argument.
     */
    public PXGenericNode(PXExpressionLexemeType type, boolean booleanValue) {
        this(type);
        this.booleanValue = booleanValue;
    }

    /**
     * Convenience constructor for specifying a node type with a double argument
     * (type should allow for an underlying value...).
     * 
     * @param type
     *            the type of this node.
     * @param doubleValue
     *            the double argument.
     */
    public PXGenericNode(PXExpressionLexemeType type, double doubleValue) {
        this(type);
        this.doubleValue = doubleValue;
    }

    /**
     * Convenience constructor for specifying a node type with a child node
     * (type should allow for an underlying node...).
     * 
     * @param type
     *            the type of this node.
     * @param nodeValue
     *            the child node argument.
     */
    public PXGenericNode(PXExpressionLexemeType type, PXExpressionNode nodeValue) {
        // The String cast picks the node-and-string overload. A bare null would fit the String,
        // List and PXExpressionNode overloads alike, and the call would not compile.
        this(type, nodeValue, (String) null);
    }

    /**
     * Convenience constructor for specifying a node type with an integer
     * argument (type should allow for an underlying value...).
     * 
     * @param type
     *            the type of this node.
     * @param intValue
     *            the integer argument.
     */
    public PXGenericNode(PXExpressionLexemeType type, int intValue) {
        this(type);
        this.intValue = intValue;
    }

    /**
     * Convenience constructor for specifying a node type with a string argument
     * and an integer argument (type should allow for an underlying string and
     * integer...).
     * 
     * @param type
     *            the type of this node.
     * @param stringValue
     *            the string argument.
     * @param intValue
     *            the integer argument.
     */
    public PXGenericNode(PXExpressionLexemeType type, String stringValue,
                         int intValue) {
        // This skips the four-argument form, so arrayValue stays null here.
        this(type);
        this.stringValue = stringValue;
        this.intValue = intValue;
    }

    /**
     * Convenience constructor for specifying a node type with a child node and
     * a string argument (type should allow for an underlying node and
     * string...).
     * 
     * @param type
     *            the type of this node.
     * @param nodeValue
     *            the child node argument.
     * @param stringValue
     *            the string argument.
     */
    public PXGenericNode(PXExpressionLexemeType type,
                         PXExpressionNode nodeValue, String stringValue) {
        this(type, nodeValue, null, stringValue);
    }

    /**
     * Convenience constructor for specifying a node type with a child node and
     * a list of nodes (type should allow for underlying nodes...).
     * 
     * @param type
     *            the type of this node.
     * @param nodeValue
     *            the child node argument.
     * @param arrayValue
     *            the list of nodes.
     */
    public PXGenericNode(PXExpressionLexemeType type,
                         PXExpressionNode nodeValue,
                         List<PXExpressionNode> arrayValue) {
        this(type, nodeValue, arrayValue, null);
    }

    /**
     * Convenience constructor for specifying a node type with a child node, a
     * list of nodes, and a string argument (type should allow for underlying
     * nodes and a string...).
     * 
     * @param type
     *            the type of this node.
     * @param nodeValue
     *            the child node argument.
     * @param arrayValue
     *            the list of nodes.
     * @param stringValue
     *            the string argument.
     */
    public PXGenericNode(PXExpressionLexemeType type,
                         PXExpressionNode nodeValue,
                         List<PXExpressionNode> arrayValue, String stringValue) {
        this(type);
        this.nodeValue = nodeValue;

        // A null list becomes the immutable shared empty list. A given list is copied, so later
        // changes by the caller never reach this node.
        if (arrayValue == null) {
            this.arrayValue = Collections.emptyList();
        } else {
            this.arrayValue = new ArrayList<PXExpressionNode>(arrayValue);
        }

        this.stringValue = stringValue;
    }

    /**
     * Convenience constructor for specifying a node type with two child nodes
     * (type should allow for underlying nodes...).
     * 
     * @param type
     *            the type of this node.
     * @param nodeValue
     *            the first child node argument.
     * @param nodeValue2
     *            the second child node argument.
     */
    public PXGenericNode(PXExpressionLexemeType type,
                         PXExpressionNode nodeValue,
                         PXExpressionNode nodeValue2) {
        // arrayValue stays null for two-child nodes.
        this(type);
        this.nodeValue = nodeValue;
        this.nodeValue2 = nodeValue2;
    }

    /**
     * Convenience constructor for specifying a node type with three child nodes
     * (type should allow for underlying nodes...).
     * 
     * @param type
     *            the type of this node.
     * @param nodeValue
     *            the first child node argument.
     * @param nodeValue2
     *            the second child node argument.
     * @param nodeValue3
     *            the third child node argument.
     */
    public PXGenericNode(PXExpressionLexemeType type,
                         PXExpressionNode nodeValue,
                         PXExpressionNode nodeValue2,
                         PXExpressionNode nodeValue3) {
        // arrayValue stays null for three-child nodes.
        this(type);
        this.nodeValue = nodeValue;
        this.nodeValue2 = nodeValue2;
        this.nodeValue3 = nodeValue3;
    }

    /**
     * Constructor for specifying only the node type.
     * 
     * @param type
     *            the type of this node.
     */
    public PXGenericNode(PXExpressionLexemeType type) {
        super(type);
    }

    /**
     * Gets the list of child nodes stored in this node. Should only be called
     * if the type of this node includes it.
     * 
     * @return the list of child nodes; may be empty.
     */
    public List<PXExpressionNode> getArrayValue() {
        // This wraps the stored list without copying it. If arrayValue is null,
        // Collections.unmodifiableList throws NullPointerException, so call this only on nodes
        // built with a list, string or node constructor.
        return Collections.unmodifiableList(arrayValue);
    }

    /**
     * Gets the first of the child nodes stored in this node. Should only be
     * called if the type of this node includes it.
     * 
     * @return the first child node.
     */
    public PXExpressionNode getNodeValue() {
        return nodeValue;
    }

    /**
     * Gets the second of the child nodes stored in this node. Should only be
     * called if the type of this node includes it.
     * 
     * @return the second child node.
     */
    public PXExpressionNode getNodeValue2() {
        return nodeValue2;
    }

    /**
     * Gets the third of the child nodes stored in this node. Should only be
     * called if the type of this node includes it.
     * 
     * @return the third child node.
     */
    public PXExpressionNode getNodeValue3() {
        return nodeValue3;
    }

    /**
     * Gets the boolean value for this node. Should only be called if the type
     * of this node is BOOLEAN.
     * 
     * @return the boolean value.
     */
    public boolean getBooleanValue() {
        return booleanValue;
    }

    /**
     * Gets the double value for this node. Should only be called if the type of
     * this node is DOUBLE.
     * 
     * @return the double value.
     */
    public double getDoubleValue() {
        return doubleValue;
    }

    /**
     * Gets the string value for this node. Should only be called if the type of
     * this node is STRING or DOTTED.
     * 
     * @return the string value.
     */
    public String getStringValue() {
        return stringValue;
    }

    /**
     * Gets the integer value for this node. Should only be called if the type
     * of this node is DOTTED.
     * 
     * @return the integer value.
     */
    public int getIntValue() {
        // Only the int and string-and-int constructors set this, so it is 0 for every other node.
        return intValue;
    }
}
