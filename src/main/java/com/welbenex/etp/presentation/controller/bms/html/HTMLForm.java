/*
 * Renders a screen map, or a custom HTML template, as a complete HTML page that a browser uses as
 * a terminal screen. getDisplayObject builds the page once and caches it in displayObject, and
 * setSymbolValues clears that cache so the next call rebuilds. For a map, buildDisplayObject
 * writes the head with buildHeadingSection, then a POST form holding the field layout from
 * buildScreenImageSection and the key buttons from buildFootingSection. For a custom template,
 * mergeSymbols replaces each &name; placeholder with a value from symbolValues, which can be
 * topped up reflectively when the HYBRID-DISPLAY property is on. Field positions become CSS class
 * names such as "line4 col12 len5", which the stylesheets use to place each element.
 */
package com.welbenex.etp.presentation.controller.bms.html;

import com.welbenex.etp.presentation.api.Form;
import com.welbenex.etp.presentation.controller.bms.DisplayFieldObject;
import com.welbenex.etp.presentation.controller.bms.DisplayMapObject;
import com.welbenex.etp.presentation.controller.bms.DisplayMapSetObject;
import com.welbenex.etp.presentation.controller.bms.file.BMSFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements Form for both kinds of page. A form built from a map needs map to be non-null, while
 * a form built from a custom template never reads map, because buildDisplayObject returns before
 * using it.
 */
