/*
 * Holds one job class definition: name, type, resource limits, partition, creation time, owning
 * node, and optional checkpoint and restart commands read from properties by class name. Instances
 * are built from explicit values, from a copy, from tagged text in the format repr writes, or from
 * a persistence DTO. save and delete go either to the database through persistenceService, keyed
 * by persistenceID, or to the base class's save. Objects sort by class name.
 */
package com.welbenex.ebp;

import com.welbenex.persistence.dto.JobClassPersistenceDTO;

import java.sql.SQLException;
import java.util.Date;
import java.util.Optional;

public class JobClass extends EBPPersistent implements Comparable<JobClass>
{
	private String  jobClass;
	private String  jobType;
	private Integer jobMaxCPUTime;
	private Integer jobMaxMemorySize;
	private Integer jobMaxNetworkSize;
	private Integer jobMaxFileSize;
	private Integer jobMaxWallTime;
	private String partitionName;
	
	private Date jobCreateTimestamp;
	private String schedulerID;
	private String checkpointCommand;
	private String  restartCommand;
	
	/**
	 * May be null, in which case toDTO substitutes the current node's ID.
	 */
	public String nodeID;
	
	/**
	 * Zero means no database row exists yet: save inserts and records the generated ID, and any
	 * later save updates that row.
	 */
	private transient     long persistenceID = 0;
	
	/**
	 * Creates an object of type JobClass for the current node
	 */
	public JobClass(String classname,
			            String  type,
			            Integer maxcputime,
                        Integer maxmemorysize,
                        Integer maxnetworksize,
                        Integer maxfilesize,
                        Integer maxwalltime,
                        String partitionName)
	{
		super();
		jobRemoved = false;
		jobClass = classname;
		// A null type throws NullPointerException here, unlike the two-argument constructor, which
		// stores type as given.
		jobType = new String(type);
		jobMaxCPUTime = maxcputime;
		jobMaxMemorySize = maxmemorysize;
		jobMaxNetworkSize = maxnetworksize;
		jobMaxFileSize = maxfilesize;
		jobMaxWallTime = maxwalltime;
		jobCreateTimestamp = new Date();
		this.schedulerID = null;
		this.nodeID = EBPConfig.getNodeID();
		this.partitionName = partitionName;
		
		// reconfig looks up properties by class name, so jobClass must already be set.
		this.reconfig();
	}
	
	/**
	 * Creates an object of type JobClass for the given node
	 */
	public JobClass(String classname,
			            String  type,
			            Integer maxcputime,
                        Integer maxmemorysize,
                        Integer maxnetworksize,
                        Integer maxfilesize,
                        Integer maxwalltime,
                        String partitionName,
                        String nodeId)
	{
		super();
		jobRemoved = false;
		jobClass = classname;
		jobType = new String(type);
		jobMaxCPUTime = maxcputime;
		jobMaxMemorySize = maxmemorysize;
		jobMaxNetworkSize = maxnetworksize;
		jobMaxFileSize = maxfilesize;
		jobMaxWallTime = maxwalltime;
		jobCreateTimestamp = new Date();
		this.schedulerID = null;
		this.nodeID = nodeId;
		this.partitionName = partitionName;
		
		this.reconfig();
	}
	
	public JobClass(String classname, String type )
	{
		super();
		jobRemoved = false;
		jobClass = classname;
		jobType = type;
		// Limits default to zero and the partition to an empty string, so the copy constructor's
		// unboxing and string copy do not fail on nulls.
		jobMaxCPUTime = 0;
		jobMaxMemorySize = 0;
		jobMaxNetworkSize = 0;
		jobMaxFileSize = 0;
		jobMaxWallTime = 0;
		jobCreateTimestamp = new Date();
		this.schedulerID = null;
		this.nodeID = EBPConfig.getNodeID();
		this.partitionName = "";
		
		this.reconfig();
	}
	
