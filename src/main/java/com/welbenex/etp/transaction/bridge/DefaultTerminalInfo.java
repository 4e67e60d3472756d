/*
 * Holds three settable values (the language in use, the national language and the TCTUA bytes) and
 * answers every other terminal query with a fixed default of 0, false or null. The only query that
 * computes anything is getOperatorId, which picks a caller-supplied id or a fallback and cuts it
 * to three characters. The setters affect only their own getters, and no other method reads these
 * fields.
 */
package com.welbenex.etp.transaction.bridge;

public class DefaultTerminalInfo implements TerminalInfo {

    /**
     * Stays null until setLanguageInUse is called.
     */
    private String langinuse;
    public String getLanguageInUse() {
        return langinuse;
    }

    public void setLanguageInUse(String value) {
        langinuse = value;
    }

    /**
     * Holds the char zero value until setNationalLanguageInUse is called.
     */
    private char natlanginuse;
    public char getNationalLanguageInUse() {
        return natlanginuse;
    }

    public void setNationalLanguageInUse(char value) {
        natlanginuse = value;
    }

    /**
     * The setter keeps the caller's array itself rather than a copy, so later changes to that
     * array show through getTCTUA, and changes made by a getTCTUA caller show in the stored value.
     */
    private byte[] tctua;
    public byte[] getTCTUA() {
        return tctua;
    }

    public void setTCTUA(byte[] parameter) {
        tctua = parameter;
    }

    /**
     * From here on each query returns a constant no matter what has been set on this object;
     * getOperatorId is the one exception.
     */
    public int getAlternateScreenHeight() {
        return 0;
    }

    public int getAlternateScreenWidth() {
        return 0;
    }

    public boolean hasAPLKeyboardFeature() {
        return false;
    }

    public boolean hasAPLTextFeature() {
        return false;
    }

    public boolean hasBackgroundTransparencyCapability() {
        return false;
    }

    public boolean hasExtendedColorCapability() {
        return false;
    }

    public int getDefaultScreenHeight() {
        return 0;
    }

    public int getDefaultScreenWidth() {
        return 0;
    }

    public int getDelimiter() {
        return 0;
    }

    public int getOverflowDestinationCount() {
        return 0;
    }

    public boolean isSCSDataStreamDevice() {
        return false;
    }

    public boolean is3270DataStreamDevice() {
        return false;
    }

    public boolean isEraseWriteAlternativeSupported() {
        return false;
    }

    public boolean is3270ExtendedDataStreamSupported() {
        return false;
    }

    public int getGCHARS() {
        return 0;
    }

    public int getGCODES() {
        return 0;
    }

    public boolean hasGoodMorningMessageIndicator() {
        return false;
    }

    public boolean isKatakanaSupported() {
        return false;
    }

    public boolean hasExtendedHilightCapability() {
        return false;
    }

    /**
     * Null stands for the primary partition, as the interface describes.
     */
    public String getMostRecentInputPartition() {
        return null;
    }

    public String getOverflowLDCMnemonic() {
        return null;
    }

    public int getOverflowLDCNumber() {
        return 0;
    }

    public int getMostRecentMapColumn() {
        return 0;
    }

    public int getMostRecentMapHeight() {
        return 0;
    }

    public int getMostRecentMapLine() {
        return 0;
    }

    public int getMostRecentMapWidth() {
        return 0;
    }

    public boolean isMSRControlSupported() {
        return false;
    }

    public String getNetName() {
        return null;
    }

    public int getNumberOfTabs() {
        return 0;
    }

    public int getOperatorClass() {
        return 0;
    }

    /**
     * A non-null opid wins over dfltopid. Appending ETP before cutting guarantees at least three
     * characters, so substring cannot throw and short ids are padded. For example, opid JO gives
     * JOE from JOETP, opid SMITH gives SMI, and both null give ETP.
     */
    public String getOperatorId(String opid, String dfltopid){
    	if (opid != null) return (opid + "ETP").substring(0,3);
    	if (dfltopid != null) return (dfltopid + "ETP").substring(0,3);
    	return "ETP";
    }
    
    public boolean hasFieldOutlineCapability() {
        return false;
    }

    public int getOverflowPageNumber() {
        return 0;
    }

    public String getOverflowPartitionPage() {
        return null;
    }

    public boolean isPartitionsSupported() {
        return false;
    }

    public String getCurrentPartitionSet() {
        return null;
    }

    public boolean hasProgrammedSymbolsCapability() {
        return false;
    }

    public int getScreenHeight() {
        return 0;
    }

    public int getScreenWidth() {
        return 0;
    }

    public String getSignalData() {
        return null;
    }

    public boolean hasSOSICapability() {
        return false;
    }

    public int getStationId() {
        return 0;
    }

    public int getTellerId() {
        return 0;
    }

    public boolean isTextKeyboardSupported() {
        return false;
    }

    public boolean isTextPrintSupported() {
        return false;
    }

    public boolean isTerminalUnattended() {
        return false;
    }

    public boolean hasValidationCapability() {
        return false;
    }
}
