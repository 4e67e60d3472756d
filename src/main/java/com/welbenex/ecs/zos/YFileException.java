package com.welbenex.ecs.zos;

import java.io.IOException;

/** A failed data set access of {@link YFile}. */
public class YFileException extends IOException {
    private static final long serialVersionUID = 1L;

    public YFileException(String message) {
        super(message);
    }
}
