package com.welbenex.ecs.exec;

/**
 * A DISPLAY numeric item whose sign is kept as a separate character (SIGN SEPARATE).
 */
public class DisplayA extends Display {
    private static final long serialVersionUID = 1L;

    public DisplayA() {
        // Position 5 is a separate trailing sign.
        signPosition = 5;
    }

    public DisplayA(VarInit pic) {
        super(pic);
        // An unsigned item (position 0) stays unsigned.
        if (signPosition != 0)
            signPosition = 5;
    }

    public DisplayA(long value) {
        super(value);
        if (signPosition != 0)
            separateSign();
        move(value);
    }

    public DisplayA(String picture, String value) {
        super(picture, null);
        if (signPosition != 0)
            separateSign();
        if (value != null)
            move(value);
    }

    /** The sign takes a byte of its own after the digits. */
    private void separateSign() {
        signPosition = 5;
        // The extra sign byte needs new storage, which loses anything stored so far. Callers move
        // the value in after this.
        itemSize++;
        pointerMemory = new Memory(itemSize);
        calcStoreSize();
    }
}
