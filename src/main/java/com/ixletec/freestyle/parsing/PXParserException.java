/*
 * Unchecked exception that carries only a message string, raised to report a parsing failure.
 */
package com.ixletec.freestyle.parsing;

public class PXParserException extends RuntimeException {

    /** serialVersionUID */
    private static final long serialVersionUID = 3479312562533858069L;

    /**
     * Constructor for PXParserException.
     * 
     * @param message
     */
    public PXParserException(String message) {
        super(message);
    }

}
