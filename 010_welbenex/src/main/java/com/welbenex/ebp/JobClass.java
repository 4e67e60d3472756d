/*
 * Models a named job class: its type, five resource limits (CPU time, memory, network, file size,
 * wall time), partition, creation time, scheduler ID, and checkpoint and restart commands looked
 * up from configuration by class name. Instances come from explicit values, a copy, an XMLDoc
 * walk, or a JobClassPersistenceDTO, and repr() writes the same tag names the XMLDoc constructor
 * reads. save() and nowRemoved() go to persistenceService when the database object store is
 * enabled and to the superclass otherwise, with persistenceID linking the object to its stored
 * row.
 */
package com.welbenex.ebp;

import com.welbenex.persistence.dto.JobClassPersistenceDTO;

import java.sql.SQLException;
import java.util.Date;
import java.util.Optional;

public class JobClass extends EBPPersistent implements Comparable<JobClass> {
    private String jobClass;
    private String jobType;
    private Integer jobMaxCPUTime;
    private Integer jobMaxMemorySize;
    private Integer jobMaxNetworkSize;
    private Integer jobMaxFileSize;
    private Integer jobMaxWallTime;
    private String partitionName;
    private Date jobCreateTimestamp;
    private String schedulerID;
    private String checkpointCommand;
    private String restartCommand;
    /**
     * Zero means no database row yet; save() inserts while it is zero and keeps the returned ID,
     * then updates on later calls.
     */
    private transient long persistenceID = 0;

    public JobClass(
            String classname,
            String type,
            Integer maxcputime,
            Integer maxmemorysize,
            Integer maxnetworksize,
            Integer maxfilesize,
            Integer maxwalltime,
            String partitionName
    ) {
        jobRemoved = false;
        jobClass = classname;
        // type must be non-null here, since new String(type) dereferences it.
        jobType = new String(type);
        jobMaxCPUTime = maxcputime;
        jobMaxMemorySize = maxmemorysize;
        jobMaxNetworkSize = maxnetworksize;
        jobMaxFileSize = maxfilesize;
        jobMaxWallTime = maxwalltime;
        jobCreateTimestamp = new Date();
        schedulerID = null;

        this.partitionName = partitionName;

        // Runs last so the configuration lookups use the class name just assigned.
        reconfig();
    }

    /**
     * The name, type, partition and five limits of copy must be non-null: the strings go through
     * new String and the limits are unboxed into new Integer, and either throws
     * NullPointerException on null. A missing creation time becomes the current time, and
     * persistenceID is carried over so saving the copy updates the same row.
     */
    public JobClass(JobClass copy) {
        jobClass = new String(copy.jobClass);
        jobType = new String(copy.jobType);
        jobMaxCPUTime = new Integer(copy.jobMaxCPUTime);
        jobMaxMemorySize = new Integer(copy.jobMaxMemorySize);
        jobMaxNetworkSize = new Integer(copy.jobMaxNetworkSize);
        jobMaxFileSize = new Integer(copy.jobMaxFileSize);
        jobMaxWallTime = new Integer(copy.jobMaxWallTime);
        if (copy.jobCreateTimestamp == null) {
            jobCreateTimestamp = new Date();
        } else {
            jobCreateTimestamp = new Date(copy.jobCreateTimestamp.getTime());
        }
        jobRemoved = copy.jobRemoved;
        schedulerID = copy.schedulerID;
        checkpointCommand = copy.checkpointCommand;
        restartCommand = copy.restartCommand;

        partitionName = new String(copy.partitionName);
        persistenceID = copy.persistenceID;
    }

    /**
     * Reads the properties "checkpointcommand." and "restartcommand." followed by the class name,
     * e.g. "checkpointcommand.BATCH" for class BATCH. A value that is null, empty or starts with a
     * space leaves that command null.
     */
    public void reconfig() {
        String tmp;
        tmp = EBPConfig.getPropertyString("checkpointcommand." + jobClass);
        if (tmp == null || tmp.isEmpty() || tmp.startsWith(" ")) {
            checkpointCommand = null;
        } else {
            checkpointCommand = tmp;
        }
        tmp = EBPConfig.getPropertyString("restartcommand." + jobClass);
        if (tmp == null || tmp.isEmpty() || tmp.startsWith(" ")) {
            restartCommand = null;
        } else {
            restartCommand = tmp;
        }
    }

