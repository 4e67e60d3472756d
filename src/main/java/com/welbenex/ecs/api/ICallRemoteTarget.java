package com.welbenex.ecs.api;

import java.io.Serializable;
import java.rmi.Remote;

/**
 * A program bound as an RMI service: one remote call with serializable parameters.
 */
public interface ICallRemoteTarget extends Remote {
    /**
     * Parameters and result must both be serializable to cross the RMI boundary.
     */
    Serializable call(Serializable[] params) throws Exception;
}
