package com.welbenex.ebp;

import com.welbenex.api.dto.ResourceLockUIDTO;
import com.welbenex.persistence.JobPersistenceDB;
import com.welbenex.persistence.dto.ResourceLockDTO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Storage for information about a file used by a job or group of job */
public class Resource {
	/**
	 * List type used to check or lock several resources as one batch.
	 */
	public static class ResourceList extends ArrayList<Resource> {
		private static final long serialVersionUID = -559022386L;
	}

	public static class ResourceGroup extends ConcurrentHashMap<String, Resource> {
		private static final long serialVersionUID = -559035650L;
	}

	/**
	 * In-memory lock table keyed by DSN. There is one entry per DSN, so a second shared holder
	 * reuses the existing entry instead of adding one, and the entry keeps the first holder's job
	 * ID.
	 */
	public static ResourceGroup AllResources = new ResourceGroup();
	private String resourceDSN;
	private LockType resourceIntent;
	private int resourceUseCount;
	private Integer resourceJobID;
	private Term resourceTerm;

	/** Enum to hold how the resource is locked */
	public enum LockType {
		/** Resource is locked for exclusive access */ EXC,
		/** Resource is locked for shared access */ SHR
	}

	/** Enum to hold the lifetime of the lock */
	public enum Term {
		/** A Value for unintialized entries */ UNKNOWN,
		/** A lock that should exist until the job terminates */ LONG,
		/** A lock that should only exist until the next job step */ SHORT
	}

	private Resource() {
	}

	/**
	 * Constructor for non-locker factory method
	 *
	 * @param DSN
	 *            File path
	 * @param intent
	 *            Type of lock
	 * @param jobid
	 *            ID of the job locking the resource
	 * @param term
	 *            Lifetime of the lock
	 */
	public Resource(String DSN, LockType intent, Integer jobid, Term term) {
		resourceDSN = DSN;
		resourceIntent = intent;
		resourceJobID = jobid;
		resourceTerm = term;
	}

	/**
	 * Returns the DSN of the resource
	 *
	 * @return DSN
	 */
	public String getDSN() {
		return resourceDSN;
	}

	/**
	 * Returns the lockType for this resource
	 *
	 * @return lockType
	 */
	public LockType getIntent() {
		return resourceIntent;
	}

	/**
	 * Sets the lockType for this resource
	 *
	 * @param intent:
	 *            the lock type
	 */
	public void setIntent(LockType intent) {
		resourceIntent = intent;
	}

	/**
	 * Returns the term for this resource
	 *
	 * @return term
	 */
	public Term getTerm() {
		return resourceTerm;
	}

	/**
	 * Sets the term for this resource
	 *
	 * @param term:
	 *            the term type
	 */
	public void setTerm(Term term) {
		resourceTerm = term;
	}

	/**
	 * Gets the jobid for this resource
	 *
	 * @return jobid
	 */
	public Integer getJobID() {
		return resourceJobID;
	}

	/** Increments the use count, but returns false so things keep working. */
	private boolean used() {
		++resourceUseCount;
		return false;
	}

	/** Decrements the use count, but only tells you its time to remove if it drops to 0 or below. */
	@Deprecated
	private boolean unused() {
		// Example: a count of 1 drops to 0 and returns true, meaning the entry may be removed.
		return --resourceUseCount <= 0;
	}

	// This method is deprecated because in-memory locking is not plex-aware
	@Deprecated
	/** Given a ResourceList, checks that every resource can be locked, then records each of them */
	public static synchronized boolean canLockResource(ResourceList checkAll) {
		// Holds the map's monitor as well as the class monitor, so both passes see the same table.
		synchronized (AllResources) {
			// The first pass only checks. A refused list returns before anything is recorded, so
			// no partial entries are left behind.
			for (Resource checkMe : checkAll) {
				Resource r = AllResources.get(checkMe.resourceDSN);
				if (r != null) {
					if (!r.resourceJobID.equals(checkMe.resourceJobID)) {
						if (!(r.resourceIntent.equals(LockType.SHR) && checkMe.resourceIntent.equals(LockType.SHR)))
							return false;
					}
				}
			}

			// The second pass records each resource through the single-resource overload, so
			// entries created here get the SHORT term.
			for (Resource checkMe : checkAll)
				canLockResource(checkMe);

			return true;
		}
	}

