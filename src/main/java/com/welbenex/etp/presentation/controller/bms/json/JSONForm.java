/*
 * Turns a screen map into JSON text that gives the terminal size, the map name, one entry per
 * screen field, and the cursor symbol. With no map, it returns a text template with its symbols
 * filled in instead. Field values come from a symbol map set by setSymbolValues. Each field's
 * screen position, CSS class names and input type are worked out from the map's field definitions,
 * which a per-field attribute symbol can override. The first getDisplayObject call builds the text
 * and caches it, and setSymbolValues clears that cache, so values must be set before the object is
 * read.
 */
package com.welbenex.etp.presentation.controller.bms.json;

import com.welbenex.etp.presentation.api.Form;
import com.welbenex.etp.presentation.controller.bms.DisplayFieldObject;
import com.welbenex.etp.presentation.controller.bms.DisplayMapObject;
import com.welbenex.etp.presentation.controller.bms.DisplayMapSetObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A Form that renders either a DisplayMapObject as JSON or a custom template string. Which one
 * depends on the constructor used: map is null only in the template case.
 */
public class JSONForm implements Form {
    public static final String DEFAULT_TITLE = "Elastic Transaction Platform";
    public static final String DEFAULT_METADATA = "Elastic Transaction Platform";        
    public static final String CSS_DIR="css/";
    public static final String SCRIPTS_DIR="scripts/";
    public static final String KEYMAP_SCRIPT="etpbms_keymap.js";
    public static final String INTERACTION_SCRIPT="etpbms_interaction.js";
    public static final String JQUERY_SCRIPT="jquery-2.1.3.min.js";
    public static final String JQUERY_ISLOADING_SCRIPT="jquery.isloading.min.js";
    public static final String BOOTSTRAP_SCRIPT="bootstrap.min.js";
    public static final String MASKED_SCRIPT="maskedinput.js";
    public static final String AUTONUM_SCRIPT="autonumeric.js";
    public static final String WEBSOCKET_SCRIPT="websocket.js";
    public static final String TABID_SCRIPT="tabid.js";
    public static final String UTILS_SCRIPT = "utils.js";
    public static final String BOOTSTRAP = "bootstrap.css";
    public static final String STYLESHEET = "etpbms_stylesheet.css";
    public static final String FONT_AWESOME = "font-awesome.min.css";
    public static final String ISLOADING="isloading.css";
    public static final int MAX_PF=24;
    public static final int MAX_PA=3;

    public static final String SPACES = "                                                                                                                                    ";
    
    /**
     * Screen map whose fields are rendered; null selects the customForm template path in
     * buildDisplayObject.
     */
    private DisplayMapObject map;

    private String postAction;
    /**
     * Terminal size, 24 by 80 unless changed. termColumns is the width used to wrap unnamed
     * literal text, and it stands in for the map width when the map gives none.
     */
    private int termLines = 24;
    private int termColumns = 80;
    /**
     * Field name to raw value; read by getSymbolValue and mergeSymbols. Values are HTML-escaped on
     * the way out, not when stored.
     */
    private Map<String, String> symbolValues;
    /**
     * Cached result of buildDisplayObject; null means it must be rebuilt on the next
     * getDisplayObject call.
     */
    private String displayObject;
    private String outputType = "";
    private String customForm;

    /**
     * Extra lines that mergeSymbols splices into a custom template; they are not used on the map
     * path.
     */
    private List<String> injectItems;

    /**
     * The map set argument is not kept; only the map and post action are stored, so customForm
     * stays null.
     */
    JSONForm(DisplayMapSetObject mapSet, DisplayMapObject map, String postAction) {
        this.map = map;
        this.postAction = postAction;
    }

    /**
     * Template form: map stays null, so buildDisplayObject merges symbols into customForm instead
     * of building field JSON.
     */
    JSONForm(String customForm, String postAction) {
        this.customForm = customForm;
        this.postAction = postAction;
    }
    
    /**
     * Clearing displayObject forces the next getDisplayObject call to rebuild with the new values
     * instead of returning stale text.
     */
    @Override
    public void setSymbolValues(Map<String, String> symbolValues) {
        this.symbolValues = symbolValues;
        this.displayObject = null;
    }

    public void setOutputType(String output) {
        this.outputType = output;
    }

