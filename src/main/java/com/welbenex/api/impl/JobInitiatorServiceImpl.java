/*
 * Reports and controls job initiators. getAllInitiators reads persisted rows when plexing is
 * enabled and falls back to the local EBP list on failure. Start and stop either act on a local
 * initiator found by id or go through EBP with a class and node. A stop moves both the start and
 * stop times ten years ahead, and a start sets a window from one year ago to ten years ahead;
 * transformToDTO reads these times back when it chooses the status.
 */
package com.welbenex.api.impl;

import com.welbenex.api.dto.Initiator;
import com.welbenex.api.services.JobInitiatorService;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.persistence.JobPersistenceDB;
import com.welbenex.persistence.dto.JobInitiatorDTO;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class JobInitiatorServiceImpl implements JobInitiatorService {
    @Override
    public List<Initiator> getAllInitiators() {
        if (EBPConfig.isEBPPlexEnabled()) {
            JobPersistenceDB persistence = JobPersistenceDB.getInstance();
            try {
                // Any exception from reading or mapping persisted rows falls through to the local
                // list below.
                return persistence.getAllInitiators().stream().map(i -> new com.welbenex.ebp.Initiator(i)).map(this::transformToDTO).collect(Collectors.toList());
            } catch (Exception ex) {
                //ignore
            }
        }

        return EBP.getAllInitiators().stream().map(this::transformToDTO).collect(Collectors.toList());
    }

    private Initiator transformToDTO(com.welbenex.ebp.Initiator ebpInit) {
        Initiator dto = new Initiator();
        dto.setId(ebpInit.getInitiatorId());
        dto.setPropertyClass(ebpInit.getClassName());
        // Status starts as RUNNING, becomes PENDING for a pending initiator, then STOPPED if the
        // next condition holds. The later check wins, so a pending initiator meeting it is
        // reported STOPPED.
        dto.setStatus(Initiator.StatusEnum.RUNNING );
        if (ebpInit.isPending()) {
            dto.setStatus(Initiator.StatusEnum.PENDING);
        }
        dto.setStop(ebpInit.getInitStopAt());
        dto.setStart(ebpInit.getInitStartAt());
        // After a STOP from startAndStopInitiator, the state is wait and both times are ten years
        // ahead, so this holds. After a START, the start time is a year back, so it fails and the
        // status stays RUNNING or PENDING.
        if (ebpInit.getInitState() == com.welbenex.ebp.Initiator.State.WAIT
                && ebpInit.getInitStopAt().after(new Date())
                && ebpInit.getInitStartAt().after(new Date())) {
            dto.setStatus(Initiator.StatusEnum.STOPPED);
        }
        if (EBPConfig.isEBPPlexEnabled()) {
            dto.setNodeId(ebpInit.nodeID);
        }else {
            dto.setNodeId(EBPConfig.getNodeID());
        }
        return dto;
    }

    @Override
    public boolean startAndStopInitiator(int initiatorId, String action) {
        com.welbenex.ebp.Initiator ebpInit = EBP.getInitiatorById(initiatorId);
        if (ebpInit == null || action == null || action.isEmpty()) {
            return false;
        }

        if (action.equalsIgnoreCase("START")) {
            // The new window contains the current time; the initiator is then woken and the change
            // saved.
            ebpInit.setStartAndStopTimes(getOneYearEarly(), getDecadeAfterToday());
            ebpInit.pleaseWakeup();
            ebpInit.save();
            return true;
        }

        if (action.equalsIgnoreCase("STOP")) {
            // Stores the lowercase name of WAIT as the state and moves both times ten years ahead,
            // then saves without a wakeup.
            ebpInit.setState(com.welbenex.ebp.Initiator.State.WAIT.toString().toLowerCase());
            ebpInit.setStartAndStopTimes(getDecadeAfterToday(),getDecadeAfterToday());
            ebpInit.save();
            return true;
        }
        return false;
    }

    /**
     * Both helpers shift the current time by whole calendar years in the default time zone, giving
     * a fresh value on each call.
     */
    private Date getOneYearEarly() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, -1);
        return cal.getTime();
    }

    private Date getDecadeAfterToday() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, 10);
        return cal.getTime();
    }




    @Override
    public void startInitiator(String classNames, String nodeId, int numberOfInits, String startat, String stopat) {
        EBP.startInitiator(classNames,numberOfInits,nodeId,startat,stopat);
    }

    @Override
    public void stopInitiator(String classname, int initId, String nodeID) {
        EBP.stopInitiator(classname,initId,nodeID);
    }

    @Override
    public JobInitiatorDTO getPendingInitiator(String className, String nodeId) {
        JobPersistenceDB persistence = JobPersistenceDB.getInstance();
        try {
            List<JobInitiatorDTO> foundInitiators = persistence.getAllInitiators();
            for (JobInitiatorDTO found: foundInitiators) {
                if (found != null && found.initiatorClassName.equalsIgnoreCase(className) && found.nodeID != null && found.nodeID.equalsIgnoreCase(nodeId) && com.welbenex.ebp.Initiator.State.PENDING.toString().equalsIgnoreCase(found.state)) {
                    return found;
                }
            }
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

}
