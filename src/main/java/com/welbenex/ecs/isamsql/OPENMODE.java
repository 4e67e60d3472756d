/*
 * Enumerates a closed state and three open states: input, output and IO.
 */
package com.welbenex.ecs.isamsql;

enum OPENMODE {
    CLOSED,
    OPEN_INPUT,
    OPEN_OUTPUT,
    OPEN_IO
}
