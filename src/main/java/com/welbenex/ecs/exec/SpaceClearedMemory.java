package com.welbenex.ecs.exec;

/**
 * This class extends the Memory class to support memory initialization.
 */
public class SpaceClearedMemory extends Memory {

    /**
     * This constructor initializes a program or data structure to have the
     * specified number of available bytes, filled with spaces.
     *
     * @param availableMemory is the number of bytes in memory
     */
    public SpaceClearedMemory(int availableMemory) {
        super(availableMemory, new String[]{});
        // Filling runs after super(), because the memory array is allocated there.
        fillSpace();
    }

    /**
     * This constructor initializes a program or data structure to have the
     * specified number of available bytes, filled with spaces.
     *
     * @param availableMemory is the number of bytes in memory
     * @param table           identifies the program.
     */
    public SpaceClearedMemory(int availableMemory, String table) {
        super(availableMemory, table);
        fillSpace();
    }

    /**
     * This constructor initializes a program or data structure from the
     * supplied value and fills it with spaces.
     *
     * @param value is the value created in memory.
     */
    public SpaceClearedMemory(byte[] value) {
        super(value);
        // The fill runs after memory is built from value, so the bytes come out as spaces.
        fillSpace();
    }

    /**
     * This constructor initializes a program or data structure to have the
     * specified number of available bytes.
     *
     * @param availableMemory is the number of bytes in memory
     * @param default_byte    is a default value to fill the byte.
     */
    public SpaceClearedMemory(int availableMemory, int default_byte) {
        super(availableMemory, new String[]{});
        // Only the low 8 bits of default_byte are used. For example, 0x20 fills with 0x20, 0x140
        // fills with 0x40, and 256 fills with 0.
        fill((byte) (default_byte & 0x0ff));
    }

    /**
     * This constructor initializes a program or data structure to have the
     * specified number of available bytes.
     *
     * @param availableMemory is the number of bytes in memory
     * @param table           identifies the program.
     * @param default_byte    is a default value to fill the byte.
     */
    public SpaceClearedMemory(int availableMemory, String table, int default_byte) {
        super(availableMemory, table);
        fill((byte) (default_byte & 0x0ff));
    }

    /**
     * This constructor initializes a program or data structure from the
     * supplied value and fills it with the default byte.
     *
     * @param value        is the value created in memory.
     * @param default_byte is a default value to fill the byte.
     */
    public SpaceClearedMemory(byte[] value, int default_byte) {
        super(value);
        fill((byte) (default_byte & 0x0ff));
    }

    /**
     * For internal use only.
     *
     * @param availableMemory is the number of bytes in memory
     * @param decimalIsComma  indicates the configuration of COBOL DECIMAL-POINT is COMMA
     *                        to create field instances with local semantics.  When false, COBOL DECIMAL-POINT is PERIOD.
     */
    public SpaceClearedMemory(int availableMemory, boolean decimalIsComma) {
        super(availableMemory, decimalIsComma);
        fillSpace();
    }

    /**
     * For internal use only.
     *
     * @param availableMemory is the number of bytes in memory
     * @param programName     identifies the program.
     * @param decimalIsComma  indicates the configuration of COBOL DECIMAL-POINT is COMMA
     *                        to create field instances with local semantics.  When false, COBOL DECIMAL-POINT is PERIOD.
     */
    public SpaceClearedMemory(int availableMemory, String programName, boolean decimalIsComma) {
        super(availableMemory, programName, decimalIsComma);
        fillSpace();
    }

    /**
     * For internal use only.
     *
     * @param value          allocates a memory block an initialize it to alphanumeric
     *                       values of the byte array.
     * @param decimalIsComma indicates the configuration of COBOL DECIMAL-POINT is COMMA
     *                       to create field instances with local semantics.  When false, COBOL DECIMAL-POINT is PERIOD.
     */
    public SpaceClearedMemory(byte[] value, boolean decimalIsComma) {
        super(value, decimalIsComma);
        fillSpace();
    }

    /**
     * For internal use only.
     *
     * @param availableMemory is the number of bytes in memory
     * @param decimalIsComma  indicates the configuration of COBOL DECIMAL-POINT is COMMA
     *                        to create field instances with local semantics.  When false, COBOL DECIMAL-POINT is PERIOD.
     */
    public SpaceClearedMemory(int availableMemory, int default_byte, boolean decimalIsComma) {
        // default_byte comes before decimalIsComma, which keeps this constructor apart from the
        // (int, boolean) one.
        super(availableMemory, decimalIsComma);
        fill((byte) (default_byte & 0x0ff));
    }

    /**
     * For internal use only.
     *
     * @param availableMemory is the number of bytes in memory
     * @param programName     identifies the program.
     * @param decimalIsComma  indicates the configuration of COBOL DECIMAL-POINT is COMMA
     *                        to create field instances with local semantics.  When false, COBOL DECIMAL-POINT is PERIOD.
     */
    public SpaceClearedMemory(int availableMemory, String programName, int default_byte, boolean decimalIsComma) {
        super(availableMemory, programName, decimalIsComma);
        fill((byte) (default_byte & 0x0ff));
    }

    /**
     * For internal use only.
     *
     * @param value          allocates a memory block an initialize it to alphanumeric
     *                       values of the byte array.
     * @param decimalIsComma indicates the configuration of COBOL DECIMAL-POINT is COMMA
     *                       to create field instances with local semantics.  When false, COBOL DECIMAL-POINT is PERIOD.
     */
    public SpaceClearedMemory(byte[] value, int default_byte, boolean decimalIsComma) {
        super(value, decimalIsComma);
        fill((byte) (default_byte & 0x0ff));
    }

    /**
     * @param from The start point to begin filling.
     * @param size The number of byte indexes to fill.
     */
    @Override
    public void pad(int from, int size) {
        // Padding always writes SPACE_BYTE, whatever fill byte was given at construction. A size
        // of zero or less writes nothing. If from+size passes the end of memory, an
        // ArrayIndexOutOfBoundsException is thrown.
        while (size-- > 0) {
            memory[from++] = Variable.SPACE_BYTE;
        }
    }
}
