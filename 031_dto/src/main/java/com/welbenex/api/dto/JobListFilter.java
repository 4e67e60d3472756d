/*
 * Turns optional job-list search parameters into either in-memory predicates over job inputs and
 * outputs or an SQL WHERE fragment. Each non-null field adds one condition, and the conditions are
 * combined with AND, so an all-null filter matches every job input. The time fields hold relative
 * values like "30m", "2h" or "3d", which are resolved against the current clock whenever a
 * predicate or date is built. The return-code comparison from the status code happens only in the
 * output predicate; the input side just requires a finished job. The has… and get…As… accessors
 * expose the same parsed time values that the SQL placeholders stand for.
 */
package com.welbenex.api.dto;

import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.jcl.QueueCard;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JobListFilter {
	
	/**
	 * An optional leading > or < is followed by one digit, which may be negative: ">4" gives sign
	 * ">" and value 4, "-1" gives no sign and value -1, and a two-digit code such as "12" does not
	 * match.
	 */
	public static final Pattern STATUS_CODE_PATTERN = Pattern.compile("([>|<])?(-?\\d)");
	/**
	 * A count is followed by a lowercase unit letter; group 2 is upper-cased to pick a ChronoUnits
	 * constant, so "45m" means 45 minutes and "2h" means two hours.
	 */
	public static final Pattern DATE_AND_DURATION_FILTER_PATTERN =  Pattern.compile("(\\d+)([m|h|d])");
	
	public final Integer id;
	public final String name;
	public final String propertyClass; // msgclass
	public final String initiator;
	public final String status; //job status, not queue status
	public final String statuscode;
	public final String statusMessage;
	public final String user; //job submitter
	/**
	 * added, started and finished mean "within the last N units": "3d" keeps jobs whose timestamp
	 * is after now minus three days.
	 */
	public final String added;
	public final String started;
	public final String finished;
	/**
	 * An upper bound on execution time in the same N-unit form; only jobs that ran for less than
	 * it are kept.
	 */
	public final String duration;
	public final String queue; //job queue
	public final String disposition;
	
	public final Integer priority;

	public JobListFilter(Integer id, String name, String propertyClass, String initiator, String status,
			String statuscode, String statusMsg, String user, String added, String started, String finished,
			String duration, String queue, String disposition, Integer priority) {

		this.id = id;
		this.name = name;
		this.propertyClass = propertyClass;
		this.initiator = initiator;
		this.status = status;
		this.statuscode = statuscode;
		this.statusMessage = statusMsg;
		this.user = user;
		this.added = added;
		this.started = started;
		this.finished = finished;
		this.duration = duration;
		this.queue = queue;
		this.disposition = disposition;
		this.priority = priority;
	}

	/**
	 * Builds one predicate per set field and ANDs them together. Time strings that do not match
	 * the pattern add no condition and raise no error.
	 */
	public Predicate<JobInput> getJobInputFilter() {
		
		final List<Predicate<JobInput>> filters = new ArrayList<>();

		if (hasId()) {
			filters.add(ji -> ji.getJobId().equals(this.id));
		}
		if(name!=null) {
			filters.add(ji -> ji.getJobName().toLowerCase().startsWith(name.toLowerCase()));
		}
		if(propertyClass!=null) {
			filters.add(ji -> propertyClass.equalsIgnoreCase(ji.getClassName()));
		}
		if(initiator!=null) {
			filters.add(ji -> initiator.equalsIgnoreCase(ji.getClassName()));
		}
		if(disposition!=null) {
			filters.add(ji -> ji.getJobDisposition().name().equalsIgnoreCase(disposition));
		}
		if(user!=null) {
			filters.add(ji -> user.equalsIgnoreCase(ji.getOwnerUser()));
		}
		if(status!=null) {
			filters.add(ji -> status.equalsIgnoreCase(ji.getStatus()));
		}
		if(statuscode!=null) {
			// The input side only checks that the job has finished; the actual return-code
			// comparison is applied by getJobOutputFilters.
			filters.add(ji -> ji.isJobFinished());
		}
		if(statusMessage!=null) {
			filters.add(ji -> ji.badMessage()!=null && ji.badMessage().contains(statusMessage));
		}
		if(queue!=null) {
			// A queue of RDR keeps jobs that are on leave, held, queued or running; LST and PUN
			// are handled by getJobOutputFilters instead.
			if (queue.equalsIgnoreCase("RDR")) {
				filters.add(ji -> ji.isOnLeave() || ji.isHeld() || ji.isQueued() || ji.isRunning());
			}
		}
		if(disposition!=null) {
			filters.add(ji -> disposition.equalsIgnoreCase(ji.getJobDisposition().name()));
		}
	
		if(added!=null) {
			final Matcher m = DATE_AND_DURATION_FILTER_PATTERN.matcher(this.added);
			if(m.matches()) {
				// The cutoff is computed once, here, so the predicate compares against the moment
				// it was built, not the moment it is evaluated.
				Date dt = parseDateFilter(Integer.parseInt(m.group(1)),ChronoUnits.valueOf(m.group(2).toUpperCase()));
				filters.add(ji -> ji.getSubmitTimestamp()!=null && ji.getSubmitTimestamp().after(dt));
			}
		}
		if(started!=null) {
			final Matcher m = DATE_AND_DURATION_FILTER_PATTERN.matcher(this.started);
			if(m.matches()) {
				Date dt = parseDateFilter(Integer.parseInt(m.group(1)),ChronoUnits.valueOf(m.group(2).toUpperCase()));
				filters.add(ji -> ji.getInitiatedTimestamp()!=null && ji.getInitiatedTimestamp().after(dt));
			}
		}
		if(finished!=null) {
			final Matcher m = DATE_AND_DURATION_FILTER_PATTERN.matcher(this.finished);
			if(m.matches()) {
				Date dt = parseDateFilter(Integer.parseInt(m.group(1)),ChronoUnits.valueOf(m.group(2).toUpperCase()));
				filters.add(ji -> ji.getCompletedTimestamp()!=null && ji.getCompletedTimestamp().after(dt));
			}
		}
		if(duration!=null) {
			final Matcher m = DATE_AND_DURATION_FILTER_PATTERN.matcher(this.duration);
			if(m.matches()) {
				final Duration dr = parseDuration(Integer.parseInt(m.group(1)),ChronoUnits.valueOf(m.group(2).toUpperCase()));
				// compareTo is positive when the limit exceeds the job's run time, so a "2h" limit
				// keeps a 90-minute job and drops a 3-hour one.
				filters.add(ji -> ji.getDurationOfExecution()!=null && dr.compareTo(ji.getDurationOfExecution())>=1);
			}
		}
		if(priority!=null) {
			filters.add(ji -> ji.getPriority()==priority);
		}
		
		// The reduction starts from an always-true identity, so a single filter yields that filter
		// alone and an empty list yields always-true.
		return filters.isEmpty() ? (x -> true) : filters.stream().reduce(x -> true, Predicate::and);
	}

	/**
	 * Zero or negative ids count as unset, so they add no id condition to either the predicate or
	 * the SQL.
	 */
	public boolean hasId() {
		return this.id != null && this.id>0;
	}
	
	/**
	 * Mirrors getJobInputFilter as SQL. The placeholders appear in the order the conditions are
	 * appended, so values must be bound in that same order, using the get…AsDate values for the
	 * time conditions.
	 */
	public String getJobInputFilterCondition(){
		
		StringBuilder cnd = new StringBuilder();

		if (hasId()) {
			cnd.append("and jobQId = ?");
		}
		if(name!=null) {
			cnd.append("and jobQName like ? ");
		}
		if(propertyClass!=null) {
			cnd.append("and jobQMsgClass = ? ");
		}
		if(initiator!=null) {
			cnd.append("and jobQClass = ? ");
		}
		if(disposition!=null) {
			cnd.append("and jobDisposition = ?");
		}
		if(user!=null) {
			cnd.append("and jobQOwnerUser = ?");
		}
		if(status!=null) {
			cnd.append("and status = ?");
		}
		if(statuscode!=null) {
			cnd.append("and status in('CANCELED','ABORTED','TERMINATED','LEAVE')");
		}
		//search message substring:
		if(statusMessage!=null) {
			cnd.append("and (jobQLastMessage is not null and jobQLastMessage like ?) ");
		}
		if(queue!=null) {
			if (queue.equalsIgnoreCase("RDR")) {
				cnd.append("and status in('LEAVE','HELD','QUEUED','RUNNING')");
			}
		}
		if(disposition!=null) {
			cnd.append("and jobDisposition = ? ");
		}
		if(hasAdded()) {
			cnd.append("and (jobQSubmitTimestamp is not null and jobQSubmitTimestamp >= ? )");
		}
		if(hasStarted()) {
			cnd.append("and (jobQInitiatedTimestamp is not null and jobQInitiatedTimestamp >= ? )");
		}
		if(hasFinished()) {
			cnd.append("and (jobQCompletedTimestamp is not null and jobQCompletedTimestamp >= ? )");
		}
		if(hasDuration()) {
			final Duration dr = getDurationAsDuration();
			// The duration is written into the text in whole minutes rather than bound as a
			// placeholder; "2h" becomes interval '120' minute.
			cnd.append("and (jobQInitiatedTimestamp is not null and jobQCompletedTimestamp is not null "
					+ " and jobqcompletedtimestamp-jobqinitiatedtimestamp< interval '" + dr.toMinutes() + "' minute )");
		}

		//drop the leading "and" of the first condition
		if(!cnd.toString().isEmpty()) {
			// Every fragment starts with "and", so removing the first occurrence strips the
			// leading one. With name and propertyClass set, the result is " WHERE  jobQName like ?
			// and jobQMsgClass = ? ". With no conditions, an empty string is returned.
			return " WHERE ".concat(cnd.toString().replaceFirst("and", ""));
		}
		return cnd.toString();
	}

	public boolean hasFinished() {
		return this.finished != null && DATE_AND_DURATION_FILTER_PATTERN.matcher(this.finished).matches();
	}

	
	/**
	 * Recomputes the cutoff from the current clock on each call, so it can differ slightly from
	 * the one captured by getJobInputFilter.
	 */
	public Date getFinishedAsDate() {
		if (hasFinished()) {
			Matcher m = DATE_AND_DURATION_FILTER_PATTERN.matcher(this.finished);
			// matches() must run before group() can be read, even though hasFinished already
			// checked the pattern on its own matcher.
			m.matches();
			return parseDateFilter(Integer.parseInt(m.group(1)),ChronoUnits.valueOf(m.group(2).toUpperCase()));
		}
		return null;
	}

	public boolean hasAdded() {
		return this.added != null && DATE_AND_DURATION_FILTER_PATTERN.matcher(this.added).matches();
	}

	public Date getAddedAsDate() {
		if (hasAdded()) {
			Matcher m = DATE_AND_DURATION_FILTER_PATTERN.matcher(this.added);
			m.matches();
			return parseDateFilter(Integer.parseInt(m.group(1)),ChronoUnits.valueOf(m.group(2).toUpperCase()));
		}
		return null;
	}

	public boolean hasStarted() {
		return this.started != null && DATE_AND_DURATION_FILTER_PATTERN.matcher(this.started).matches();
	}

	public Date getStartedAsDate() {
		if (hasStarted()) {
			final Matcher m = DATE_AND_DURATION_FILTER_PATTERN.matcher(this.started);
			if (m.matches()) {
				return parseDateFilter(Integer.parseInt(m.group(1)),ChronoUnits.valueOf(m.group(2).toUpperCase()));
			}
		}
		return null;
	}

	public boolean hasDuration() {
		return this.duration != null && DATE_AND_DURATION_FILTER_PATTERN.matcher(this.duration).matches();
	}

	/**
	 * Converts the duration string to a Duration, or returns null when it is unset or does not
	 * match the pattern.
	 */
	public Duration getDurationAsDuration() {
		if (hasDuration()) {
			Matcher m = DATE_AND_DURATION_FILTER_PATTERN.matcher(this.duration);
			m.matches();
			if (m.matches()) {
				return parseDuration(Integer.parseInt(m.group(1)),ChronoUnits.valueOf(m.group(2).toUpperCase()));
			}
		}
		return null;
	}

	/**
	 * Returns null rather than an always-true predicate when neither queue nor statuscode gives a
	 * condition, so callers must check for null.
	 */
	public Predicate<JobOutput> getJobOutputFilters(){
		//return null as nothing to filter
		if(statuscode==null && queue==null) return null;
		final List<Predicate<JobOutput>> filters = new ArrayList<>();
		
		if(queue!=null) {
			if(queue.equalsIgnoreCase(QueueCard.QueueType.LST.name())) {
				// LST also keeps outputs that are themselves spool files.
				filters.add(jo -> jo.hasQueueSpoolFiles(QueueCard.QueueType.LST) || jo.getIsSpoolFile());
			}
			if(queue.equalsIgnoreCase(QueueCard.QueueType.PUN.name())) {
				filters.add(jo -> jo.hasQueueSpoolFiles(QueueCard.QueueType.PUN));
			}
		}

		if(statuscode==null && filters.isEmpty()) return null;
		
		// Objects.toString maps a null statuscode to an empty string, which never matches, so
		// queue-only filters skip this block. A statuscode that fails the pattern adds nothing,
		// while any queue filter still applies.
		final Matcher m = STATUS_CODE_PATTERN.matcher(Objects.toString(this.statuscode,""));
		if (m.matches()) {
			final String sign = m.group(1);
			final int value = Integer.valueOf(m.group(2));
			if(sign != null) {
				if(sign.equals(">")) {
					filters.add(jo -> jo.getReturnCode()>value);
				}else { //has to be <
					filters.add(jo -> jo.getReturnCode()<value);
				}
			}else {
				filters.add(jo -> jo.getReturnCode()==value);
			}
		}
		
		// If statuscode was set but unparsable and no queue filter exists, the list is empty and
		// the result is always-true.
		return filters.stream().reduce(x -> true, Predicate::and);
	}
	
	
	/**
	 * The unit letters after upper-casing: hours, days and minutes.
	 */
	private static enum ChronoUnits {H,D,M};

	private Duration parseDuration(int duration, ChronoUnits chronoUnit) {
		if (chronoUnit == ChronoUnits.D) {
			return Duration.of(duration, java.time.temporal.ChronoUnit.DAYS);
		}
		if (chronoUnit == ChronoUnits.H) {
			return Duration.of(duration, java.time.temporal.ChronoUnit.HOURS);
		}
		if (chronoUnit == ChronoUnits.M) {
			return Duration.of(duration, java.time.temporal.ChronoUnit.MINUTES);
		}
		return null;
	}

	
	/**
	 * Returns the current time moved back by the amount: with D and 3, it is now minus three days.
	 * Only one branch runs, because each tests a different constant.
	 */
	public Date parseDateFilter(int amountToRemove,ChronoUnits chronoUnit) {
		Calendar cal = Calendar.getInstance();
		final int removeAmount = amountToRemove * -1;
		if (chronoUnit.equals(ChronoUnits.D)) {
			cal.add(Calendar.DATE, removeAmount); 
		}
		if (chronoUnit.equals(ChronoUnits.H)) {
			cal.add(Calendar.HOUR, removeAmount);
		}
		if (chronoUnit.equals(ChronoUnits.M)) {
			cal.add(Calendar.MINUTE, removeAmount);
		}
		return cal.getTime();
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPropertyClass() {
		return propertyClass;
	}

	public String getInitiator() {
		return initiator;
	}

	public String getStatus() {
		return status;
	}

	public String getStatuscode() {
		return statuscode;
	}

	public String getUser() {
		return user;
	}

	public String getAdded() {
		return added;
	}

	public String getStarted() {
		return started;
	}

	public String getFinished() {
		return finished;
	}

	public String getDuration() {
		return duration;
	}

	public String getQueue() {
		return queue;
	}

	public String getDisposition() {
		return disposition;
	}

	public Integer getPriority() {
		return priority;
	}
	
	

}
