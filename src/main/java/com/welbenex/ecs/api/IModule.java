package com.welbenex.ecs.api;

/**
 * A loadable module a program can look up by name.
 */
public interface IModule {
}
