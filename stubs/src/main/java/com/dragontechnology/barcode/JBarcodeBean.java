// Stand-in for com.dragontechnology.barcode.JBarcodeBean of the JBarcodeBean library (not on Maven
// Central). It keeps the settings the runtime's BarcodeDragon gives it; it draws no bars.
package com.dragontechnology.barcode;

import java.awt.Color;

import javax.swing.JComponent;

public class JBarcodeBean extends JComponent {
    private static final long serialVersionUID = 1L;
    private Color barcodeBackground;
    private BarcodeStrategy codeType;
    private String code;
    private boolean checkDigit;
    private boolean showText;
    private int narrowestBarWidth;
    private double angleDegrees;
    private int barcodeHeight;

    public void setBarcodeBackground(Color c) {
        barcodeBackground = c;
    }

    public void setCodeType(BarcodeStrategy s) {
        codeType = s;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCheckDigit(boolean b) {
        checkDigit = b;
    }

    public void setShowText(boolean b) {
        showText = b;
    }

    public void setNarrowestBarWidth(int w) {
        narrowestBarWidth = w;
    }

    public void setAngleDegrees(double d) {
        angleDegrees = d;
    }

    public void setBarcodeHeight(int h) {
        barcodeHeight = h;
    }
}