    /**
     * Orders by class name alone, using String's case-sensitive ordering.
     */
    @Override
    public int compareTo(JobClass jc) {
        return jobClass.compareTo(jc.jobClass);
    }

    public String getClassName() {
        return jobClass;
    }

    public String getJobType() {
        return jobType;
    }

    public Integer getMaxCPUTime() {
        return jobMaxCPUTime;
    }

    public Integer getMaxMemorySize() {
        return jobMaxMemorySize;
    }

    public Integer getMaxNetworkSize() {
        return jobMaxNetworkSize;
    }

    public Integer getMaxFileSize() {
        return jobMaxFileSize;
    }

    public Integer getMaxWallTime() {
        return jobMaxWallTime;
    }

    public String getSchedulerID() {
        return schedulerID;
    }

    public String getCheckpointCommand() {
        return checkpointCommand;
    }

    public String getRestartCommand() {
        return restartCommand;
    }

    public String getPartitionName() { return partitionName; }

    public void setPartitionName(String value) { partitionName = value; }

    public void setJobType(String value) { jobType = value; }

    public void setMaxCPUTime(Integer value) { jobMaxCPUTime = value; }

    public void setMaxMemorySize(Integer value) { jobMaxMemorySize = value; }

    public void setMaxNetworkSize(Integer value) { jobMaxNetworkSize = value; }

    public void setMaxFileSize(Integer value) { jobMaxFileSize = value; }

    public void setMaxWallTime(Integer value) { jobMaxWallTime = value; }

    public void setSchedulerID(String sid) {schedulerID = sid;}

    /**
     * Produces tag pairs with no enclosing root element, and a null field is appended as the text
     * "null". The removed tag appears only once the class is removed, so active classes omit it.
     */
    public String repr() {
        StringBuilder output = new StringBuilder();

        output.append("<classname>");
        output.append(jobClass);
        output.append("</classname>");
        output.append("<type>");
        output.append(jobType);
        output.append("</type>");
        output.append("<maxcputime>");
        output.append(jobMaxCPUTime);
        output.append("</maxcputime>");
        output.append("<maxmemorysize>");
        output.append(jobMaxMemorySize);
        output.append("</maxmemorysize>");
        output.append("<maxnetworksize>");
        output.append(jobMaxNetworkSize);
        output.append("</maxnetworksize>");
        output.append("<maxfilesize>");
        output.append(jobMaxFileSize);
        output.append("</maxfilesize>");
        output.append("<maxwalltime>");
        output.append(jobMaxWallTime);
        output.append("</maxwalltime>");
        output.append("<partitionname>");
        output.append(partitionName);
        output.append("</partitionname>");
        output.append("<created>");
        output.append(EBP.getTimestamp(jobCreateTimestamp));
        output.append("</created>");
        if (isRemoved()) {
            output.append("<removed>true</removed>");
        }

        return output.toString();
    }

