package com.welbenex.ecs.libcall;

/**
 * The connection an MQCONN made for a program: the connection handle (Hconn) that the later MQ
 * calls of the program pass.
 */
public class MQCONNStruct {
    /**
     * Set to -1 by MQCONN when no connection was made.
     */
    public int connectionHandle;
}