public
class
    HTMLForm implements Form
{
    public static final String DEFAULT_TITLE    = "Elastic Transaction Platform" ;
    public static final String DEFAULT_METADATA = "Elastic Transaction Platform" ;

    /**
     * Directory prefixes are written as relative hrefs and srcs, so the browser resolves them
     * against the URL the page was served from.
     */
    public static final String   CSS_DIR                = "css/" ;
    public static final String SCRIPTS_DIR              = "scripts/" ;
    public static final String KEYMAP_SCRIPT            = "etpbms_keymap.js" ;
    public static final String INTERACTION_SCRIPT       = "etpbms_interaction.js" ;
    public static final String JQUERY_SCRIPT            = "jquery-2.1.3.min.js" ;
    public static final String JQUERY_ISLOADING_SCRIPT  = "jquery.isloading.min.js" ;
    public static final String BOOTSTRAP_SCRIPT         = "bootstrap.min.js" ;
    public static final String MASKED_SCRIPT            = "maskedinput.js" ;
    public static final String AUTONUM_SCRIPT           = "autonumeric.js" ;
    public static final String TABID_SCRIPT             = "tabid.js" ;
    public static final String WEBSOCKET_SCRIPT         = "websocket.js" ;
    public static final String UTILS_SCRIPT             = "utils.js" ;

    public static final String BOOTSTRAP        = "bootstrap.css" ;
    public static final String STYLESHEET       = "etpbms_stylesheet.css" ;
    public static final String FONT_AWESOME     = "font-awesome.min.css" ;
    public static final String ISLOADING        = "isloading.css" ;

    /**
     * Counts of PF and PA submit buttons. buildFootingSection names each one DFH_PFn or DFH_PAn,
     * so the key that was pressed arrives as the name of the submitted parameter.
     */
    public static final int    MAX_PF           = 24 ;
    public static final int    MAX_PA           = 3 ;

    public static final String SPACES = "                                                                                                                                    " ;

    /**
     * The map to render. It stays null when the custom-template constructor is used.
     */
    private    DisplayMapObject     map ;
    /**
     * Replaces the DFH_ACTION_URL symbol in getSymbolValue and the &DFH_ACTION_URL; placeholder in
     * mergeSymbols. It is inserted without HTML escaping.
     */
    private             String postAction ;
    /**
     * Terminal size, 24 by 80 by default. It is written into the page as JavaScript variables and
     * drives line wrapping in buildScreenImageSection. termColumns also serves as the map width
     * when the map reports none.
     */
    private                int termLines   = 24 ;
    private                int termColumns = 80 ;
    /**
     * Maps field names to values. A key of the form name + "___ecobol_attrb" holds that field's
     * attribute override bytes. mergeSymbols adds and overwrites entries in this same map.
     */
    private Map<String,String> symbolValues ;
    /**
     * The cached page text. Null means it must be rebuilt on the next getDisplayObject call.
     */
    private             String displayObject ;
    /**
     * When non-null, this template replaces map-based rendering completely.
     */
    private             String customForm ;

    /**
     * Lines written inside a script element in the head of a map page. For a custom template they
     * are inserted after its 30th line.
     */
    private List<String> injectItems;

    /**
     * Null until first read. isHybridDisplay then fills it from deploy.properties and keeps that
     * value for the life of this instance.
     */
    private Boolean isHybridDisplay =  null;

    /**
     * Builds a form that renders map. Symbol values arrive later through setSymbolValues.
     */
    HTMLForm(
        DisplayMapSetObject mapSet ,
        DisplayMapObject map ,
        String postAction )
    {
        this.map = map ;
        this.postAction = postAction ;
    }

    /**
     * Builds a form that serves customForm as its page text and never reads a map.
     */
    HTMLForm(
        String customForm ,
        String postAction )
    {
        this.customForm = customForm ;
        this.postAction = postAction ;
    }

    /**
     * The map is kept by reference, not copied, so mergeSymbols may add entries to the caller's
     * map. Clearing displayObject makes the next getDisplayObject call rebuild the page with the
     * new values.
     */
    @Override
    public void
    setSymbolValues(
        Map<String,String> symbolValues )
    {
        this.symbolValues = symbolValues ;
        this.displayObject = null ;
    }

    /**
     * Escapes text for HTML content and attributes. The characters <, >, & and " become entities,
     * a newline becomes "<br>" followed by a newline, and a carriage return is dropped; for
     * example "a<b\r\n" becomes "a&lt;b<br>\n". Null input returns null, and every other character
     * is copied unchanged.
     */
    private String
    convertToHTML(
        String text )
    {
        if ( text == null )
            return null ;

        int    length ;
        int         i ;
        char       ch ;
        StringBuffer sb ;

        length = text.length() ;
        sb = new StringBuffer( length ) ;

        for ( i = 0 , ch = 0 ; i < length ; i++ )
        {
            ch = text.charAt(i) ;

            switch ( ch )
            {
            case '<':
                sb.append("&lt;") ;
                break ;
            case '>':
                sb.append("&gt;") ;
                break ;
            case '&':
                sb.append("&amp;") ;
                break ;
            case '"':
                sb.append("&quot;") ;
                break ;
            case '\n':
                sb.append("<br>\n") ;
                break ;
            case '\r':
                break ;
            default:
                sb.append(ch) ;
            }
        }

        return sb.toString() ;
    }

    /**
     * With replaceSymbolValue false it returns the placeholder "&name;", so the page can be merged
     * later. Otherwise DFH_ACTION_URL, matched case-insensitively, returns postAction raw when
     * postAction is set. Any other name returns its escaped value from symbolValues, or "" when
     * the map or the entry is missing.
     */
    private String
    getSymbolValue(
        String name ,
        boolean  replaceSymbolValue )
    {
        if ( ! replaceSymbolValue )
            return "&" + name + ";" ;

        if ( "DFH_ACTION_URL".equalsIgnoreCase( name ) &&
            postAction != null )
        {
            return postAction ;
        }

        if ( symbolValues == null )
            return "" ;

        String value = symbolValues.get( name ) ;

        if ( value == null )
            return "" ;

        return convertToHTML(value) ;
    }

    /**
     * Writes the stylesheet links, the script includes, the terminal-size variables, the submit
     * handler and the injected script items. It reads map.getName(), so it must only run for
     * map-based forms.
     */
    private void
    buildHeadingSection(
        PrintWriter pw ,
        String indent ,
        boolean replaceSymbols )
    {
        pw.println( indent + "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + CSS_DIR + STYLESHEET + "\">" ) ;
        pw.println( indent + "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + CSS_DIR + BOOTSTRAP + "\">" ) ;
        pw.println( indent + "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + CSS_DIR + FONT_AWESOME + "\">" ) ;
        pw.println( indent + "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + CSS_DIR + ISLOADING + "\">" ) ;
        pw.println( indent + "<script type=\"text/javascript\" src=\"" + SCRIPTS_DIR + KEYMAP_SCRIPT + "\"></script>" ) ;
        pw.println( indent + "<script type=\"text/javascript\" src=\"" + SCRIPTS_DIR + INTERACTION_SCRIPT + "\"></script>" ) ;
        pw.println( indent + "<script type=\"text/javascript\" src=\"" + SCRIPTS_DIR + JQUERY_SCRIPT + "\"></script>" ) ;
        pw.println( indent + "<script type=\"text/javascript\" src=\"" + SCRIPTS_DIR + JQUERY_ISLOADING_SCRIPT + "\"></script>" ) ;
        pw.println( indent + "<script type=\"text/javascript\" src=\"" + SCRIPTS_DIR + BOOTSTRAP_SCRIPT + "\"></script>" ) ;

        pw.println(indent + "<script type=\"text/javascript\" src=\"" + SCRIPTS_DIR + MASKED_SCRIPT + "\"></script>");
        pw.println(indent + "<script type=\"text/javascript\" src=\"" + SCRIPTS_DIR + AUTONUM_SCRIPT + "\"></script>");
        pw.println(indent + "<script type=\"text/javascript\" src=\"" + SCRIPTS_DIR + UTILS_SCRIPT + "\"></script>");
        pw.println(indent + "<script type=\"text/javascript\" src=\"" + SCRIPTS_DIR + WEBSOCKET_SCRIPT + "\"></script>");

        /*
         * Defines JS variables with terminal line and column sizings
         * for client-side omitted field length calculation.
         */
        pw.println( indent +  "<script type=\"text/javascript\">" ) ;
        // The HTML comment markers around the variable definitions sit inside the script element,
        // so browsers still run the code.
        pw.println( indent +  "<!--"  ) ;
        pw.println( indent +  "   var termLines=" + termLines + ";" ) ;
        pw.println( indent +  "   var termColumns=" + termColumns + ";" ) ;
        pw.println( indent +  "// -->" ) ;
        pw.println( indent + "var isLoading = false;" ) ;
        // Shows the loading overlay when the form is submitted. The selector matches the form name
        // that buildDisplayObject writes from the same map.getName(), so the two names must stay
        // equal. The handler uses $, so the jQuery include written above must come before this
        // inline script.
        pw.println( indent + "$(document).ready(function() {$( 'form[name=\"" + map.getName() + "\"]' ).submit( function( event ) { isloadingOverlay(); });});");
        pw.println( indent +  "</script>" ) ;
        // to be injected
        buildInjectSection(pw, indent);

        // The external font stylesheet is linked last, after the injected script element.
        pw.println( indent + "<link href='https://fonts.googleapis.com/css?family=PT+Mono' rel='stylesheet' type='text/css'>" ) ;
    }

    /**
     * The index of a character in this string is its nibble value. Only uppercase digits are
     * found, which is why fromHexString uppercases its input first.
     */
    public static final String HEX_CODES = "0123456789ABCDEF" ;

    /**
     * Turns each pair of hex digits into one char whose code is the high digit times 16 plus the
     * low digit. For example, "1F" gives the char with code 31. Null input returns null.
     */
    private String
    fromHexString(
        String s )
    {
        if ( s == null )
            return null ;

        int     length ;
        int          i ;
        StringBuffer sb ;
        char         ch ;

        length = s.length() ;

        // A leading zero pairs the digits from the right. The loop still runs to the original
        // length and still reaches the last pair: for "ABC", s becomes "0ABC", the pairs read are
        // indexes 0-1 and 2-3, and the result is codes 10 and 188.
        if ( ( length % 2 ) != 0 )
            s = "0" + s ;

        s = s.toUpperCase() ;
        sb = new StringBuffer() ;

        // each pass consumes two hex digits
        for ( i = 0 ; i < length ; i++ )
        {
            // The i++ inside the expression moves to the low digit, so together with the loop's
            // own i++ each pass advances by two.
            ch = (char)(   ( HEX_CODES.indexOf( s.charAt( i++ ) ) << 4 )
                         | HEX_CODES.indexOf( s.charAt( i   ) ) ) ;
            sb.append( ch ) ;
        }

        return sb.toString() ;
    }

    /**
     * Returns its argument unchanged, so the GINIT value is used exactly as the field supplies it.
     */
    private
    String fromDBCS(
        String text )
    {
        return text ;
    }

    /**
     * Computes a display length from a picture string. N and G count 2, S, V, P and space count 0,
     * and any other character counts 1. "(n)" repeats the previous symbol, adding (n-1) times that
     * symbol's size. For example "9(3)V99" gives 1+2+0+1+1 = 5, and "N(4)" gives 2+3*2 = 8. Null
     * input returns 0.
     */
    private int
    getPICLength(
        String picOut )
    {
        if ( picOut == null )
            return 0 ;

        picOut = picOut.trim() ;

        int     picoutLength ;
        int          i ;
        int length ;
        int         size ;

        picoutLength = picOut.length() ;
        length = 0 ;
        size   = 0 ;

        try
        {
            for ( i = 0 ; i < picoutLength ; i++ )
            {
                switch ( picOut.charAt(i) )
                {
                default:
                    size = 1 ;
                    length++ ;

                    break ;

                case 'n':
                case 'N':
                case 'g':
                case 'G':
                    size = 2 ;
                    length += 2 ;

                    break ;

                case 's':
                case 'S':
                case 'v':
                case 'V':
                case 'p':
                case 'P':
                case ' ':
                    size = 0 ;

                    break ;

                case '(':
                    int index ;
                    int reps  ;

                    index = picOut.indexOf( ')' , i + 1 ) ;

                    if ( index >= 0 )
                    {
                        // Text between the parentheses must be an integer. A NumberFormatException
                        // is caught below and makes the whole result 0, so "X(a)" returns 0.
                        String    rep = picOut.substring( i + 1 , index ).trim() ;

                        reps = Integer.parseInt(rep) ;
                        length += ( reps - 1 ) * size ;
                        // Jumping to the ')' index means the loop's i++ resumes scanning just
                        // after the closing parenthesis.
                        i = index ;
                    }
                    else
                    {
                        // An unclosed '(' stops the scan and keeps the length counted so far, so
                        // "X(5" returns 1.
                        i = picoutLength ;
                    }

                    break ;
                }
            }
        }
        catch (Exception e)
        {
            length = 0 ;
        }

        return length ;
    }

    /**
     * A positive LENGTH wins. Otherwise, when both pictures are present, the smaller picture
     * length is returned, and when only one is present, that one's length is used. For example,
     * LENGTH 0 with PICOUT "9(5)" and PICIN "X(3)" gives 3. When both pictures are null the result
     * is 0, and each call in this document passes out as true.
     */
    private int
    getFieldLength(
        DisplayFieldObject field ,
        boolean     out )
    {
        int length = field.getLength() ;

        if ( length > 0 )
            return length ;

        String picOut = field.getPICOUT() ;
        String picIn  = field.getPICIN() ;

        int picOutLength = getPICLength( picOut ) ;
        int picInLength  = getPICLength( picIn ) ;

        if ( out )
        {
            if ( picIn == null )
            {
                return picOutLength ;
            }
            else if ( picOut == null )
            {
                return picInLength ;
            }
            else if ( picOutLength <= picInLength )
            {
                return picOutLength ;
            }
            else
            {
                return picInLength ;
            }
        }
        else
        {
            if ( picOut == null )
            {
                return picInLength ;
            }
            else if ( picIn == null )
            {
                return picOutLength ;
            }
            else if ( picInLength <= picOutLength )
            {
                return picInLength ;
            }
            else
            {
                return picOutLength ;
            }
        }
    }


    /**
     * Writes a screenimage div containing one element per field occurrence. Unnamed fields become
     * plain pre text, protected named fields become pre elements with an id, and all other named
     * fields become input elements. If the map has no fields, nothing is written, not even the
     * div.
     */
    private void
        buildScreenImageSection(
        PrintWriter pw ,
        String indent ,
        boolean replaceSymbols)
    {
        DisplayFieldObject[] fields = map.getFieldsSorted() ;

        if (( fields == null ) ||
                (fields.length == 0))
        {
            return;
        }

        int len = fields.length ;

        pw.println( indent + "<div id=\"screenimage\">" ) ;

        // Converts the map's 1-based origin to 0-based. Zero or a negative value puts the map at
        // the top-left corner.
        int mapLine = map.getLine() ;

        if ( mapLine <= 0 )
            mapLine = 0 ;
        else
            mapLine-- ;

        int mapColumn = map.getColumn() ;

        if ( mapColumn <= 0 )
            mapColumn = 0 ;
        else
            mapColumn-- ;

        // The width used to split a linear field position into line and column. It falls back to
        // termColumns when the map gives none.
        int mapColumns = map.getMapColumns() ;

        if ( mapColumns <= 0 )
            mapColumns = termColumns ;

        for ( int i = 0 ; i < len ; i++ )
        {
            DisplayFieldObject field = fields[i];

            int column ;
            int line ;

            line = field.getLine();
            column = field.getColumn();

            int position = field.getPosition();

            // A non-negative position is a 0-based offset within the map. With mapColumns 80 and
            // position 165, line is 2 and column is 5 before the map origin is added.
            if ( position >= 0 ) {
                line = ( position / mapColumns );
                column = position - ( line * mapColumns );
                line += mapLine;
                column += mapColumn;
            }
            else
            {
                // Otherwise the field's own 1-based line and column are made 0-based and offset by
                // the map origin. Non-positive values mean the first line or column of the map.
                if ( line <= 0 )
                    line = mapLine ;
                else
                    line = ( line - 1 ) + mapLine ;

                if ( column <= 0 )
                    column = mapColumn ;
                else
                    column = ( column - 1 ) + mapColumn ;
            }

            String fieldName = null ;
            String  attributes = null ;
            int attrb = 0 ;
            int color = 0 ;
            int hilight = 0 ;
            int outline = 0 ;


            String name = field.getName() ;

            int occurs = field.getOccurs() ;

            // A repeated field is written occurs times, named name_1 to name_n. Its occurrences
            // are laid out one after another through curLine and curColumn.
            if ( occurs < 1 )
                occurs = 1 ;

            int  curColumn = column ;
            int  curLine    = line ;

            for ( int j = 1 ; j <= occurs ; j++ )
            {
                fieldName =  name ;

                if ( occurs > 1 )
                    fieldName += "_" + j ;

                // These values are reset for each occurrence so that one occurrence's override
                // cannot carry into the next.
                attrb = 0 ;
                color = 0 ;
                hilight = 0 ;
                outline = 0 ;
                attributes = null ;

                // The override string's characters at indexes 0, 1, 3 and 5 give the attribute,
                // color, highlight and outline. Each character is masked to its low byte. A value
                // of 0 or 255 keeps the map's static setting for that attribute.
                if ( fieldName != null && symbolValues != null )
                {
                    attributes = symbolValues.get( fieldName + "___ecobol_attrb" ) ;
                }

                if ( attributes != null &&
                        attributes.length() > 0 )
                {
                    attrb = ( attributes.charAt(0) & 0xFF ) ;

                    if ( attrb == 0 || attrb == 255 )
                    {
                        attrb = field.getAttributes() ;
                    }

                    color = ( attributes.charAt(1) & 0xFF ) ;

                    if ( color == 0 || color == 255 )
                    {
                        color = field.getColor();
                    }

                    hilight = ( attributes.charAt(3) & 0xFF ) ;

                    if ( hilight == 0 || hilight == 255 )
                    {
                        hilight = field.getHighlight();
                    }

                    outline = ( attributes.charAt(5) & 0xFF ) ;

                    if ( outline == 0 || outline == 255 )
                    {
                        outline = field.getOutline();
                    }
                }
                else
                {
                    attrb = field.getAttributes() ;
                    color = field.getColor();
                    hilight = field.getHighlight();
                    outline = field.getOutline();
                }


                // A field is protected when all PROT bits or all ASKIP bits are set. It is
                // nodisplay when both bits of 0x0C are set. A field is hidden only when it is both
                // protected and nodisplay, and hidden elements are never written.
                boolean protect = ((( attrb & DisplayFieldObject.ATTRB_PROT ) == DisplayFieldObject.ATTRB_PROT ) || ((attrb & DisplayFieldObject.ATTRB_ASKIP) == DisplayFieldObject.ATTRB_ASKIP)) ;
                boolean nodisplay = (( attrb & 0x0C ) == 0x0C ) ;
                boolean hidden = ( protect && nodisplay ) ;

                String eb = "" ;
                String justify = null ;
                int opts = field.getJustify() ;

                if ( ( opts & DisplayFieldObject.JUSTIFY_RIGHT ) == DisplayFieldObject.JUSTIFY_RIGHT ) {
                    justify = "right" ;
                }

                // Bright only when the 0x0C bits equal exactly 0x08. Every other value, including
                // nodisplay, gets the "norm" class.
                if ( ( attrb & 0x0C ) == 0x08 ) {
                    eb = " brt" ;
                }
                else {
                    eb = " norm" ;
                }

                eb = eb.trim() ;

                if ( eb.length() == 0 )
                {
                    eb = null ;
                }

                String fc = null ;

                // Codes 240 to 254 map to named foreground classes. Any other value, including 0
                // when nothing is set, gives "defaultfg".
                switch(color)
                {
                    case 240:
                        fc = "neutral1fg";
                        break;
                    case 241:
                        fc = "bluefg";
                        break;
                    case 242:
                        fc = "redfg";
                        break;
                    case 243:
                        fc = "pinkfg";
                        break;
                    case 244:
                        fc = "greenfg" ;
                        break;
                    case 245:
                        fc = "turquoisefg" ;
                        break;
                    case 246:
                        fc = "yellowfg" ;
                        break ;
                    case 247:
                        fc = "neutral2fg" ;
                        break ;
                    case 248:
                        fc = "blackfg" ;
                        break ;
                    case 249:
                        fc = "deepbluefg" ;
                        break ;
                    case 250:
                        fc = "orangefg" ;
                        break ;
                    case 251:
                        fc = "purplefg" ;
                        break ;
                    case 252:
                        fc = "palegreenfg" ;
                        break ;
                    case 253:
                        fc = "paleturquoisefg" ;
                        break ;
                    case 254:
                        fc = "greyfg" ;
                        break ;
                    default:
                        fc = "defaultfg" ;
                }

                String hl = "" ;

                // Each test needs all bits of its mask, and only the first match is applied. For
                // example, 0xF3 contains 0xF1, so it yields "blink" rather than "reverse".
                if (( hilight & 0xF1 ) == 0xF1 ) {
                    hl += " blink" ;
                }
                else if (( hilight & 0xF2 ) == 0xF2 ) {
                    hl += " reverse" ;
                }
                else if (( hilight & 0xF4 ) == 0xF4 ) {
                    hl += " underline" ;
                }

                hl = hl.trim() ;

                if ( hl.length() == 0 ) {
                    hl = null;
                }

                String outl = "" ;

                // Outline bits add classes independently: 4 is over, 1 is under, 8 is left and 2
                // is right. When all four are set, "box" is added on top of them. For example, 0x5
                // gives "over under".
                if (( outline & 0x4 ) == 0x4 )
                {
                    outl += " over" ;
                }

                if (( outline & 0x1 ) == 0x1 )
                {
                    outl += " under" ;
                }

                if (( outline & 0x8 ) == 0x8 )
                {
                    outl += " left" ;
                }

                if (( outline & 0x2 ) == 0x2 )
                {
                    outl += " right" ;
                }

                if (( outline & 0xF ) == 0xF )
                {
                    outl += " box" ;
                }

                outl = outl.trim() ;

                if ( outl.length() == 0 )
                {
                    outl = null ;
                }

                // Literal text takes its value from INITIAL, then GINIT, then the decoded hex
                // initial, and finally "" if all are null.
                if ( fieldName == null ) /* Constant field */
                {
                    if (!hidden)
                    {
                        String value = field.getInitial() ;

                        if ( value == null )
                        {
                            value = fromDBCS(field.getGINIT()) ;

                            if ( value == null )
                            {
                                value = fromHexString(field.getHexInitial()) ;

                                if ( value == null )
                                    value = "" ;
                            }
                        }

                        // NUL characters become spaces so that the pre element shows blanks.
                        value = value.replace( (char) 0 , ' ' ) ;

                        // The line number is made 1-based, and the column is written as column +
                        // 2. The input and protected branches use the same formula, so the three
                        // kinds of element line up.
                        String className = "line" + ( line + 1 ) + " col" + ( column + 2);

                        int valueLength = value.length();

                        int length = getFieldLength( field , true );

                        if ( hl != null )
                        {
                            className += " " + hl ;
                        }

                        if ( outl != null )
                        {
                            className += " " + outl ;
                        }

                        if ( fc != null )
                        {
                            className += " " + fc ;
                        }

                        if ( eb != null )
                        {
                            className += " " + eb ;
                        }

                        if (justify != null )
                        {
                            className += " " + justify ;
                        }


                        if ( length > 0 )
                        {
                            className += " len" + length ;
                        }

                        // Makes column 1-based before checking whether the text runs past the
                        // right edge of the terminal.
                        column++ ;

                        // Splits text that would run past termColumns into several pre elements.
                        // With termColumns 80, column 1 and 100 characters, the first element
                        // takes 79 characters. The next line then starts at col1 with the
                        // remaining 21 characters, which fit, so the loop ends and the final pre
                        // element writes them.
                        if ((column <= termColumns) && ((column + valueLength) > termColumns))
                        {
                            int index ;
                            int diff = 0 ;
                            int start = 0;

                            do
                            {
                                diff = termColumns - column ;

                                pw.println( indent +
                                        "   <pre class=\"" +
                                        className +
                                        "\">" +
                                        convertToHTML( value.substring( start , ( start + diff ) ) ) +
                                        "</pre>" ) ;

                                column = 1 ;
                                line++ ;
                                valueLength -= diff ;

                                // Finds the first space after the "col" token and keeps everything
                                // from there on. The next line's element therefore keeps the
                                // highlight, color and length classes and only changes its
                                // position.
                                index = className.indexOf( "col" ) ;
                                index = className.indexOf( ' ' , index ) ;

                                if ( index >= 0 )
                                {
                                    className = "line" +
                                            ( line + 1 ) +
                                            " col" +
                                            "1" +
                                            className.substring( index ) ;
                                }
                                else
                                {
                                    className = "line" +
                                            ( line + 1 ) +
                                            " col" +
                                            "1" ;
                                }

                                start += diff ;
                            } while( column + valueLength > termColumns );

                            pw.println( indent +
                                    "   <pre class=\"" +
                                    className +
                                    "\">" +
                                    convertToHTML( value.substring( start ) ) +
                                    "</pre>" ) ;
                        }
                        else
                        {
                            pw.println( indent +
                                    "   <pre class=\"" +
                                    className +
                                    "\">" +
                                    convertToHTML(value) +
                                    "</pre>" ) ;
                        }
                    }
                }
                else if ( protect )             /*   Output only field   */
                {
                    if (!hidden) {
                        int length = getFieldLength( field , true );

                        String className ;

                        if ( occurs > 1 )
                        {
                            curLine += ( curColumn / mapColumns ) ;
                            curColumn = ( curColumn % mapColumns ) ;
                            curLine++ ;
                            curColumn++ ;

                            if ( curColumn == mapColumns )
                            {
                                curColumn = 1 ;
                                curLine++ ;
                            }

                            className = "line" + ( curLine ) + " col" + (curColumn + 1);
                            curLine-- ;
                            curColumn-- ;
                            curColumn += length;

                        }
                        else
                        {
                            className = "line" + ( line + 1 ) + " col" + ( column + 2);
                        }

                        if ( hl != null )
                        {
                            className += " " + hl ;
                        }

                        if ( outl != null )
                        {
                            className += " " + outl ;
                        }

                        if ( fc != null )
                        {
                            className += " " + fc ;
                        }

                        if ( eb != null )
                        {
                            className += " " + eb ;
                        }

                        if (justify != null )
                        {
                            className += " " + justify ;
                        }

                        if ( length > 0 )
                        {
                            className += " len" + length ;
                        }

                        // The value is already HTML-escaped by getSymbolValue. When replaceSymbols
                        // is false it is the literal "&NAME;" placeholder. The id lets page
                        // scripts find the element by field name.
                        String value = getSymbolValue( fieldName , replaceSymbols ) ;

                        if ( value == null )
                        {
                            value = "" ;
                        }

                        value = value.replace( (char) 0 , ' ' ) ;

                        pw.println( indent +
                                "   <pre id=\"" + fieldName + "\" class=\"" +
                                className +
                                "\">" +
                                value +
                                "</pre>" ) ;
                    }
                }
                else
                {
                    // An input field's type is password for a non-display field that is at least 2
                    // long. Otherwise it is text or hidden.
                    int length = getFieldLength( field , true ) ;

                    String type ;

                    if ( hidden )
                    {
                        type = "hidden" ;
                    }
                    else if ( nodisplay )
                    {
                        if ( length < 2 )
                            type = "text" ;
                        else
                            type = "password" ;
                    }
                    else
                    {
                        type = "text" ;
                    }

                    String className;

                    if ( occurs > 1 )
                    {
                        curLine += ( curColumn / mapColumns ) ;
                        curColumn = ( curColumn % mapColumns ) ;
                        curLine++ ;
                        curColumn++ ;

                        if ( curColumn == mapColumns )
                        {
                            curColumn = 1 ;
                            curLine++ ;
                        }

                        className = "line" +
                                ( curLine ) +
                                " col" +
                                ( curColumn + 1 ) ;
                        curLine-- ;
                        curColumn-- ;
                        curColumn += length ;
                    }
                    else if ( ( column <= termColumns ) && (column + length) > termColumns )
                    {
                        column = 1 ;
                        line++ ;

                        className = "line" +
                                ( line + 1 ) +
                                " col" +
                                ( column ) ;
                    }
                    else
                    {
                        className = "line" +
                                ( line + 1 ) +
                                " col" +
                                ( column + 2 ) ;
                    }

                    if ( hl != null )
                    {
                        className += " " + hl ;
                    }

                    if ( outl != null )
                    {
                        className += " " + outl ;
                    }

                    if ( fc != null )
                    {
                        className += " " + fc ;
                    }

                    if ( eb != null )
                    {
                        className += " " + eb ;
                    }

                    if (justify != null )
                    {
                        className += " " + justify ;
                    }


                    String value = getSymbolValue( fieldName , replaceSymbols ) ;

                    if ( value == null )
                    {
                        value = "" ;
                    }
                    else
                    {
                        value = value.replace( (char) 0 , ' ' ) ;
                    }

                    // The event string is comma-separated: part 0 is a JavaScript function name,
                    // part 1 is checked for FORM in buildDisplayObject, part 2 is the message
                    // shown in the dialog, and parts 3 onward are extra arguments. It must have at
                    // least three parts, or eventArgs[2] throws ArrayIndexOutOfBoundsException.
                    String event = field.getEvent();
                    String[] eventArgs = null;
                    int      eventArgsLength = 0;

                    if (event != null) {
                        String eventFunc;
                        String eventMsg;

                        eventArgs = event.split(",");
                        eventFunc = eventArgs[0];
                        eventMsg = eventArgs[2];
                        eventArgsLength = eventArgs.length;

                        // Writes a hidden dialog with id eventFunc_fieldName whose body shows the
                        // message. Newlines and carriage returns are replaced by spaces so the
                        // message stays on one line.
                        pw.println( indent + "   <!-- BEGIN MODAL DIALOG: " + fieldName + " -->" ) ;
                        pw.println( indent + "   <div class=\"modal fade\" id=\"" + eventFunc + "_" + fieldName +
                                "\" tabindex=\"-1\" role=\"dialog\" aria-labelledby=\"" + eventFunc +
                                "Label\" aria-hidden=\"true\" style \"display:none\">" ) ;
                        pw.println( indent + "     <div class=\"modal-dialog\">" ) ;
                        pw.println( indent + "       <div class=\"modal-content\">" ) ;
                        pw.println( indent + "         <div class=\"modal-header\">" ) ;
                        pw.println( indent + "           <button type=\"button\" class=\"close\" data-dismiss=\"modal\" aria-label=\"Close\"><span aria-hidden=\"true\">&times;</span></button> <h4 class=\"modal-title redfg\" id=\"" + eventFunc + "Modal\">DATA ENTRY ERROR</h4>" ) ;
                        pw.println( indent + "         </div>" ) ;
                        pw.println( indent + "         <div id=\"modal-body_" + fieldName +"\" class=\"modal-body blackfg\">" ) ;
                        pw.println( indent + "         " + eventMsg.replace("\n"," ").replace("\r"," ")) ;
                        pw.println( indent + "         </div>" ) ;
                        pw.println( indent + "         <div class=\"modal-footer\">" ) ;
                        pw.println( indent + "           <button type=\"button\" class=\"btn btn-primary\" data-dismiss=\"modal\">CLOSE</button>" ) ;
                        pw.println( indent + "         </div>" ) ;
                        pw.println( indent + "       </div>" ) ;
                        pw.println( indent + "     </div>" ) ;
                        pw.println( indent + "   </div>" ) ;
                        pw.println( indent + "   <!-- END MODAL DIALOG: " + fieldName + " -->" ) ;
                    }

                    // The input tag is opened here and stays open across the following println
                    // calls. The value line at the end closes it, so every attribute written in
                    // between belongs to this tag.
                    pw.println( indent +
                            "   <input id=\"" +
                            fieldName  +
                            "\" name=\"" +
                            fieldName +
                            "\"" ) ;

                    // Extra attribute text from the field is inserted verbatim into the tag.
                    String htmlinput = field.getHtmlInput() ;

                    if ( htmlinput != null ) {
                        pw.println( indent + "      " + htmlinput ) ;
                    }

                    pw.println( indent +
                            "      class=\"mapfield len" +
                            length +
                            " " +
                            className +
                            "\" type=\"" + type + "\"" ) ;

                    pw.println( indent +
                            "      size=\"" + length + "\" " + "maxlength=\"" + length +
                            "\"" ) ;
                    pw.println( indent +
                            "      onFocus=\"setCurrentField(this)\"") ;

                    // A field mask takes precedence over a numeric mask. Its comma parts are
                    // passed as quoted strings after the field name, so fmask "a,b" on field F
                    // gives getFmask('F','a','b').
                    String fmask = field.getFmask();
                    String nmask = field.getNmask();

                    if (fmask != null) {
                        String[] maskArgs=fmask.split(",") ;
                        int maskArgsLength = maskArgs.length ;
                        pw.println(indent +
                                "      style=\"text-align:right\"" );
                        pw.print(indent +
                                "      onFocusIn=\"getFmask('"+fieldName+"','"+
                                maskArgs[0]);
                        for (int a=1; a<maskArgsLength;a++) {
                            pw.print("','"+maskArgs[a]);
                        }
                        pw.println("')\"") ;
                    } else if (nmask != null) {
                        // Part 0 equal to "DEC" means decimal, and part 1 equal to "CUR" means
                        // currency, both ignoring case. Currency passes ',' and 'deny', and the
                        // other case passes '' and 'keep'. Part 2 is the default value, or '0.00'
                        // or '0' when absent or empty.
                        String[] maskArgs=nmask.split(",");
                        int maskArgsLength = maskArgs.length;
                        boolean decimal = false;
                        boolean currency = false;

                        if (maskArgs[0].toUpperCase().equals("DEC")) {
                            decimal = true;
                        }

                        if ((maskArgsLength>1)&&(maskArgs[1].toUpperCase().equals("CUR"))) {
                            currency = true;
                        }

                        pw.println(indent +
                                "      style=\"text-align:right\"");
                        pw.print(indent +
                                "      onFocusIn=\"getNmask('"+fieldName+"', ");

                        if (currency){
                            pw.print("',', 'deny', ");
                        } else {
                            pw.print("'', 'keep', ");
                        }

                        if ((maskArgsLength>=3)&&(!maskArgs[2].equals(""))) {
                            pw.print("'"+maskArgs[2] + "', '");
                        } else {
                            if (decimal) {
                                pw.print("'0.00', '");
                            } else {
                                pw.print("'0', '");
                            }
                        }

                        // A non-empty part 3 is used as the mask as given. Otherwise a mask is
                        // built below from runs of 9s sized to the field length.
                        if ((maskArgsLength>=4)&&(!maskArgs[3].equals(""))) {
                            pw.println(maskArgs[3]+"')\"");
                        } else {
                            // A decimal mask reserves 3 characters for ".99", and currency
                            // reserves length/4 - 1 more. For length 12 with currency, digits is
                            // 2+3 = 5, so 7 nines are written before ".99". A non-decimal currency
                            // mask of length 8 reserves 1, giving 7 nines.
                            if (decimal) {
                                int digits = 3;
                                if (currency) {
                                    digits = digits - 1 + (length / 4);
                                }
                                for (int a=0; a<(length - digits); a++) {
                                    pw.print("9");
                                }
                                pw.println(".99')\"");
                            } else{
                                int digits = 0;
                                if (currency) {
                                    digits = digits - 1 + (length / 4);
                                }
                                for (int a=0; a<(length - digits); a++) {
                                    pw.print("9");
                                }
                                pw.println("')\"");
                            }
                        }
                    }
                    pw.println(indent +
                            "      onFocusOut=\"checkCurrentField(this)\"") ;

                    // onBlur calls the event function with the field name and then parts 3 onward
                    // of the event string. Numeric parts are written bare and all others in single
                    // quotes.
                    if (event != null) {
                        pw.print(indent +
                                "      onBlur=\""+eventArgs[0]+"('"+fieldName+"'" ) ;
                        for (int a=3; a<eventArgsLength; a++) {
                            if (isNumeric(eventArgs[a])) {
                                pw.print("," + eventArgs[a]);
                            } else {
                                pw.print(",'" + eventArgs[a]+ "'");
                            }
                        }
                        pw.println(")\"" ) ;
                    }

                    // Writing the value closes the input tag opened above.
                    pw.println( indent +
                            "      value=\"" +
                            value +
                            "\">" ) ;
                }
            }
        }


        pw.println( "" + indent + "</div>") ;
    }

    /**
     * Accepts an optional sign, digits, an optional dot and at least one digit. "12", "-3.5" and
     * ".5" match, while "1." and "" do not, and a null argument throws NullPointerException.
     */
    public boolean
    isNumeric(
        String s )
    {
        return s.matches( "[-+]?\\d*\\.?\\d+" ) ;
    }

    /**
     * Writes the key panel: PF1 to PF24, PA1 to PA3, Clear, Reset and Enter.
     */
    private void
    buildFootingSection(
        PrintWriter pw ,
        String indent ,
        boolean replaceSymbols )
    {
        pw.println( indent + "<div id=\"buttonpanel\">" ) ;

        for ( int i = 1 ; i <= MAX_PF ; i++ )
        {
            pw.println( indent +
                    "   <input class=\"pkey f" + i + "\" type=\"submit\" name=\"DFH_PF" +
                    i +
                    "\" value=\"PF" +
                    i +
                    "\">" ) ;
        }

        for ( int i = 1 ; i <= MAX_PA ; i++ )
        {
            pw.println( indent +
                    "   <input class=\"pkey a" + i + "\" type=\"submit\" name=\"DFH_PA" +
                    i +
                    "\" value=\"PA" +
                    i +
                    "\">" ) ;
        }

        // Clear and Enter submit under DFH_CLEAR and DFH_ENTER. Reset has no name and type reset,
        // so it restores the form's fields without submitting.
        pw.println( indent +
                "   <input class=\"clearkey\" type=\"submit\" name=\"DFH_CLEAR\" " +
                "value=\"Clear\">" ) ;
        pw.println( indent + "   <input class=\"resetkey\" type=\"reset\" value=\"Reset\">" ) ;
        pw.println( indent + "   <input class=\"enterkey\" type=\"submit\" name=\"DFH_ENTER\" " +
                "value=\"Enter\">" ) ;

        pw.println( indent + "</div>" ) ;
    }

    /**
     * Fills displayObject either from the custom template or by writing a full page for the map.
     * replaceSymbols decides whether values are put in now or left as &name; placeholders.
     */
    private void
    buildDisplayObject(
        boolean replaceSymbols )
    {
        if ( customForm != null )
        {
            // Without replacement, the template is returned exactly as given, placeholders
            // included.
            if ( ! replaceSymbols )
                displayObject = customForm ;
            else
                displayObject = mergeSymbols( customForm ) ;

            return ;
        }

        // The cursor value is read once and written twice: into the onLoad focus call and into the
        // hidden DFH_CURSOR input that is posted back.
        String cursorValue = getSymbolValue( "DFH_CURSOR" , replaceSymbols ) ;

        StringWriter sw = new StringWriter() ;
        PrintWriter pw = new PrintWriter( sw ) ;

        pw.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\" \"http://www.w3.org/TR/REC-html40/strict.dtd\">") ;
        pw.println("<html>") ;
        pw.println("   <head>") ;

        pw.println("      <title>Elastic Transaction Platform</title>") ;
        pw.println("      <meta http-equiv=\"Content-Type\"") ;
        // The declared charset comes from getCharset, so the meta tag names the same charset that
        // getCharset resolves.
        pw.println("         content=\"text/html; charset=" + getCharset() + "\">");
        pw.println("      <meta http-equiv=\"PRAGMA\" content=\"NO-CACHE\">") ;
        pw.println("      <meta name=\"generator\" content=\"Elastic Transaction Platform\">") ;

        buildHeadingSection( pw , "      " , replaceSymbols ) ;

        pw.println("   </head>");

        pw.println("   <body onLoad=\"focusOnEditableField('" +
                cursorValue +
                "');\">") ;

        DisplayFieldObject[] fields = map.getFieldsSorted() ;

        int    i = 0 ;
        int    len = fields.length ;
        String[] eventArgs = null;
        int      eventArgsLength = 0;
        String eventFunc = null;
        String fieldName = null;

        // look for a field whose event applies to the whole form; i is set to -1 when found
        for ( ; i < len ; i++ )
        {
            DisplayFieldObject fieldEx = fields[i];
            if (fieldEx.getEvent() != null) {
                eventArgs = fieldEx.getEvent().split(",");
                // Part 1 of the event string must exist. The first field whose part 1 equals FORM,
                // ignoring case, decides the form's submit handler.
                if (eventArgs[1].toUpperCase().equals("FORM")) {
                    eventFunc = eventArgs[0];
                    eventArgsLength = eventArgs.length;
                    fieldName = fieldEx.getName();
                    i = -1;
                    break;
                }
            }
        }

        // With a FORM event, onsubmit returns the event function's result for that field plus
        // parts 3 onward, and the action URL is set explicitly. Without one, allowSubmit decides
        // submission and no action attribute is written.
        if (i==-1) {
            pw.print("      <form name=\"" + map.getName() + "\" method=\"POST\" ");
            pw.print("onsubmit=\"return " + eventFunc + "('" + fieldName + "'");

            for (int a1 = 3; a1 < eventArgsLength; a1++) {
                if (isNumeric(eventArgs[a1])) {
                    pw.print("," + eventArgs[a1]);
                } else {
                    pw.print(",'" + eventArgs[a1] + "'");
                }
            }

            pw.println(")\" action=\""+getSymbolValue( "DFH_ACTION_URL", replaceSymbols)+"\">");

        } else {
            pw.println("      <form name=\"" + map.getName() + "\" method=\"POST\" onsubmit=\"return allowSubmit()\">");
        }

        pw.println( "         <input type=\"hidden\" name=\"DFH_CURSOR\" value=\"" + cursorValue + "\">" ) ;

        // The screen image and the button panel are each written inside their own floatfix div
        // within the screen div.
        pw.println("         <div id=\"screen\">");
        pw.println("            <div id=\"floatfix\">");

        buildScreenImageSection( pw , "               " , replaceSymbols ) ;

        pw.println("            </div>");
        pw.println("            <div id=\"floatfix\">");

        buildFootingSection( pw , "               " , replaceSymbols ) ;

        pw.println("            </div>");
        pw.println("         </div>");
        pw.println("      </form>");

        // Included at the end of the body, so the form and its fields already exist when this
        // script runs.
        pw.println( "      <script type=\"text/javascript\" src=\"" + SCRIPTS_DIR + TABID_SCRIPT + "\"></script>" ) ;

        pw.println("   </body>") ;
        pw.println("</html>") ;

        // Caching here means later getDisplayObject calls return this text until setSymbolValues
        // clears it.
        displayObject = sw.toString() ;
    }

    /**
     * Uses the charset that BMSFile configures. If that call throws IllegalArgumentException, the
     * stack trace is printed and "UTF-8" is returned.
     */
    private String getCharset()
    {
        try
        {
            Charset charset = BMSFile.getBMSCharsetEnvVariable();
            return charset.name();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
            return StandardCharsets.UTF_8.name();
        }
    }

    /**
     * Merges the symbol values into the template.
     *
     * @param template
     * @return Resulting HTML page.
     */
    private String mergeSymbols( String template )
    {
        String key ;
        String value ;

        // replaceAll reads postAction as a replacement pattern, so any '$' or '\' characters in it
        // are interpreted rather than copied.
        if (postAction!= null)
        {
            template = template.replaceAll( "&DFH_ACTION_URL;", postAction );
        }

        /**
         * Attempt to patch symbols from master list
         */
        if (isHybridDisplay())
        {
            // Collects every &name; placeholder made only of letters and digits. Names containing
            // an underscore, such as DFH_CURSOR, are not collected.
            String symbolRegex = "&([A-Za-z0-9]+);";
            final Pattern pattern = Pattern.compile(symbolRegex);

            ArrayList<String> allSymbols = new ArrayList<String>();

            Matcher matcher = pattern.matcher(template);
            while (matcher.find()){
                allSymbols.add(matcher.group(1));
            }

            Class<?> klazz = null;
            Method method = null;
            Object result = null;
            try
            {
                // Calls a static no-argument method by reflection. Any failure is printed and
                // leaves result null, which leaves sessions null.
                klazz = Class.forName("com.welbenex.etp.transaction.websocket.HttpSessionCollector");
                method = klazz.getDeclaredMethod("getSessionsByTermid");
                result = method.invoke(null);
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (NoSuchMethodException | SecurityException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
            }

            Map<String, String> sessions = null;
            if (result instanceof Map)
            {
                // The session map's keys are used as terminal IDs.
                sessions = (Map<String, String>) result;
            }

            /**
             * From Sessions, get TermIds list.
             */
            List<String> listTermids = null;
            if (sessions != null)
            {
                listTermids = new ArrayList<String>(sessions.keySet());
            }

            Class<?> displayVarKlazz = null;
            Method displayVarMethod = null;
            Object displayMethodResult = null;

            try
            {
                // A second static lookup by reflection, expected to return a map from terminal ID
                // to that terminal's symbol values.
                displayVarKlazz = Class.forName("com.welbenex.etp.transaction.services.DisplayVariable");
                displayVarMethod = displayVarKlazz.getDeclaredMethod("getVarMap");
                displayMethodResult = displayVarMethod.invoke(null);
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (NoSuchMethodException | SecurityException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
            }

            Map<String, Map<String, String>> varMap = null;
            if (displayMethodResult instanceof Map)
            {
                varMap = (Map<String, Map<String, String>>) displayMethodResult;
            }

            /**
             * TODO Needs to be TermId from HTML Page (this may need change in methods)
             */
            String termId = listTermids != null && !listTermids.isEmpty() ? listTermids.get(0) : null;

            // Uses the variables of the first terminal ID listed. If either reflective lookup
            // failed, vars is null.
            Map<String, String> vars = varMap != null ? varMap.get(termId) : null;

            // symbolValues must be set before a custom form is merged. A missing symbol is filled
            // from vars when vars has a value, or set to "TBD" when vars is null. An existing
            // symbol is overwritten whenever vars has a value for it.
            for (String sym : allSymbols)
            {
                if (symbolValues.get(sym) == null)
                {
                    if (vars != null)
                    {
                        String val = vars.get(sym);
                        if (val != null)
                        {
                            symbolValues.put(sym, val);
                        }
                    }
                    else
                    {
                        // Unknown symbol: use a placeholder value
                        symbolValues.put(sym,"TBD");
                    }
                }
                else
                {
                    if (vars != null)
                    {
                        String val = vars.get(sym);
                        if (val != null)
                        {
                            symbolValues.put(sym, val);
                        }
                    }
                }

            }
        }

        /**
         * Patch using global list created from mapping displays.
         */
        Iterator< String > it = symbolValues.keySet().iterator() ;

        // Each key is replaced by plain text matching, not a regex, with its HTML-escaped value,
        // and a null value counts as "". Placeholders that have no key are left in the page
        // unchanged.
        while ( it.hasNext() )
        {
            key = it.next() ;
            value = symbolValues.get(key) ;

            if ( value == null )
                value = "" ;

            template = template.replace("&" + key + ";", convertToHTML( value ) ) ;
        }

        // The template is split on System.lineSeparator() and every line is written back followed
        // by it. The inject items go after the 30th line, so a template with fewer than 30 lines
        // gets none.
        if (injectItems != null && !injectItems.isEmpty())
        {
            List<String> htmlLines = Arrays.asList(template.split(System.lineSeparator()));
            int pos = 0;

            final StringBuilder sb = new StringBuilder(template.length() + 1000);

            for (String l : htmlLines)
            {
                sb.append(l).append(System.lineSeparator());
                if (pos == 29)
                {
                    // insert the injected items after the 30th line
                    for (String inject : injectItems)
                    {
                        sb.append(inject).append(System.lineSeparator());
                    }
                }
                pos++;

            }
            template = sb.toString();
        }

        return template ;
    }

    /**
     * The cache ignores replaceSymbols, so the first call after construction or after
     * setSymbolValues decides whether the values are merged in. The returned object is the page as
     * a String.
     */
    @Override
    public Object
    getDisplayObject(
        boolean replaceSymbols )
    {
        if ( displayObject != null )
            return displayObject ;

        buildDisplayObject( replaceSymbols ) ;

        return displayObject ;
    }


    /**
     * Always writes a script element, left empty when there are no items, so each item must be
     * valid script text.
     */
    private void buildInjectSection(PrintWriter pw, String indent)
    {
        pw.println(indent +  "<script type=\"text/javascript\">" ) ;

        if (injectItems != null)
        {
            for(String inject:injectItems)
            {
                pw.println(indent +inject);
            }
        }
        pw.println(indent +  "</script>" ) ;
    }

    /**
     * Sets to be injected js/css code
     * @param injectItems
     */
    public void setInjectItems(List<String> injectItems)
    {
        this.injectItems = injectItems;
    }

    /**
     * Loads deploy.properties and gets Hybrid Display Value and Returns True if it is in ON state, else False.
     * @return True if Hybrid Displays Are On
     */
    public boolean isHybridDisplay()
    {
        if (isHybridDisplay == null)
        {
            setHybridDisplay();
        }
        return isHybridDisplay.booleanValue();
    }

    /**
     * Reads HYBRID-DISPLAY from deploy.properties on the classpath. ON, TRUE or YES in any case,
     * or exactly "1", turns it on. A missing file, a missing key or a read error leaves it off.
     */
    public void setHybridDisplay()
    {
        InputStream is = getClass().getClassLoader().getResourceAsStream("deploy.properties");
        String hybridDisplay = null;
        if (is != null)
        {
            try
            {
                Properties deployProperties = new Properties();
                deployProperties.load(is);

                hybridDisplay = (String) deployProperties.get("HYBRID-DISPLAY");
            }
            catch (IOException ioex)
            {
                // unreadable properties: treated as not set
            }
        }

        if ("ON".equalsIgnoreCase(hybridDisplay) ||
                "TRUE".equalsIgnoreCase(hybridDisplay) ||
                        "YES".equalsIgnoreCase(hybridDisplay) ||
                        "1".equals(hybridDisplay))
        {
            isHybridDisplay = true;
        }
        else
        {
            isHybridDisplay = false;
        }
    }

}
