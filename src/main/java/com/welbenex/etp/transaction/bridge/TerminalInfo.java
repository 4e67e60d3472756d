package com.welbenex.etp.transaction.bridge;

/**
 * Terminal information required for a transaction run.
 */
public interface TerminalInfo {
    /**
     * Most queries report a device attribute; implementations without a real device, such as
     * DefaultTerminalInfo, answer 0, false or null.
     */
    public int getAlternateScreenHeight();

    public int getAlternateScreenWidth();

    /**
     * Indicates if this terminal provides an APL keyboard capability.
     */
    public boolean hasAPLKeyboardFeature();

    /**
     * Indicates if this terminal has APL/text feature information.
     */
    public boolean hasAPLTextFeature();

    /**
     * Indicates if this terminal has background transparency for extended color
     * support.
     */
    public boolean hasBackgroundTransparencyCapability();

    /**
     * Indicates if this terminal supports extended color queries.
     */
    public boolean hasExtendedColorCapability();

    /**
     * Indicates the default screen height of the terminal.
     * 
     * @return the default screen height or 0 if unknown.
     */
    public int getDefaultScreenHeight();

    /**
     * Indicates the default screen width of the terminal.
     * 
     * @return the default screen width or 0 if unknown.
     */
    public int getDefaultScreenWidth();

    /**
     * The int queries in this interface give no range; 0 is the value returned when the attribute
     * is absent.
     */
    public int getDelimiter();

    public int getOverflowDestinationCount();

    public boolean isSCSDataStreamDevice();

    public boolean is3270DataStreamDevice();

    /**
     * Indicates if this terminal supports erase/write alternate.
     */
    public boolean isEraseWriteAlternativeSupported();

    /**
     * Indicates if this terminal supports the 3270 extended data stream.
     */
    public boolean is3270ExtendedDataStreamSupported();

    public int getGCHARS();

    public int getGCODES();

    /**
     * Indicates if this terminal supports the GMMI feature.
     */
    public boolean hasGoodMorningMessageIndicator();

    /**
     * Indicates if this terminal supports katakana translation.
     */
    public boolean isKatakanaSupported();

    /**
     * Indicates if this terminal supports the extended highlight capability.
     */
    public boolean hasExtendedHilightCapability();

    /**
     * Returns the most recent input partition information.<br/>
     * <br/>
     * 
     * The default is the primary partition (null).
     * 
     * @return the name of the partition that last input occurred on.
     */
    public String getMostRecentInputPartition();

    /**
     * The current natural or national (group) language in use by the program.
     * 
     * @return the current language in use.
     */
    public String getLanguageInUse();

    /**
     * The national language in use.
     * 
     * @return the national language.
     */
    public char getNationalLanguageInUse();

    /** @see #getOverflowLDCNumber() */
    public String getOverflowLDCMnemonic();

    /** @see #getOverflowLDCMnemonic() */
    public int getOverflowLDCNumber();

    /**
     * The most recent map position and size are given in screen lines and columns; 0 means no map
     * is known.
     */
    public int getMostRecentMapColumn();

    public int getMostRecentMapHeight();

    public int getMostRecentMapLine();

    public int getMostRecentMapWidth();

    public boolean isMSRControlSupported();

    /**
     * The net name of the terminal if known.
     * 
     * @return the network name of the device or <code>null</code>.
     */
    public String getNetName();

    /** @return the maximum number of TABs available for the current device. */
    public int getNumberOfTabs();

    public int getOperatorClass();

    /**
     * The implementation chooses how the explicit and default operator IDs combine.
     * DefaultTerminalInfo always returns three characters, preferring opid over dfltopid and
     * falling back to "ETP".
     */
    public String getOperatorId(String opid, String dfltopid);

    public boolean hasFieldOutlineCapability();

    public int getOverflowPageNumber();

    /**
     * The current partition page when the overflow condition exists.
     * 
     * @return the current partition page name or <code>null</code> if the
     *         overflow condition is not in effect.
     * @see #getOverflowPageNumber
     */
    public String getOverflowPartitionPage();

    public boolean isPartitionsSupported();

    public String getCurrentPartitionSet();

    public boolean hasProgrammedSymbolsCapability();

    /**
     * Current screen dimensions, as distinct from the default and alternate sizes above.
     */
    public int getScreenHeight();

    public int getScreenWidth();

    /**
     * The signal data of the terminal.
     * 
     * @return the signal data.
     */
    public String getSignalData();

    public boolean hasSOSICapability();

    /**
     * The station ID sent by the terminal.
     * 
     * @return the station ID.
     */
    public int getStationId();

    /**
     * The teller ID sent by the terminal.
     * 
     * @return the teller ID.
     */
    public int getTellerId();

    public boolean isTextKeyboardSupported();

    public boolean isTextPrintSupported();

    public boolean isTerminalUnattended();

    public boolean hasValidationCapability();

    /**
     * The terminal control table user area as raw bytes. It is the only writable attribute here
     * apart from the language fields in implementations.
     */
    public byte[] getTCTUA();

    /**
     * Whether the array is copied is left to the implementation; DefaultTerminalInfo keeps the
     * reference it is given.
     */
    public void setTCTUA(byte[] parameter);
}
