/*
 * Holds an ordered instruction list and renders it as text through a PXInstructionDisassembler,
 * either compactly on one line or with one instruction per line. The list given to the constructor
 * is kept by reference, so addInstruction appends to the caller's own list.
 */
package com.ixletec.protostyle.expression.machine.instruction;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of instructions, run in order by PXInstructionProcessor.
 */
public class PXExpressionByteCode {

    private List<PXExpressionInstruction> instructions;

    public PXExpressionByteCode() {
        this(new ArrayList<PXExpressionInstruction>());
    }

    public PXExpressionByteCode(List<PXExpressionInstruction> instructions) {
        this.instructions = instructions;
    }

    public void addInstruction(PXExpressionInstruction instruction) {
        instructions.add(instruction);
    }

    public List<PXExpressionInstruction> getInstructions() {
        return instructions;
    }

    /** The short form on one line, as block values print. */
    public String getShortDescription() {
        return disassemble(new PXInstructionDisassembler(true), " ");
    }

    /** The long form, one instruction a line. */
    @Override
    public String toString() {
        return disassemble(new PXInstructionDisassembler(), "\n");
    }

    private String disassemble(PXInstructionDisassembler disassembler, String separator) {
        StringBuilder builder = new StringBuilder();
        for (PXExpressionInstruction instruction : instructions) {
            // The separator goes only between entries. An empty list gives an empty string, and a
            // single instruction gives no separator.
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(disassembler.disassembleInstruction(instruction));
        }
        return builder.toString();
    }
}
