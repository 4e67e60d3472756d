package com.welbenex.ecs.exec;

/**
 * A USAGE DISPLAY numeric item (zoned decimal, ASCII digits, sign overpunched on the last digit)
 * built from its PICTURE, for example new Display("S9(5)V99", "0"). Its storage is its own.
 */
public class Display extends DisplayP {
    private static final long serialVersionUID = 1L;

    public Display() {
    }

    public Display(VarInit pic) {
        super(pic);
    }

    public Display(long value) {
        super(value);
    }

    /** An item of the PICTURE (9, S, V, P and repeat counts) holding the value. */
    public Display(String picture, String value) {
        // Only a leading S makes the item signed, with the sign in the trailing digit (position
        // 3). Example: S9(5)V99 gives 7 bytes and 2 decimals.
        super(pictureSize(picture), (byte) pictureDigits(picture, true), (byte) 0,
                (byte) (picture.toUpperCase().startsWith("S") ? 3 : 0));
        picLength = pictureDigits(picture, false);
        setFormat(picture);
        if (value != null)
            move(value);
    }

    /** The digits of the picture: all of them, or those after V when decimals is true. */
    static int pictureDigits(String picture, boolean decimals) {
        String p = picture.toUpperCase();
        int count = 0;
        boolean afterV = false;
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            // A '.' counts like V, so the digits after it are decimals.
            if (c == 'V' || c == '.')
                afterV = true;
            else if (c == '9') {
                int n = 1;
                // A repeat count must follow the 9 directly. 9(4) counts 4, and the scan resumes
                // after the ')'.
                if (i + 1 < p.length() && p.charAt(i + 1) == '(') {
                    int close = p.indexOf(')', i);
                    n = Integer.parseInt(p.substring(i + 2, close));
                    i = close;
                }
                // Any character other than 9, V or '.' is skipped, so S adds no byte.
                if (afterV || !decimals)
                    count += n;
            }
        }
        return count;
    }

    /** Bytes of the picture: one per digit. */
    static int pictureSize(String picture) {
        return pictureDigits(picture, false);
    }

    public int getArgumentType() {
        return getType();
    }

    /** SET item TO value. */
    public void setToValue(int value) {
        move(value);
    }
}
