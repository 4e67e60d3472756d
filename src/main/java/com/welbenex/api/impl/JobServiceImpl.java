package com.welbenex.api.impl;

import com.welbenex.api.dto.JobDetails;
import com.welbenex.api.dto.JobInList;
import com.welbenex.api.dto.JobListFilter;
import com.welbenex.api.dto.Queue;
import com.welbenex.api.dto.Step;
import com.welbenex.api.services.JobService;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.jcl.QueueCard;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class JobServiceImpl implements JobService {

    /**
     * Returns an empty string rather than null whenever there is nothing to show.
     */
    @Override
    public String getFilePreview(int jobId, String stepName, String fileName) {
        // Get the file location
        File fileToPreview = getFile(jobId, stepName, fileName);
        // A missing file, an empty file, or a file at or over the size limit gives "". Size is
        // compared in whole KB: a 2048-byte file counts as 2 and is refused when the limit is 2.
        if (null == fileToPreview)
            return "";

        // Check if its too large to preview
        if (fileToPreview.length() <= 0 || fileToPreview.length() / 1024 >= EBPConfig.getPreviewFileSize())
            return "";

        // TODO Check if its inputfile
        // In case of InputFile, append proc, symbol , jcl, system and user overrides

        List<String> filePreview;
        try {
            // The whole file is read into memory, so the size check above has to run first.
            filePreview = Files.readAllLines(fileToPreview.toPath(), EBPConfig.getDefaultJobCharset());
            return String.join(System.lineSeparator(), filePreview);

        } catch (IOException e) {
            // A read failure is only printed and falls through to the empty result.
            e.printStackTrace();
        }

        return "";
    }

    // TODO This type of code has to be moved to EBP, so all consumers get the same
    // functionality
    @Override
    public boolean releaseAllJobsWithName(String jobName) {
        // A null or empty name matches nothing and reports false.
        if (jobName == null || jobName.isEmpty()) {
            return false;
        }

        List<Predicate<JobInput>> filters = new ArrayList<Predicate<JobInput>>();

        Predicate<JobInput> sanityCheck = (job) -> job.isHeld();
        filters.add(sanityCheck);
        Predicate<JobInput> byJobName = (job) -> job.getJobName().equalsIgnoreCase(jobName);
        filters.add(byJobName);
        // Reducing from an always-true predicate still gives a usable predicate when the list is
        // empty. Here it means held AND the name matches, ignoring case.
        Predicate<JobInput> consolidatedPredicate = filters.stream().reduce(x -> true, Predicate::and);

        List<JobInput> jobList = EBP.getJobInputList(consolidatedPredicate);
        if (jobList.isEmpty()) {
            return false;
        }

        // Every matching held job is restarted. The result is true when at least one job matched.
        jobList.forEach((ji) -> EBP.restartJob(ji));

        return true;
    }

    // TODO This type of code has to be moved to EBP, so all consumers get the same
    // functionality
    @Override
    public boolean purgeAllAllJobsWithName(String jobName) {
        // Null or empty name, or no matching job, reports false.
        if (jobName == null || jobName.isEmpty()) {
            return false;
        }

        List<Predicate<JobInput>> filters = new ArrayList<Predicate<JobInput>>();

        Predicate<JobInput> sanityCheck = (job) -> !job.isHeld() && !job.isQueued();
        filters.add(sanityCheck);
        Predicate<JobInput> byJobName = (job) -> job.getJobName().equalsIgnoreCase(jobName);
        filters.add(byJobName);
        // Here it means neither held nor queued AND the name matches, ignoring case.
        Predicate<JobInput> consolidatedPredicate = filters.stream().reduce(x -> true, Predicate::and);

        List<JobInput> jobList = EBP.getJobInputList(consolidatedPredicate);
        if (jobList.isEmpty()) {
            return false;
        }

        // Purges by id, one call per matched job.
        jobList.forEach((ji) -> EBP.purgeJob(ji.getJobId()));

        return true;
    }

    @Override
    public void resubmitJob(JobInput jobInput, String owner, int jobId, String newClass, String newDisposition) {
        // The job is queued again as a new instance, owned by the user who resubmits it.
        JobInput ji = jobInput != null ? jobInput : EBP.getJobInputById(jobId, true);
        if (ji == null)
            return;

        if (owner != null)
            ji.setOwnerUser(owner);
        if (newClass != null)
            EBP.setJobInputNewClass(jobId, newClass);
        if (newDisposition != null)
            ji.setJobDisposition(JobInput.Disposition.valueOf(newDisposition.toUpperCase()));
        EBP.createNewInstanceJob(ji);
    }

    @Override
    public boolean applyAction(int jobId, String action) {
        // An unknown job, a null action or any action other than start, hold or purge yields
        // false. Actions are matched ignoring case.
        JobInput ji = EBP.getJobInputById(jobId, false);
        if (ji == null)
            return false;

        if (action == null)
            return false;

        if (!(action.equalsIgnoreCase("start")
                || action.equalsIgnoreCase("hold")
                || action.equalsIgnoreCase("purge")))
            return false;

        // Purge applies only to jobs that are not running, and hold only to queued jobs. Start has
        // no status condition. Any other combination returns false.
        if (action.equalsIgnoreCase("purge") && !ji.isRunning())
            return !EBP.purgeJob(jobId);
        else if (action.equalsIgnoreCase("start"))
            return !EBP.restartJob(ji);
        else if (action.equalsIgnoreCase("hold") && ji.isQueued()) {
            // Holding changes the job in place; no EBP call is made.
            ji.setHeld();
            return true;
        }

        return false;

    }

    @Override
    public String updateDestination(int jobId, String stepName, String newDestination) {
        // Null comes back for an unknown job or a null destination. Otherwise the new destination
        // is echoed back.
        JobOutput jo = EBP.getJobOutputById(jobId, false);
        if (jo == null)
            return null;

        if (newDestination == null)
            return null;

        // TODO: handle changes here
        jo.updateDest(newDestination);
        return newDestination;
    }

    @Override
    public boolean updateJob(int jobId, String classname, String disposition, int priority) {
        JobInput ji = EBP.getJobInputById(jobId, false);
        if (ji == null)
            return false;

        // Only queued or held jobs can be changed.
        if (!(ji.getStatusX() == JobInput.Status.QUEUED || ji.getStatusX() == JobInput.Status.HELD))
            return false;
        
        // An unknown disposition changes nothing; else the class is set, even when the
        // disposition stays the same.
        JobInput.Disposition newDisposition;
        try {
            newDisposition = JobInput.Disposition.valueOf(disposition.toUpperCase());
        } catch (IllegalArgumentException e) {
            return false;
        }
        EBP.setJobInputNewClass(jobId, classname);
        // TODO: Priority is ignored => There is no concept of Priority

        JobInput.Disposition currentDisposition = ji.getJobDisposition();
        if (newDisposition == null || newDisposition == currentDisposition)
            return true;

        // Moving from L to D creates a new instance of the job. Moving from H or L to K or D
        // stores the new disposition and restarts the job. Other transitions change nothing, but
        // still return true.
        if (currentDisposition == JobInput.Disposition.L && newDisposition == JobInput.Disposition.D)
            EBP.createNewInstanceJob(ji);
        else if (currentDisposition == JobInput.Disposition.H || currentDisposition == JobInput.Disposition.L) {
            if (newDisposition == JobInput.Disposition.K || newDisposition == JobInput.Disposition.D) {
                ji.setJobDisposition(newDisposition);
                EBP.restartJob(ji);
            }
        }
        return true;
    }

    @Override
    public File getFile(int jobId, String stepName, String fileName) {
        // The DD name is compared ignoring case, and the first match wins. Null comes back for an
        // unknown job or an unknown DD name.
        JobOutput jobOutput = EBP.getJobOutputById(jobId, true);
        if (jobOutput == null) {
            return null;
        }

        List<JobOutput.StepAssign> stepList = jobOutput.getStepAssignsByStepName(stepName);

        for (JobOutput.StepAssign sa : stepList) {
            if (sa.getStepAssignDDName().equalsIgnoreCase(fileName))
                return new File(sa.getAbsolutePath());
        }

        return null;
    }

    @Override
    public JobDetails getJobById(int jobId) {
        JobInput jobInput = EBP.getJobInputById(jobId, true);
        JobOutput jobOutput = EBP.getJobOutputById(jobId, true);

        // Details exist only when both the input and the output record are present.
        if (jobInput == null || jobOutput == null) {
            return null;
        }

        return transform(jobOutput);
    }

    /**
     * transform a JobOutput object to a JobDetails object. Transform also the
     * StepAssign list to a step arrayList. Transform also the Queue Card
     * arrayList*
     *
     * @param jobOutput
     * @return the corresponding JobDetails object
     */
    private JobDetails transform(JobOutput jobOutput) {
        JobDetails jobDetail = new JobDetails();
        // msgErr is always empty. msgOut stays empty when there is no message file or it cannot be
        // read.
        jobDetail.setMsgErr("");
        jobDetail.setMsgOut("");

        File msgFile = jobOutput.getMSGFile();
        if (msgFile != null) {
			try {
				List<String> msgLines = Files.readAllLines(msgFile.toPath(), EBPConfig.getDefaultJobCharset());
				jobDetail.setMsgOut(String.join(System.lineSeparator(), msgLines));
			} catch (IOException e) {
				e.printStackTrace();
			}
        }

        jobDetail.setId(jobOutput.getJobId());
        jobDetail.setName(jobOutput.getJobName());
        List<String> stepNames = jobOutput.getStepNames();
        // Each step yields one Step and its queue entries, in the order of getStepNames.
        for (String stepName : stepNames){
            jobDetail.addStepsItem(transform(jobOutput.getStepAssignsByStepName(stepName)));
            for (Queue queueDTO : transformQueue(jobOutput.getStepAssignsByStepName(stepName)))
                jobDetail.addQueuesItem(queueDTO);
        }

        return jobDetail;
    }

    /**
     * *
     * return a Step object parsing the list of stepAssign objects with the same
     * step name attribute Set the value in the files list with the
     * stepAssignDDName
     *
     * @param stepAssign the list of StepAssign objects with the same stepname
     * attribute
     * @return a StepObject coming from an List of StepAssign objects.
     */
    private Step transform(List<JobOutput.StepAssign> stepAssign) {
        Step step = new Step();
        // Expects a non-empty list; get(0) throws on an empty one. Name and display name come from
        // the first entry.
        step.setName(stepAssign.get(0).getStepName());
        step.setDisplayname(stepAssign.get(0).getStepCommentName());

        for (JobOutput.StepAssign sa : stepAssign) {
            step.addFilesItem(sa.getStepAssignDDName());
        }
        return step;
    }

    /**
     * *
     *
     * @param stepAssignList
     * @return a List of Queue DTO objects coming from the QueueCard list in
     * stepAssign objects of the current job. ArrayList, should I check anything
     * about duplicates in QueueCard descriptions?
     */
    private List<Queue> transformQueue(List<JobOutput.StepAssign> stepAssignList) {

        // The LinkedHashSet drops entries that are equal by Queue.equals and keeps first-seen
        // order.
        Set<Queue> qcDtos = new LinkedHashSet<>();

        List<JobOutput.StepAssign> listWithQueueCards = stepAssignList.stream()
                .filter(sa -> !sa.getQueueCards().isEmpty())
                .collect(Collectors.toList());

        for (JobOutput.StepAssign stepAssign : listWithQueueCards) {
            for (QueueCard qc : stepAssign.getQueueCards()) {
                Queue queue = new Queue();
                queue.setStepname(stepAssign.getStepName());
                queue.setName(qc.getQueueType().name());
                queue.setProperties(qc.getRepresentation());
                qcDtos.add(queue);
            }
        }
        return new ArrayList<>(qcDtos);
    }

    @Override
    public List<JobInList> getJobs(JobListFilter jobListFilter) {
        // Get jobInputList, filter it and sort it.
        List<JobInput> jobInputList = EBP.getJobInputList(jobListFilter.getJobInputFilter());
        // Sorted by the natural order of JobInput. The stream filter below keeps that order.
        Collections.sort(jobInputList);
        if (jobListFilter.getJobOutputFilters() != null) {
            // If output filter exists, create a list of job IDs that correspond to filtered JO's.
            List<Integer> jobIdsOfFilteredJO = EBP.getJobOutputList(jobListFilter.getJobOutputFilters())
                .stream().map(jo -> jo.getJobId()).collect(Collectors.toList());

            // Filter input list to only include JI's with the same job ID's as filtered JO's.
            jobInputList = jobInputList.stream()
                .filter(ji -> jobIdsOfFilteredJO.contains(ji.getJobId())).collect(Collectors.toList());
        }

        List<JobInList> jobDTOList = new ArrayList<>();
        for(JobInput ji : jobInputList) {
            // The output may be null here; transform handles that case.
            jobDTOList.add(transform(ji, EBP.getJobOutputById(ji.getJobId(), true)));
        }
        return jobDTOList;
    }

    private JobInList transform(JobInput jobInput, JobOutput jobOutput) {
        JobInList jobDto = new JobInList();

        jobDto.setId(jobInput.getJobId());
        jobDto.setName(jobInput.getJobName());
        jobDto.setPropertyClass(jobInput.getClassName());
        // The initiator is filled with the class name as well.
        jobDto.setInitiator(jobInput.getClassName());
        jobDto.setUser(jobInput.getOwnerUser());
        jobDto.setAdded(jobInput.getSubmitTimestamp());
        jobDto.setStarted(jobInput.getInitiatedTimestamp());
        jobDto.setFinished(jobInput.getCompletedTimestamp());
        jobDto.setDisposition(jobInput.getJobDisposition().name());
        // Priority is always reported as 0.
        jobDto.setPriority(0);
        if(jobInput.getDurationOfExecution() != null)
            jobDto.setDuration(jobInput.getDurationOfExecution().toString());
        
        if(jobOutput != null) {
            // A set removes repeated queue types, so the joined order is unspecified.
            Set<String> queueNames = jobOutput.getAllQueueCards().stream().map(q -> q.getQueueType().name()).collect(Collectors.toSet());
            if(!queueNames.isEmpty()) jobDto.setQueue(String.join(",", queueNames));
        }

        // valueOf throws if the status string is not a StatusEnum constant name.
        jobDto.setStatus(JobInList.StatusEnum.valueOf(jobInput.getStatus()));

        if(jobOutput != null) {
            jobDto.setStatuscode(jobOutput.getReturnCode());
            // A status message is set only for a nonzero return code. With no output record, the
            // current step is shown instead.
            if(jobOutput.getReturnCode() != 0) jobDto.setStatusmessage(jobInput.badMessage());
        } else {
            jobDto.setStatusmessage(jobInput.getCurrentJobStep());
        }

        return jobDto;
    }
}
