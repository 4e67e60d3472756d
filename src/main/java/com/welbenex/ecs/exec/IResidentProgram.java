package com.welbenex.ecs.exec;

/**
 * A program that stays loaded: CANCEL does not release it.
 */
public interface IResidentProgram {
}
