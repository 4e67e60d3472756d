package com.welbenex.api.dto;

/**
 * One row of the eBPPlex configuration action table: an action for the node nodeId on the class
 * name or initiator id held in actionID.
 */
public class EBPPlexConfigActionDTO {

    public enum Action {
        CREATE_CLASS,
        CREATE_INITIATOR,
        DELETE_CLASS,
        DELETE_INITIATOR
    }

    public long id;
    public Action action;
    /**
     * Holds a class name for the *_CLASS actions and an initiator id, as text, for the *_INITIATOR
     * actions.
     */
    public String actionID;
    public String nodeId;

    /**
     * Leaves id 0 and every other field null.
     */
    public EBPPlexConfigActionDTO() {
    }

    public EBPPlexConfigActionDTO(long id, Action action, String actionID, String nodeId) {
        this.id = id;
        this.action = action;
        this.actionID = actionID;
        this.nodeId = nodeId;
    }
}
