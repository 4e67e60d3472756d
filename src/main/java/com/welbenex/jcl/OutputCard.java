package com.welbenex.jcl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An OUTPUT statement: a named set of SYSOUT processing options (CLASS, DEST, WRITER, FORMS,
 * DEFAULT=YES ...) that a DD card reaches by OUTPUT=*.name.
 */
public class OutputCard extends Statement {
    public String outputName;
    public Map<String, String> outputParameters = new LinkedHashMap<>();

    public OutputCard(IfThenElseCard in, String name) {
        super(in);
        outputName = name;
    }

    public OutputCard(OutputCard cpy) {
        super(cpy);
        outputName = cpy.outputName;
        // The copy gets its own map, so changing its parameters leaves cpy alone.
        outputParameters.putAll(cpy.outputParameters);
    }

    public String getDestination() {
        // Keys are matched exactly, so DEST must be stored in upper case to be found.
        return outputParameters.get("DEST");
    }

    public boolean isDefault() {
        String d = outputParameters.get("DEFAULT");
        // DEFAULT=YES and DEFAULT=Y both count, in any case.
        return "YES".equalsIgnoreCase(d) || "Y".equalsIgnoreCase(d);
    }
}
