/*
 * Converts a BMS map, given as a list of text lines, either into a raw 3270 screen byte buffer or
 * into an MFS Format that holds display fields and an input and an output message. Both converters
 * skip the header lines and scan each later line with the regex patterns below for id, line, col,
 * len, attrb, defaultfg, value and pre text, decoding five XML entities before the text is used.
 * Text bytes come from the charset chosen by get3270CharsetEnvVariable, which reads a runtime
 * parameter by reflection and falls back to ISO-8859-1. Separate helpers turn bytes into uppercase
 * hex strings and back.
 */
package com.welbenex.etp.transaction.tn3270.mfs;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BMSUtil {

    /**
     * Indexed by a nibble value 0..15 to get its hex digit.
     */
    private final static char[] hexCode = "0123456789ABCDEF".toCharArray();

    /**
     * Each pattern is applied with find(), so only the first match on a line counts; the id must
     * be alphanumeric and inside double quotes.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("id=\"([A-Za-z0-9]+)\"");
    /**
     * Captures the two characters after "attrb0x", which are later parsed as hex, so non-hex
     * letters there make parseInt throw.
     */
    private static final Pattern ATTRB_PATTERN = Pattern.compile("attrb0x([A-Za-z0-9]{2})");
    private static final Pattern LINE_PATTERN = Pattern.compile("line([0-9]+)");
    private static final Pattern COL_PATTERN = Pattern.compile("col([0-9]+)");
    private static final Pattern LEN_PATTERN = Pattern.compile("len([0-9]+)");
    private static final Pattern DEFAULTFG_PATTERN = Pattern.compile("defaultfg ([a-z]+)");
    /**
     * Reluctant, so the value ends at the first closing quote and cannot itself contain a quote.
     */
    private static final Pattern VALUE_PATTERN = Pattern.compile("value=\"(.*?)\"");
    /**
     * The text part is greedy and runs to the last "</pre>" on the line, while the opening tag
     * ends at its first '>'.
     */
    private static final Pattern PRE_TEXT_PATTERN = Pattern.compile("<pre .*?>(.*)</pre>");

    private static final Logger LOG = Logger.getLogger(BMSUtil.class.getName());

    public static void main(String[] args) {
    }

    /**
     * Builds the 3270 screen buffer for a BMS map.
     *
     *
     * @param bmsList
     * @return
     */
    public static byte[] getScreenBuffer(List<String> bmsList) {

        // Entry 4 of the list is compared, ignoring case, with each field id to choose the field's
        // prefix byte.
        String mapName = bmsList.get(4);

        // Fixed at 4096 zeroed bytes, and positions never written stay zero in the returned array.
        byte[] outArray = new byte[4096];

        // The first four bytes are left zero; field data starts at offset 4.
        int outArrayPtr = 4;

        // Entries 0 to 5 are header lines and are never read as fields.
        for (int i = 6; i < bmsList.size(); i++) {

            String bmsLine = bmsList.get(i);

            // Field's name
            Matcher m = ID_PATTERN.matcher(bmsLine);
            // Lines without an id write nothing at all, unlike createBmsFormat, which names them
            // ZZ1, ZZ2 and so on.
            if (!m.find()) {
                continue;
            }

            // Every line with an id writes this prefix byte; the attribute byte and the data are
            // written only when the line also has a len.
            if (mapName.equalsIgnoreCase(m.group(1))) {
                // attr field
                outArray[outArrayPtr++] = (byte) 0xc0;
            } else {
                // attr unprotected
                outArray[outArrayPtr++] = (byte) 0x00;
            }

            String attrb = "";

            Matcher attrM = ATTRB_PATTERN.matcher(bmsLine);
            if (attrM.find()) {
                attrb = attrM.group(1);
            } else {
                attrb = "80"; // attr normal
            }
            // IMPORTANT: attributes byte are always circular FILLED, and then are always negative signed bytes
            int attrInt = 0xffffff80 | (Integer.parseInt(attrb, 16));

            // Leggo la lunghezza
            String len = "";
            Matcher lenM = LEN_PATTERN.matcher(bmsLine);
            if (lenM.find()) {
                len = lenM.group(1);
                LOG.log(Level.FINEST, "curLen={0}", len);
                int curLen = Integer.valueOf(len);

                // The attribute byte is written only for lines that carry a len.
                outArray[outArrayPtr++] = (byte) attrInt;

                String preValue = null;
                Matcher preM = PRE_TEXT_PATTERN.matcher(bmsLine);
                if (preM.find()) {
                    preValue = preM.group(1);
                    if (preValue != null && preValue.contains("&")) {
                        // &amp; is replaced last, so "&amp;lt;" ends as "&lt;" and not "<".
                        preValue = preValue.replaceAll("&quot;", "\"")
                                .replaceAll("&lt;", "<")
                                .replaceAll("&gt;", ">")
                                .replaceAll("&apos;", "'")
                                .replaceAll("&amp;", "&");
                    }
                }

                String curValue = null;
                Matcher valueM = VALUE_PATTERN.matcher(bmsLine);
                if (valueM.find()) {
                    curValue = valueM.group(1);
                    LOG.log(Level.FINEST, "curValue={0}", curValue);
                }

                if (curValue != null && curValue.contains("&")) {
                    curValue = curValue.replaceAll("&quot;", "\"")
                            .replaceAll("&lt;", "<")
                            .replaceAll("&gt;", ">")
                            .replaceAll("&apos;", "'")
                            .replaceAll("&amp;", "&");
                }

                if (curValue != null) {
                    int dataLen = curValue.length();

                    // The value wins over the pre text; only its character count is copied, but
                    // the pointer moves by the declared length, so len10 with value "AB" writes 2
                    // bytes, leaves 8 zero bytes and advances by 10.
                    System.arraycopy(curValue.getBytes(BMSUtil.get3270CharsetEnvVariable()), 0, outArray, outArrayPtr, dataLen);
                    outArrayPtr += curLen;
                    LOG.log(Level.FINEST, "dataLen={0}", dataLen);
                } else if (preValue != null) {
                    int dataLen = preValue.length();

                    System.arraycopy(preValue.getBytes(BMSUtil.get3270CharsetEnvVariable()), 0, outArray, outArrayPtr, dataLen);
                    outArrayPtr += curLen;
                } else {
                    // A field with no text still reserves its full declared length as zero bytes.
                    outArrayPtr += curLen;
                }
            }
        }

        // The whole 4096-byte array is returned, not trimmed to the bytes used.
        return outArray;
    }

    /**
     * Creates an MFS Format from a BMS map and adds it to the store.
     *
     * @param bmsList
     * @param store
     * @return
     */
    public static Format createBmsFormat(List<String> bmsList, FormatStore store) {

        int curRow = 0;

        // the row count is parsed but not used
        Integer.valueOf(bmsList.get(1));
        // Entry 2 gives the screen width used to find how many characters of a field fit on its
        // row.
        int numColumns = Integer.valueOf(bmsList.get(2));

        // Entry 3 names the Format, gives the message names with suffix "I" or "O", and is the key
        // under which the format is stored.
        String mapName = bmsList.get(3);
        Format format = new Format(mapName);

        // Named fields are added to both messages; neither message is graphic.
        MSG msgIn = new MSG(mapName + "I", MSG.Type.input);
        msgIn.setGraphic(false);
        MSG msgOut = new MSG(mapName + "O", MSG.Type.output);
        msgOut.setGraphic(false);

        int fieldIdx = 1;
        // Numbers unnamed fields in line order; a number is used even when that unnamed field is
        // later dropped for lack of text.
        int zzCounter = 1;

        for (int i = 6; i < bmsList.size(); i++) {

            String bmsLine = bmsList.get(i);

            // row
            String rowParam = "";
            Matcher rowM = LINE_PATTERN.matcher(bmsLine);
            if (rowM.find()) {
                rowParam = rowM.group(1);
            }

            // Lines without a line number are skipped before any name is assigned, so they use no
            // ZZ number.
            if ("".equals(rowParam)) {
                continue;
            } else {
                curRow = Integer.valueOf(rowParam);
            }

            // id=""
            String name = "";
            Matcher m = ID_PATTERN.matcher(bmsLine);
            if (m.find()) {
                name = m.group(1);
            } else {
                // Any name starting with "ZZ", including a real id that starts so, is treated as
                // unnamed: kept out of both messages and dropped when it has no text.
                name = "ZZ" + (zzCounter++);
            }
            DField curDField = DField.createByLabel(name);
            curDField.setRow(curRow);

            // col
            String colParam = "";
            Matcher colM = COL_PATTERN.matcher(bmsLine);
            if (colM.find()) {
                colParam = colM.group(1);
            } else {
                // A missing column defaults to 1.
                colParam = "1";
            }

            int curCol = Integer.valueOf(colParam);
            // in 132 additional columns case
            if (curCol > 80) {
                curCol = curCol - 80;
                curRow = curRow + 1;
                curDField.setRow(curRow);
            }
            curDField.setColumn(curCol);

            // Leggo la lunghezza
            String len = "";
            Matcher lenM = LEN_PATTERN.matcher(bmsLine);
            if (lenM.find()) {
                len = lenM.group(1);
            } else {
                len = "0";
            }
            int curLenInt = Integer.valueOf(len);

            LOG.log(Level.FINEST, "name={0}", curDField.getName());

            // col overflow handling
            // numColumns = 40 da 0 a 39
            // curCol = 23
            // curLen = 27
            // numAvailCols = 40 - 23 = 17 -> Caratteri disponibili affinche occorre andare a capo
            // 27 - 17 = 10, 10 rappresenta quanti caratteri occorre accodare a capo
            LOG.log(Level.FINEST, "numColumns={0}", numColumns);
            // With 80 columns, col75 and len10, numAvailCols = 80 - 75 + 1 = 6 and colOverflow =
            // 10 - 6 = 4.
            int numAvailCols = numColumns - curCol + 1;
            LOG.log(Level.FINEST, "numAvailCols={0}", numAvailCols);
            LOG.log(Level.FINEST, "curLenInt={0}", curLenInt);
            int colOverflow = curLenInt - numAvailCols;
            LOG.log(Level.FINEST, "colOverflow={0}", colOverflow);

            StringBuilder accodo = new StringBuilder();
            // On overflow, an id-less next line is merged into this field: its value (or else its
            // pre text) is appended without entity decoding, and i++ stops that line from being
            // read again as its own field.
            if (colOverflow > 0) {
                if (i + 1 < bmsList.size()) {
                    String nextBmsLine = bmsList.get(i + 1);
                    Matcher nextIdM = ID_PATTERN.matcher(nextBmsLine);
                    if (!nextIdM.find()) {
                        // prendo il contenuto del pre
                        String nextPreValue = null;
                        Matcher nextPreM = PRE_TEXT_PATTERN.matcher(nextBmsLine);
                        if (nextPreM.find()) {
                            nextPreValue = nextPreM.group(1);
                        }

                        String nextCurValue = null;
                        Matcher nextValueM = VALUE_PATTERN.matcher(nextBmsLine);
                        if (nextValueM.find()) {
                            nextCurValue = nextValueM.group(1);
                        }

                        String accodo2 = "";
                        if (nextCurValue != null) {
                            accodo2 = nextCurValue;
                        } else if (nextPreValue != null) {
                            accodo2 = nextPreValue;
                        }

                        accodo.append(accodo2);

                        i++;
                    }
                }
            }
            String accodo3 = accodo.toString();
            // Inizializzo l'attributo di lunghezza
            curDField.setLength(curLenInt);
            if (!name.startsWith("ZZ")) {
                // The same MField instance, two longer than the display length, is passed to both
                // messages, and its attribute flag is set after it joins the input message.
                MField tmpInMField = MField.createByLabel(name);
                tmpInMField.setLength(Integer.valueOf(len) + 2);
                msgIn.addField(tmpInMField);
                tmpInMField.setAttrYes(true);
                msgOut.addField(tmpInMField);
            }

            String preValue = null;
            Matcher preM = PRE_TEXT_PATTERN.matcher(bmsLine);
            if (preM.find()) {
                preValue = preM.group(1);
                if (preValue != null && preValue.contains("&")) {
                    preValue = preValue.replaceAll("&quot;", "\"")
                            .replaceAll("&lt;", "<")
                            .replaceAll("&gt;", ">")
                            .replaceAll("&apos;", "'")
                            .replaceAll("&amp;", "&");
                }
            }

            // unnamed fields without any text are skipped
            if (!name.startsWith("ZZ") || !accodo3.isEmpty() || (preValue != null && !preValue.isEmpty())) {

                String curValue = null;
                Matcher valueM = VALUE_PATTERN.matcher(bmsLine);
                if (valueM.find()) {
                    curValue = valueM.group(1);
                    if (curValue != null && curValue.contains("&")) {
                        curValue = curValue.replaceAll("&quot;", "\"")
                                .replaceAll("&lt;", "<")
                                .replaceAll("&gt;", ">")
                                .replaceAll("&apos;", "'")
                                .replaceAll("&amp;", "&");
                    }
                }

                // inizializzo il valore
                if (curValue != null) {
                    // The value is preferred over the pre text, and any merged text from the next
                    // line goes after either one.
                    curDField.setStringValue(curValue + accodo3);
                } else if (preValue != null) {
                    curDField.setStringValue(preValue + accodo3);
                } else {
                    curDField.setStringValue("");
                }

                // Evaluate Attrb
                Matcher attrM = ATTRB_PATTERN.matcher(bmsLine);

                if (attrM.find()) {
                    // An explicit attrb is added as its raw byte, without the high bit forced as
                    // in getScreenBuffer.
                    curDField.addAttribute((byte) Integer.parseInt(attrM.group(1), 16));
                } else {
                    String defaultfg = null;
                    Matcher defaultfgM = DEFAULTFG_PATTERN.matcher(bmsLine);
                    if (defaultfgM.find()) {
                        defaultfg = defaultfgM.group(1);
                    }

                    // Without attrb, "norm" gives MOD for a field with a value and PROT otherwise,
                    // and "brt" adds HI to that; any other word or no defaultfg leaves the
                    // attribute at zero.
                    if (defaultfg != null) {
                        if ("norm".equalsIgnoreCase(defaultfg)) {
                            if (curValue != null) {
                                curDField.addAttribute(DField.MOD);
                            } else {
                                curDField.addAttribute(DField.PROT);
                            }
                        } else if ("brt".equalsIgnoreCase(defaultfg)) {
                            if (curValue != null) {
                                curDField.addAttribute((byte) (DField.HI | DField.MOD));
                            } else {
                                curDField.addAttribute((byte) (DField.PROT | DField.HI));
                            }
                        }
                    }
                }

                format.addField(curDField);

                fieldIdx++;
            }
        }

        format.addMessage(msgIn);
        format.addMessage(msgOut);

        // The returned Format is the same object placed in the store.
        store.addFormatToCurrentStore(mapName, format);

        return format;
    }

    /**
     * Returns the content of the buffer as a hex string.
     *
     * @param hexBuffer
     * @return
     */
    public static String printHexBinary(ByteBuffer hexBuffer) {
        // Working on a duplicate leaves the caller's position and limit untouched; after rewind
        // the bytes from index 0 up to the limit are read, whatever the current position.
        ByteBuffer buffer = hexBuffer.duplicate();
        buffer.rewind();
        byte[] buf = new byte[buffer.limit()];
        buffer.get(buf);
        return printHexBinary(buf);
    }

    /**
     * Returns the data as a hex string.
     *
     * @param data the data to be printed
     * @return hex values of data as a String
     */
    public static String printHexBinary(byte[] data) {
        // Two uppercase digits per byte, e.g. {0x0A, (byte) 0xFF} gives "0AFF"; an empty array
        // gives "".
        StringBuilder r = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The shift sign-extends negative bytes, so the mask keeps just the high nibble:
            // (byte) 0xFF >> 4 is -1, and & 0xF makes it 15.
            r.append(hexCode[(b >> 4) & 0xF]);
            r.append(hexCode[(b & 0xF)]);
        }
        return r.toString();
    }

    /**
     * Converts hex string to byte array.
     * @param s hex string
     * @return byte array from a hex string
     */
    public static byte[] parseHexBinary(String s) {
        final int len = s.length();

        // "111" is not a valid hex encoding.
        if (len % 2 != 0) {
            throw new IllegalArgumentException("hexBinary needs to be even-length: " + s);
        }

        // Each pair of digits gives one byte, in either case: "1aFF" gives {0x1A, (byte) 0xFF},
        // and "" gives an empty array.
        byte[] out = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            int h = hexToBin(s.charAt(i));
            int l = hexToBin(s.charAt(i + 1));
            if (h == -1 || l == -1) {
                throw new IllegalArgumentException("contains illegal character for hexBinary: " + s);
            }

            out[i / 2] = (byte) (h * 16 + l);
        }

        return out;
    }

    /**
     * Returns -1 for any character outside 0-9, A-F and a-f, which parseHexBinary turns into an
     * exception.
     */
    private static int hexToBin(char ch) {
        if ('0' <= ch && ch <= '9') {
            return ch - '0';
        }
        if ('A' <= ch && ch <= 'F') {
            return ch - 'A' + 10;
        }
        if ('a' <= ch && ch <= 'f') {
            return ch - 'a' + 10;
        }
        return -1;
    }

    /**
     * Looks up the class by name and calls its static getGlobalParameter with a null receiver, so
     * that class is needed only at run time; a missing class or method, a failed call, a null
     * result or an unknown charset name all give ISO-8859-1, and the lookup is repeated on every
     * call.
     */
    public static Charset get3270CharsetEnvVariable() {
        Class c = null;

        try {
            c = Class.forName("com.welbenex.ecs.exec.RuntimeEnvironment");
        } catch (ClassNotFoundException ex) {
            return StandardCharsets.ISO_8859_1;
        }

        String charset = null;
        try {
            charset = (String) c.getMethod("getGlobalParameter", String.class).invoke(null, "3270Charset");
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException ex) {
            return StandardCharsets.ISO_8859_1;
        }

        if (charset != null) {
            try {
                return Charset.forName(charset);
            } catch (Exception ex) {
                return StandardCharsets.ISO_8859_1;
            }
        }
        return StandardCharsets.ISO_8859_1;
    }

}
