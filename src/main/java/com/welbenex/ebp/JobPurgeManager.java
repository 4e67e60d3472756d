package com.welbenex.ebp;

import com.welbenex.jcl.DCBDB;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Async Job Purge Manager with Thread Pool
 * 
 * Provides asynchronous job purging with a static pool of worker threads
 * that is monitored and replenished by a health check.
 */
public class JobPurgeManager {
	
	// Thread pool configuration
	private static final int THREAD_POOL_SIZE = 15;
	private static final int HEALTH_CHECK_INTERVAL_SECONDS = 30;
	private static final int THREAD_TIMEOUT_SECONDS = 60;
	
	// Thread pool and management
	private static final List<PurgeWorkerThread> workerThreads = new ArrayList<>();
	private static final AtomicInteger threadCounter = new AtomicInteger(0);
	private static final BlockingQueue<PurgeTask> taskQueue = new LinkedBlockingQueue<>();
	private static final ScheduledExecutorService healthMonitor = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "JobPurge-HealthMonitor");
		t.setDaemon(true);
		return t;
	});
	
	/**
	 * Volatile so workers and submitters see the shutdown flag without locking; once set it is
	 * never cleared.
	 */
	private static volatile boolean isShuttingDown = false;
	private static final AtomicBoolean initialized = new AtomicBoolean(false);
	
	static {
		// Runs once at class load, so the first use of any static member starts the pool and the
		// health monitor.
		initialize();
	}
	
	/**
	 * Initialize the job purge manager with worker threads and health monitoring; EBP.Init calls it
	 * so that the pool (and its shutdown hook) is there before Destroy shuts it down.
	 */
	static void initialize() {
		// Guards against a second start; only the first caller creates threads and registers the
		// shutdown hook.
		if (!initialized.compareAndSet(false, true)) {
			return;
		}
		
		// Create initial thread pool
		for (int i = 0; i < THREAD_POOL_SIZE; i++) {
			createWorkerThread();
		}
		
		// Start health monitor
		healthMonitor.scheduleWithFixedDelay(
			JobPurgeManager::performHealthCheck,
			HEALTH_CHECK_INTERVAL_SECONDS,
			HEALTH_CHECK_INTERVAL_SECONDS,
			TimeUnit.SECONDS
		);
		
		// Add shutdown hook
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			shutdown();
		}));
	}
	
	/**
	 * Submit a job for asynchronous purging
	 * 
	 * @param theJobInput The JobInput to purge
	 * @param theJobOutput The JobOutput to purge  
	 * @return CompletableFuture that will complete when purge is done
	 */
	public static CompletableFuture<Boolean> purgeJobAsync(JobInput theJobInput, JobOutput theJobOutput) {
		// After shutdown no worker is polling, so a queued task would never complete; callers get
		// false at once instead.
		if (isShuttingDown) {
			return CompletableFuture.completedFuture(false);
		}
		
		CompletableFuture<Boolean> future = new CompletableFuture<>();
		PurgeTask task = new PurgeTask(theJobInput, theJobOutput, future);
		
		// The queue is unbounded, so offer always succeeds and the task waits until a worker polls
		// it.
		taskQueue.offer(task);
		return future;
	}
	
	/**
	 * Submit a job purge by jobId
	 * 
	 * @param jobId The job ID to purge
	 * @return CompletableFuture that will complete when purge is done
	 */
	public static CompletableFuture<Boolean> purgeJobAsync(int jobId) {
		if (isShuttingDown) {
			return CompletableFuture.completedFuture(false);
		}
		
		// Either lookup may return null; performPurge returns false only when both are null.
		return purgeJobAsync(EBP.inputQueue.get(jobId), EBP.outputQueue.get(jobId));
	}
	
	/**
	 * Synchronous version - submit job for purging and wait for completion
	 * 
	 * @param theJobInput The JobInput to purge
	 * @param theJobOutput The JobOutput to purge
	 * @return true if purge was successful, false otherwise
	 */
	public static boolean purgeJob(JobInput theJobInput, JobOutput theJobOutput) {
		try {
			// Blocks with no timeout until a worker completes the future; interruption or
			// execution failure is reported as false.
			return purgeJobAsync(theJobInput, theJobOutput).get();
		} catch (Exception e) {
			return false;
		}
	}
	
	
	/**
	 * Health check - monitor threads and handle unresponsive ones
	 */
	private static void performHealthCheck() {
		if (isShuttingDown) {
			return;
		}
		
		synchronized (workerThreads) {
			for (int i = 0; i < workerThreads.size(); i++) {
				final PurgeWorkerThread thread = workerThreads.get(i);
				// A stuck thread is only interrupted and dropped from the list; if it ignores the
				// interrupt it keeps running beside its replacement.
				if (!thread.isAlive() || thread.isStuck()) {
					// Replace unresponsive thread
					EBP.log(false,"HCI001D",new Object[]{"Replacing problematic thread: " + thread.getName() + " (alive=" + thread.isAlive() + ", stuck=" + thread.isStuck() + ")"});
					
					// Interrupt the stuck thread
					thread.interrupt();
					workerThreads.remove(i);
					
					// Create replacement
					createWorkerThread();
					// Steps back so the element shifted into slot i is checked next; the
					// replacement is appended at the end and is checked later in the same pass.
					i--; // Adjust index since we removed an element
				}
			}
		}
	}
	
	/**
	 * Create a new worker thread
	 */
	private static void createWorkerThread() {
		// Numbers keep rising across replacements, so each worker name is unique, e.g. the first
		// replacement after 15 workers is JobPurge-Worker-16.
		final int threadNum = threadCounter.incrementAndGet();
		final PurgeWorkerThread worker = new PurgeWorkerThread("JobPurge-Worker-" + threadNum);
		
		synchronized (workerThreads) {
			workerThreads.add(worker);
		}
		
		// Started after it is listed so the health check can see it from the start.
		worker.start();
	}
	
	/**
	 * Graceful shutdown
	 */
	public static void shutdown() {
		isShuttingDown = true;
		// Stops the health check first so it does not replace the workers being interrupted.
		healthMonitor.shutdown();
		
		synchronized (workerThreads) {
			for (PurgeWorkerThread thread : workerThreads) {
				thread.interrupt();
			}
		}
	}
	
	/**
	 * Worker thread that processes purge tasks
	 */
	private static class PurgeWorkerThread extends Thread {
		private volatile long lastActivityTime = System.currentTimeMillis();
		private volatile PurgeTask currentTask = null;
		
		public PurgeWorkerThread(String name) {
			super(name);
			setDaemon(true);
		}
		
		@Override
		public void run() {
			// The 500 ms poll timeout lets the loop notice shutdown or interruption within half a
			// second when the queue is idle.
			while (!isShuttingDown && !isInterrupted()) {
				try {
					final PurgeTask task = taskQueue.poll(500, TimeUnit.MILLISECONDS);
					if (task != null) {
						currentTask = task;
						// Stamped at task start only, so isStuck measures how long the current
						// task has run.
						lastActivityTime = System.currentTimeMillis();
						
						final boolean result = performPurge(task.jobInput, task.jobOutput);
						task.future.complete(result);
						
						currentTask = null;
					}
				} catch (InterruptedException e) {
					// Interruption ends the worker; a task taken but not yet completed leaves its
					// future incomplete.
					break;
				} catch (Exception e) {
					EBP.log(false,"HCI001E",new Object[]{"Error in worker thread " + getName() + ": " + e.getMessage()});
					if (currentTask != null) {
						currentTask.future.complete(false);
						currentTask = null;
					}
				}
			}
		}
		
		public boolean isStuck() {
			// Idle workers are never stuck; a busy one is stuck after 60 s, i.e. 60 * 1000 = 60000
			// ms since the task began.
			return currentTask != null && 
				   (System.currentTimeMillis() - lastActivityTime) > (THREAD_TIMEOUT_SECONDS * 1000);
		}
		
	}
	

	
	/**
	 * Task to be processed by worker threads
	 */
	private static class PurgeTask {
		final JobInput jobInput;
		final JobOutput jobOutput;
		final CompletableFuture<Boolean> future;
		
		PurgeTask(JobInput jobInput, JobOutput jobOutput, CompletableFuture<Boolean> future) {
			this.jobInput = jobInput;
			this.jobOutput = jobOutput;
			this.future = future;
		}
	}
	
	/**
	 * Perform the actual purge operation
	 */
	private static boolean performPurge(JobInput theJobInput, JobOutput theJobOutput) {
		try {
			if (theJobInput == null && theJobOutput == null) {
				return false;
			}
			
			if (theJobInput != null) {
				synchronized (theJobInput) {
					if (theJobInput.isRunning() || theJobInput.isSuspended())
						return false;
				}
			}
			
			if (theJobOutput != null) {
				// Output is removed only after the input state check, so a running or suspended
				// job keeps its output.
				synchronized (theJobOutput) {
					theJobOutput.cleanDatasets(false);
					EBP.outputQueue.remove(theJobOutput.getJobId());
					theJobOutput.nowRemoved();
				}
			}
			
			if (theJobInput != null) {
				synchronized (theJobInput) {
					// A running or suspended job keeps its input, and the id and DCB release below
					// is skipped for it.
					if (theJobInput.isRunning() || theJobInput.isSuspended())
						return false;
					
					Resource.releaseAllResources(theJobInput.getJobId());
					
					theJobInput.cleanDatasets();
					
					EBP.inputQueue.remove(theJobInput.getJobId());
					theJobInput.nowRemoved();
				}
			}
			
			// Release the job's unique id and its DCB entry
			if (theJobInput != null) {
				final Integer jobId = theJobInput.getJobId();
				synchronized(theJobInput) {
					if(!EBPConfig.isDBObjectStoreEnabled()) {
						// The unique id is only released here when the DB object store is disabled
						EBP.releaseUniqueId (jobId);
					}
					// Runs with or without the DB object store; only the unique id release depends
					// on it.
					DCBDB.removeDcbEntry (jobId.intValue());
				}
			}
			
			return true;
		} catch (Exception e) {
			// Any failure, including a partial purge, yields false without undoing steps already
			// done.
			EBP.log(false,"HCI001D",new Object[]{"Error during purge: " + e.getMessage()});
			return false;
		}
	}
}