	public JobClass(JobClass copy)
	{
		super();
		jobClass = new String(copy.jobClass);
		jobType = new String(copy.jobType);
		// Each limit is unboxed, so copying an object with any null limit or null partition name
		// throws. For example, a class parsed from text with no maxcputime tag cannot be copied.
		jobMaxCPUTime = new Integer(copy.jobMaxCPUTime.intValue());
		jobMaxMemorySize = new Integer(copy.jobMaxMemorySize.intValue());
		jobMaxNetworkSize = new Integer(copy.jobMaxNetworkSize.intValue());
		jobMaxFileSize = new Integer(copy.jobMaxFileSize.intValue());
		jobMaxWallTime = new Integer(copy.jobMaxWallTime.intValue());
		if( copy.jobCreateTimestamp == null )
		{
			jobCreateTimestamp = new Date();
		}
		else
		{
			jobCreateTimestamp = new Date (copy.jobCreateTimestamp.getTime());
		}
		
		jobRemoved = copy.jobRemoved;
		this.schedulerID = copy.schedulerID;
		this.checkpointCommand = copy.checkpointCommand;
		this.restartCommand = copy.restartCommand;
		
		this.nodeID = copy.nodeID;
		this.partitionName = new String(copy.partitionName);
		
		// The copy keeps persistenceID, so saving the copy updates the same database row instead
		// of inserting a new one.
		this.persistenceID = copy.persistenceID;
	}
	
	public void reconfig()
	{
		// Pick up the job class configuration data from the properties, if we have any
		String tmp = EBPConfig.getPropertyString("checkpointcommand."+jobClass);
		// A missing, empty or space-led value means no command. For example, a checkpointcommand
		// entry of " run.sh" for this class yields null.
		if (tmp == null || tmp.isEmpty() || tmp.startsWith(" "))
			checkpointCommand = null;
		else
			checkpointCommand = tmp;

		tmp = EBPConfig.getPropertyString("restartcommand."+jobClass);
		if (tmp == null || tmp.isEmpty() || tmp.startsWith(" "))
			restartCommand = null;
		else
			restartCommand = tmp;
	}
	
	// Implement the Comparable interface: Ordering is determined by the job class
    public int compareTo(JobClass jc)
    {
    	// Case-sensitive lexical order of class names; a null name on either side throws.
    	return jobClass.compareTo(jc.jobClass);
    }
	
	public String getClassName()
	{
		return( jobClass );
	}
	
	public String getJobType()
	{
		return( jobType );
	}
	
	
	public Integer getMaxCPUTime()
	{
		return( jobMaxCPUTime );
	}
	
	public Integer getMaxMemorySize()
	{
		return( jobMaxMemorySize );
	}
	
	public Integer getMaxNetworkSize()
	{
		return( jobMaxNetworkSize );
	}
	
	public Integer getMaxFileSize()
	{
		return( jobMaxFileSize );
	}
	
	public Integer getMaxWallTime()
	{
		return( jobMaxWallTime );
	}
	
	public String getSchedulerID()
	{
		return( schedulerID );		
	}
	
	public String getCheckpointCommand()
	{
		return( checkpointCommand );
	}

	public String getRestartCommand()
	{
		return( restartCommand );
	}
	
	public String getPartitionName()
	{
		return partitionName;
	}
	
	public void setPartitionName(String value)
	{
		partitionName = value;
	}
	
	public void setJobClass(String value)
	{
		jobClass = value;
	}
	
	public void setJobType(String value)
	{
		jobType = value;
	}
	
	public void setMaxCPUTime(Integer value)
	{
		jobMaxCPUTime = value;
	}
	
	public void setMaxMemorySize(Integer value)
	{
		jobMaxMemorySize = value;
	}
	
	public void setMaxNetworkSize(Integer value)
	{
		jobMaxNetworkSize = value;		
	}
	
	public void setMaxFileSize(Integer value)
	{
		jobMaxFileSize = value;		
	}
	
	public void setMaxWallTime(Integer value)
	{
		jobMaxWallTime = value;		
	}
	
	public void setSchedulerID(String sid)
	{
		this.schedulerID = sid;
	}
	
	public String repr()
	{
		StringBuilder output = new StringBuilder();
		
		output.append("<classname>");
		output.append(jobClass);
		output.append("</classname>");
		
		output.append("<type>");
		output.append(jobType);
		output.append("</type>");
		
		output.append("<maxcputime>");
		// A null limit is written as the text null.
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
		
		// The removed tag is written only when true, and the parser defaults it to false.
		if (isRemoved())
			output.append("<removed>true</removed>");
		
		return output.toString();
	}
	