    /**
     * Escapes text for HTML. A run of two minus signs turns its second sign into an em dash
     * entity, so "--" becomes "-&#8212;" and "---" becomes "-&#8212;-". Carriage returns are
     * dropped and each newline becomes "<br>" plus a newline. Null in gives null out.
     */
    private String convertToHTML(String text) {
        if (text == null) {
            return null;
        }
        int length = text.length();
        StringBuffer buffer = new StringBuffer(length);
        char ch = 0;
        boolean lastWasMinus = false;

        for (int i = 0; i < length; i++) {
            ch = text.charAt(i);
            switch (ch) {
            case '&':
                buffer.append("&amp;");
                break;
            case '<':
                buffer.append("&lt;");
                break;
            case '>':
                buffer.append("&gt;");
                break;
            case '\"':
                buffer.append("&quot;");
                break;
            case '-':
                if (lastWasMinus) {
                    buffer.append("&#8212;");
                } else {
                    buffer.append("-");
                    lastWasMinus = true;
                    continue;
                }
                break;
            case '\r':
                // Discard
                break;
            case '\n':
                buffer.append("<br>\n");
                break;
            default:
                buffer.append(ch);
                break;
            }
            lastWasMinus = false;
        }

        return buffer.toString();
    }

    /**
     * Resolves a symbol for output. When replacing is off, the "&name;" reference is returned as
     * written. The action URL symbol matches in any case and returns postAction without escaping.
     * An absent map or key gives "", and any other value is HTML-escaped.
     */
    private String getSymbolValue(String name, boolean replaceSymbolValue) {
        // Leave the symbol reference in place when not replacing
        if (!replaceSymbolValue) {
            return "&" + name + ";";
        }

        // Special symbol to deliver post URL
        if ("DFH_ACTION_URL".equalsIgnoreCase(name) && postAction != null) {
            return postAction;
        }

        if (symbolValues == null) {
            return "";
        }

        String value = symbolValues.get(name);
        if (value == null) {
            return "";
        }

        // Every stored value passes through convertToHTML here, so callers receive escaped text,
        // e.g. "a<b" comes back as "a&lt;b".
        return convertToHTML(value);
    }
    
    /**
     * Builds one "name": "value" member without braces or trailing comma; callers join members
     * with commas. A null value makes escapeJSON return null, which Java concatenation writes as
     * the text null inside the quotes.
     */
    String JSONfy(String name, String value) {
	return "\"" + escapeJSON(name) + "\": \"" + escapeJSON(value) + "\""; 
    }

