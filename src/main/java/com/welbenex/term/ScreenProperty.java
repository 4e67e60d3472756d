/*
 * Shared constants and a writable color table for the terminal handlers. Attribute and additional
 * flags are single bits packed into ints, and colors are indices 0–15 into the color array. -1
 * serves as the default or "not found" value. getColorFromString turns a name or number into an
 * index, getColorObject turns an index into a Color, and getClosestColorIndex maps any Color back
 * to the nearest index. All three read the same static array that setColor can overwrite, so a
 * replaced entry changes every later lookup in the process.
 */
package com.welbenex.term;

import java.awt.Color;

public class ScreenProperty {
 
   public static final char DEFAULT_PROMPT_CHAR='_';

// SSSS  TTTTTT  RRRRR    IIII  NN    N  GGGGGG
// S        TT   R    RR   II   N N   N  G     
// S        TT   R    RR   II   N  N  N  G     
// SSSS     TT   RRRRR     II   N   N N  G   GG
//     S    TT   R    RR   II   N    NN  G    G
//     S    TT   R     RR  II   N     N  G    G
// SSSSSS   TT   R      RR IIII N      N  GGGGGG
//
   public  final static int BLANK_SCREEN       =0x00000001;
   /**
    * Together with BLANK_SCREEN above, each attribute is one distinct bit of a single int, so
    * attributes are combined with | and tested with &. For example, HIGHLIGHT|UNDERLINE is 0x2400,
    * and (0x2400 & UNDERLINE) is non-zero.
    */
   public  final static int BLANK_LINE         =0x00000002;
   public  final static int AUTO               =0x00000004;
   public  final static int SECURE             =0x00000008;
   public  final static int REQUIRED           =0x00000010;
   public  final static int FULL               =0x00000020;
   public  final static int BELL               =0x00000040;
   public  final static int BLINK              =0x00000080;
   public  final static int ERASE_EOL          =0x00000100;
   public  final static int ERASE_EOS          =0x00000200;
   public  final static int HIGHLIGHT          =0x00000400;
   public  final static int LOWLIGHT           =0x00000800;
   public  final static int REVERSE_VIDEO      =0x00001000;
   public  final static int UNDERLINE          =0x00002000;
   public  final static int LINEREL            =0x00004000;
   public  final static int COLREL             =0x00008000;
   public  final static int RESERVED           =0x00010000;
   public  final static int USING              =0x00020000;
   public  final static int FROM               =0x00040000;
   public  final static int FROM_LIT           =0x00080000;
   public  final static int FROM_TO            =0x00100000;
   public  final static int SIZE               =0x00200000;
   public  final static int BGCOLORSETMASK     =0x00400000;
   public  final static int FGCOLORSETMASK     =0x00800000;
   /**
    * DEFAULT_STRING uses the same bit as BGCOLORSETMASK, and DEFAULT_ID the same bit as
    * FGCOLORSETMASK, so a mask test cannot tell either pair apart; which meaning applies depends
    * on the code that reads the word.
    */
   public  final static int DEFAULT_STRING     =0x00400000;
   public  final static int DEFAULT_ID         =0x00800000;
   public  final static int OVERLINE           =0x01000000;
   public  final static int SPACE_FILL         =0x02000000;
   public  final static int ZERO_FILL          =0x04000000;
   public  final static int POSITION           =0x08000000;
   public  final static int GRID               =0x10000000;
   /**
    * GRIDLINE is the same bit as GRID, so either name sets and tests one flag.
    */
   public  final static int GRIDLINE           =0x10000000;
   public  final static int INPUT_CAPABLE      =0x20000000;
   public  final static int LEFTLINE           =0x40000000;

   /**
    * The sum of distinct single bits equals their bitwise OR, giving 0x51003C80; the + at the
    * start of each line is unary, so each line adds one flag. Adding a flag that is already
    * present would carry into a different bit instead of leaving the value unchanged.
    */
   public  final static int GROUP_PASSDOWN = (+REVERSE_VIDEO  +
                                              +HIGHLIGHT      +
                                              +UNDERLINE      +
                                              +LOWLIGHT       +
                                              +BLINK          +
                                              +OVERLINE       +
                                              +GRIDLINE       +
                                              +LEFTLINE);

