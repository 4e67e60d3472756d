package com.welbenex.ebp;

import com.welbenex.persistence.JobPersistenceDB;
import com.welbenex.persistence.dto.EBPNodeDTO;

import java.util.List;

/** The state of the EBPPlex (several EBP nodes sharing one database) as the CONFIG service shows it. */
public class EBPPlex {

	/** "off", or this node's id with the nodes of the plex and their states. */
	public static String Status() {
		if (!EBPConfig.isEBPPlexEnabled())
			return "off";
		StringBuilder sb = new StringBuilder("node " + EBPConfig.getNodeID());
		try {
			List<EBPNodeDTO> nodes = JobPersistenceDB.getInstance().getNodes();
			for (EBPNodeDTO node : nodes)
				sb.append("; ").append(node.nodeId).append(' ').append(node.status);
		} catch (Exception e) {
			// A failed node lookup still returns this node's id, with the error message in place
			// of the node list.
			sb.append("; nodes unknown: ").append(e.getMessage());
		}
		return sb.toString();
	}
}