	/**
	 * Checks if a resource can be locked
	 */
	public static synchronized boolean canLockResource(Resource checkMe) {

		// In plex mode the lock table lives in the shared database so every node sees the others'
		// locks. The in-memory map is not touched on this path.
		if (EBPConfig.isEBPPlexDataLockEnabled()) {

			JobPersistenceDB persistence = JobPersistenceDB.getInstance();

			// Get the current resource info
			ResourceLockDTO dto = persistence.getResourceByDDSN(checkMe.resourceDSN);

			// If the resource is not found, the DB will return null.
			// Add the resource and exit fast
			if (dto == null) {
				// Locks taken through this check are SHORT, which releaseResource(Resource)
				// removes at the next step.
				Resource newResource = new Resource(checkMe.resourceDSN, checkMe.resourceIntent, checkMe.resourceJobID,
						Resource.Term.SHORT);
				persistence.insertResourceLock(newResource.toDTO());
				return true;
			}

			// Let's start the logic on what we can do with this
			if (dto.resourceJobID == checkMe.resourceJobID)
				return true;

			Resource existingResource = fromDTO(dto);

			// Two shared intents can coexist. An exclusive intent on either side, held by another
			// job, refuses the lock.
			if (existingResource.resourceIntent.equals(LockType.SHR)
					&& checkMe.resourceIntent.equals(LockType.SHR))
				return true;

			return false;

		} else {

			Resource r = AllResources.get(checkMe.resourceDSN);
			if (r == null) {
				// The new entry is SHORT, the same as in plex mode.
				r = new Resource(checkMe.resourceDSN, checkMe.resourceIntent, checkMe.resourceJobID, Term.SHORT);
				AllResources.put(checkMe.resourceDSN, r);
				return true;
			}
			if (r.resourceJobID.equals(checkMe.resourceJobID))
				return true;
			if (r.resourceIntent.equals(LockType.SHR) && checkMe.resourceIntent.equals(LockType.SHR))
				return true;
			return false;
		}
	}

	/**
	 * Release a resource
	 *
	 * @param checkMe Resource to release
	 */
	public static synchronized void releaseResource(Resource checkMe) {

		if (EBPConfig.isEBPPlexDataLockEnabled()) {

			JobPersistenceDB persistence = JobPersistenceDB.getInstance();

			ResourceLockDTO dto = persistence.getResourceByDDSN(checkMe.resourceDSN);
			if (dto != null) {
				Resource existing = fromDTO(dto);
				if (Objects.equals(existing.resourceJobID, checkMe.resourceJobID) && existing.resourceTerm.equals(Term.SHORT))
					persistence.releaseResources(checkMe.resourceJobID, checkMe.resourceDSN);
			}

		} else {

			Resource r = AllResources.get(checkMe.resourceDSN);
			// Only removes an entry owned by the same job whose term is SHORT. LONG entries stay
			// until releaseAllResources or ReleaseAll.
			if (r != null && r.resourceJobID.equals(checkMe.resourceJobID) && r.resourceTerm.equals(Term.SHORT))
				AllResources.remove(checkMe.resourceDSN);
		}
	}

	/**
	 * Release all resources lock by an EBP job
	 *
	 * @param JobID
	 *            EBP's local jobid
	 * @return a string of released resources
	 */
	public static synchronized String releaseAllResources(int JobID) {

		if (EBPConfig.isEBPPlexDataLockEnabled()) {

			JobPersistenceDB persistence = JobPersistenceDB.getInstance();

			persistence.releaseResources(JobID);

			// The database path reports no released names, so callers get an empty string here.
			return "";

		} else {

			StringBuilder sb = new StringBuilder("");
			// ConcurrentHashMap iteration tolerates removals made during the loop.
			for (Resource r : AllResources.values()) {
				if (r.resourceJobID == JobID) {
					AllResources.remove(r.resourceDSN);
					// Each name is prefixed with "~", for example "~A.B~C.D".
					sb.append("~").append(r.resourceDSN);
				}
			}
			return sb.toString();
		}
	}