   /**
    * These flags belong in a separate int from the attributes above and reuse its low bits
    * (ADDITIONAL_UPDATE equals BLANK_SCREEN), so mixing them into the attribute word would make
    * each bit ambiguous.
    */
   public  final static int ADDITIONAL_UPDATE        =0x00000001;
   public  final static int ADDITIONAL_NO_TAB        =0x00000002;
   public  final static int ADDITIONAL_COLRELMINUS   =0x00000004;
   public  final static int ADDITIONAL_LINERELMINUS  =0x00000008;
   public  final static int ADDITIONAL_COLPIXELS     =0x00000010;
   public  final static int ADDITIONAL_LINEPIXELS    =0x00000020;
   public  final static int ADDITIONAL_NO_UPDATE     =0x00000040;

// CCCCCC   OOOOOO   LL      OOOOOO   RRRRR
// C       OO    OO  LL     OO    OO  R    RR
// C       OO    OO  LL     OO    OO  R    RR
// C       OO    OO  LL     OO    OO  RRRRR
// C       OO    OO  LL     OO    OO  R    RR
// C       OO    OO  LL     OO    OO  R     RR
// CCCCCC   OOOOOO   LLLLLL  OOOOOO   R      RR
//
   public  final static int BLACK          =0x00000000;
   /**
    * Indices 0–7 are the base colors, and adding 8 gives the bright variant: BLUE 1 + 8 =
    * BRIGHT_BLUE 9. Each value is also the position of its Color in the color array.
    */
   public  final static int BLUE           =0x00000001;
   public  final static int GREEN          =0x00000002;
   public  final static int CYAN           =0x00000003;
   public  final static int RED            =0x00000004;
   public  final static int MAGENTA        =0x00000005;
   public  final static int YELLOW         =0x00000006;
   /**
    * BROWN is an alias of YELLOW, so both names resolve to index 6 and share one table entry.
    */
   public  final static int BROWN          =0x00000006;
   public  final static int WHITE          =0x00000007;
   public  final static int BRIGHT_BLACK   =0x00000008;
   public  final static int BRIGHT_BLUE    =0x00000009;
   public  final static int BRIGHT_GREEN   =0x0000000A;
   public  final static int BRIGHT_CYAN    =0x0000000B;
   public  final static int BRIGHT_RED     =0x0000000C;
   public  final static int BRIGHT_MAGENTA =0x0000000D;
   public  final static int BRIGHT_YELLOW  =0x0000000E;
   /**
    * BRIGHT_BROWN is an alias of BRIGHT_YELLOW, so both resolve to index 14.
    */
   public  final static int BRIGHT_BROWN   =0x0000000E;
   public  final static int BRIGHT_WHITE   =0x0000000F;
   /**
    * -1 lies outside 0–15, so it cannot collide with a color index; getColorFromString also
    * returns -1 for unknown input, the same value as DEFCOL.
    */
   public  final static int DEFPOS         =-1;
   public  final static int DEFCOL         =-1;

   /**
    * Channel levels on the 0–255 scale, several of which match bytes in the table below: BLUE's
    * blue channel is BRIT, and BRIGHT_BLACK is WGRY in each channel. The table writes literal
    * values, so changing these constants does not change it.
    */
   public  final static int ZERO = 0x00;
   public  final static int HALF = 0x40;
   public  final static int NORM = 0x80;
   public  final static int BRIT = 0xD0;
   public  final static int LITE = 0xF0;
   public  final static int PURE = 0xFF;
   public  final static int WGRY = 0xC0;

