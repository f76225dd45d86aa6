package com.ixletec.protostyle.expression.machine;

import com.ixletec.protostyle.expression.machine.instruction.PXExpressionByteCode;

/**
 * A compiled expression: the byte code of a program or of a function body.
 */
public class PXExpressionUnit {

    private PXExpressionByteCode byteCode;

    public PXExpressionUnit(PXExpressionByteCode byteCode) {
        this.byteCode = byteCode;
    }

    public PXExpressionByteCode getByteCode() {
        return byteCode;
    }

    @Override
    public String toString() {
        return byteCode.toString();
    }
}