	/**
	 * Debugging output to list all locked resources
	 *
	 * @param JobID
	 *            EBP's job id
	 * @return formatted list of the resources
	 */
	public static synchronized String listAllResources(int JobID) {

		StringBuilder list = new StringBuilder("");

		if (EBPConfig.isEBPPlexDataLockEnabled()) {

			JobPersistenceDB persistence = JobPersistenceDB.getInstance();

			List<ResourceLockDTO> resources = persistence.getAllResourcesByJob(JobID);
			for (ResourceLockDTO dto : resources) {
				// A comma goes only between entries, for example "A:SHR,B:EXC".
				if (list.length() != 0)
					list.append(",");
				list.append(dto.resourceDSN).append(":")
					.append(dto.resourceIntent);
			}

		} else {

			for (Resource r : AllResources.values()) {
				if (r.resourceJobID == JobID) {
					if (list.length() != 0)
						list.append(",");
					list.append(r.resourceDSN).append(":").append(r.resourceIntent);
				}
			}
		}

		return list.toString();
	}

	// This method is deprecated because in-memory locking is not plex-aware
	@Deprecated
	/**
	 * Is the resource locked by any job?
	 *
	 * @param DSN
	 *            Resource name to check
	 * @return true is the resource is locked
	 */
	public static synchronized boolean isLockedResource(String DSN) {
		Resource r = AllResources.get(DSN);
		if (r == null)
			return false;
		return true;
	}

	// This method is deprecated because in-memory locking is not plex-aware
	@Deprecated
	/**
	 * Given a ResourceList, locks each resource if all of them are already present in the lock table
	 *
	 * @param lockAll ResourceList to lock
	 * @return true if the resources were locked
	 */
	public static synchronized boolean lockResources(ResourceList lockAll) {
		synchronized (AllResources) {
			for (Resource checkMe : lockAll) {
				Resource r = AllResources.get(checkMe.resourceDSN);
				// The whole list is refused if any DSN has no entry yet. Nothing is locked in that
				// case.
				if (r == null)
					return false;
			}

			for (Resource lockMe : lockAll)
				lockResource(lockMe.resourceDSN, lockMe.resourceIntent, lockMe.resourceJobID);

			return true;
		}
	}

	/**
	 * Locks the resource if possible
	 *
	 * @param DSN
	 *            Resource name to check lock
	 * @param intent
	 *            Lock shared/exclusive
	 * @param jobid
	 *            JobID of the locking job.
	 * @return false if the lock was granted, true if it is held by another job
	 */
	public static synchronized boolean lockResource(String DSN, LockType intent, int jobid) {

		if (EBPConfig.isEBPPlexDataLockEnabled()) {

			JobPersistenceDB persistence = JobPersistenceDB.getInstance();

			// Get the current resource info
			ResourceLockDTO dto = persistence.getResourceByDDSN(DSN);

			// If the resource is not found, the DB will return null.
			// Add the resource and exit fast
			if (dto == null) {
				// Locks taken here are LONG, so they survive step releases until the job's
				// resources are released.
				Resource newResource = new Resource(DSN, intent, jobid, Resource.Term.LONG);
				persistence.insertResourceLock(newResource.toDTO());
				return false;
			}

			// Let's start the logic on what we can do with this
			if (dto.resourceJobID == jobid)
				return false;

			Resource existingResource = fromDTO(dto);

			if (existingResource.resourceIntent.equals(LockType.SHR)
					&& intent.equals(LockType.SHR))
				return false;

			return true;

		} else {

			Resource r = AllResources.get(DSN);
			if (r == null) {
				r = new Resource(DSN, intent, jobid, Term.LONG);
				r.resourceUseCount = 1;
				AllResources.put(DSN, r);
				return false;
			}
			// The owning job's entry is promoted to LONG before the intent checks. A step lock
			// that is later re-locked by the same job then survives step release.
			if (r.resourceJobID.intValue() == jobid)
				r.resourceTerm = Term.LONG;
			if (r.resourceIntent.equals(LockType.SHR) && intent.equals(LockType.SHR))
				return r.used();
			if (r.resourceJobID.intValue() == jobid)
				return false;

			return true;
		}
	}

