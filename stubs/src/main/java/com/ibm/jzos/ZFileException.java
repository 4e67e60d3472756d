// Stand-in for com.ibm.jzos.ZFileException of IBM's JZOS toolkit (see ZFile).
package com.ibm.jzos;

import java.io.IOException;

/** A failed data set access of {@link ZFile}. */
public class ZFileException extends IOException {
    private static final long serialVersionUID = 1L;

    public ZFileException(String message) {
        super(message);
    }
}