	public JobClass(XMLDoc xmlDoc)
	{
		super();
		
		// A null document leaves every field at its default, with commands unset and reconfig
		// skipped.
		if (xmlDoc == null)
			return;
		
		jobRemoved = false;
		this.schedulerID = null;
		
		
		// Later occurrences of a tag overwrite earlier ones. A tag matching none of the names
		// below gets no next-value call here, and fields whose tags are absent stay null.
		while (xmlDoc.hasNext())
		{
			String aTag = xmlDoc.nextTag();
			// Ending early this way also skips reconfig, so both commands stay null.
			if (aTag == null)
				return;
			
			if (aTag.equals("classname"))
				jobClass = xmlDoc.nextString();
			else if (aTag.equals("type"))
				jobType = xmlDoc.nextString();
			else if (aTag.equals("maxcputime"))
				jobMaxCPUTime = xmlDoc.nextInteger();
			else if (aTag.equals("maxmemorysize"))
				jobMaxMemorySize = xmlDoc.nextInteger();
			else if (aTag.equals("maxnetworksize"))
				jobMaxNetworkSize = xmlDoc.nextInteger();
			else if (aTag.equals("maxfilesize"))
				jobMaxFileSize = xmlDoc.nextInteger();
			else if (aTag.equals("maxwalltime"))
				jobMaxWallTime = xmlDoc.nextInteger();
			else if (aTag.equals("partitionname"))
				partitionName = xmlDoc.nextString();
			else if (aTag.equals("created"))
				jobCreateTimestamp = xmlDoc.nextTimestamp();
			else if (aTag.equals("removed"))
				jobRemoved = xmlDoc.nextBoolean();
		}
		
		this.reconfig();
	}
	
	
	/**
	 * The DTO constructor never assigns this, so it relies on this initializer to start as false.
	 */
	private transient boolean jobRemoved = false;

	public boolean isRemoved()
	{
		return jobRemoved;
	}

	public void nowRemoved()
	{
		// Repeated calls are no-ops, so the row is deleted at most once per object.
		if (!isRemoved())
		{
			jobRemoved = true;
			delete();
		}
	}
	
	
	
	public JobClassPersistenceDTO toDTO()
	{
		JobClassPersistenceDTO dto =  new JobClassPersistenceDTO(
                jobClass,
                jobType,
                jobMaxCPUTime,
                jobMaxMemorySize,
                jobMaxNetworkSize,
                jobMaxFileSize,
                jobMaxWallTime,
                partitionName,
                Optional.ofNullable(jobCreateTimestamp).orElse(new Date()));
		// Falls back to the current node when none was set.
		dto.nodeID = (nodeID == null) ? EBPConfig.getNodeID() : nodeID;
		return dto;
	}
	
	public JobClass(JobClassPersistenceDTO dto)
	{
		// This constructor skips reconfig, so checkpoint and restart commands stay null until
		// reconfig is called. It keeps the generated ID, so a save updates rather than inserts.
		this.jobClass = dto.jobClass;
		this.jobType = dto.jobType;
		this.persistenceID = dto.generatedID; //Generated

		this.jobMaxCPUTime = dto.jobMaxCPUTime;
		this.jobMaxMemorySize = dto.jobMaxMemorySize;
		this.jobMaxNetworkSize = dto.jobMaxNetworkSize;
		this.jobMaxFileSize = dto.jobMaxFileSize;
		this.jobMaxWallTime = dto.jobMaxWallTime;

		this.partitionName = dto.partitionname;

		this.jobCreateTimestamp = dto.jobCreate;
		
		this.nodeID = dto.nodeID;
	}
	
	
	
	private synchronized void delete()
	{
		// With the database store, deletes the row by persistenceID, which is zero if this object
		// was never saved. Otherwise it uses the base save, the same path save takes without the
		// database store.
		if (EBPConfig.isDBObjectStoreEnabled())
		{
			try
			{
				persistenceService.removeJobClass(persistenceID);
			}
			catch (SQLException e)
			{
				throw new RuntimeException("Delete JobClass - Error:"+e.getLocalizedMessage(),e);
			}
		}
		else
			super.save();
    }
	
	
	@Override
	public synchronized boolean save()
	{
		if (EBPConfig.isDBObjectStoreEnabled())
		{
			if (persistenceID == 0)
			{
				try
				{
					persistenceID = persistenceService.storeJobClass(this.toDTO());
				}
				catch (SQLException e)
				{
					throw new RuntimeException("Save JobClass - Error:"+e.getLocalizedMessage(),e);
				}
			} else
			{
				try
				{
					JobClassPersistenceDTO dto = this.toDTO();
					// toDTO does not carry the row ID, so it is set here for the update to find
					// its row.
					dto.generatedID = persistenceID;
					persistenceService.updateJobClass(dto);
				}
				catch (SQLException e)
				{
					throw new RuntimeException("Save JobClass - Error:"+e.getLocalizedMessage(),e);
				}
			}
			
			// The database path returns false whether it inserted or updated.
			return false;
		}
		
		return super.save();
    }
}
