package com.welbenex.jcl;

/**
 * A JES2 control statement (/*JOBPARM, /*ROUTE, /*OUTPUT ...) kept with the step it precedes.
 */
public class JES2Command extends Statement {
    public String command;
    public String operands;

    public JES2Command(IfThenElseCard in, String command, String operands) {
        super(in);
        this.command = command;
        this.operands = operands;
    }

    @Override
    public String toString() {
        return "/*" + command + (operands == null || operands.isEmpty() ? "" : " " + operands);
    }
}
