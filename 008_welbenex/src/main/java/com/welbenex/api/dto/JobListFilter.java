/*
 * Holds the query-string filter for the job list and turns it into three forms. It yields an
 * in-memory predicate over JobInput, a second one over JobOutput, and an SQL WHERE fragment plus
 * an ORDER BY column for the database path. Relative time filters such as "15m", "3h" or "2d" are
 * parsed by one shared pattern. They become a cutoff Date counted back from now, or a Duration.
 * Every filter field is optional, and a null field adds no condition in either form.
 */
package com.welbenex.api.dto;

import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.jcl.QueueCard;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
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
     * An optional "<" or ">" followed by one digit, which may be negative; for example ">4" gives
     * sign ">" and value 4, and "-2" gives no sign and value -2.
     */
    public static final Pattern STATUS_CODE_PATTERN = Pattern.compile("([>|<])?(-?\\d)");
    /**
     * A count followed by a unit letter; for example "30m" gives groups "30" and "m", and the
     * letter is upper-cased before ChronoUnits.valueOf.
     */
    public static final Pattern DATE_AND_DURATION_FILTER_PATTERN = Pattern.compile("(\\d+)([m|h|d])");

    /**
     * Only a positive id counts as set; see hasId.
     */
    public final Integer id;
    public final String name;
    public final String propertyClass;
    public final String initiator;
    public final String status;
    /**
     * Either a key of statusCodeMap (used in SQL) or a STATUS_CODE_PATTERN value (used against
     * JobOutput); any non-null value also limits jobs to finished ones.
     */
    public final String statuscode;
    public final String statusMessage;
    public final String user;
    /**
     * Relative-time strings matching DATE_AND_DURATION_FILTER_PATTERN; a value that does not match
     * is dropped without error.
     */
    public final String added;
    public final String started;
    public final String finished;
    public final String duration;
    public final String queue;
    public final String disposition;
    public final Integer priority;
    public final Integer numberOfJobs;
    public final String nodeID;
    public final Integer start;
    public final Integer size;
    public final String sortBy;
    public final String sortDirection;

    /**
     * Builds a filter with all 21 fields null: the input predicate accepts everything, the SQL
     * condition is "", sorting falls back to the submit timestamp and getJobOutputFilters returns
     * null.
     */
    public static JobListFilter empty() {
        return new JobListFilter(null, null, null, null, null, null,
            null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null);
    }

    public JobListFilter(Integer id, String name, String propertyClass, String initiator,
                         String status, String statuscode, String statusmsg, String user,
                         String added, String started, String finished, String duration,
                         String queue, String disposition, Integer priority, Integer numberOfJobs,
                         String nodeID, Integer start, Integer size, String sortBy, String sortDirection){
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
        this.numberOfJobs = numberOfJobs;
        this.nodeID = nodeID;
        this.start = start;
        this.size = size;
        this.sortBy = sortBy;
        this.sortDirection = sortDirection;
    }

    /**
     * Adds one lambda per set field and ANDs them together, so a job must pass every active
     * condition; fields are read when each lambda runs, and cutoff dates are fixed once, at build
     * time.
     */
    public Predicate<JobInput> getJobInputFilter(){
        List<Predicate<JobInput>> filters = new ArrayList<>();
        if(hasId()){
            filters.add(ji -> ji.getJobId().equals(this.id));
        }
        if(this.name != null){
            // Case-insensitive prefix match, so "PAY" accepts "payroll01".
            filters.add(ji -> ji.getJobName().toLowerCase().startsWith(this.name.toLowerCase()));
        }
        if(this.propertyClass != null && !this.propertyClass.isEmpty()){
            // A comma list such as "A,B" accepts a job whose class is exactly "A" or "B"; parts
            // are not trimmed, so "A, B" looks for " B".
            List<String> propertyClassList =  Arrays.asList(this.propertyClass.split(","));
            filters.add(ji -> propertyClassList.contains(ji.getClassName()));
        }
        if(this.initiator != null){
            filters.add(ji -> this.initiator.equalsIgnoreCase(ji.getClassName()));
        }
        if(this.disposition != null){
            filters.add(ji -> ji.getJobDisposition().name().equalsIgnoreCase(this.disposition));
        }
        if(this.user != null){
            filters.add(ji -> this.user.equalsIgnoreCase(ji.getOwnerUser()));
        }
        if(this.status != null){
            filters.add(ji -> this.status.equalsIgnoreCase(ji.getStatus()));
        }
        if(this.statuscode != null){
            filters.add(ji -> ji.isJobFinished());
        }
        if(this.statusMessage != null){
            filters.add(ji -> ji.badMessage() != null && ji.badMessage().contains(this.statusMessage));
        }
        // Only the value "RDR" (any case) narrows by state here; "LST" and "PUN" are handled in
        // getJobOutputFilters.
        if(this.queue != null && this.queue.equalsIgnoreCase("RDR")){
            filters.add(ji -> ji.isOnLeave() || ji.isHeld() || ji.isQueued() || ji.isRunning());
        }
        if(this.disposition != null){
            filters.add(ji -> this.disposition.equalsIgnoreCase(ji.getJobDisposition().name()));
        }
        if(this.added != null){
            Matcher matcher  = DATE_AND_DURATION_FILTER_PATTERN.matcher(this.added);
            if(matcher.matches()) {
                // For "2d" this is now minus two days, and a job passes only if its timestamp is
                // strictly after that; a count too large for an int throws NumberFormatException.
                Date parsedDate = parseDateFilter(Integer.parseInt(matcher.group(1)), ChronoUnits.valueOf(matcher.group(2).toUpperCase()));
                filters.add(ji -> ji.getSubmitTimestamp() != null && ji.getSubmitTimestamp().after(parsedDate));
            }
        }
        if(this.started != null){
            Matcher matcher  = DATE_AND_DURATION_FILTER_PATTERN.matcher(this.started);
            if(matcher.matches()) {
                Date parsedDate = parseDateFilter(Integer.parseInt(matcher.group(1)), ChronoUnits.valueOf(matcher.group(2).toUpperCase()));
                filters.add(ji -> ji.getInitiatedTimestamp()!= null && ji.getInitiatedTimestamp().after(parsedDate));
            }
        }
        if(this.finished != null){
            Matcher matcher  = DATE_AND_DURATION_FILTER_PATTERN.matcher(this.finished);
            if(matcher.matches()) {
                Date parsedDate = parseDateFilter(Integer.parseInt(matcher.group(1)), ChronoUnits.valueOf(matcher.group(2).toUpperCase()));
                filters.add(ji -> ji.getCompletedTimestamp() != null && ji.getCompletedTimestamp().after(parsedDate));

            }
        }
        if(this.duration != null) {
            Matcher m = DATE_AND_DURATION_FILTER_PATTERN.matcher(this.duration);
            if(m.matches()) {
                Duration duration = parseDuration(Integer.parseInt(m.group(1)), ChronoUnits.valueOf(m.group(2).toUpperCase()));
                // Keeps jobs whose run time is shorter than the given span; for "1h", a 40-minute
                // run gives a positive compareTo and passes.
                filters.add(ji -> ji.getDurationOfExecution() != null && duration.compareTo(ji.getDurationOfExecution()) >= 1);
            }
        }
        if(this.priority != null){
            filters.add(ji -> ji.getPriority() == this.priority);
        }
        if(this.nodeID != null){
            filters.add(ji -> this.nodeID.equals(ji.getNodeID()));
        }
        // With no conditions an always-true predicate is returned; otherwise reduce starts from
        // always-true and chains Predicate.and.
        if(filters.isEmpty()){
            return x -> true;
        } else {
            return filters.stream().reduce(x -> true, Predicate::and);
        }
    }
    /**
     * Zero and negative ids are treated as absent in both the predicate and the SQL.
     */
    public boolean hasId(){return this.id != null && this.id>0;}

    /**
     * Maps symbolic status-code keys to the comparison text put after jo.outqreturncode; for
     * example "GT_ZERO" becomes "> 0".
     */
    static Map<String, String> statusCodeMap = new HashMap<String, String>();
    static {
        statusCodeMap.put("GT_ZERO", "> 0");
        statusCodeMap.put("LT_ZERO", "< 0");
        statusCodeMap.put("NOT_EQ_ZERO", "!= 0");
        statusCodeMap.put("EQ_MIN_2", "= -2");
        statusCodeMap.put("EQ_ZERO", "= 0");
        statusCodeMap.put("LT_MIN_1", "< -1");
    }
    /**
     * Each condition starts with "and", and each "?" must be bound in the order the conditions are
     * appended here. For id 5 plus a status, this gives " WHERE  ji.jobQId = ? and ji.status = ?
     * ".
     */
    public String getJobInputFilterCondition(){
        StringBuilder  builder = new StringBuilder();
        if(hasId()){
            builder.append("and ji.jobQId = ? ");
        }
        if(this.name != null){
            builder.append("and lower(ji.jobQName) like lower(?) ");
        }
        if(this.propertyClass != null && !this.propertyClass.isEmpty()){
            // One placeholder per list entry; "A,B,C" appends "and (ji.jobQClass = ? or
            // ji.jobQClass = ? or ji.jobQClass = ? )".
            String[] propertyClass = this.propertyClass.split(",");
            builder.append("and (ji.jobQClass = ? ");
            for (int i = 0; i < propertyClass.length-1; i++) {
                builder.append("or ji.jobQClass = ? ");
            }
            builder.append(")");
        }
        if(this.initiator != null){
            builder.append("and ji.jobQClass = ? ");
        }
        if(this.disposition != null){
            builder.append("and ji.jobDisposition = ? ");
        }
        if(this.user != null){
            builder.append("and lower(ji.jobOwnerUser) like lower(?) ");
        }
        if(this.status != null){
            builder.append("and ji.status = ? ");
        }
        if(this.statuscode != null){
            builder.append("and ji.status in('CANCELED','ABORTED','TERMINATED','LEAVE') ");
            // The comparison comes only from the fixed map text; a statuscode that is not a map
            // key adds just the status list.
            if(statusCodeMap.containsKey(this.statuscode)){
                builder.append("and jo.outqreturncode "+statusCodeMap.get(statuscode)+" ");
            }
        }
        if(this.statusMessage != null){
            builder.append("and (ji.jobQLastMessage is not null and lower(ji.jobQLastMessage) like lower(?) ) ");
        }
        if(this.queue != null && this.queue.equalsIgnoreCase("RDR")){
            builder.append("and ji.status in('LEAVE','HELD','QUEUED','RUNNING') ");
        }
        // Uses the has* checks, so a time string that does not parse adds no placeholder, which
        // keeps the bind count equal to the date getters that return non-null.
        if(hasAdded()){
            builder.append("and (ji.jobQSubmitTimestamp is not null and ji.jobQSubmitTimestamp >= ? ) ");
        }
        if(hasStarted()){
            builder.append("and (ji.jobQInitiatedTimestamp is not null and ji.jobQInitiatedTimestamp >= ? ) ");
        }
        if(hasFinished()){
            builder.append("and (ji.jobQCompletedTimestamp is not null and ji.jobQCompletedTimestamp >= ? ) ");
        }
        if(this.priority != null){
            builder.append("and jobPriority = ? ");
        }
        if(this.nodeID != null){
            builder.append("and nodeID = ? ");
        }
        if(hasDuration()){
            Duration duration = getDurationAsDuration();
            builder.append("and (ji.jobQInitiatedTimestamp is not null and ji.jobQCompletedTimestamp is not null " +
                " and ji.jobqcompletedtimestamp - ji.jobqinitiatedtimestamp< interval \'"+duration.toMinutes()+"\' minute ) ");
        }
        if(!builder.toString().isEmpty()){
            // Removes the first "and" and puts " WHERE " in front; with no conditions the empty
            // string is returned so the caller can append it as is.
            return (" WHERE ").concat(builder.toString().replaceFirst("and", ""));
        } else {
            return builder.toString();
        }
    }
    /**
     * Maps an API field name to a fixed column name and never returns the raw input; null or an
     * unknown name falls back to ji.jobQSubmitTimestamp.
     */
    public String getJobInputFilterSortBy(){
        if(this.sortBy == null){
            return "ji.jobQSubmitTimestamp";
        } else {
            switch (this.sortBy){
                case "id":
                    return "ji.jobQId";
                case "name":
                    return "ji.jobQName";
                case "propertyClass":
                    return "ji.jobQClass";
                case "disposition":
                    return "ji.jobDisposition";
                case "status":
                    return "ji.status";
                case "queue":
                    return "jo.outqname";
                case "statuscode":
                    return "jo.outqreturncode";
                case "statusmessage":
                    return "ji.jobQLastMessage";
                case "user":
                    return "ji.jobOwnerUser";
                case "initiator":
                    return "ji.jobQClass";
                case "added":
                    return "ji.jobQSubmitTimestamp";
                case "started":
                    return "ji.jobQInitiatedTimestamp";
                case "finished":
                    return "ji.jobQCompletedTimestamp";
                case "priority":
                    return "ji.jobPriority";
                default:
                    return "ji.jobQSubmitTimestamp";
            }
        }
    }

    /**
     * True only when the value matches the pattern; the matching getter returns null in every
     * other case.
     */
    public boolean hasFinished(){
        return this.finished != null && DATE_AND_DURATION_FILTER_PATTERN.matcher(this.finished).matches();
    }

    /**
     * Builds a new cutoff from the current time on each call.
     */
    public Date getFinishedAsDate(){
        if(hasFinished()) {
            Matcher matcher  = DATE_AND_DURATION_FILTER_PATTERN.matcher(this.finished);
            matcher.matches();
            return parseDateFilter(Integer.parseInt(matcher.group(1)), ChronoUnits.valueOf(matcher.group(2).toUpperCase()));
        }
        return null;
    }
    public boolean hasAdded(){
        return this.added != null && DATE_AND_DURATION_FILTER_PATTERN.matcher(this.added).matches();
    }
    public Date getAddedAsDate(){
        if(hasAdded()) {
            Matcher matcher  = DATE_AND_DURATION_FILTER_PATTERN.matcher(this.added);
            matcher.matches();
            return parseDateFilter(Integer.parseInt(matcher.group(1)), ChronoUnits.valueOf(matcher.group(2).toUpperCase()));
        }
        return null;
    }

    public boolean hasStarted(){
        return this.started != null && DATE_AND_DURATION_FILTER_PATTERN.matcher(this.started).matches();
    }

    /**
     * Same as getFinishedAsDate but for the started field.
     */
    public Date getStartedAsDate(){
        if(hasStarted()) {
            Matcher matcher  = DATE_AND_DURATION_FILTER_PATTERN.matcher(this.started);
            if(matcher.matches()) {
                return parseDateFilter(Integer.parseInt(matcher.group(1)), ChronoUnits.valueOf(matcher.group(2).toUpperCase()));
            }
        }
        return null;
    }
    public boolean hasDuration(){
        return this.duration != null && DATE_AND_DURATION_FILTER_PATTERN.matcher(this.duration).matches();
    }

    /**
     * Gives the parsed span for the duration field, or null when hasDuration is false.
     */
    public Duration getDurationAsDuration(){
        if(hasDuration()) {
            Matcher matcher  = DATE_AND_DURATION_FILTER_PATTERN.matcher(this.duration);
            matcher.matches();
            if(matcher.matches()){
                return parseDuration(Integer.parseInt(matcher.group(1)), ChronoUnits.valueOf(matcher.group(2).toUpperCase()));
            }
        }
        return null;
    }

    /**
     * Returns null, not a predicate, when there is nothing to check on job output, so callers must
     * test for null. "LST" also accepts spool-file outputs, and "PUN" accepts only PUN spool
     * files. A status code matching STATUS_CODE_PATTERN adds a return-code test.
     */
    public Predicate<JobOutput> getJobOutputFilters(){
        if(this.statuscode == null && this.queue == null){
            return null;
        }

        List<Predicate<JobOutput>> filters = new ArrayList<>();

        if(this.queue != null){
            if(this.queue.equalsIgnoreCase(QueueCard.QueueType.LST.name())) {
                filters.add(jo -> jo.hasQueueSpoolFiles(QueueCard.QueueType.LST) || jo.getIsSpoolFile());
            }
            if(this.queue.equalsIgnoreCase(QueueCard.QueueType.PUN.name())){
                filters.add(jo -> jo.hasQueueSpoolFiles(QueueCard.QueueType.PUN));
            }
        }

        // Reached when the queue is set but is neither LST nor PUN and no status code is given.
        if(this.statuscode == null && filters.isEmpty()){
            return null;
        }
        // A null status code becomes "", which does not match, so only the queue predicates
        // remain.
        Matcher matcher = STATUS_CODE_PATTERN.matcher(Objects.toString(this.statuscode, ""));
        if(matcher.matches()){
            String sign = matcher.group(1);
            int value = Integer.valueOf(matcher.group(2));
            if(sign != null) {
                if (sign.equals(">")) {
                    // ">0" keeps return codes of 1 and above; "<1" keeps 0 and below.
                    filters.add(jo -> jo.getReturnCode() > value);
                } else {
                    filters.add(jo -> jo.getReturnCode() < value);
                }
            } else {
                filters.add(jo -> jo.getReturnCode() == value);
            }
        }
        // If nothing was added, for example a queue other than LST or PUN with a statuscode of
        // "GT_ZERO", the result accepts every output.
        return  filters.stream().reduce(x -> true, Predicate::and);
    }
    /**
     * Converts a count and unit into a Duration; "45m" gives 45 minutes, and any unit other than
     * D, H or M gives null.
     */
    private Duration parseDuration(int duration, ChronoUnits chronoUnit){
        if(chronoUnit == ChronoUnits.D){
            return Duration.of(duration, ChronoUnit.DAYS);
        }
        else if(chronoUnit == ChronoUnits.H){
            return Duration.of(duration, ChronoUnit.HOURS);
        }
        else if(chronoUnit == ChronoUnits.M){
            return Duration.of(duration, ChronoUnit.MINUTES);
        }
        return null;
    }

    /**
     * Counts back from the current time in the default time zone by negating the amount; (3, H)
     * gives now minus three hours.
     */
    public Date parseDateFilter(int amountToRemove, ChronoUnits chronoUnit){
        Calendar cal = Calendar.getInstance();
        int removeAmount = amountToRemove*-1;
        if(chronoUnit.equals(ChronoUnits.D)){
            cal.add( Calendar.DAY_OF_MONTH, removeAmount);
        }
        if(chronoUnit.equals(ChronoUnits.H)){
            cal.add( Calendar.HOUR,removeAmount);
        }
        if(chronoUnit.equals(ChronoUnits.M)){
            cal.add( Calendar.MINUTE,removeAmount);
        }
        return cal.getTime();
    }

    public Integer getId() {return id;}
    public String getName() {return name;}
    public String getPropertyClass() {return propertyClass;}
    public String getInitiator() {return initiator;}
    public String getStatus() {return status;}
    public String getStatuscode() {return statuscode;}
    public String getUser() {return user;}
    public String getAdded() {return added;}
    public String getStarted() {return started;}
    public String getFinished() {return finished;}
    public String getDuration() {return duration;}
    public String getQueue() {return queue;}
    public String getDisposition() {return disposition;}
    public Integer getPriority() {return priority;}
    public String getNodeID() { return nodeID; }
}
