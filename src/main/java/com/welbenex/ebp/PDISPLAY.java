/*
 * Serves a queue display request: for the reader queue it filters job inputs, for list and punch
 * queues it filters job outputs, and in both cases it writes the matches as XML. Each non-blank
 * request parameter adds one predicate to a list. The list is folded into a single conjunction and
 * handed to EBP.getJobInputList or EBP.getJobOutputList. genResponseJI renders input jobs with
 * name, id, class and disposition. genResponse renders output jobs with their matching spool files
 * and queue card fields.
 */
package com.welbenex.ebp;

import com.welbenex.jcl.QueueCard;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PDISPLAY extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Request values are parsed against these names, and genResponse compares queue cards to the
     * chosen one by name.
     */
    private static enum QueueType {
	RDR,
	LST,
	PUN
	;
    }
    
    /**
     * ALL adds no disposition filter, FREE selects dispositions D or K, HOLD selects L or H.
     */
    private static enum Scope {
	ALL,
	FREE,
	HOLD
	;
    }
    
    @Override
    public void service(final HttpServletRequest request, final HttpServletResponse response) 
	    throws IOException, ServletException
    {
	// The queue parameter must match a constant exactly; a missing or unknown value makes valueOf
	// throw before any response is written.
	QueueType queue = QueueType.valueOf( request.getParameter("queue") );
	if(queue == QueueType.RDR) {
	    List<Predicate<JobInput>> filters = new ArrayList<>();
	    
	    // Scope is required on both paths, parsed the same strict way.
	    final Scope scope = Scope.valueOf( request.getParameter("scope") );
	    if(scope == Scope.FREE) {
		filters.add(job->
		    job.getJobDisposition() == JobInput.Disposition.D ||
		    job.getJobDisposition() == JobInput.Disposition.K
		);
	    } else if(scope == Scope.HOLD) {
		filters.add(job->
		    job.getJobDisposition() == JobInput.Disposition.L ||
		    job.getJobDisposition() == JobInput.Disposition.H
		);
	    }
	    
	    final String cclass = request.getParameter("cclass");
	    if(cclass != null && !cclass.trim().isEmpty()) {
        	    // Class names are compared ignoring case against the job's class name string.
        	    filters.add(job->job.getClassName().equalsIgnoreCase(cclass));
	    }
	    
	    final String cname = request.getParameter("cname");
	    if(cname != null && !cname.trim().isEmpty()) {
        	    // Unlike the output path, this is a case-sensitive substring test, so cname=PAY
        	    // matches PAYROLL but not payroll.
        	    filters.add(ji->ji.getJobName().contains(cname));
	    }
	    
	    final String cdisp = request.getParameter("cdisp");
	    if(cdisp != null && !cdisp.trim().isEmpty()) {
		// Jobs without a disposition never match a cdisp filter.
		filters.add(job->job.getJobDisposition() != null &&
			cdisp.equalsIgnoreCase(job.getJobDisposition().toString()));
	    }
	    
	    // Folding starts from an always-true predicate, so an empty list (scope ALL and no other
	    // parameters) accepts every job; otherwise a job passes only when each filter accepts it.
	    List<JobInput> filteredJobs = 
		    EBP.getJobInputList(
			    filters.stream().reduce(
			x->true, Predicate::and
			    )
			);
	    
	    genResponseJI(response, filteredJobs);
	} else { // THIS IS FOR OUTPUT QUEUE 'LST' AND 'PUN'
	    List<Predicate<JobOutput>> filters = new ArrayList<>();
	    
	    if(queue == QueueType.LST) {
		// A job output qualifies for LST when at least one of its spool step assigns carries a
		// queue card of that type.
		filters.add(jobOutput->jobOutput.getStepAssignsOutPutSpoolFiles().stream()
			.anyMatch(sa->sa.getQueueCard()!=null &&
				sa.getQueueCard().getQueueType() == QueueCard.QueueType.LST
			)
		);
	    } else if(queue == QueueType.PUN) {
		filters.add(jobOutput->jobOutput.getStepAssignsOutPutSpoolFiles().stream()
			.anyMatch(sa->sa.getQueueCard()!=null &&
				sa.getQueueCard().getQueueType() == QueueCard.QueueType.PUN
			)
		);
	    }
	    
	    final Scope scope = Scope.valueOf( request.getParameter("scope") );
	    if(scope == Scope.FREE) {
		// Because && binds tighter than ||, this reads as card present with disposition D, or card
		// present with disposition K, compared ignoring case against the card's string
		// disposition.
		filters.add(jobOutput->jobOutput.getStepAssignsOutPutSpoolFiles().stream()
			.anyMatch(sa->
			    sa.getQueueCard()!=null &&
				JobInput.Disposition.D.toString().equalsIgnoreCase(sa.getQueueCard().getDisposition()) ||
				
			    sa.getQueueCard()!=null &&
				JobInput.Disposition.K.toString().equalsIgnoreCase(sa.getQueueCard().getDisposition())
			)
		);
	    } else if(scope == Scope.HOLD) {
		filters.add(jobOutput->jobOutput.getStepAssignsOutPutSpoolFiles().stream()
			.anyMatch(sa->
			    sa.getQueueCard()!=null &&
				JobInput.Disposition.H.toString().equalsIgnoreCase(sa.getQueueCard().getDisposition()) ||
				
			    sa.getQueueCard()!=null &&
				JobInput.Disposition.L.toString().equalsIgnoreCase(sa.getQueueCard().getDisposition())
			)
		);
	    }
	    
	    final String cclass = request.getParameter("cclass");
	    if(cclass != null && !cclass.trim().isEmpty()) {
		// Each output filter runs its own anyMatch, so different spool files of one job may
		// satisfy different filters; class A on one file and priority 3 on another still passes
		// cclass=A together with cpri=3.
		filters.add(jobOutput->jobOutput.getStepAssignsOutPutSpoolFiles().stream()
			.anyMatch(sa->
				sa.getQueueCard()!=null &&
				cclass.equalsIgnoreCase(sa.getQueueCard().getMsgClass())
			)
		);
	    }
	    
	    final String cname = request.getParameter("cname");
	    if(cname != null && !cname.trim().isEmpty()) {
		// The name must equal the queue card's jnm value ignoring case; the job's own name is not
		// consulted.
		filters.add(jobOutput->jobOutput.getStepAssignsOutPutSpoolFiles().stream()
			.anyMatch(sa->
				sa.getQueueCard()!=null &&
				cname.equalsIgnoreCase(sa.getQueueCard().getJnm())
			)
		);
	    }
	    final String cpri = request.getParameter("cpri");
	    // A missing or non-numeric cpri yields null and adds no filter; the parsed value is
	    // captured as an int for the lambda.
	    if(tryParseToInt(cpri)!=null && !cpri.trim().isEmpty()) {
		final int pri = tryParseToInt(cpri);
		filters.add(jobOutput->jobOutput.getStepAssignsOutPutSpoolFiles().stream()
			.anyMatch(sa->
				sa.getQueueCard()!=null &&
				pri==sa.getQueueCard().getPriority()
			)
		);
	    }
	    final String cdest = request.getParameter("cdest");
	    if(cdest != null && !cdest.trim().isEmpty()) {
		filters.add(jobOutput->jobOutput.getStepAssignsOutPutSpoolFiles().stream()
			.anyMatch(sa->
				sa.getQueueCard()!=null &&
				cdest.equalsIgnoreCase(sa.getQueueCard().getDestination())
			)
		);
	    }
	    
	    List<JobOutput> filteredJobs = 
		    EBP.getJobOutputList(
			    filters.stream().reduce(
			x->true, Predicate::and
			    )
			);
	    // The queue is passed on so that only spool files on that queue are listed.
	    genResponse(response, filteredJobs, queue);
	}
    }

    private Integer tryParseToInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            return null;
        }
    }
    
    private static void genResponseJI(HttpServletResponse response, List<JobInput> jobInput)
    {
        String service = "Pdisplay";
        response.setContentType("text/xml");
        response.setStatus(HttpServletResponse.SC_OK);

        try {
            final PrintWriter out = response.getWriter();
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            out.println("<"+service+"response timestamp=\"" + EBP.getTimestamp(null) + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"ebp.xsd\">");
            if(!jobInput.isEmpty()) {
                out.println("<result>Result of PDISPLAY: "+ jobInput.size() +" jobs on the RDR queue were found </result>");
                out.println("<jobs>");
                for (JobInput ji : jobInput) {
                    out.println("<job>");
                    out.println("<jobname>" + ji.getJobName() + "</jobname>");
                    out.println("<jobID>" + ji.getJobId() + "</jobID>");
                    // The class comes from the job class object when there is one, otherwise from
                    // the plain class name string.
                    out.println("<class>" + Optional.ofNullable(ji.getJobClass())
                                                    .map (jc -> jc.getClassName())
                                                    .orElse(ji.getClassName())
                                        + "</class>");
                    // A job with no disposition is shown as D.
                    out.println("<disp>"+ Objects.toString(ji.getJobDisposition(), "D") +"</disp>");
                    out.println("</job>");
                }
                out.println("</jobs>");
            } else {
                out.println("<result>PDISPLAY did not found anything</result>");
            }
            out.println("</"+service+"response>");
        }
        catch (IOException e) {
            EBP.log(true, "HCI004S", new Object[] { "EBP Internal Error - error during generation of servlet response" });
        }
    }

    private static void genResponse(HttpServletResponse response, List<JobOutput> jobOutput, 
	    QueueType queueType)
    {
	String service = "Pdisplay";
	response.setContentType("text/xml");
	response.setStatus(HttpServletResponse.SC_OK);

	try {
	    final PrintWriter out = response.getWriter();
	    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
	    out.println("<"+service+"response timestamp=\"" + EBP.getTimestamp(null) + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"ebp.xsd\">");
	    if(!jobOutput.isEmpty()) {
		out.println("<result>Result of PDISPLAY: "+ jobOutput.size() +" jobs on the " + queueType + " queue were found </result>");
		
		out.println("<jobs>");
		for (JobOutput jo : jobOutput) {
		    out.println("<job>");
		    out.println("<jobname>" + jo.getJobName() + "</jobname>");
		    out.println("<jobID>"   + jo.getJobId() + "</jobID>");
		    out.println("<spool>");
		    for(JobOutput.StepAssign sa : jo.getStepAssignsOutPutSpoolFiles()) {
			// Spool files under SYSERR or SYSOUT, without a queue card, or on another queue are
			// left out, so a job that passed the filters only through such a file is written with
			// an empty spool element.
			if(!sa.getStepAssignDDName().equalsIgnoreCase("SYSERR") &&
				!sa.getStepAssignDDName().equalsIgnoreCase("SYSOUT") &&
				    sa.getQueueCard() != null &&
					sa.getQueueCard().getQueueType().toString().equalsIgnoreCase(
						queueType.toString())
					) {
			    QueueCard lstCard = sa.getQueueCard();
			    out.println("<spoolfile>");
			    out.println("<ddname>");
				out.println(sa.getStepAssignDDName());
			    out.println("</ddname>");
			    if(lstCard != null) {
				out.println("<queue>");
				    // Opening tags are written with println and the value and closing tag with
				    // print, so each value starts on a new line and its closing tag follows it
				    // directly.
				    out.print(lstCard.getQueueType().toString());
				out.print("</queue>");
				
				out.println("<msgclass>");
				    out.print(lstCard.getMsgClass());
				out.print("</msgclass>");
				
				out.println("<disp>");
				    out.print(lstCard.getDisposition());
				out.print("</disp>");
				
				out.println("<dest>");
				    // A missing destination, jnm, fno or lst value is written as an empty element
				    // rather than the text null.
				    out.print(Objects.toString(lstCard.getDestination(),""));
				out.print("</dest>");
				
				out.println("<jnm>");
				    out.print(Objects.toString(lstCard.getJnm(),""));
				out.print("</jnm>");
				
				out.println("<fno>");
				    out.print(Objects.toString(lstCard.getFno(),""));
				out.print("</fno>");
				
				out.println("<lst>");
				    out.print(Objects.toString(lstCard.getLst(),""));
				out.print("</lst>");
				
				out.println("<pri>");
				    out.print(lstCard.getPriority());
				out.print("</pri>");
			    }
			    out.println("</spoolfile>");
			}
		    }
		    out.println("</spool>");
		    out.println("</job>");
		}
		out.println("</jobs>");
	    } else {
		out.println("<result>PDISPLAY did not found anything</result>");
	    }
	    out.println("</"+service+"response>");
	}
	catch (IOException e) {
	    EBP.log(true, "HCI004S", new Object[] { "EBP Internal Error - error during generation of servlet response" });
	}
    }
}
