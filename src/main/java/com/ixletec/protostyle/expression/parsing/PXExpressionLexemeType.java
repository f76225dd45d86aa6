package com.ixletec.protostyle.expression.parsing;

/**
 * Types of the expression language's lexemes, which also name the node kinds of its syntax tree.
 */
public enum PXExpressionLexemeType {
    // literals and names
    IDENTIFIER, NUMBER, STRING, BOOLEAN, NULL, UNDEFINED, THIS, COLOR,

    // structure
    LCURLY, RCURLY, LBRACKET, RBRACKET, LPAREN, RPAREN, DOT, COLON, QUESTION, COMMA, SEMICOLON, ASSIGN,
    EM_FUNC, FUNC, PARAMETER, IF, ELSE, SYM,

    // infix operators
    PLUS, MINUS, TIMES, DIVIDE, MODULO,
    LESS_THAN, LESS_THAN_EQUAL, EQUAL, NOT_EQUAL, GREATER_THAN_EQUAL, GREATER_THAN,
    LOGICAL_NOT, LOGICAL_AND, LOGICAL_OR,

    // word operators
    LT, LE, EQ, NE, GE, GT, NOT, AND, OR,

    // stack operations
    APPLY, CREATE_ARRAY, CREATE_OBJECT, DUP, EXEC, GET_ELEMENT, GET_PROPERTY, GET_SYMBOL, GLOBAL,
    IF_ELSE, INVOKE, POP, SET_SYMBOL, SWAP, ADD, SUB, MUL, DIV, MOD, NEG, MARK,

    EOF
}
