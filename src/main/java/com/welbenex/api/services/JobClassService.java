package com.welbenex.api.services;

import com.welbenex.api.dto.JobClassDTO;
import com.welbenex.persistence.dto.JobClassPersistenceDTO;

import java.util.List;

/**
 * Job classes: list them, define one, and find the stored class of a node.
 */
public interface JobClassService {

    List<JobClassDTO> getJobClasses();

    /**
     * The limits are boxed Integers, so callers can pass null for any of them.
     */
    void defineClass(String classname, String classtype, String nodeID, Integer maxcputime, Integer maxmemorysize,
            Integer maxnetworksize, Integer maxfilesize, Integer maxwalltime, String partitionName);

    JobClassPersistenceDTO getJobClass(String className, String nodeId);
}