   /**
    * Entry i is the Color shown for color index i, so the order must match the index constants.
    * The array is public, static and writable, and every caller in the JVM shares it.
    */
   public  static final Color  color[]=new Color[]{
                                new Color (0x000000), // BLACK
                                new Color (0x0000D0), // BLUE
                                new Color (0x00D000), // GREEN
                                new Color (0x00D0D0), // CYAN
                                new Color (0xD00000), // RED
                                new Color (0xD000D0), // MAGENTA
                                new Color (0xD0D000), // YELLOW
                                new Color (0xF0F0F0), // WHITE-GRAY
                                new Color (0xC0C0C0), // BRIGHT_BLACK
                                new Color (0x8080FF), // BRIGHT_BLUE
                                new Color (0x80FF80), // BRIGHT_GREEN
                                new Color (0x80FFFF), // BRIGHT_CYAN
                                new Color (0xFF8080), // BRIGHT_RED
                                new Color (0xFF80FF), // BRIGHT_MAGENTA
                                new Color (0xFFFF80), // BRIGHT_YELLOW
                                new Color (0xFFFFFF)  // BRIGHT_WHITE
};
             /**
              * Replaces one entry in place with no bounds check, so an index outside 0–15 throws
              * ArrayIndexOutOfBoundsException. From then on, getColorObject returns the new Color
              * and getClosestColorIndex measures against it.
              */
             public  static void setColor(int colorIndex,Color c){ color[colorIndex]=c; }

// GG     GG EEEEEE TTTTTT
// GG     GG EE        TT
// GG     GG EE        TT
// GG  GGGGG EEEE      TT
// GG     GG EE        TT
// GG     GG EE        TT
//  GGGGGGG  EEEEEE    TT
//
             public  static final int getColorFromString(String text){
                                      if (text==null) {
                                                      return -1;
                                      }
                                      // Names match regardless of case but are not trimmed, and
                                      // bright names use a hyphen: "bright-red" gives 12, while
                                      // "BRIGHT_RED" or " RED" fall through to the number parse
                                      // and end as -1.
                                      if (text.equalsIgnoreCase("BLACK"))         return BLACK;
               else                   if (text.equalsIgnoreCase("BLUE"))          return BLUE;
               else                   if (text.equalsIgnoreCase("GREEN"))         return GREEN;
               else                   if (text.equalsIgnoreCase("CYAN"))          return CYAN;
               else                   if (text.equalsIgnoreCase("RED"))           return RED;
               else                   if (text.equalsIgnoreCase("MAGENTA"))       return MAGENTA;
               else                   if (text.equalsIgnoreCase("YELLOW"))        return YELLOW;
               else                   if (text.equalsIgnoreCase("BROWN"))         return BROWN;
               else                   if (text.equalsIgnoreCase("WHITE"))         return WHITE;
               else                   if (text.equalsIgnoreCase("BRIGHT-BLACK"))  return BRIGHT_BLACK;
               else                   if (text.equalsIgnoreCase("BRIGHT-BLUE"))   return BRIGHT_BLUE;
               else                   if (text.equalsIgnoreCase("BRIGHT-GREEN"))  return BRIGHT_GREEN;
               else                   if (text.equalsIgnoreCase("BRIGHT-CYAN"))   return BRIGHT_CYAN;
               else                   if (text.equalsIgnoreCase("BRIGHT-RED"))    return BRIGHT_RED;
               else                   if (text.equalsIgnoreCase("BRIGHT-MAGENTA"))return BRIGHT_MAGENTA;
               else                   if (text.equalsIgnoreCase("BRIGHT-YELLOW")) return BRIGHT_YELLOW;
               else                   if (text.equalsIgnoreCase("BRIGHT-BROWN"))  return BRIGHT_BROWN;
               else                   if (text.equalsIgnoreCase("BRIGHT-WHITE"))  return BRIGHT_WHITE;
else do{
                                      // The do-while(true) runs at most once and serves only as a
                                      // block to break out of; each break lands on the final
                                      // return -1. Numeric text is trimmed, so " 12 " gives 12,
                                      // while "16", "-3" or "abc" (NumberFormatException caught)
                                      // give -1.
                                      try {
                                          int colorNumber=Integer.parseInt(text.trim());
                                          if (colorNumber        < 0      ) { break; }
                                          if (colorNumber        > 0x0F   ) { break; }
                                          return                    colorNumber;
                                      }
                                      catch (Exception e){ break; }
                                     }while(true);
                                      return -1;
             }
             /**
              * Picks the table entry with the smallest squared RGB distance to c, ignoring alpha.
              * The first entry seeds the minimum through closest_index==-1, and the strict < keeps
              * the lowest index on ties. Example: (200,0,0) against RED (208,0,0) gives 8² = 64,
              * and against BRIGHT_RED (255,128,128) gives 55²+128²+128² = 35793, so 4 is returned.
              * A null c throws NullPointerException.
              */
             public  static final int getClosestColorIndex(Color c) {
                                      int cred    =  c.getRed();
                                      int cgreen  =  c.getGreen();
                                      int cblue   =  c.getBlue();
                                      int closest_index = -1;
                                      double closest_dist=0;
                                      for(int i=0; i<color.length; i++) {
                                         int red, green, blue;
                                         Color myColor = (color[i]);
                                         red=myColor.getRed();
                                         blue=myColor.getBlue();
                                         green=myColor.getGreen();
                                         red   -= cred;
                                         green -= cgreen;
                                         blue  -= cblue;
                                         red*=red;
                                         green*=green;
                                         blue*=blue;
                                         // Each squared difference is at most 255² = 65025, so the
                                         // int products cannot overflow; the double sum is used
                                         // only for the comparison.
                                         double dist=(double)red+(double)green+(double)blue;
                                         if(closest_index==-1 || dist<closest_dist){
                                            closest_dist=dist;
                                            closest_index=i;
                                         }
                                      }
                                      return closest_index;
             }
             /**
              * Indices outside 0–15, including DEFCOL's -1, give null rather than throwing; a
              * valid index returns the live table entry.
              */
             public  static final Color getColorObject(int val) {
                                      if(val>=0 && val<=15) return color[val];
                                      return null;
             }
}
