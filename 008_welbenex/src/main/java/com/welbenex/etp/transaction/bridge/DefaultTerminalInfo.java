/*
 * Answers most terminal queries with fixed null, false or zero values, so code that needs a
 * TerminalInfo can run without a real terminal behind it. Only three values are stored: the
 * language in use, the national language in use and the TCTUA bytes, each written by its setter
 * and read back unchanged. Until set, they read as null, the zero char and null. The operator id
 * is the one answer derived from arguments.
 */
package com.welbenex.etp.transaction.bridge;

/**
 * This is the default implementation of an TerminalInfo.
 * All terminal capabilities (like alternate width/height) are set to false/0.
 */
public class DefaultTerminalInfo
    implements TerminalInfo
{
  private String langinuse;
  private char   natlanginuse;
  private byte[] tctua;
  
  public DefaultTerminalInfo() {}

    public int getAlternateScreenHeight() { return 0; }
    public int getAlternateScreenWidth() { return 0; }

    public boolean hasAPLKeyboardFeature() { return false; }
    public boolean hasAPLTextFeature() { return false; }
    public boolean hasBackgroundTransparencyCapability() { return false; }

    public boolean hasExtendedColorCapability() { return false; }
    public int getDefaultScreenHeight() { return 0; }
    public int getDefaultScreenWidth() { return 0; }
    public int getDelimiter() { return 0; }
    public int getOverflowDestinationCount() { return 0; }

    public boolean isSCSDataStreamDevice() { return false; }
    public boolean is3270DataStreamDevice() { return false; }

    public boolean isEraseWriteAlternativeSupported() { return false; }
    public boolean is3270ExtendedDataStreamSupported() { return false; }

    public int getGCHARS() { return 0; }
    public int getGCODES() { return 0; }
    public boolean hasGoodMorningMessageIndicator() { return false; }
    public boolean isKatakanaSupported() { return false; }
    public boolean hasExtendedHilightCapability() { return false; }

    /**
     * String-valued queries here return null rather than an empty string, so callers must check
     * for null before using the result.
     */
    public String getMostRecentInputPartition() { return null; }
    public String getLanguageInUse() { return langinuse; }
    public void setLanguageInUse(String langinuse) { this.langinuse = langinuse; }
    public char getNationalLanguageInUse() { return natlanginuse; }
    public void setNationalLanguageInUse(char natlanginuse) { this.natlanginuse = natlanginuse; }

    public String getOverflowLDCMnemonic() { return null; }
    public int getOverflowLDCNumber() { return 0; }
    public int getMostRecentMapColumn() { return 0; }
    public int getMostRecentMapHeight() { return 0; }
    public int getMostRecentMapLine() { return 0; }
    public int getMostRecentMapWidth() { return 0; }
    public boolean isMSRControlSupported() { return false; }

    public String getNetName() { return null; }
    public int getNumberOfTabs() { return 0; }
    
    public int getOperatorClass() { return 0; }
    public String getOperatorId(String defaultPrefix, String originatingPrefix) {

        // Use the first prefix that is set, padded with "ETP" and cut to three characters.
       
        if (defaultPrefix != null) return (defaultPrefix+"ETP").substring(0, 3);
        // Reached only when defaultPrefix is null. For example, "A" becomes "AETP" and is cut to
        // "AET", while "XYZW" becomes "XYZ".
        if (originatingPrefix != null) return (originatingPrefix+"ETP").substring(0, 3);
        // Reached when both prefixes are null.
        return "ETP";
    }

    public boolean hasFieldOutlineCapability() { return false; }
    public int getOverflowPageNumber() { return 0; }
    public String getOverflowPartitionPage() { return null; }
    public boolean isPartitionsSupported() { return false; }
    public String getCurrentPartitionSet() { return null; }
    public boolean hasProgrammedSymbolsCapability() { return false; }

    public int getScreenHeight() { return 0; }
    public int getScreenWidth() { return 0; }
    public String getSignalData() { return null; }
    public boolean hasSOSICapability() { return false; }
    public int getStationId() { return 0; }

    public int getTellerId() { return 0; }

    public boolean isTextKeyboardSupported() { return false; }
    public boolean isTextPrintSupported() { return false; }
    public boolean isTerminalUnattended() { return false; }
    public boolean hasValidationCapability() { return false; }
    
    // Stores the TCTUA.
    public byte[] getTCTUA() { return tctua; }
    /**
     * Keeps the caller's array reference, so later changes to that array show through getTCTUA,
     * and null is accepted.
     */
    public void setTCTUA(byte[] tctua) { this.tctua = tctua; }    
}
