/*
 * Holds the options of one BMS SEND TEXT command as plain mutable state. The two construction
 * flags fix the command variant, which getType reports as a number. initText fills every text
 * option in one call, and the setters can change options one at a time afterwards. Nothing here
 * validates the values or copies them.
 */
package com.welbenex.etp.presentation.controller.bms;

/**
 *  Concrete class that represents a BMS(R) SEND TEXT command.<p>
 */
public class BMSSendTextCommand
        extends BMSSendControlCommand {

    /**
     * Set only by the constructor and read through getType and its accessor; there is no setter,
     * so the variant cannot change later.
     */
    private boolean isMappedType;
    private boolean isNoEditType;

    private String  fmhparm;
    private String  from;
    private int     length;
    private boolean nleom;
    private int     justify;
    private byte[]  header;
    private byte[]  trailer;

    /**
     * Neither flag is set, so getType returns 6.
     */
    BMSSendTextCommand() {
        this(false, false);
    }

    BMSSendTextCommand(boolean isMappedType, boolean isNoEditType) {
        this.isMappedType = isMappedType;
        this.isNoEditType = isNoEditType;
    }

    /**
     *  The type of this command.
     *  @return The type of this <code>BMSCommand</code>: 7 for a mapped SEND TEXT,
     *  8 for a NOEDIT SEND TEXT, otherwise 6.
     */
    @Override
    public int getType() {
        // The mapped check comes first, so a command built with both flags true reports 7, not 8.
        if (isMappedType()) {
            return 7;
        }
        if (isNoEditType()) {
            return 8;
        }
        return 6;
    }

    public boolean isMappedType() {
        return isMappedType;
    }

    public boolean isNoEditType() {
        return isNoEditType;
    }

    /**
     * Overwrites every text option at once, including with null. The header and trailer arrays are
     * kept by reference, so later changes by the caller show through getHeader and getTrailer.
     */
    public void initText(String from, int length, boolean nleom, int justify,
            byte[] header, byte[] trailer, String fmhparm) {
        this.from    = from;
        this.length  = length;
        this.nleom   = nleom;
        this.justify = justify;
        this.header  = header;
        this.trailer = trailer;
        this.fmhparm = fmhparm;
    }

    /**
     *  Gets the fmhparm option of this command.
     */
    public String getFmhParm() {
        return fmhparm;
    }

    public void setFmhParm(String fmhparm) {
        this.fmhparm = fmhparm;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public boolean isNlEom() {
        return nleom;
    }

    public void setNlEom(boolean nleom) {
        this.nleom = nleom;
    }

    public int getJustify() {
        return justify;
    }

    public void setJustify(int justify) {
        this.justify = justify;
    }

    public byte[] getHeader() {
        return header;
    }

    public void setHeader(byte[] header) {
        this.header = header;
    }

    public byte[] getTrailer() {
        return trailer;
    }

    public void setTrailer(byte[] trailer) {
        this.trailer = trailer;
    }
}
