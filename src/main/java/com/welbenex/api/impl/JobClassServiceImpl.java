/*
 * Lists, defines and looks up job classes. When EBPConfig.isEBPPlexEnabled() is true, the list
 * comes from persisted rows wrapped in JobClass, and any exception falls back to the local EBP
 * list; otherwise only the local list is used. transform maps a JobClass into JobClassDTO, and
 * getJobClass searches the persisted rows directly by class name and node.
 */
package com.welbenex.api.impl;

import com.welbenex.api.dto.JobClassDTO;
import com.welbenex.api.services.JobClassService;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobClass;
import com.welbenex.persistence.JobPersistenceDB;
import com.welbenex.persistence.dto.JobClassPersistenceDTO;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class JobClassServiceImpl implements JobClassService {
    @Override
    public List<JobClassDTO> getJobClasses() {
        if (!EBPConfig.isEBPPlexEnabled()) {
            return EBP.getAllJobClasses().stream().map(this::transform).collect(Collectors.toList());
        }
        JobPersistenceDB persistence = JobPersistenceDB.getInstance();
        try {
            // A failure in loading or in mapping, since both run inside the try, triggers the
            // fallback to the local list.
            return persistence.getAllClasses().stream().map(v -> new JobClass(v)).map(this::transform).collect(Collectors.toList());
        }catch (Exception ex) {
            return EBP.getAllJobClasses().stream().map(this::transform).collect(Collectors.toList());
        }
    }

    private JobClassDTO transform(JobClass ebpJobClass) {
        JobClassDTO dto = new JobClassDTO();
        dto.setName(ebpJobClass.getClassName());
        // A null partition name becomes an empty string, while null limits leave those DTO fields
        // at their defaults.
        dto.setDynamicpartitition(Objects.toString(ebpJobClass.getPartitionName(),""));
        if (ebpJobClass.getMaxCPUTime() != null) {
            dto.setMaxcputime(ebpJobClass.getMaxCPUTime());
        }
        if (ebpJobClass.getMaxMemorySize() != null) {
            dto.setMaxmemory(ebpJobClass.getMaxMemorySize());
        }
        if (ebpJobClass.getMaxNetworkSize() != null) {
            dto.setMaxnetwork(ebpJobClass.getMaxNetworkSize());
        }
        // The job type is matched ignoring case against JCS, JCL and PENDING; null or any other
        // value leaves the type unset.
        if (ebpJobClass.getJobType() != null && ebpJobClass.getJobType().equalsIgnoreCase("JCS")) {
            dto.setType(JobClassDTO.TypeEnum.JCS);
        }else if (ebpJobClass.getJobType() != null && ebpJobClass.getJobType().equalsIgnoreCase("JCL")) {
            dto.setType(JobClassDTO.TypeEnum.JCL);
        }else if (ebpJobClass.getJobType() != null && ebpJobClass.getJobType().equalsIgnoreCase("PENDING")) {
            dto.setType(JobClassDTO.TypeEnum.PENDING);
        }
        // With plexing on, the node comes from the class itself; otherwise every class is reported
        // under EBPConfig.getNodeID().
        if (EBPConfig.isEBPPlexEnabled()) {
            dto.setNodeId(ebpJobClass.nodeID);
        }else {
            dto.setNodeId(EBPConfig.getNodeID());
        }
        return dto;
    }

    @Override
    public void defineClass(String classname, String classtype, String nodeID, Integer maxcputime, Integer maxmemorysize, Integer maxnetworksize, Integer maxfilesize, Integer maxwalltime, String partitionName) {
        EBP.defineJobClass(classname,classtype,nodeID,maxcputime,maxmemorysize,maxnetworksize,maxfilesize,maxwalltime,partitionName);
    }

    @Override
    public JobClassPersistenceDTO getJobClass(String className, String nodeId) {
        JobPersistenceDB persistence = JobPersistenceDB.getInstance();
        try {
            List<JobClassPersistenceDTO> foundClasses = persistence.getAllClasses();
            for (JobClassPersistenceDTO found : foundClasses) {
                if (found != null && found.jobClass.equalsIgnoreCase(className) && found.nodeID != null && found.nodeID.equalsIgnoreCase(nodeId)) {
                    return found;
                }
            }
            return null;
        } catch (Exception ex) {
            return null;
        }
    }
}
