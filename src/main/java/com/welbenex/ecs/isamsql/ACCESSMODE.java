/*
 * Enumerates four access-mode constants, with UNKNOWN as the first value.
 */
package com.welbenex.ecs.isamsql;

enum ACCESSMODE {
    UNKNOWN,
    SEQUENTIAL,
    RANDOM,
    DYNAMIC
}
