/*
 * Merges the newest run of mouse events in the ring Term.events, which ends just before the write
 * index Term.eventp. First, each press followed by the matching release at the same spot becomes a
 * click, and the release slot is marked with id -1. Next, clicks separated by such a discarded
 * slot become double clicks and then triple clicks. Finally, eventp is pulled back over trailing
 * events that are discarded or not in eventmask. The result reports whether the newest remaining
 * event is kept.
 */
package com.welbenex.term.jcurses;

/**
 * Event queue management.
 */
public class mouse_nc_mouse_parse implements mouse_callable {
	public static boolean debugMode = false;
	
	private jcurses Term = null;
	
	public mouse_nc_mouse_parse(jcurses myTerm) {
		Term = myTerm;
	}
	public boolean call(struct_screen sp) {return false;}
	public boolean call(int code) {
	    int runp, ep, n;
	    boolean merge;
	    // code is the number of events in the run.
	    int runcount = code;
	
	    int prev = Term.PREV(Term.eventp);
	    int next;
	    int follower;
	
	if (debugMode) System.out.println("Called _nc_mouse_parse(" + runcount + ")");
	
	    /* a single event needs no merging */
	    if (runcount == 1) {
			if (debugMode) System.out.println("_nc_mouse_parse: returning simple mouse event " + trace._tracemouse(prev) + " at slot " + prev);
		    // A single event is reported only if its id is non-negative and its bstate shares a
		    // bit with eventmask.
		    return(((Term.events[prev].id >= 0) ? ((Term.events[prev].bstate & Term.eventmask)!=0) : false));
		}
	    
	    /* this is a group of merged events terminated by a blank */
	    runp = Term.eventp;
	    // Stepping back runcount slots from eventp finds the first event of the run. For example,
	    // eventp 5 and runcount 3 give runp 2.
	    for (n = runcount; n > 0; n--)
		runp = Term.PREV(runp);
	
	    if (debugMode && trace._nc_tracing) {
		System.out.println("before mouse press/release merge:");
		System.out.println("_nc_mouse_parse: run starts at " + runp + ", ends at " + ((Term.eventp+7)%8) + ", count " + runcount);
	    }
	
	    /* first, merge press/release events for a single click */
	    do {
			// merge is reset at the start of each pass, so passes repeat until one changes
			// nothing.
			merge = false;
		
			// Pairs match when they are at the same position, ep holds a press, and for every
			// button ep's press bit is set exactly when next's release bit is set.
			for (ep = runp; (next=Term.NEXT(ep))!=Term.eventp; ep = next)
		    	if (Term.events[ep].x==Term.events[next].x && Term.events[ep].y==Term.events[next].y &&
			    	(Term.events[ep].bstate & (0x2|0x80|0x2000)) != 0 &&
			    	((Term.events[ep].bstate & 0x2)==0) == 
				    ((Term.events[next].bstate & 0x1)==0) &&                                       
			    	((Term.events[ep].bstate & 0x80)==0) == 
				    ((Term.events[next].bstate & 0x40)==0) && 
			    	((Term.events[ep].bstate & 0x2000)==0) ==
				    ((Term.events[next].bstate & 0x1000)==0))
			    {
				// A press becomes a click only if eventmask asks for clicks. For example, bstate
				// 0x2 becomes 0x4 when eventmask has 0x4; otherwise both the press and the release
				// stay.
				if ((Term.eventmask & 0x4)!=0 && (Term.events[ep].bstate&0x2)!=0)
				{
				    Term.events[ep].bstate &= ~0x2;
				    Term.events[ep].bstate |= 0x4;
				    merge = true;
				}
				if ((Term.eventmask & 0x100)!=0 && (Term.events[ep].bstate&0x80)!=0)
				{
				    Term.events[ep].bstate &= ~0x80;
				    Term.events[ep].bstate |= 0x100;
				    merge = true;
				}
				if ((Term.eventmask & 0x4000)!=0 && (Term.events[ep].bstate&0x2000)!=0)
				{
				    Term.events[ep].bstate &= ~0x2000;
				    Term.events[ep].bstate |= 0x4000;
				    merge = true;
				}
				if (merge) {
			    // The release gets id -1, so later passes treat it as a gap and compaction can
			    // drop it.
			    Term.events[next].id = -1;
				}
			    }
	    } while (merge);
	
	    if (debugMode && trace._nc_tracing) {
		System.out.println("before mouse click merge:");
		System.out.println("_nc_mouse_parse: run starts at " + runp + ", ends at " + ((Term.eventp+7)%8) + ", count " + runcount);
	    }
	
	    /* next, coalesce successive clicks into double- and triple-clicks */
	    do {
			merge = false;
			// Looks for a kept event, then a discarded slot, then a kept follower, which is the
			// shape left by click merging.
			for (ep = runp; (next=Term.NEXT(ep))!=Term.eventp; ep = next)
		    	if (Term.events[ep].id != -1 && Term.events[next].id == -1)
				{
					follower = Term.NEXT(next);
					if (Term.events[follower].id != -1)
					{
					// Two consecutive clicks turn the follower into a double click, for example
					// 0x4 into 0x8, and discard the earlier click.
					if ((Term.events[ep].bstate & (0x4|0x100|0x4000))!=0 &&
			    		(Term.events[follower].bstate & (0x4|0x100|0x4000))!=0)
					{
					    if ((Term.eventmask & 0x8)!=0 && (Term.events[follower].bstate&0x4)!=0)
					    {
							Term.events[follower].bstate &= ~0x4;
							Term.events[follower].bstate |= 0x8;
							merge = true;
					    }
					    if ((Term.eventmask & 0x200)!=0 && (Term.events[follower].bstate&0x100)!=0)
					    {
							Term.events[follower].bstate &= ~0x100;
							Term.events[follower].bstate |= 0x200;
							merge = true;
					    }
					    if ((Term.eventmask & 0x8000)!=0 && (Term.events[follower].bstate&0x4000)!=0)
					    {
							Term.events[follower].bstate &= ~0x4000;
							Term.events[follower].bstate |= 0x8000;
							merge = true;
					    }
							if (merge) {
						    Term.events[ep].id = -1;
							}
					}
					// A double click followed by a click turns the follower into a triple click,
					// for example 0x4 into 0x10.
					if ((Term.events[ep].bstate & (0x8|0x200|0x8000))!=0 &&
			    		(Term.events[follower].bstate & (0x4|0x100|0x4000))!=0)
					{
					    if ( (Term.eventmask & 0x10)!=0 && (Term.events[follower].bstate&0x4)!=0)
					    {
							Term.events[follower].bstate &= ~0x4;
							Term.events[follower].bstate |= 0x10;
							merge = true;
					    }
					    if ((Term.eventmask & 0x400)!=0 && (Term.events[follower].bstate&0x100)!=0)
					    {
							Term.events[follower].bstate &= ~0x100;
							Term.events[follower].bstate |= 0x400;
							merge = true;
					    }
					    if ((Term.eventmask & 0x10000)!=0 && (Term.events[follower].bstate&0x4000)!=0)
					    {
							Term.events[follower].bstate &= ~0x4000;
							Term.events[follower].bstate |= 0x10000;
							merge = true;
					    }
					    if (merge) {
							Term.events[ep].id = -1;
					    }
					}
					}
				}
	    } while (merge);
	
	    if (debugMode && trace._nc_tracing) {
		    System.out.println("before mouse event queue compaction:");
		    System.out.println("_nc_mouse_parse: run starts at " + runp + ", ends at " + ((Term.eventp+7)%8) + ", count " + runcount);
	    }

	/* OK, there's the potential of clutter in the queue.  Get rid of it. */
	    while (runcount != 0) {
		// eventp retreats only while the newest slot is discarded or masked out. Once a kept event
		// is reached, prev stops moving, so only trailing clutter is removed, at most runcount
		// slots.
		if (Term.events[prev].id == -1 || (Term.events[prev].bstate & Term.eventmask) == 0) 
		    Term.eventp = prev;
		prev = Term.PREV(Term.eventp);
		--runcount;
	    }
	
	    if (debugMode && trace._nc_tracing) {
		System.out.println("after mouse event queue compaction:");
		System.out.println("_nc_mouse_parse: run starts at " + runp + ", ends at " + ((Term.eventp+7)%8) + ", count " + runcount);
		for (ep = runp; ep != Term.eventp; ep = Term.NEXT(ep))
			if (Term.events[ep].id != -1)
				System.out.println("_nc_mouse_parse: returning composite mouse event " + trace._tracemouse(ep) + " at slot " + ep);
	    }
	
		// True when the newest event left in the queue is not marked with id -1.
		return(Term.events[Term.PREV(Term.eventp)].id == -1 ? false : true);
	}

}