    /**
     * A null xmlDoc returns at once with every field unset, and a null tag also returns early,
     * skipping reconfig() so both commands stay null. Tags may come in any order, tags not listed
     * here are passed over without reading a value, and any field whose tag never appears stays
     * null.
     */
    public JobClass(XMLDoc xmlDoc) {
        if (xmlDoc == null) {
            return;
        }
        jobRemoved = false;
        schedulerID = null;
        while (xmlDoc.hasNext()) {
            String aTag = xmlDoc.nextTag();
            if (aTag == null) {
                return;
            }
            if (aTag.equals("classname")) {
                jobClass = xmlDoc.nextString();
            } else if (aTag.equals("type")) {
                jobType = xmlDoc.nextString();
            } else if (aTag.equals("maxcputime")) {
                jobMaxCPUTime = xmlDoc.nextInteger();
            } else if (aTag.equals("maxmemorysize")) {
                jobMaxMemorySize = xmlDoc.nextInteger();
            } else if (aTag.equals("maxnetworksize")) {
                jobMaxNetworkSize = xmlDoc.nextInteger();
            } else if (aTag.equals("maxfilesize")) {
                jobMaxFileSize = xmlDoc.nextInteger();
            } else if (aTag.equals("maxwalltime")) {
                jobMaxWallTime = xmlDoc.nextInteger();
            } else if (aTag.equals("partitionname")) {
                partitionName = xmlDoc.nextString();
            } else if (aTag.equals("created")) {
                jobCreateTimestamp = xmlDoc.nextTimestamp();
            } else if (aTag.equals("removed")) {
                jobRemoved = xmlDoc.nextBoolean();
            }
        }

        reconfig();
    }

    transient private boolean jobRemoved = false;

    public boolean isRemoved() {
        return (jobRemoved);
    }

    /**
     * Only the first call sets the flag and deletes; later calls do nothing.
     */
    public void nowRemoved() {
        if (!(isRemoved())) {
            jobRemoved = true;
            delete();
        }
    }

    /**
     * A null creation time is sent as the current time, and generatedID carries persistenceID, so
     * zero marks a class not yet stored.
     */
    public JobClassPersistenceDTO toDTO() {
        JobClassPersistenceDTO dto = new JobClassPersistenceDTO(
                jobClass,
                jobType,
                jobMaxCPUTime,
                jobMaxMemorySize,
                jobMaxNetworkSize,
                jobMaxFileSize,
                jobMaxWallTime,
                partitionName,
                Optional.ofNullable(jobCreateTimestamp)
                        .orElse(new Date()));
        dto.generatedID = this.persistenceID;
        return dto;
    }

    /**
     * reconfig() is not called here, so the checkpoint and restart commands stay null until it is;
     * schedulerID stays null and the removed flag stays false.
     */
    public JobClass(JobClassPersistenceDTO dto) {
        jobClass = dto.jobClass;
        jobType = dto.jobType;
        persistenceID = dto.generatedID;
        jobMaxCPUTime = dto.jobMaxCPUTime;
        jobMaxMemorySize = dto.jobMaxMemorySize;
        jobMaxNetworkSize = dto.jobMaxNetworkSize;
        jobMaxFileSize = dto.jobMaxFileSize;
        jobMaxWallTime = dto.jobMaxWallTime;
        partitionName = dto.partitionname;
        jobCreateTimestamp = dto.jobCreate;
    }

    /**
     * With the database store on, removes the row keyed by persistenceID and wraps any
     * SQLException in a RuntimeException.
     */
    private synchronized void delete() {
        if (EBPConfig.isDBObjectStoreEnabled()) {
            try {
                persistenceService.removeJobClass(persistenceID);
            } catch (SQLException e) {
                throw new RuntimeException("Delete JobClass - Error:" + e.getLocalizedMessage(), e);
            }
        } else {
            // without the database store, the removed flag is written out with the object
            super.save();
        }
    }

    /**
     * Synchronized on this object, so a second save waiting on the first sees the stored
     * persistenceID and updates instead of inserting again. In database mode it always returns
     * false; otherwise it returns the superclass result.
     */
    @Override
    synchronized public boolean save() {
        if (EBPConfig.isDBObjectStoreEnabled()) {
            if (persistenceID == 0) {
                try {
                    persistenceID = persistenceService.storeJobClass(this.toDTO());
                } catch (SQLException e) {
                    throw new RuntimeException("Save JobClass - Error:" + e.getLocalizedMessage(), e);
                }
            } else {
                try {
                    persistenceService.updateJobClass(this.toDTO());
                } catch (SQLException e) {
                    throw new RuntimeException("Save JobClass - Error:" + e.getLocalizedMessage(), e);
                }
            }
            return false;
        } else {
            return super.save();
        }
    }
}