    private static String escapeJSON(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '"':
                sb.append("\\\"");
                break;
            case '\\':
                sb.append("\\\\");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\t':
                sb.append("\\t");
                break;
            case '\b':
                sb.append("\\b");
                break;
            case '\f':
                sb.append("\\f");
                break;
            default:
                if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
                break;
            }
        }
        return sb.toString();
    }
 
    /**
     * Integer overload; the number is still written as a quoted string, e.g. termlines 24 becomes
     * "termlines": "24".
     */
    String JSONfy(String name, Integer value) {
	return "\"" + escapeJSON(name) + "\": \"" + value.toString() + "\""; 
    }

    /**
     * Opens the outer object and the "form" object and leaves both open. The fields array and the
     * cursor member are written inside them afterwards, and buildFootingSection closes both, so
     * the three must run in that order.
     */
    private void buildHeadingSection(PrintWriter pw, String indent, boolean replaceSymbols) {
	pw.println("{");
	pw.println(indent + "\"form\": {");
	pw.println(indent + JSONfy("termlines", termLines) + ",");
	pw.println(indent + JSONfy("termColumns", termColumns) + ",");
	pw.println(indent + JSONfy("name", map.getName()) + ",");
	buildInjectSection(pw, indent);
    }

    public static final String HEX_CODES = "0123456789ABCDEF";

    /**
     * Builds a string with one char per pair of hex digits. Case is ignored, and an odd-length
     * input gets a leading zero, so "141" is read as "0141" and yields two chars, codes 0x01 and
     * 0x41.
     */
    private String fromHexString(String hexValues) {
	if (hexValues == null)
	    return null;
	int length = hexValues.length();
	// Padding keeps the pairs aligned from the right, so the last digit is always the low nibble
	// of the last char.
	if (length % 2 != 0)
	    hexValues = "0" + hexValues;
	hexValues = hexValues.toUpperCase();
	StringBuffer result = new StringBuffer();
	char ch = 0;
	int index = 0;
        // Each character is built from a pair of hex digits
        int pairs = hexValues.length() / 2;
        for (int i = 0; i < pairs; i++) {
            // Each pair is looked up by position in HEX_CODES; the first digit is shifted into the
            // high nibble and the second fills the low nibble.
            int hi = HEX_CODES.indexOf(hexValues.charAt(index++)) << 4;
            int lo = HEX_CODES.indexOf(hexValues.charAt(index++));
            ch = (char) (hi | lo);
            result.append(ch);
        }
        return result.toString();                      
    }
            
    /**
     * Returns its argument unchanged, so a null GINIT still falls through to the hex initial
     * value.
     */
    private String fromDBCS(String text) {
        return text;
    }

    /**
     * Counts the characters a picture string describes. Most symbols count 1; N and G count 2; P,
     * V, S and spaces count 0. A "(n)" repeat adds n-1 more of the previous symbol's size. For
     * example "S9(4)V99" gives 0+1+3+0+1+1 = 6, and "N(4)" gives 2+6 = 8.
     */
    private int getPICLength(String picture) {
        if (picture == null) {
            return 0;
        }

        picture = picture.trim();

        int picoutLength = picture.length();
        int length = 0, size = 0;

        try {
            for (int i = 0; i < picoutLength; i++) {
                switch (picture.charAt(i)) {
                // size still holds the width of the symbol before the parenthesis, which is why a
                // repeat after P, V or S adds nothing.
                case '(':
                    int index = picture.indexOf(')', i + 1);
                    if (index >= 0) {
                        String repString = picture.substring(i + 1, index).trim();
                        int reps = Integer.parseInt(repString);
                        length += (reps - 1) * size;
                        i = index;
                    } else {
                        // With no closing parenthesis the rest of the picture is skipped, keeping
                        // only the length counted so far.
                        i = picoutLength;
                    }
                    break;

                case 'p':
                case 'P':
                case 'v':
                case 'V':
                case 's':
                case 'S':
                case ' ':
                    size = 0;
                    break;

                case 'n':
                case 'N':
                case 'g':
                case 'G':
                    size = 2;
                    length += size;
                    break;

                default:
                    size = 1;
                    length += size;
                    break;
                }
            }
            return length;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * An explicit positive length on the field wins. Otherwise the PICOUT and PICIN lengths are
     * used: when both pictures exist the smaller length is returned, and when one is missing the
     * other's length is used. Both null gives 0.
     */
    private int getFieldLength(DisplayFieldObject field, boolean isSend) {
        int length = field.getLength();
        if (length > 0) {
            return length;
        }

        String picOut = field.getPICOUT();
        String picIn = field.getPICIN();

        int picOutLen = getPICLength(picOut);
        int picInLen = getPICLength(picIn);

        // The send and receive branches check the pictures in opposite order but give the same
        // result: the lone picture's length, or the smaller of the two.
        if (isSend) {
            if (picIn == null) {
                return picOutLen;
            } else {
                if (picOut == null) {
                    return picInLen;
                }
                return picOutLen <= picInLen ? picOutLen : picInLen;
            }
        } else {
            if (picOut == null) {
                return picInLen;
            } else {
                if (picIn == null) {
                    return picOutLen;
                }
                return picInLen <= picOutLen ? picInLen : picOutLen;
            }
        }
    }

    /**
     * Writes the "fields" array. Each definition becomes one JSON entry, or one per occurrence
     * when it repeats. The map origin, stored 1-based, is used 0-based here, and each field's
     * place comes either from a linear position or from its own line and column. Unnamed fields
     * become literal "pre" entries from their initial value, and named protected fields become
     * "pre" entries holding the symbol value. Other named fields become input entries, which may
     * carry dialog markup. With no fields nothing is written, not even an empty array.
     */
    private void buildScreenImageSection(PrintWriter pw, String indent, boolean replaceSymbols) {
        DisplayFieldObject[] fields = map.getFieldsSorted();
        String className = null;
        String type = null;
        
        if (fields == null || fields.length == 0) {
            return;
        }
        pw.println(indent + "\"fields\": [");
        int len = fields.length;

        int mapLine = map.getLine();
        if (mapLine <= 0) {
            mapLine = 0;
        } else {
            mapLine--;
        }
                
        int mapColumn = map.getColumn();
        if (mapColumn <= 0) {
            mapColumn = 0;
        } else {
            mapColumn--;
        }
        
        // Width used to turn a linear position into line and column, and to wrap repeated fields.
        int mapColumns = map.getMapColumns();
        if (mapColumns <= 0) {
            mapColumns = termColumns;
        }
        // Set after a field is left out of the output.
        Boolean skipField = false;
        // Set once any field has been written, so that each later field emits a separating comma.
        boolean fieldWritten = false;
        for (int i = 0; i < len; i++) {
            DisplayFieldObject field = fields[i];
            int line = field.getLine();
            int column = field.getColumn();

            int position = field.getPosition();
            if (position >= 0) {
                line = position / mapColumns;
                column = position - line * mapColumns;

                line += mapLine;
                column += mapColumn;
            } else {
                // Without a position, the field's 1-based line and column are made 0-based and
                // shifted by the map origin; zero or negative falls back to the origin itself.
                if (line <= 0) {
                    line = mapLine;
                } else {
                    line = (line - 1) + mapLine;
                }
                if (column <= 0) {
                    column = mapColumn;
                } else {
                    column = (column - 1) + mapColumn;
                }
            }

            
            String name = field.getName();
            int occurs = field.getOccurs();
            if (occurs < 1) {
                occurs = 1;
            }
            int curColumn = column;
            int curLine = line;
            // Repeated fields are emitted once per occurrence with names suffixed _1, _2 and so
            // on, so each can carry its own symbol value.
            for (int j = 1; j <= occurs; j++) {
                String fieldName = name;
                if (occurs > 1) {
                    fieldName += "_" + j;
                }

                int attrb = 0;
                int color = 0;
                int hilight = 0;
                int outline = 0;

                String attributes = null;
                if (fieldName != null) {
                    // An attribute override for the field is read from the symbol named after it
                    // with the "___ecobol_attrb" suffix; when absent it comes back as "" and the
                    // definition's own values are used.
                    attributes = getSymbolValue(fieldName + "___ecobol_attrb", true);
                }
                if (attributes != null && attributes.length() > 0) {
                    // Characters 0, 1, 3 and 5 of the override give attribute, color, highlight
                    // and outline, each cut to its low byte. A byte of 0 or 0xFF means no
                    // override, so the field definition's value is kept.
                    attrb = ((int) attributes.charAt(0)) & 0xFF;
                    if (attrb == 0 || attrb == 0xFF) {
                        attrb = field.getAttributes();
                    }

                    color = ((int) attributes.charAt(1)) & 0xFF;
                    if (color == 0 || color == 0xFF) {
                        color = field.getColor();
                    }

                    hilight = ((int) attributes.charAt(3)) & 0xFF;
                    if (hilight == 0 || hilight == 0xFF) {
                        hilight = field.getHighlight();
                    }

                    outline = ((int) attributes.charAt(5)) & 0xFF;
                    if (outline == 0 || outline == 0xFF) {
                        outline = field.getOutline();
                    }
                } else {
                    attrb = field.getAttributes();
                    color = field.getColor();
                    hilight = field.getHighlight();
                    outline = field.getOutline();
                }

                // A field counts as protected when it carries either the protect bit or the
                // autoskip bit.
                boolean fieldIsProtected = (attrb & DisplayFieldObject.ATTRB_PROT) == DisplayFieldObject.ATTRB_PROT || (attrb & DisplayFieldObject.ATTRB_ASKIP) == DisplayFieldObject.ATTRB_ASKIP;
                // Both bits of 0x0c set marks the field as not displayed. Only a field that is
                // also protected counts as hidden and is left out; an unprotected one is rendered
                // as a password input instead.
                boolean fieldIsNonDisplay = (attrb & 0x0c) == 0x0c;
                boolean fieldIsHidden = fieldIsProtected && fieldIsNonDisplay;

                String attrbString = "";
                // Exactly 0x08 in those two bits selects the bright class; any other combination
                // is normal.
                if ((attrb & 0x0c) == 0x08) {
                    attrbString = " brt";
                } else {
                    attrbString = " norm";
                }
                attrbString = attrbString.trim();
                if (attrbString.length() == 0) {
                    attrbString = null;
                }

                String colorString = null;
                // Maps the color byte to a foreground CSS class; any value outside 0xF0 to 0xFE,
                // including 0 from an empty definition, gets "defaultfg".
                switch (color) {
                case 0xF0:
                    colorString = "neutral1fg";
                    break;

                case 0xF1:
                    colorString = "bluefg";
                    break;

                case 0xF2:
                    colorString = "redfg";
                    break;

                case 0xF3:
                    colorString = "pinkfg";
                    break;

                case 0xF4:
                    colorString = "greenfg";
                    break;

                case 0xF5:
                    colorString = "turquoisefg";
                    break;

                case 0xF6:
                    colorString = "yellowfg";
                    break;

                case 0xF7:
                    colorString = "neutral2fg";
                    break;

                case 0xF8:
                    colorString = "blackfg";
                    break;

                case 0xF9:
                    colorString = "deepbluefg";
                    break;

                case 0xFA:
                    colorString = "orangefg";
                    break;

                case 0xFB:
                    colorString = "purplefg";
                    break;

                case 0xFC:
                    colorString = "palegreenfg";
                    break;

                case 0xFD:
                    colorString = "paleturquoisefg";
                    break;

                case 0xFE:
                    colorString = "greyfg";
                    break;

                default:
                    colorString = "defaultfg";
                    break;
                }

                String hilightString = "";
                // The masks are tested in order and the first match wins: 0xF1 gives blink, while
                // 0xF2 fails the 0xF1 test (0xF2 & 0xF1 is 0xF0) and gives reverse. Only one
                // highlight class is ever set.
                if ((hilight & 0xF1) == 0xF1) {
                    hilightString += " blink";
                } else if ((hilight & 0xF2) == 0xF2) {
                    hilightString += " reverse";
                } else if ((hilight & 0xF4) == 0xF4) {
                    hilightString += " underline";
                }

                hilightString = hilightString.trim();
                if (hilightString.length() == 0) {
                    hilightString = null;
                }

                String outlineString = "";
                if ((outline & 0x04) == 0x04) {
                    outlineString += " over";
                }
                if ((outline & 0x01) == 0x01) {
                    outlineString += " under";
                }
                if ((outline & 0x08) == 0x08) {
                    outlineString += " left";
                }
                if ((outline & 0x02) == 0x02) {
                    outlineString += " right";
                }
                // The outline bits add up, so 0x0F produces "over under left right box".
                if ((outline & 0x0F) == 0x0F) {
                    outlineString += " box";
                }

                outlineString = outlineString.trim();
                if (outlineString.length() == 0) {
                    outlineString = null;
                }

                // An unnamed field is literal screen text: it has no symbol value and is shown
                // from its initial value, or left out when hidden.
                if (fieldName == null) {
                    if (fieldIsHidden) {
                        skipField = true;
                    } else {
                        // The initial text is taken from the first source that is present: plain
                        // initial, then GINIT, then the hex initial, then "".
                        String value = field.getInitial();
                        if (value == null) {
                            value = fromDBCS(field.getGINIT());
                            if (value == null) {
                                value = fromHexString(field.getHexInitial());
                                if (value == null) {
                                    value = "";
                                }
                            }
                        }
                        // NUL characters are turned into spaces so they show as blanks in the
                        // rendered text.
                        value = value.replace('\0', ' ');

                        className = "";
                        
                        int valueLen = value.length();
                        int length = getFieldLength(field, true);
                        if (hilightString != null) {
                            className += " " + hilightString;
                        }
                        if (outlineString != null) {
                            className += " " + outlineString;
                        }
                        if (colorString != null) {
                            className += " " + colorString;
                        }
                        if (attrbString != null) {
                            className += " " + attrbString;
                        }
                        if (length > 0) {
                            className += " len" + length;
                        }
                        // Makes the 0-based column 1-based before comparing with the terminal
                        // width.
                        column += 1;
                        // When text starting on the screen runs past the right edge, the loop
                        // steps down a line per overflow until the remainder fits. For example,
                        // termColumns 80, column 76 and 10 characters: diff is 4, so the line
                        // grows by 1, start becomes 4, and 6 characters remain from column 1.
                        if (column <= termColumns && column + valueLen > termColumns) {
                            int start = 0;
                            while (true) {
                                int diff = termColumns - column;
                                column = 1;
                                line++;
                                valueLen -= diff;
                                start += diff;
                                if (!(column + valueLen > termColumns)) {
                                    break;
                                }
                            }
                            if (fieldWritten) {
                                pw.println(",");
                            }
                            fieldWritten = true;
                            // Only the text from start onward is written, placed at column 1 of
                            // the line reached by the wrap loop.
                            pw.print(indent + "    {" + JSONfy("type", "pre") + ","  + JSONfy("id", "") + "," + JSONfy("value", convertToHTML(value.substring(start))) + "," + JSONfy("length", length) + "," + JSONfy("line", line + 1) +  "," + JSONfy("col", "1") + "," + JSONfy("class", className) + "}");
                            skipField = false;
                        } else {
                            if (fieldWritten) {
                                pw.println(",");
                            }
                            fieldWritten = true;
                            // column already includes the 1 added above, so a 0-based column of 10
                            // is written as col 13 here.
                            pw.print(indent + "    {" + JSONfy("type", "pre") + ","  + JSONfy("id", "") + "," + JSONfy("value", convertToHTML(value)) + "," + JSONfy("length", length) + "," + JSONfy("line", line + 1) +  "," + JSONfy("col", column + 2) + "," + JSONfy("class", className) + "}");
                            skipField = false;
                        }
                    }
                } else {
                    // Protected named fields are output-only text whose content comes from the
                    // field's symbol.
                    if (fieldIsProtected) {
                        if (fieldIsHidden) {
                            skipField = true;
                        } else {
                            int length = getFieldLength(field, true);
                            className = "";
                            int jsonline;
                            int jsoncol;
                            if (occurs > 1) {
                                curLine += curColumn / mapColumns;
                                curColumn = curColumn % mapColumns;
                                curLine++;
                                curColumn++;
                                // A 0-based column of mapColumns-1 becomes mapColumns after the
                                // 1-based step, which is off the map, so it wraps to column 1 of
                                // the next line.
                                if (curColumn == mapColumns) {
                                    curColumn = 1;
                                    curLine++;
                                }

                                jsonline = curLine;
                                jsoncol = curColumn + 1;
                                
                                // Returns to 0-based coordinates so the next occurrence starts
                                // right after this one's length.
                                curLine -= 1;
                                curColumn -= 1;
                                curColumn += length; // will do % mapColumns next time around
                            } else {
                                jsonline = line + 1;
                                jsoncol = column + 2;
                            }
                            
                            if (hilightString != null) {
                                className += " " + hilightString;
                            }
                            if (outlineString != null) {
                                className += " " + outlineString;
                            }
                            if (colorString != null) {
                                className += " " + colorString;
                            }
                            if (attrbString != null) {
                                className += " " + attrbString;
                            }
                            if (length > 0) {
                                className += " len" + length;                        
                            }
                            
                            // When symbols are not being replaced this is the literal "&name;"
                            // reference; otherwise it is already HTML-escaped.
                            String value = getSymbolValue(fieldName, replaceSymbols);
                            if (value == null) {
                                value = "";
                            }
                            value = value.replace('\0', ' ');
                            if (fieldWritten) {
                                 pw.println(",");
                            }
                            fieldWritten = true;
                            pw.print(indent + "    {" +  JSONfy("type", "pre") + "," + JSONfy("id", fieldName) + "," + JSONfy("value", value) + "," + JSONfy("length", length) + "," + JSONfy("line", jsonline) + "," + JSONfy("col", jsoncol) + "," + JSONfy("class", className) + "}");
                            skipField = false;
                        }
                    } else {
                        
                        // The JSON type tells the client which input to build: password for fields
                        // not displayed, text otherwise.
                        if (fieldIsHidden) {
                            type = "hidden";
                        } else if (fieldIsNonDisplay){
                            type = "password";                               
                        } else {
                            type = "text";                               
                        }

                        int length = getFieldLength(field, true);
                        className = "";
                        int jsonline;
                        int jsoncol;
                        // Same repeat placement as for protected fields, but these entries get no
                        // "len" class.
                        if (occurs > 1) {
                            curLine += curColumn / mapColumns;
                            curColumn = curColumn % mapColumns;
                            curLine++;
                            curColumn++;
                            if (curColumn == mapColumns) {
                                curColumn = 1;
                                curLine++;
                            }

                            jsonline = curLine;
                            jsoncol = curColumn + 1;
                            
                            curLine -= 1;
                            curColumn -= 1;
                            curColumn += length;
                        } else {
                            jsonline = line + 1;
                            jsoncol = column + 2;
                        }

                        if (hilightString != null) {
                            className += " " + hilightString;
                        }
                        if (outlineString != null) {
                            className += " " + outlineString;
                        }
                        if (colorString != null) {
                            className += " " + colorString;
                        }
                        if (attrbString != null) {
                            className += " " + attrbString;
                        }

                        // Unlike the literal and protected branches, NUL replacement here happens
                        // only on a non-null value.
                        String value = getSymbolValue(fieldName, replaceSymbols);
                        if (value == null) {
                            value = "";
                        } else {
                            value = value.replace('\0', ' ');
                        }
                                                
                        String event = field.getEvent();
                        String[] eventArgs = null;
                        int eventArgsLen = 0;
                        // A field event has the form "function,?,message". The dialog id is the
                        // function name joined to the field name; its markup goes into the
                        // field's "dialog" member.
                        StringWriter dialogText = new StringWriter();
                        if (event != null) {
                            PrintWriter dialog = new PrintWriter(dialogText);
                            // event at the front is used for modal dialogs on a field
                            eventArgs = event.split(",");
                            // The event is split on commas: part 0 names the function, used in the
                            // dialog id and label, and part 2 is the message shown in the dialog
                            // body.
                            String eventFunc = eventArgs[0];
                            String eventMsg = eventArgs[2];
                            eventArgsLen = eventArgs.length;
                            
                            dialog.println(indent + "   <!-- BEGIN MODAL DIALOG: " + fieldName +  " -->");
                            dialog.println(indent + "   <div class=\"modal fade\" id=\"" + eventFunc + "_" + fieldName + "\" tabindex=\"-1\" role=\"dialog\" aria-labelledby=\"" + eventFunc + "Label\" aria-hidden=\"true\" style \"display:none\">");
                            dialog.println(indent + "     <div class=\"modal-dialog\">");
                            dialog.println(indent + "       <div class=\"modal-content\">");
                            dialog.println(indent + "         <div class=\"modal-header\">");    
                            dialog.println(indent + "           <button type=\"button\" class=\"close\" data-dismiss=\"modal\" aria-label=\"Close\"><span aria-hidden=\"true\">&times;</span></button> <h4 class=\"modal-title redfg\" id=\"" + eventFunc +"Modal\">DATA ENTRY ERROR</h4>");        
                            dialog.println(indent + "         </div>");
                            dialog.println(indent + "         <div id=\"modal-body_" + fieldName + "\" class=\"modal-body blackfg\">");
                            // Line breaks in the message become spaces so it stays on one line of
                            // markup.
                            dialog.println(indent + "         " + eventMsg.replace("\n", " ").replace("\r", " "));
                            dialog.println(indent + "         </div>");
                            dialog.println(indent + "         <div class=\"modal-footer\">");
                            dialog.println(indent + "           <button type=\"button\" class=\"btn btn-primary\" data-dismiss=\"modal\">CLOSE</button>");        
                            dialog.println(indent + "         </div>");
                            dialog.println(indent + "       </div>");    
                            dialog.println(indent + "     </div>");
                            dialog.println(indent + "   </div>");
                            dialog.println(indent + "   <!-- END MODAL DIALOG: " + fieldName +  " -->");
                        }
                                                
                        if (fieldWritten) {
                            pw.println(",");
                        }
                        fieldWritten = true;
                        // Input entries get the "mapfield" class in front of the style classes,
                        // and a "dialog" member only when the field has an event; the markup is
                        // JSON-escaped by JSONfy.
                        pw.print(indent + "    {" + JSONfy("type", type) + "," + JSONfy("id", fieldName) + "," + JSONfy("value", value) + "," + JSONfy("length", length) + "," + JSONfy("line", jsonline) + "," + JSONfy("col", jsoncol) + "," + JSONfy("class", "mapfield " + className) + (event != null ? "," + JSONfy("dialog", dialogText.toString()) : "") + "}");
                        skipField = false;
                    }
                }
            }                      
        }
        pw.println(indent + "]");
    }

    /**
     * Accepts an optional sign, optional digits, an optional dot and then at least one digit, so
     * "-1.5" and ".5" match but "5." and "" do not.
     */
    public boolean isNumeric(String s) {  
	return s.matches("[-+]?\\d*\\.?\\d+");  
    }  

    /**
     * Closes the "form" object and then the outer object opened by buildHeadingSection.
     */
    private void buildFootingSection(PrintWriter pw, String indent, boolean replaceSymbols) {
        pw.println(indent + "}");
	pw.println("}");
    }

    /**
     * Fills displayObject either from the template or by writing heading, fields, a comma, the
     * cursor member and footing, in that order, so the result is one JSON object.
     */
    private void buildDisplayObject(boolean replaceSymbols) {
        if (map == null) {
            // The template is merged only when replacing is asked for and values exist; otherwise
            // it is returned as written, with its "&name;" references intact.
            displayObject = (replaceSymbols && symbolValues != null) ? mergeSymbols(customForm) : customForm;
            return;
        }
        // The cursor is read first and written after the fields array, as the last member inside
        // "form".
        String cursorValue = getSymbolValue("DFH_CURSOR", replaceSymbols);

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        buildHeadingSection(pw, "      ", replaceSymbols);
        buildScreenImageSection(pw, "               ", replaceSymbols);
        // Separates the fields array from the cursor member that follows it.
        pw.println(",");
	pw.println(JSONfy("DFH_CURSOR", cursorValue));
	buildFootingSection(pw, "               ", replaceSymbols);
        displayObject = sw.toString();
    }
    
    /**
     * Fills a template by replacing "&key;" for every key in symbolValues with its HTML-escaped
     * value, null counting as "". Then, if inject items exist, those lines are placed after the
     * 30th template line. The caller must ensure symbolValues is not null.
     */
    private String mergeSymbols(String template) {
        if (postAction != null) {
            // The action URL is put in first and is not HTML-escaped, unlike ordinary symbol
            // values.
            template = template.replaceAll("&DFH_ACTION_URL;", postAction);
        }
        Iterator<String> iterator = symbolValues.keySet().iterator();
        while(iterator.hasNext()) {
            String key = iterator.next();
            String value = this.symbolValues.get(key);
            if (value == null) {
                value =  "";
            }
            // Keys missing from the map stay in the template as "&key;" references, since only
            // present keys are replaced.
            template = template.replace("&" + key + ";", convertToHTML(value));
        }
        // Lines are split on the platform line separator, so a template using other line endings
        // counts as one line. Every line in the result, including the last, ends with a separator.
        if (injectItems != null && !injectItems.isEmpty()) {
            List<String> htmlLines = Arrays.asList(template.split(System.lineSeparator()));
            int pos = 0;
            final StringBuilder sb = new StringBuilder(template.length() + 1000);
            for (String l : htmlLines) {
                sb.append(l).append(System.lineSeparator());
                // pos counts from 0, so the items go right after the 30th line; a template with
                // fewer than 30 lines gets no injected items.
                if (pos == 29) {
                    for (String inject : injectItems) {
                        sb.append(inject).append(System.lineSeparator());
                    }
                }
                pos++;
            }
            
            template = sb.toString();
        }
        
        return template;
    }
    

    /**
     * Returns the cached text when present; replaceSymbols only affects the first build after
     * construction or after setSymbolValues, not later calls.
     */
    @Override
    public Object getDisplayObject(boolean replaceSymbols) {
        if (displayObject != null) {
            return displayObject;
        }
        buildDisplayObject(replaceSymbols);
        return displayObject;
    }

    /**
     * Called from the heading between the "name" member and the fields array; it writes nothing.
     */
    private void buildInjectSection(PrintWriter pw, String indent) {
	// noop
    }

    /**
     * Only mergeSymbols reads these items, so they affect template forms and are ignored when
     * rendering a map.
     */
    public void setInjectItems(List<String> injectItems) {
        this.injectItems = injectItems;
    }    
}
