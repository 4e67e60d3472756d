/*
 * Holds the optional job-list criteria and turns them into predicates. getJobInputFilter combines
 * every criterion that is set into one predicate over JobInput. getJobOutputFilters builds a
 * separate predicate over JobOutput from the status-code expression. Relative time criteria such
 * as "5h" are turned into a cutoff date or a Duration once, when the predicate is built.
 */
package com.welbenex.api.dto;

import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JobListFilter
{
    /**
     * Each field is set once by the constructor, and a null value means the criterion is not
     * applied.
     */
    public final Integer id;
    public final String name;
    public final String propertyClass;
    public final String initiator;
    public final String status;
    public final String statuscode;
    public final String statusMessage;
    public final String user;
    public final String added;
    public final String started;
    public final String finished;
    public final String duration;
    public final String queue;
    public final String disposition;
    public final Integer priority;

    /**
     * An optional '>' or '<' followed by a single, possibly negative, digit; "12" does not match.
     */
    public static final Pattern STATUS_CODE_PATTERN = Pattern.compile("([>|<])?(-?\\d)");
    /**
     * A single digit followed by m, h or d, as in "5h"; a two-digit amount such as "10h" does not
     * match and the criterion is then ignored.
     */
    public static final Pattern DATE_AND_DURATION_FILTER_PATTERN = Pattern.compile("(\\d)([m|h|d])");
    private enum ChronoUnits {H, D, M}


    public JobListFilter(Integer id, String name, String propertyClass, String initiator, String status,
                         String statuscode, String statusmsg, String user, String added, String started,
                         String finished, String duration, String queue, String disposition, Integer priority)
    {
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
     * Each set criterion adds one predicate, and the result is their conjunction, so a job must
     * pass all of them.
     */
    public Predicate<JobInput> getJobInputFilter(){
        List<Predicate<JobInput>> filters = new ArrayList<>();
        // An id of zero or below is treated as no id filter.
        if ( id != null && id > 0 ){
            filters.add(ji -> ji.getJobId().equals( id ) );
        }
        if ( name != null ) {
            // Name matching is a case-sensitive prefix match, unlike the exact case-insensitive
            // matches below.
            filters.add( ji -> ji.getJobName().startsWith( name ) );
        }
        if ( propertyClass != null ){
            // The filter value is the receiver, so a job whose getter returns null simply fails
            // equalsIgnoreCase instead of throwing.
            filters.add( ji -> propertyClass.equalsIgnoreCase( ji.getClassName() ) );
        }
        if ( initiator != null ){
            filters.add( ji -> initiator.equalsIgnoreCase( ji.getClassName() ) );
        }
        if ( disposition != null ){
            filters.add( ji -> ji.getJobDisposition().name().equalsIgnoreCase( disposition ) );
        }
        if ( user != null ){
            filters.add( ji -> user.equalsIgnoreCase( ji.getOwnerUser() ) );
        }
        if ( status != null ){
            filters.add( ji -> status.equalsIgnoreCase( ji.getStatus() ) );
        }
        if ( statuscode != null ){
            // Only restricts to finished jobs; the actual return-code comparison is done by
            // getJobOutputFilters.
            filters.add( ji -> ji.isJobFinished() );
        }
        if ( statusMessage != null ){
            // Case-sensitive substring match, and jobs with no bad message are excluded.
            filters.add( ji -> ji.badMessage() != null
                    && ji.badMessage().contains( statusMessage ) );
        }
        // "RDR" keeps jobs that are on leave, held, queued or running.
        if( queue != null && queue.equalsIgnoreCase( "RDR" ) ){
            filters.add( ji -> ji.isOnLeave() || ji.isHeld() || ji.isQueued() || ji.isRunning() );
        }
        // "LST" keeps only spool files, and every other queue value, including null and "RDR",
        // excludes them.
        if( queue != null && queue.equalsIgnoreCase( "LST" ) ){
            filters.add( JobInput::isSpoolFile );
        } else {
            filters.add( ji -> !ji.isSpoolFile() );
        }
        if( disposition != null ) {
            filters.add( ji -> disposition.equalsIgnoreCase( ji.getJobDisposition().name() ) );
        }

        if ( added != null ){
            Matcher matcher = DATE_AND_DURATION_FILTER_PATTERN.matcher( added );
            if ( matcher.matches() ) {
                // The cutoff is fixed now, not at evaluation, so "2d" keeps jobs submitted after
                // the moment this predicate was built minus two days.
                Date parsedDate = parseDateFilter(
                        Integer.parseInt(matcher.group(1)),
                        ChronoUnits.valueOf(matcher.group(2).toUpperCase() ));
                filters.add(ji -> ji.getSubmitTimestamp() != null && ji.getSubmitTimestamp().after(parsedDate));
            }
        }
        if ( started != null ){
            Matcher matcher = DATE_AND_DURATION_FILTER_PATTERN.matcher( started );
            if ( matcher.matches() ) {
                Date parsedDate = parseDateFilter(
                        Integer.parseInt(matcher.group(1)),
                        ChronoUnits.valueOf(matcher.group(2).toUpperCase() ));
                filters.add(ji -> ji.getInitiatedTimestamp() != null && ji.getInitiatedTimestamp().after(parsedDate));
            }
        }
        if ( finished != null ){
            Matcher matcher = DATE_AND_DURATION_FILTER_PATTERN.matcher( finished );
            if ( matcher.matches() ) {
                Date parsedDate = parseDateFilter(
                        Integer.parseInt(matcher.group(1)),
                        ChronoUnits.valueOf(matcher.group(2).toUpperCase() ));
                filters.add(ji -> ji.getCompletedTimestamp() != null && ji.getCompletedTimestamp().after(parsedDate));
            }
        }
        if ( duration != null ){
            Matcher matcher = DATE_AND_DURATION_FILTER_PATTERN.matcher( duration );
            if ( matcher.matches() ) {
                // Keeps jobs whose execution took strictly less than the given time, since
                // compareTo is positive only when the filter duration is longer; "1h" keeps runs
                // under one hour.
                Duration durationFilter = parseDuration(
                        Integer.parseInt(matcher.group(1)),
                        ChronoUnits.valueOf(matcher.group(2).toUpperCase() ));
                filters.add(ji -> ji.getDurationOfExecution() != null &&
                        durationFilter.compareTo( ji.getDurationOfExecution() ) >= 1);
            }
        }

        if ( filters.isEmpty() ){
            return x -> true;
        } else {
            // The always-true identity makes the reduction well-defined and leaves the result
            // unchanged for a single predicate.
            return filters.stream().reduce( x -> true, Predicate::and);
        }
    }

    /**
     * Returns null, not an always-true predicate, when statuscode is absent or does not match, so
     * callers must check for null before applying it.
     */
    public Predicate<JobOutput> getJobOutputFilters()
    {
        if ( statuscode == null ) {
            return null;
        }

        Matcher matcher = STATUS_CODE_PATTERN.matcher(statuscode);
        if (matcher.matches()) {
            String sign = matcher.group(1);
            // ">4" gives return code > 4, "<0" gives < 0, and "3" with no sign gives == 3.
            int value = Integer.valueOf( matcher.group(2) );
            if (sign != null) {
                if (sign.equals(">")) {
                    return jo -> jo.getReturnCode() > value;
                }else {
                    return jo -> jo.getReturnCode() < value;
                }
            }else{
                return jo -> jo.getReturnCode() == value;
            }
        }
        return null;
    }

    /**
     * Converts the parsed amount to a Duration in days, hours or minutes; lowercase m always means
     * minutes here.
     */
    private Duration parseDuration(int duration, ChronoUnits chronoUnit){
        if ( chronoUnit == ChronoUnits.D ){
            return Duration.of( duration, ChronoUnit.DAYS );
        }else if ( chronoUnit == ChronoUnits.H ){
            return Duration.of( duration, ChronoUnit.HOURS );
        }else if ( chronoUnit == ChronoUnits.M ){
            return Duration.of( duration, ChronoUnit.MINUTES );
        }
        // Should never get here.
        return null;
    }

    /**
     * Returns the current time minus the amount, so 3 with M gives three minutes ago.
     */
    private Date parseDateFilter(int amountToRemove, ChronoUnits chronoUnit )
    {
        Calendar cal = Calendar.getInstance();
        // Negating the amount lets Calendar.add move backward from now.
        int removeAmount = amountToRemove * -1;
        if ( chronoUnit == ChronoUnits.D ){
            cal.add(Calendar.DATE, removeAmount );
        }
        if ( chronoUnit == ChronoUnits.H ){
            cal.add(Calendar.HOUR, removeAmount);
        }
        if ( chronoUnit == ChronoUnits.M ){
            cal.add(Calendar.MINUTE, removeAmount);
        }
        return cal.getTime();
    }

    public Integer getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getPropertyClass()
    {
        return propertyClass;
    }

    public String getInitiator()
    {
        return initiator;
    }

    public String getStatus()
    {
        return status;
    }

    public String getStatuscode()
    {
        return statuscode;
    }

    public String getUser()
    {
        return user;
    }

    public String getAdded()
    {
        return added;
    }

    public String getStarted()
    {
        return started;
    }

    public String getFinished()
    {
        return finished;
    }

    public String getDuration()
    {
        return duration;
    }

    public String getQueue()
    {
        return queue;
    }

    public String getDisposition()
    {
        return disposition;
    }

    public Integer getPriority()
    {
        return priority;
    }

}
