/*
 * Holds one pending eBPPlex action. Which fields matter depends on action: jobId for the job
 * actions, nodeId for node actions, and newNodeId only with CHANGE_NODE_ID.
 */
package com.welbenex.api.dto;

/**
 * One row of the eBPPlex action table: a job action for jobId, or a node action for nodeId
 * (shutdown, or rename to newNodeId).
 */
public class EBPPlexActionDTO {

    public enum Action {
        HOLD_JOB,
        PURGE_JOB,
        RESTART_JOB,
        CANCEL_JOB,
        RESUBMIT_JOB,
        CHECKPOINT_JOB,
        SHUTDOWN_NODE,
        CHANGE_NODE_ID
    }

    public long id;
    public Action action;
    public Long jobId;
    public String nodeId;
    public String newNodeId;

    /**
     * Leaves every reference field null and id at zero, for code that sets the public fields
     * afterwards.
     */
    public EBPPlexActionDTO() {
    }

    public EBPPlexActionDTO(long id, Action action, Long jobId, String nodeId, String newNodeId) {
        this.id = id;
        this.action = action;
        this.jobId = jobId;
        this.nodeId = nodeId;
        this.newNodeId = newNodeId;
    }

    /**
     * Each of these tests compares action with one constant, so exactly one is true for a set
     * action and all are false when action is null.
     */
    public boolean isActionHoldJob() {
        return action == Action.HOLD_JOB;
    }

    public boolean isActionPurgeJob() {
        return action == Action.PURGE_JOB;
    }

    public boolean isActionRestartJob() {
        return action == Action.RESTART_JOB;
    }

    public boolean isActionCancelJob() {
        return action == Action.CANCEL_JOB;
    }

    public boolean isActionResubmitJob() {
        return action == Action.RESUBMIT_JOB;
    }

    public boolean isActionCheckpointJob() {
        return action == Action.CHECKPOINT_JOB;
    }

    public boolean isActionShutdownNode() {
        return action == Action.SHUTDOWN_NODE;
    }

    public boolean isActionChangeNodeId() {
        return action == Action.CHANGE_NODE_ID;
    }
}
