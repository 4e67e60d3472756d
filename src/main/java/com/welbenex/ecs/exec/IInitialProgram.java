package com.welbenex.ecs.exec;

/**
 * A program declared IS INITIAL: a fresh instance for every CALL, never pooled.
 */
public interface IInitialProgram {
}
