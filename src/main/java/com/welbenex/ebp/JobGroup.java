package com.welbenex.ebp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named group of jobs (a JES3 job net) with the state each member job reached, kept in the
 * object store.
 */
public class JobGroup extends EBPPersistent {

	private String groupName;
	private Integer groupId;
	/** Member job name to its last known state (a JobInput.Status name, or PENDING before it ran). */
	private final Map<String, String> jobStates = new LinkedHashMap<>();

	public JobGroup(String name, Integer id) {
		super();
		groupName = name;
		groupId = id;
	}

	/**
	 * Reads the form repr(true) writes. A null document leaves name, id and states unset, and a
	 * null tag ends reading early.
	 */
	public JobGroup(XMLDoc xmlDoc) {
		super();
		if (xmlDoc == null)
			return;
		while (xmlDoc.hasNext()) {
			String aTag = xmlDoc.nextTag();
			if (aTag == null)
				return;
			if (aTag.equals("name"))
				groupName = xmlDoc.nextString();
			else if (aTag.equals("id"))
				groupId = xmlDoc.nextInteger();
			else if (aTag.equals("member")) {
				XMLDoc member = xmlDoc.nextXMLDoc();
				String job = null;
				String state = null;
				while (member.hasNext()) {
					String t = member.nextTag();
					if ("job".equals(t))
						job = member.nextString();
					else if ("state".equals(t))
						state = member.nextString();
				}
				// A member without a job tag is dropped, and one without a state keeps a null
				// state. A repeated job name replaces the state but keeps its first position.
				if (job != null)
					jobStates.put(job, state);
			}
		}
	}

	public String getName() {
		return groupName;
	}

	public Integer getId() {
		return groupId;
	}

	/**
	 * The live map, not a copy: changes made through it alter the group and what repr writes.
	 */
	public Map<String, String> getJobStates() {
		return jobStates;
	}

	public void setJobState(String jobName, String state) {
		jobStates.put(jobName, state);
	}

	/** @param withMembers also the member jobs and their states */
	public String repr(boolean withMembers) {
		StringBuilder out = new StringBuilder();
		out.append("<name>").append(EBP.escape(groupName)).append("</name>");
		if (groupId != null)
			out.append("<id>").append(groupId).append("</id>");
		if (withMembers) {
			for (Map.Entry<String, String> e : jobStates.entrySet())
				out.append("<member><job>").append(EBP.escape(e.getKey())).append("</job><state>")
						.append(EBP.escape(e.getValue())).append("</state></member>");
		}
		return out.toString();
	}
}
