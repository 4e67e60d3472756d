/*
 * Lists every job class known to EBP as DTOs, copying only each class name into the transfer
 * object through a private mapper.
 */
package com.welbenex.api.impl;

import com.welbenex.api.dto.JobClassDTO;
import com.welbenex.api.services.JobClassService;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.JobClass;

import java.util.List;
import java.util.stream.Collectors;

public class JobClassServiceImpl implements JobClassService {

    @Override
    public List<JobClassDTO> getJobClasses() {
        // Keeps the order of the list EBP returns; an empty list gives an empty result.
        return EBP.getAllJobClasses().stream()
                .map(jobclass -> transform(jobclass))
                .collect(Collectors.toList());
    }

    private JobClassDTO transform(JobClass ebpJobClass) {
        JobClassDTO dto = new JobClassDTO();
        dto.setName(ebpJobClass.getClassName());
        // TODO add other properties
        return dto;
    }
}
