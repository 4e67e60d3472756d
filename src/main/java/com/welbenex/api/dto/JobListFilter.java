/*
 * Turns optional job-list query fields into in-memory predicates over job inputs and outputs, or
 * into an SQL WHERE fragment with ? placeholders. The added, started and finished fields use a
 * compact form like "30m", "4h" or "2d", read as "within that span before now". The duration field
 * uses the same form as an upper bound on execution time. Each builder adds one condition per set
 * field and joins them with AND. The date helpers re-read the stored text on every call, so the
 * cutoff moves with the clock.
 */
package com.welbenex.api.dto;

import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.jcl.QueueCard;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JobListFilter {

    /**
     * An optional comparison sign followed by one digit, which may be negative: ">3" gives sign
     * ">" and value 3, while "-2" gives no sign and value -2. Only getJobOutputFilters reads it.
     */
    public static final Pattern STATUS_CODE_PATTERN = Pattern.compile("([>|<])?(-?\\d)");
    /**
     * A count followed by a lowercase unit letter, matched against the whole string: "15m" splits
     * into 15 and m. Text like "15M" or "1.5h" does not match, and the field then adds no
     * condition.
     */
    public static final Pattern DATE_AND_DURATION_FILTER_PATTERN = Pattern.compile("(\\d+)([m|h|d])");

    /**
     * Only a positive id acts as a filter; see hasId.
     */
    public final Integer id;
    public final String name;
    public final String propertyClass;
    public final String initiator;
    public final String status;
    public final String statuscode;
    public final String statusMessage;
    public final String user;
    /**
     * The time fields hold count-and-unit text, not a formatted date.
     */
    public final String added;
    public final String started;
    public final String finished;
    public final String duration;
    public final String queue;
    public final String disposition;
    public final Integer priority;

    /**
     * Any argument may be null, meaning no condition for that field; statusmsg is stored as
     * statusMessage.
     */
    public JobListFilter(Integer id,
                         String name, String propertyClass, String initiator, String status,
                         String statuscode, String statusmsg,
                         String user,
                         String added, String started, String finished, String duration,
                         String queue, String disposition, Integer priority) {
        super();
        this.id = id;
        this.name = name;
        this.propertyClass = propertyClass;
        this.initiator = initiator;
        this.status = status;
        this.statuscode = statuscode;
        this.statusMessage = statusmsg;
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
     * Builds one lambda per set field and ANDs them. Date cutoffs are computed once here, so a
     * predicate kept for later still compares against the time at which it was built.
     */
    public Predicate<JobInput> getJobInputFilter() {
        List<Predicate<JobInput>> filters = new ArrayList<>();
        if (this.hasId()) filters.add(ji -> ji.getJobId().equals(this.id));
        // A case-insensitive prefix match; the SQL form binds a value for like instead.
        if (this.name != null) filters.add(ji -> ji.getJobName().toLowerCase().startsWith(this.name.toLowerCase()));
        if (this.propertyClass != null) filters.add(ji -> this.propertyClass.equalsIgnoreCase(ji.getClassName()));
        if (this.initiator != null) filters.add(ji -> this.initiator.equalsIgnoreCase(ji.getClassName()));
        if (this.disposition != null) filters.add(ji -> ji.getJobDisposition().name().equalsIgnoreCase(disposition));
        if (this.user != null) filters.add(ji -> this.user.equalsIgnoreCase(ji.getOwnerUser()));
        if (this.status != null) filters.add(ji -> this.status.equalsIgnoreCase(ji.getStatus()));
        // In memory a status code only requires a finished job; the numeric comparison is applied
        // to job outputs by getJobOutputFilters.
        if (this.statuscode != null) {
            filters.add(ji -> ji.isJobFinished());
        }
        if (this.statusMessage != null) {
            filters.add(ji -> ji.badMessage() != null && ji.badMessage().contains(statusMessage));
        }

        // RDR keeps jobs that are on leave, held, queued or running.
        if (this.queue != null && this.queue.equalsIgnoreCase("RDR")) {
          filters.add(ji -> ji.isOnLeave() || ji.isHeld() || ji.isQueued() || ji.isRunning());
        }

        if (this.disposition != null) {
            filters.add(ji -> disposition.equalsIgnoreCase(ji.getJobDisposition().name()));
        }

        if (this.added != null) {
            Matcher matcher = DATE_AND_DURATION_FILTER_PATTERN.matcher(added);
            // Text that does not match the pattern adds no condition rather than failing.
            if (matcher.matches()) {
                // For "2d" this is the current time minus two days, and a job passes when it was
                // submitted strictly after that.
                Date parsedDate = parseDateFilter(Integer.parseInt(matcher.group(1)), ChronoUnits.valueOf(matcher.group(2).toUpperCase()));
                filters.add(ji -> ji.getSubmitTimestamp() != null && ji.getSubmitTimestamp().after(parsedDate));
            }
        }
        if (this.started != null) {
            Matcher matcher = DATE_AND_DURATION_FILTER_PATTERN.matcher(started);
            if (matcher.matches()) {
                Date parsedDate = parseDateFilter(Integer.parseInt(matcher.group(1)), ChronoUnits.valueOf(matcher.group(2).toUpperCase()));
                filters.add(ji -> ji.getInitiatedTimestamp() != null && ji.getInitiatedTimestamp().after(parsedDate));
            }
        }
        if (this.finished != null) {
            Matcher matcher = DATE_AND_DURATION_FILTER_PATTERN.matcher(finished);
            if (matcher.matches()) {
                Date parsedDate = parseDateFilter(Integer.parseInt(matcher.group(1)), ChronoUnits.valueOf(matcher.group(2).toUpperCase()));
                filters.add(ji -> ji.getCompletedTimestamp() != null && ji.getCompletedTimestamp().after(parsedDate));
            }
        }
        if (this.duration != null) {
            Matcher matcher = DATE_AND_DURATION_FILTER_PATTERN.matcher(duration);
            if (matcher.matches()) {
                Duration durationFilter = parseDuration(Integer.parseInt(matcher.group(1)), ChronoUnits.valueOf(matcher.group(2).toUpperCase()));
                // compareTo is positive only when the limit is longer than the run, so the job
                // must run strictly shorter: with "1h", a 59-minute run passes and a 60-minute run
                // does not.
                filters.add(ji -> ji.getDurationOfExecution() != null && durationFilter.compareTo(ji.getDurationOfExecution()) >= 1);
            }
        }
        
        if (this.priority != null) {
            filters.add(ji -> ji.getPriority() == priority);
        }

        // An empty list would also reduce to the always-true seed; this return just skips the
        // stream.
        if (filters.isEmpty()) return x -> true;
        return filters.stream().reduce(x -> true, Predicate::and);
    }

    /**
     * Zero and negative ids count as unset.
     */
    public boolean hasId() {
        return (this.id != null && this.id > 0);
    }

    // Named status code filters mapped to SQL comparisons on the output return code
    static Map<String, String> statusCodeMap = new HashMap<>();
    
    static {
      statusCodeMap.put("GT_ZERO", "> 0");
      statusCodeMap.put("LT_ZERO", "< 0");
      statusCodeMap.put("NOT_EQ_ZERO", "!= 0");
      statusCodeMap.put("EQ_MIN_2", "= -2");
      statusCodeMap.put("LT_MIN_1", "< -1");
    }
    
    /**
     * Every appended condition starts with "and". The ? placeholders appear in append order, so
     * the caller must bind values in that same order, skipping fields that are null or whose time
     * text fails the pattern. Returns an empty string when nothing is set.
     */
    public String getJobInputFilterCondition() {
        StringBuilder builder = new StringBuilder();
        if (this.hasId()) {
            builder.append("and ji.jobQId = ?");
        }
        if (this.name != null) {
            builder.append("and ji.jobQName like ? ");
        }
        if (this.propertyClass != null) {
            builder.append("and ji.jobQMsgClass = ? ");
        }
        if (this.initiator != null) {
            builder.append("and ji.jobQClass = ? ");
        }
        if (this.disposition != null) {
            builder.append("and ji.jobDisposition = ?");
        }
        if (this.user != null) {
            builder.append("and ji.jobQOwnerUser = ?");
        }
        if (this.status != null) {
            builder.append("and ji.status = ?");
        }
        // Restricts the query to these statuses before any return-code comparison.
        if (this.statuscode != null) {
        	builder.append("and ji.status in('CANCELED','ABORTED','TERMINATED','LEAVE')");
        	
        	// Only these fixed keys put text into the SQL, and the query this is appended to must
        	// define the jo alias. Any other status code string still limits the statuses but adds
        	// no return-code test.
        	if (statusCodeMap.containsKey(statuscode)) {
        	  builder.append("and jo.outqreturncode " + statusCodeMap.get(statuscode));
        	}
        }
        if (this.statusMessage != null) {
            builder.append("and (ji.jobQLastMessage is not null and ji.jobQLastMessage like ?) ");
        }

        
        if (this.queue != null && this.queue.equalsIgnoreCase("RDR")) {
          builder.append("and ji.status in('LEAVE','HELD','QUEUED','RUNNING')");
        }

        if (this.disposition != null) {
            builder.append("and ji.jobDisposition = ? ");
        }
        // hasAdded is checked rather than null, so malformed time text adds neither a condition
        // nor a placeholder.
        if (this.hasAdded()) {
            builder.append("and (ji.jobQSubmitTimestamp is not null and ji.jobQSubmitTimestamp >= ? )");
        }
        if (this.hasStarted()) {
            builder.append("and (ji.jobQInitiatedTimestamp is not null and ji.jobQInitiatedTimestamp >= ? )");
        }
        if (this.hasFinished()) {
            builder.append("and (ji.jobQCompletedTimestamp is not null and ji.jobQCompletedTimestamp >= ? )");
        }
        if (this.priority != null) {
            builder.append("and jobPriority = ? ");
        }
        if (this.hasDuration()) {
            Duration durationFilter = getDurationAsDuration();
            // The limit is written into the SQL as whole minutes rather than bound: "2h" becomes
            // interval '120' minute. Because the smallest unit is a minute, toMinutes loses
            // nothing.
            builder.append("and (ji.jobQInitiatedTimestamp is not null and ji.jobQCompletedTimestamp is not null  and ji.jobqcompletedtimestamp - ji.jobqinitiatedtimestamp< interval \'" + durationFilter.toMinutes() + "\' minute )");
        }
        
        // Drop the leading "and" of the first condition
        if (!builder.toString().isEmpty()) {
          return " WHERE ".concat(builder.toString().replaceFirst("and", "")); 
        }

        return builder.toString();
    }
    
    public boolean hasFinished() {
        return (this.finished != null && DATE_AND_DURATION_FILTER_PATTERN.matcher(finished).matches());
    }

    /**
     * Returns null when finished is unset or malformed, so callers binding the timestamp should
     * call it only while hasFinished holds.
     */
    public Date getFinishedAsDate() {
        if (hasFinished()) {
            Matcher matcher = DATE_AND_DURATION_FILTER_PATTERN.matcher(finished);
            // matches() must run before group() can be read; its result is already known from
            // hasFinished.
            matcher.matches();
            
            return parseDateFilter(Integer.parseInt(matcher.group(1)), ChronoUnits.valueOf(matcher.group(2).toUpperCase()));
        }
        
        return null;
    }
    
    public boolean hasAdded() {
        return (this.added != null && DATE_AND_DURATION_FILTER_PATTERN.matcher(added).matches());
    }

    public Date getAddedAsDate() {
        if (hasAdded()) {
            Matcher matcher = DATE_AND_DURATION_FILTER_PATTERN.matcher(added);
            matcher.matches();
            
            return parseDateFilter(Integer.parseInt(matcher.group(1)), ChronoUnits.valueOf(matcher.group(2).toUpperCase()));
        }
        
        return null;
    }
    
    public boolean hasStarted() {
        return (this.started != null && DATE_AND_DURATION_FILTER_PATTERN.matcher(started).matches());
    }

    public Date getStartedAsDate() {
        if (hasStarted()) {
            Matcher matcher = DATE_AND_DURATION_FILTER_PATTERN.matcher(started);
            if (matcher.matches()) {
              return parseDateFilter(Integer.parseInt(matcher.group(1)), ChronoUnits.valueOf(matcher.group(2).toUpperCase()));
            }
        }
        return null;
    }
    
    public boolean hasDuration() {
        return (this.duration != null && DATE_AND_DURATION_FILTER_PATTERN.matcher(duration).matches());
    }

    /**
     * Null unless hasDuration holds; getJobInputFilterCondition checks that before calling
     * toMinutes.
     */
    public Duration getDurationAsDuration() {
        if (hasDuration()) {
            Matcher matcher = DATE_AND_DURATION_FILTER_PATTERN.matcher(duration);
            matcher.matches();
            if (matcher.matches()) {
                return parseDuration(Integer.parseInt(matcher.group(1)), ChronoUnits.valueOf(matcher.group(2).toUpperCase()));
            }
        }
            
        return null;
    }
    
    /**
     * Returns null rather than an always-true predicate in two cases: when neither statuscode nor
     * queue is set, or when queue names neither LST nor PUN and no status code is given. Callers
     * must treat null as no output filtering.
     */
    public Predicate<JobOutput> getJobOutputFilters() {
        if (this.statuscode == null && this.queue == null) return null;
        List<Predicate<JobOutput>> filters = new ArrayList<>();
        
        if (this.queue != null) {
            if (this.queue.equalsIgnoreCase(QueueCard.QueueType.LST.name())) {
                // LST also accepts an output that is itself a spool file.
                filters.add(jo -> jo.hasQueueSpoolFiles(QueueCard.QueueType.LST) || jo.getIsSpoolFile());
            }
            if (this.queue.equalsIgnoreCase(QueueCard.QueueType.PUN.name())) {
              filters.add(jo -> jo.hasQueueSpoolFiles(QueueCard.QueueType.PUN));
            }
        }

        if (this.statuscode == null && filters.isEmpty()) return null;

        // A status code that fails this pattern, including named keys such as GT_ZERO, adds no
        // return-code test here, leaving only any queue test.
        Matcher matcher = STATUS_CODE_PATTERN.matcher(Objects.toString(statuscode, ""));
        if (matcher.matches()) {
            String sign = matcher.group(1);
            int value = Integer.valueOf(matcher.group(2));
            if (sign != null) {
                if (sign.equals(">")) {
                    filters.add(jo -> jo.getReturnCode() > value);
                } else {
                    filters.add(jo -> jo.getReturnCode() < value);
                }
            } else {
                filters.add(jo -> jo.getReturnCode() == value);
            }
        }
        // With no matched code and no queue test, this reduces to the always-true seed.
        return filters.stream().reduce(x -> true, Predicate::and);
    }

    /**
     * Maps the unit letter to a java.time unit; "3d" gives a span of 72 hours.
     */
    private Duration parseDuration(int duration, ChronoUnits chronoUnit) {
        if (chronoUnit == ChronoUnits.D) {
            return Duration.of(duration, ChronoUnit.DAYS);
        }
        else if (chronoUnit == ChronoUnits.H) {
            return Duration.of(duration,ChronoUnit.HOURS);
        }
        else if (chronoUnit == ChronoUnits.M) {
            return Duration.of(duration, ChronoUnit.MINUTES);
        }

        return null;
    }

    /**
     * The constant names are the upper-cased unit letters from the pattern, which is how valueOf
     * finds them.
     */
    private enum ChronoUnits {
        H, D, M
    }

    // Returns the current time moved back by the given amount of units
    public Date parseDateFilter(int amountToRemove, ChronoUnits chronoUnit) {
        // Uses the current instant in the default time zone, so each call yields a different
        // cutoff.
        Calendar cal = Calendar.getInstance();
        // The count is negated so that Calendar.add moves backwards. For "90m" this subtracts 90
        // minutes, and Calendar carries into the hour and day as needed.
        int removeAmount = amountToRemove * -1;
        if (chronoUnit.equals(ChronoUnits.D)) {
            cal.add(Calendar.DAY_OF_MONTH, removeAmount);
        }
        if (chronoUnit.equals(ChronoUnits.H)) {
            cal.add(Calendar.HOUR, removeAmount);
        }
        if (chronoUnit.equals(ChronoUnits.M)) {
            cal.add(Calendar.MINUTE, removeAmount);
        }
        return cal.getTime();
    }
    
    /**
     * Plain accessors for the public final fields, for code that reads the filter as a bean.
     */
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
