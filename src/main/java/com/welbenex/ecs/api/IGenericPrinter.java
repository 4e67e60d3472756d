/*
 * Abstract contract of a printer driver. Positions, sizes, margins and line ends are doubles,
 * while angles, arc sizes, pen type, pitch, thickness and connector type are ints. Device, dialog
 * and info settings go through string names and string values.
 */
package com.welbenex.ecs.api;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;

/**
 * A printer driver that the print library call (P) drives through PrinterControl: opening and
 * closing the job, page position, fonts, pens, text, lines, shapes and images, margins and the print
 * dialog.
 */
public interface IGenericPrinter {
    /** Opens the printer (destination names it); with dialog, the user chooses it first. */
    boolean open(boolean dialog, boolean rawMode, String destination);
    /** Ends the print job: the last page goes out. */
    void close();
    void clearDialog();
    void clearFont();
    String command(String command);
    boolean displayDialog();
    /**
     * Two overloads place either an Image or an AWT Component in the same x, y, width and height
     * box.
     */
    void draw(Image image, double xpos, double ypos, double width, double height);
    void draw(Component component, double xpos, double ypos, double width, double height);
    void drawArc(double xpos, double ypos, double width, double height, boolean shade, int start, int end);
    void drawBox(double xpos, double ypos, double width, double height, boolean shade, boolean _3d, boolean raised);
    /**
     * Differs from the previous drawBox only in its last two arguments: arc width and height
     * instead of the 3D and raised flags.
     */
    void drawBox(double xpos, double ypos, double width, double height, boolean shade, int arcWidth, int arcHeight);
    void drawLine(double x1, double y1, double x2, double y2);
    /**
     * drawLineFrom and drawLineTo take one point each, where drawLine takes both ends.
     */
    void drawLineFrom(double x1, double y1);
    void drawLineTo(double x2, double y2);
    void drawOval(double xpos, double ypos, double width, double height, boolean shade);
    void eject();
    Component getComponent();
    String getDeviceCapability(String attrib);
    String getDialog(String attribute);
    Font getFont();
    FontMetrics getFontMetrics();
    double getPositionX();
    double getPositionY();
    String getPrinterInfo(String info);
    double getScaleX(String units);
    double getScaleY(String units);
    Dimension getTextExtent(String line);
    /**
     * The text position has its own getters and setters, each with a bottom flag, apart from the
     * plain position of getPositionX and setPositionX.
     */
    double getTextPositionX(boolean bottom);
    double getTextPositionY(boolean bottom);
    /**
     * Only underline and strike-out can be read back; the double-strike flag of setFont has no
     * getter.
     */
    boolean isFontStrikeOut();
    boolean isFontUnderline();
    void setBottomMargin(double bottomMargin);
    void setConnector(double xpos, double ypos, int type);
    void setConnectorThickness(int thickness);
    void setDeviceMode(String attrib, String value);
    void setDialog(String attribute, String value);
    void setEscapeSequences(boolean state);
    /**
     * One overload sets only the font; the other also sets the underline, strike-out and
     * double-strike flags.
     */
    void setFont(Font f, boolean underline, boolean strikeOut, boolean doubleStrike);
    void setFont(Font f);
    void setLeftMargin(double leftMargin);
    void setLineExtend(double lineExtend);
    /**
     * setPaintMode and setXORMode carry the names of the java.awt.Graphics drawing-mode pair.
     */
    void setPaintMode();
    void setPen(int penType, double penWidth, Color penColor);
    void setPitch(int pitch);
    void setPositionX(double xpos);
    void setPositionY(double ypos);
    void setShadeColor(Color shade);
    void setTabStop(double tabStop);
    void setTextColor(Color textColor);
    void setTextPositionX(double xpos, boolean bottom);
    void setTextPositionY(double ypos, boolean bottom);
    void setTopMargin(double topMargin);
    void setXORMode(Color c);
    void textOut(String line, double xpos, double ypos, boolean drawBox, boolean shade);
}