	// This method is deprecated because in-memory locking is not plex-aware
	@Deprecated
	public static synchronized boolean unlockResource(String DSN, int jobid) {
		// TODO: split lock and term hints to use those to control unlocking?
		Resource r = AllResources.get(DSN);
		// This method returns false only when the entry was actually removed.
		if (r == null)
			return true;
		if (r.resourceIntent.equals(LockType.SHR)) {
			if (r.unused()) {
				AllResources.remove(DSN);
				return false;
			}
		} else if (r.resourceJobID.intValue() == jobid) {
			AllResources.remove(DSN);
			return false;
		}
		return true;
	}

	/**
	 * Release a resource
	 *
	 * @param dsn   DSN for the resource
	 * @param jobid JobID that locked the resource
	 * @return status
	 */
	public static synchronized boolean releaseResource(String dsn, int jobid) {

		if (EBPConfig.isEBPPlexDataLockEnabled()) {

			JobPersistenceDB persistence = JobPersistenceDB.getInstance();
			persistence.releaseResources(jobid, dsn);
			return true;

		} else {

			for (Resource r : AllResources.values()) {
				// The DSN match ignores case. Only the first matching entry is removed.
				if (r.resourceJobID.intValue() == jobid && r.resourceDSN.equalsIgnoreCase(dsn)) {
					AllResources.remove(r.resourceDSN);
					return true;
				}
			}
			return false;
		}
	}

	public static void ReleaseAll() {

		// Manage plex lock
		if (EBPConfig.isEBPPlexDataLockEnabled()) {
			JobPersistenceDB persistence = JobPersistenceDB.getInstance();
			// A null node ID is passed as an empty string.
			persistence.releaseEBPNodeResources(Objects.toString(EBPConfig.getNodeID(), ""));
		}

		// Manage memory lock
		synchronized (AllResources) {
			// The in-memory table is cleared in both modes.
			AllResources.clear();
		}
	}

	/** Debug only download files list. */
	// This method is deprecated because in-memory locking is not plex-aware and only needed for debugging
	@Deprecated
	public static Iterator<Map.Entry<String, Resource>> LockedResourceIter() {
		return AllResources.entrySet().iterator();
	}

	public String repr() {
		StringBuilder output = new StringBuilder();
		String rn, rt;
		// "JOBNAME=" is 8 characters, so "JOBNAME=PAYROLL" gives name PAYROLL with type JOB.
		if (resourceDSN.startsWith("JOBNAME=")) {
			rn = resourceDSN.substring(8);
			rt = "JOB";
		} else {
			rn = resourceDSN;
			rt = "DSN";
		}
		output.append("<name>");
		output.append(rn);
		output.append("</name><type>");
		output.append(rt);
		output.append("</type><intent>");
		output.append(resourceIntent.toString());
		output.append("</intent><jobid>");
		output.append(resourceJobID.toString());
		output.append("</jobid><term>");
		output.append(resourceTerm.toString());
		output.append("</term>");
		return output.toString();
	}

	public ResourceLockDTO toDTO() {

		return new ResourceLockDTO(
			resourceDSN,
			resourceJobID,
			EBPConfig.getNodeID(),
			Optional.ofNullable(resourceIntent).map(LockType::name).orElse(null),
			resourceUseCount,
			Optional.ofNullable(resourceTerm).map(Term::name).orElse(null));
	}

	public static Resource fromDTO(ResourceLockDTO dto) {

		LockType intent = null;
		// A null stored intent is read as EXC and a null term as SHORT. The use count is not
		// restored.
		if (dto.resourceIntent == null) {
			intent = LockType.EXC;
		} else {
			// valueOf throws IllegalArgumentException for a name that is not a LockType.
			intent = LockType.valueOf(dto.resourceIntent);
		}


		Term term = null;
		if (dto.resourceTerm == null) {
			term = Term.SHORT;
		} else {
			term = Term.valueOf(dto.resourceTerm);
		}

		return new Resource(dto.resourceDSN, intent, dto.resourceJobID, term);
	}

	public ResourceLockUIDTO toUIDTO() {

		ResourceLockUIDTO response = new ResourceLockUIDTO();

		response.setNodeID(EBPConfig.getNodeID());
		response.setResourceDSN(resourceDSN);
		response.setResourceJobID(resourceJobID);

		return response;
	}
}
