package com.welbenex.pgm.sort.enums;

/**
 * Comparison operators of INCLUDE/OMIT conditions, with their SQL operator text.
 */
public enum ComparissonOperator
{
    EQ(" = "),
    NE(" != "),
    GT(" > "),
    GE(" >= "),
    LT(" < "),
    LE(" <= ");

    private final String sign;

    ComparissonOperator( String sign )
    {
        this.sign = sign;
    }

    public String getSign()
    {
        return sign;
    }
}
