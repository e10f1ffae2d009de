package lbg.peer.core.qms;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import lbg.LightweightBarteringGrid;
import lbg.common.Tank;
import lbg.common.exception.GridException;
import lbg.common.exception.GridNetworkException;
import lbg.common.io.CommonStringHandling;
import lbg.common.math.CommonMath;
import lbg.common.math.DescriptiveMeasurement;
import lbg.common.math.Measurement;
import lbg.common.math.MeasurementFactory;
import lbg.common.queueing.priority.PriorityQueue;
import lbg.peer.Peer;
import lbg.peer.core.qms.prequeue.JobPreQueue;
import lbg.peer.core.qms.prequeue.JobPreQueueFactory;
import lbg.peer.core.qms.queue.LocalQueueCursor;
import lbg.peer.core.qms.queue.LocalQueueHistory;
import lbg.peer.core.scheduler.Scheduler;
import lbg.peer.register.PeerProfile;
import lbg.peer.register.learning.consumption.JobConsumptionDataTracker;
import lbg.peer.register.learning.consumption.JobConsumptionOutcomeTracker;
import lbg.peer.service.ExternalPeerHandle;
import lbg.peer.strategy.ranking.FavorsSupplyingRanking;
import lbg.peer.strategy.ranking.Ranking;
import lbg.peer.workflow.BoT;
import lbg.peer.workflow.Job;
import lbg.protocol.data.MetaGridData;
import lbg.task.Task;

/**
 * Queue Manager of the Lightweight Bartering Grid
 */
public class QueueManager {

	/**
	 * Maximum number of cumulative preemptions that Tasks can
	 * suffer before considering them as expired and cancelling them. 
	 */
	public static final int ALLOWED_PREEMPTIONS_BEFORE_CANCELLATION = 
		1 << 8;	
	
	/*
	 * Managed Peer
	 */
	private final Peer managed_peer;
	
	/*
	 * Job Pre-Queue
	 */
	private final JobPreQueue prequeue;
	
	/*
	 * Scheduler
	 */
	private final Scheduler scheduler;

	/*
	 * Local Jobs heap + queues and statistics
	 */
	private final TreeMap<Integer, Job> local_jobs_heap;
	/**
	 * Both queues hold keys of local_jobs_heap. A Job sits in both at once while it has waiting
	 * and running Tasks at the same time.
	 */
	private final PriorityQueue<Integer> 
		waiting_local_jobs_queue, 
		running_local_jobs_queue;
	/**
	 * Read without the lock by countWaitingLocalTasks and hasWaitingLocalTasks, hence atomic;
	 * running_local_tasks is only changed inside synchronized methods.
	 */
	private final AtomicInteger waiting_local_tasks;
	private int running_local_tasks;
	private long // various statistics,
		total_waiting_local_tasks,
		total_waiting_local_tasks_count,
		total_running_local_tasks,
		total_running_local_tasks_count,
		total_local_jobs,
		total_local_jobs_count;
	
	/*
	 * Supplying Jobs heap + queues and statistics
	 */
	private final TreeMap<Integer, Job> supplying_jobs_heap;
	/**
	 * Each Supplying Job holds a single Task, so its key is in exactly one of these two queues.
	 */
	private final PriorityQueue<Integer> 
		waiting_supplying_jobs_queue, 
		running_supplying_jobs_queue;
	/**
	 * Read without the lock by countWaitingSupplyingTasks, hence atomic.
	 */
	private final AtomicInteger waiting_supplying_tasks;
	private int running_supplying_tasks;
	private final ConsumerQueue // waiting/running (Supplying Jobs and Tasks) Consumers
		waiting_consumer_peers, 
		running_consumer_peers;
	private long // various statistics,
		total_waiting_supplying_tasks,
		total_waiting_supplying_tasks_count,
		total_running_supplying_tasks,
		total_running_supplying_tasks_count,
		total_supplying_jobs,
		total_supplying_jobs_count;

	/*
	 * True if a preemption of waiting Supplying Tasks is
	 * currently taking place  
	 */
	private boolean currently_preempting_supplying_tasks_flag;
	
	/*
	 * Some statistics
	 */
	private long // global
		completed_tasks, 
		completed_tasks_total_runtime, 
		completed_tasks_total_nominal_runtime,
		// Local Tasks 
		completed_local_tasks, 
		completed_local_tasks_total_runtime,
		// Supplying Tasks
		completed_supplying_tasks,
		completed_supplying_tasks_total_runtime;
	
	/*
	 * Local Queue History tracker
	 */
	private final LocalQueueHistory local_q_history;

	/*
	 * Some statistics 
	 */
	private final AtomicLong completed_local_jobs;
	private long completed_local_jobs_total_runtime;
	private final Measurement completed_local_jobs_total_runtime_measurement;
	/**
	 * Grid time of the latest Local Job completion; it stays 0 until one completes.
	 */
	private long most_recentely_completed_local_job_time; // ... at current time
		
	/**
	 * Constructs a new <code>QueueManager</code> instance
	 * for a target Peer and a target Scheduler.  
	 * 
	 * @param managed_peer				a Peer
	 * @param scheduler					a Scheduler
	 * 
	 * @throws GridException
	 */
	public QueueManager(Peer managed_peer, Scheduler scheduler, boolean enable_ttg) 
	throws GridException {
		if((managed_peer == null)) {
			throw new GridException("QueueManager(): illegal Peer");
		}
		if((scheduler == null)) {
			throw new GridException("QueueManager(): illegal Scheduler");
		}
		this.managed_peer = managed_peer;
		this.prequeue = JobPreQueueFactory.createJobPreQueue(
			this.managed_peer, scheduler, enable_ttg
		);
		this.scheduler = scheduler;
		local_jobs_heap = new TreeMap<>();
		waiting_local_jobs_queue = new PriorityQueue<>();
		running_local_jobs_queue = new PriorityQueue<>();
		waiting_local_tasks = new AtomicInteger(0);
		running_local_tasks = 0;
		total_waiting_local_tasks = 0L;
		total_waiting_local_tasks_count = 0L;
		total_running_local_tasks = 0L;
		total_running_local_tasks_count = 0L;
		total_local_jobs = 0L;
		total_local_jobs_count = 0L;
		supplying_jobs_heap = new TreeMap<>();
		waiting_supplying_jobs_queue = new PriorityQueue<>();
		running_supplying_jobs_queue = new PriorityQueue<>();
		waiting_supplying_tasks = new AtomicInteger(0);
		running_supplying_tasks = 0;

		// Both queues of waiting/running Supplying Jobs and/or Tasks can overlap
		waiting_consumer_peers = new ConsumerQueue(this.managed_peer, true);
		running_consumer_peers = new ConsumerQueue(this.managed_peer, false);
		
		total_waiting_supplying_tasks = 0L;
		total_waiting_supplying_tasks_count = 0L;
		total_running_supplying_tasks = 0L;
		total_running_supplying_tasks_count = 0L;
		total_supplying_jobs = 0L;
		total_supplying_jobs_count = 0L;
		completed_tasks = 0L;
		completed_tasks_total_runtime = 0L;
		completed_tasks_total_nominal_runtime = 0L;
		completed_local_tasks = 0L;
		completed_local_tasks_total_runtime = 0L;
		completed_supplying_tasks = 0L;
		completed_supplying_tasks_total_runtime = 0L;
		completed_local_jobs = new AtomicLong(0);
		completed_local_jobs_total_runtime = 0L;
		completed_local_jobs_total_runtime_measurement = 
			MeasurementFactory.createDescriptiveMeasurement(
				"completed-local-jobs-total-runtime"
		);
		most_recentely_completed_local_job_time = 0L;
		boolean store_data;
		store_data = false;
		local_q_history = new LocalQueueHistory(this.managed_peer.id(), store_data);
		currently_preempting_supplying_tasks_flag = false;
	}

	/**
	 * Returns a formatted <code>String</code> representation 
	 * of the current status of a <code>QueueManager</code> instance.
	 */
	public synchronized String toString() {
		StringBuilder sb;
		
		sb = new StringBuilder();
		sb.append("[QueueManager ");
		sb.append(managed_peer.id());
		sb.append("]");
		sb.append("\n  ->  ");
		sb.append("waiting requests { ");
		sb.append("Local Jobs="); sb.append(local_jobs_heap.size()); sb.append(", ");
		
		int local_tasks;
		local_tasks = 0;
		for(Integer job_id_as_key: waiting_local_jobs_queue) {
			local_tasks += 
				local_jobs_heap.get(job_id_as_key).root().countUnscheduledTasks();
		}
		sb.append("Local Tasks="); sb.append(local_tasks); 
		int wlt; 
		wlt = waiting_local_tasks.get();
		// Counts are recomputed from the queues and compared with the counters, so a mismatch
		// shows up in the printout instead of failing.
		if(local_tasks != wlt) {
			sb.append(" (CORRUPTED DATA, EXPECTED "); sb.append(wlt); sb.append(")");
		}
		
		sb.append(", ");
		int supplying_tasks;
		supplying_tasks = 0;
		for(Integer job_id_as_key: waiting_supplying_jobs_queue) {
			int count = supplying_jobs_heap.get(
				job_id_as_key
			).root().countUnscheduledTasks();
			supplying_tasks += count;
			// Each Supplying Job holds exactly one Task.
			assert count == 1;
		}
		sb.append("Supplying Tasks="); sb.append(supplying_tasks); 
		int wst; 
		wst = waiting_supplying_tasks.get();
		if(supplying_tasks != wst) {
			sb.append(" (CORRUPTED DATA, EXPECTED "); sb.append(wst); sb.append(")");
		}
		
		sb.append(" }");
		
		sb.append("\n  ->  ");
		sb.append("running requests { ");
		sb.append("Local Tasks=");
		local_tasks = 0;
		for(Integer job_id_as_key: running_local_jobs_queue) {
			local_tasks +=
				local_jobs_heap.get(job_id_as_key).root().countScheduledTasks();
		}
		sb.append(local_tasks);
		if(local_tasks != running_local_tasks) {
			sb.append(" (CORRUPTED DATA, EXPECTED "); 
			sb.append(running_local_tasks); 
			sb.append(")");
		}
		
		sb.append(", ");
		sb.append("Supplying Tasks=");
		supplying_tasks = 0;
		for(Integer bot_key: running_supplying_jobs_queue) {
			int count = 
				supplying_jobs_heap.get(
					bot_key
				).root().countScheduledTasks();
			supplying_tasks += count;
			assert count == 1;
		}
		sb.append(supplying_tasks);
		if(supplying_tasks != running_supplying_tasks) {
			sb.append(" (CORRUPTED DATA, EXPECTED ");
			sb.append(running_supplying_tasks);
			sb.append(")");
		}
		
		sb.append(" }");

		sb.append("\n  ->  ");
		sb.append("completed requests { ");
		sb.append("Local Jobs="); sb.append(completed_local_jobs.get());
		sb.append(", ");
		sb.append("Local Tasks="); sb.append(completed_local_tasks);
		sb.append(", ");
		sb.append("Supplying Tasks="); sb.append(completed_supplying_tasks);
		sb.append(" }");
	
		sb.append("\n  ->  ");
		sb.append("mean waiting requests { ");
		sb.append("Local Jobs="); 
		sb.append(CommonMath.div_label(total_local_jobs, total_local_jobs_count));
		sb.append(", ");
		sb.append("Local Tasks="); 
		sb.append(CommonMath.div_label(total_waiting_local_tasks, total_waiting_local_tasks_count));
		sb.append(", ");
		sb.append("Supplying Tasks="); 
		sb.append(
			CommonMath.div_label(total_waiting_supplying_tasks, total_waiting_supplying_tasks_count)
		);
		sb.append(" }");

		sb.append("\n  ->  ");
		sb.append("mean running requests { ");
		sb.append("Local Tasks="); 
		sb.append(CommonMath.div_label(total_running_local_tasks, total_running_local_tasks_count));
		sb.append(", ");
		sb.append("Supplying Tasks="); 
		sb.append(
			CommonMath.div_label(total_running_supplying_tasks, total_running_supplying_tasks_count)
		);
		sb.append(" }");
		
		sb.append("\n  ->  ");
		sb.append("mean completion time { ");
		sb.append("Local Job=");
		sb.append(CommonMath.div_label(completed_local_jobs_total_runtime, completed_local_jobs.get()));
		sb.append(", ");
		sb.append("Local Tasks=");
		sb.append(CommonMath.div_label(completed_local_tasks_total_runtime, completed_local_tasks));
		sb.append(", ");
		sb.append("Supplying Tasks=");
		sb.append(CommonMath.div_label(completed_supplying_tasks_total_runtime, completed_supplying_tasks));
		sb.append(", ");
		sb.append("All Tasks=");
		sb.append(CommonMath.div_label(completed_tasks_total_runtime, completed_tasks));
		sb.append(" }");
		
		sb.append("\n  ->  ");
		sb.append("{SIM} nominal Task completion time="); 
		// The nominal total is divided by completed Tasks times the mean nominal Resource power.
		// Example: 6000 over 10 Tasks at power 2 gives 300.
		sb.append(
			CommonMath.div_label(
				completed_tasks_total_nominal_runtime, 
				completed_tasks * managed_peer.rms().meanNominalResourcePower()
			)
		);
		
		sb.append("\n  ->  ");
		sb.append("most recent Local Job completion="); sb.append(most_recentely_completed_local_job_time);
		sb.append(", current time=");
		// If the grid clock fails, the current time is left blank.
		try {
			sb.append(LightweightBarteringGrid.getTime());
		} catch(GridException doomed) {}

		sb.append("\n  ->  ");
		sb.append(prequeue);

		return sb.toString();
	}

	/**
	 * Returns the Job Pre-Queue.
	 * 
	 * @return 		the Job Pre-Queue
	 */
	public JobPreQueue prequeue() {
		return prequeue;
	}
	
	/**
	 * Returns <code>true</code> if and only if there exist at least one 
	 * waiting Local Task.
	 * 
	 * @return 				<code>true</code> if and only if there exist 
	 * 						at least one waiting Local Task
	 */
	public boolean hasWaitingLocalTasks() {
		return countWaitingLocalTasks() > 0;
	}
	
	/**
	 * Returns <code>true</code> if and only if there exist at least one 
	 * waiting Supplying Task.
	 * 
	 * @return 				<code>true</code> if and only if there exist 
	 * 						at least one waiting Supplying Task
	 */
	public boolean hasWaitingSupplyingTasks() {
		return countWaitingSupplyingTasks() > 0;
	}
	
	/**
	 * Returns the number of waiting local Tasks.
	 * 
	 * @return 					the number of waiting local Tasks
	 */
	public int countWaitingLocalTasks() {
		return waiting_local_tasks.get();
	}
	
	/**
	 * Returns the number of waiting Supplying Tasks.
	 * 
	 * @return 					the number of waiting Supplying Tasks
	 */
	public int countWaitingSupplyingTasks() {
		return waiting_supplying_tasks.get();
	}
	
	/**
	 * Returns the mean completion time up to current time of all
	 * completed Local Jobs.
	 * 
	 * @return					the mean completion time of all
	 * 							completed Local Jobs (may be <code>Double.NaN</code>)
	 */
	public synchronized double getMeanJobCompletionTime() {
		// With no completed Jobs this is 0.0 / 0, hence NaN.
		return (double)completed_local_jobs_total_runtime / completed_local_jobs.get();
	}

	/**
	 * Returns the mean completion time up to current time of only 
	 * the first <code>k</code> completed Local Jobs.
	 * 
	 * @param k					number of completed Local Jobs to consider
	 * @return					the mean completion time of only the
	 * 							first <code>k</code> completed Local Jobs
	 * 
	 * @throws GridException 
	 */
	public synchronized double getMeanJobCompletionTimeOfFirstKJobs(int k) throws GridException {
		if((k < 1)) {
			throw new GridException("getMeanJobCompletionTimeOfFirstKJobs(): illegal Job count");
		}
		return
			((DescriptiveMeasurement)completed_local_jobs_total_runtime_measurement).
				getMeanOfFirstKTerms(k);
	}
	
	/**
	 * Returns the mean completion time up to current time of only 
	 * the first <code>completed-all-but-5</code> completed Local Jobs.
	 * 
	 * @return					the mean completion time of only the
	 * 							first <code>completed-all-but-5</code> completed Local Jobs
	 * 
	 * @throws GridException 
	 */
	public synchronized double getMeanJobCompletionTimeOfNm5FirstKJobs() throws GridException {
		// This leaves out the 5 most recent completions but keeps at least 1 Job. Example: 12
		// completed gives the mean of the first 7; 3 completed gives max(1, -2) = 1.
		return 
			getMeanJobCompletionTimeOfFirstKJobs(
				Math.max(1, (int)completed_local_jobs.get() - 5)
			);
	}

	/**
	 * Returns the standard deviation of the completion time up to
	 * current time of all completed Local Jobs.
	 * 
	 * @return					the standard deviation of the completion time 
	 * 							up to current time of all completed Local Jobs
	 */
	public synchronized double getStdDevJobCompletionTime() {		
		// Returns NaN when no Job has completed yet, without consulting the measurement.
		return
			(completed_local_jobs.get() <= 0)
			? Double.NaN
			: completed_local_jobs_total_runtime_measurement.getStandardDeviation();
	}

	/**
	 * Returns the total number of completed Local Jobs up to current time.
	 * 
	 * @return					the total number of completed Local Jobs
	 */
	public long getCompletedLocalJobsCount() {
		return completed_local_jobs.get();
	}
	
	/** 
	 * Queues a new Local Job.
	 * 
	 * @param job 				a Job
	 * 
	 * @throws GridException 
	 */
	public synchronized void queueLocalJob(Job job) throws GridException {
		int count; 
		
		if(job == null) {
			throw new GridException("queueLocalJob(): illegal Job");
		}
		// The return of put doubles as the duplicate check: a non-null previous value means the id
		// was already taken.
		if(local_jobs_heap.put(job.idAsKey(), job) != null) {
			throw new GridException("queueLocalJob(): Job id conflict");
		}
		if(!waiting_local_jobs_queue.add(job.idAsKey())) {
			throw new GridException("queueLocalJob(): corrupted Local Jobs queue");
		}
		count = job.root().countUnscheduledTasks();
		// A Local Job adds all of its unscheduled Tasks to the waiting count at once.
		waiting_local_tasks.addAndGet(count);
	}
	
	/** 
	 * Queues a new Supplying Job originating from a given consumer.
	 * 
	 * @param job 				a Job
	 * @param consumer_id		a consumer ID
	 * 
	 * @throws GridException 
	 */
	public synchronized void queueSupplyingJob(Job job, String consumer_id) throws GridException {
		if(job == null) {
			throw new GridException("queueSupplyingJob(): illegal Job");
		}
		if(consumer_id == null) {
			throw new GridException("queueSupplyingJob(): illegal Consumer id");
		}
		if(supplying_jobs_heap.put(job.idAsKey(), job) != null) {
			throw new GridException("queueSupplyingJob(): Job id conflict");
		}
		if(!waiting_supplying_jobs_queue.add(job.idAsKey())) {
			throw new GridException("queueSupplyingJob(): corrupted Supplying Jobs queue");
		}
		// The consumer's waiting count on its PeerProfile is raised once per queued Supplying Job.
		waiting_consumer_peers.addConsumer(consumer_id);
		// A Supplying Job carries a single Task, so the waiting count grows by exactly one.
		waiting_supplying_tasks.incrementAndGet();
	}
	
	/**
	 * Returns the number of completed Tasks of a given Local Job.
	 * 
	 * @param job_id			a (Local) Job id
	 * @return 					the number of completed Tasks of the Local Job
	 * 
	 * @throws GridException 
	 */
	public synchronized int queryLocalJobStatus(int job_id) throws GridException {
		Job job = getLocalJob(Integer.valueOf(job_id));
		BoT bot = job.root();
		return bot.countCompletedTasks();
	}
	
	/**
	 * Returns <code>true</code> if the given Supplying Task
	 * is currently running, <code>false</code> if the
	 * given Supplying Task is currently waiting.
	 * 
	 * @param t					a Task
	 * @return 					<code>true</code> if the given Supplying Task
	 * 							is currently running, <code>false</code> if the
	 * 							given Supplying Task is currently waiting
	 * 
	 * @throws GridException 
	 */
	public synchronized boolean isSupplyingTaskRunning(Task t) throws GridException {
		if(t == null) {
			throw new GridException("isSupplyingTaskRunning(): illegal Task");
		}
		Integer tmp_job_id_as_key = Tank.newInteger(t.getSupplyingSpaceJobID());
		// A Supplying Job key must be in exactly one of the two queues: both means corrupted data,
		// neither means the Task is unknown here.
		boolean is_waiting = waiting_supplying_jobs_queue.hasElement(tmp_job_id_as_key);
		boolean is_running = running_supplying_jobs_queue.hasElement(tmp_job_id_as_key);
		if(is_waiting == is_running) {
			if(is_waiting) {
				throw new GridException("isSupplyingTaskRunning(): corrupted data");
			} else {
				throw new GridException("isSupplyingTaskRunning(): Task not found");
			}
		}
		return is_running;
	}
	
	/**
	 * Returns a Request carrying a new Local Task for execution or
	 * <code>null</code> if all queued Local Jobs have already been fully scheduled.
	 * Implements First-Come-First-Served sequential execution of Local Jobs.<br>
	 * <br>
	 * If <code>head_job_only == true</code>, picks a Local Job from the head of the
	 * queue. Otherwise, it visits the queue of Local Jobs, starting from head position.
	 * 
	 * @param head_job_only		if <code>true</code>, picks a Local Job only from the 
	 * 							head of the queue. Otherwise, it visits the queue of 
	 * 							Local Jobs, starting from head position
	 * @return					a RequestContainer carrying a new Local Task 
	 * 							for execution or <code>null</code> if
	 * 							all queued Local Jobs have already been
	 * 							fully scheduled
	 * 
	 * @throws					GridException
	 */
	public synchronized RequestContainer scheduleFirstLocalTask(boolean head_job_only) 
	throws GridException {
		if(waiting_local_jobs_queue.size() > 0) {
			for(Integer job_id_as_key: waiting_local_jobs_queue) {
				Job job = getLocalJob(job_id_as_key);
				BoT bot = job.root();
				if(bot.hasUnscheduledTasks()) {
					RequestContainer rc = bot.selectFirstLocalTask();
					waiting_local_tasks.decrementAndGet();
					running_local_tasks++;
					// A Job with other Tasks already running is already in this queue, so the
					// result of add is not checked here, unlike in queueLocalJob.
					running_local_jobs_queue.add(job_id_as_key);
					if(!bot.hasUnscheduledTasks()) {
						// The loop returns right after this removal, so the iterator is never
						// advanced over the changed queue.
						waiting_local_jobs_queue.remove(job_id_as_key);
					}
					return rc;
				} else {
					// Only the head Job is considered
					if(head_job_only) {
						// With head_job_only, a head Job whose Tasks are all scheduled ends the
						// search instead of looking further back.
						return null;
					}
				}
			}
			// Every Job in the waiting queue is expected to have at least one unscheduled Task, so
			// ending the loop without a pick means the counters and queues disagree.
			throw new GridException("scheduleFirstLocalTask(): corrupted QueueManager data");
		} else {
			return null;
		}
	}
		
	/**
	 * Returns a Request carrying a new Consumption Task for execution or
	 * <code>null</code> if all queued Local Jobs have already been fully
	 * scheduled for outsourcing. Implements First-Come-First-Served sequential 
	 * execution of Local Jobs.<br>
	 * <br>
	 * If <code>head_job_only == true</code>, picks a Local Job from the head of 
	 * the queue. Otherwise, it visits the queue of Local Jobs, starting from head
	 * position.
	 * 
	 * @param head_job_only		if <code>true</code>, picks a Local Job only from 
	 * 							the head of the queue. Otherwise, it visits the
	 * 							queue of Local Jobs, starting from head position
	 * @return					a RequestContainer carrying a new Consumption Task for 
	 * 							execution or <code>null</code> if all
	 * 							queued Local Jobs have already been fully
	 * 							scheduled for outsourcing
	 * 
	 * @throws					GridException
	 */
	public synchronized RequestContainer scheduleFirstConsumptionTask(boolean head_job_only) 
	throws GridException {
		if(waiting_local_jobs_queue.size() > 0) {
			for(Integer job_id_as_key: waiting_local_jobs_queue) {
				Job job = getLocalJob(job_id_as_key);
				// Restricted Jobs are skipped before the head_job_only test, so even in head-only
				// mode a restricted head Job lets a later Job be picked.
				if(job.consumptionOutcomeTracker().shouldRestrictJobToLocalExecution()) {
					continue;
				}
				BoT bot = job.root();
				if(bot.hasUnscheduledTasks()) {
					RequestContainer rc = bot.selectFirstConsumptionTask();
					JobConsumptionOutcomeTracker jcot = job.consumptionOutcomeTracker();
					// Both trackers are attached to the request so they travel with the
					// Consumption Task.
					rc.setJobConsumptionOutcomeTracker(jcot);
					JobConsumptionDataTracker jcdt = job.consumptionDataTracker();
					rc.setJobConsumptionDataTracker(jcdt);
					waiting_local_tasks.decrementAndGet();
					running_local_tasks++;
					running_local_jobs_queue.add(job_id_as_key);
					if(!bot.hasUnscheduledTasks()) {
						waiting_local_jobs_queue.remove(job_id_as_key);
					}
					return rc;
				} else {
					// Only the head Job is considered
					if(head_job_only) {
						return null;
					}
				}
			}
		}
		// Unlike scheduleFirstLocalTask, finding nothing here is not an error, since every waiting
		// Job may be restricted to local execution.
		return null;
	}
	
	/**
	 * Returns a Request carrying a new Consumption Task for execution or
	 * <code>null</code> if all queued successor Local Jobs have already been
	 * fully scheduled for outsourcing.<br>
	 * <br>
	 * The method visits the queue of successor Local Jobs, starting from 
	 * head position.
	 * 
	 * @param lqc				a Local Queue Cursor 
	 * @return					a RequestContainer carrying a new Consumption Task for 
	 * 							execution or <code>null</code> if all
	 * 							successor Local Jobs have already been
	 * 							fully scheduled for outsourcing
	 * 
	 * @throws					GridException
	 */
	public synchronized RequestContainer scheduleNextConsumptionTask(LocalQueueCursor lqc) 
	throws GridException {
		if(waiting_local_jobs_queue.size() > 0) {
			if((lqc == null)) {
				throw new GridException("scheduleNextConsumptionTask(): illegal Local queue cursor");
			}
			Integer previous_job_id_as_key = lqc.jobIDAsKey();
			for(Integer job_id_as_key: waiting_local_jobs_queue) {
				// Jobs with a smaller key than the cursor's Job are skipped. The cursor's own Job
				// is visited again, so that its remaining Tasks after the cursor can still be
				// picked. The comparison unboxes both keys.
				if(job_id_as_key < previous_job_id_as_key) {
					continue;
				}
				Job job = getLocalJob(job_id_as_key);
				if(job.consumptionOutcomeTracker().shouldRestrictJobToLocalExecution()) {
					continue;
				}					
				BoT bot = job.root();
				if(bot.hasUnscheduledTasks()) {					
					RequestContainer rc = bot.selectNextConsumptionTask(lqc);
					// A null result means this Job has nothing left past the cursor, so the search
					// moves on to the next Job.
					if(rc == null) {
						continue;
					}
					JobConsumptionOutcomeTracker jcot = job.consumptionOutcomeTracker();
					rc.setJobConsumptionOutcomeTracker(jcot);				
					JobConsumptionDataTracker jcdt = job.consumptionDataTracker();
					rc.setJobConsumptionDataTracker(jcdt);
					// The cursor is updated from the picked request so that the next call resumes
					// from it.
					lqc.update(rc);
					waiting_local_tasks.decrementAndGet();
					running_local_tasks++;
					running_local_jobs_queue.add(job_id_as_key);
					if(!bot.hasUnscheduledTasks()) {
						// Indeed, there should be no need to check if bot 
						// is also completed (Local Task completion should
						// be ensured)
						waiting_local_jobs_queue.remove(job_id_as_key);
					}
					return rc;
				}
			}
		}
		return null;
	}

	/**
	 * Returns a Request carrying a new Supplying Task to be executed or
	 * <code>null</code> if all queued Supplying Jobs have already been
	 * fully scheduled. Implements First-Come-First-Served sequential 
	 * execution of Supplying Jobs
	 * 
	 * @return					a Request carrying a new Supplying Task 
	 * 							or <code>null</code> if all queued Supplying Jobs 
	 * 							have already been fully scheduled
	 * @throws					GridException
	 */
	public synchronized RequestContainer scheduleFirstSupplyingTask() throws GridException {
		RequestContainer rc;
		
		if(waiting_supplying_jobs_queue.size() > 0) {
			for(Integer job_id_as_key: waiting_supplying_jobs_queue) {
				Job job = getSupplyingJob(job_id_as_key);
				BoT bot = job.root();					
				if(bot.hasUnscheduledTasks()) {
					rc = bot.selectFirstSupplyingTask();
					waiting_supplying_tasks.decrementAndGet();
					running_supplying_tasks++;
					running_supplying_jobs_queue.add(job_id_as_key);
					// Always true for a single-Task Supplying BoT, so the Job and its consumer
					// move from waiting to running together.
					if(!bot.hasUnscheduledTasks()) {
						waiting_supplying_jobs_queue.remove(job_id_as_key);
						waiting_consumer_peers.removeConsumer(rc.getTask().consumerID());
						running_consumer_peers.addConsumer(rc.getTask().consumerID());
					}
					return rc;
				}
			}
			throw new GridException("scheduleFirstSupplyingTask(): corrupted QueueManager data");
		} else {	
			return null;		
		}
	}

	/**
	 * Returns a Request carrying a new Supplying Task to be executed or
	 * <code>null</code> if all queued Supplying Jobs have already been
	 * fully scheduled. Implements execution of Supplying Jobs according
	 * to the current best ranking of the requesting consumers. Whenever multiple 
	 * Supplying Jobs originating from the same consumer are waiting, they will  
	 * also be scheduled according to FIFO.
	 * 
	 * @return					a Request carrying a new Supplying Task 
	 * 							or <code>null</code> if all queued Supplying Jobs 
	 * 							have already been fully scheduled
	 * @throws					GridException
	 */
	public synchronized RequestContainer scheduleBestRankedSupplyingTask() throws GridException {
		RequestContainer rc;			
		
		if(waiting_supplying_jobs_queue.size() > 0) {
			PeerProfile[] waiting_consumers = waiting_consumer_peers.getConsumers();
			Ranking r = new FavorsSupplyingRanking(waiting_consumers);
			// Jobs are waiting, so at least one waiting consumer must have been ranked.
			if(r.getRankedPeerCount() < 1) {
				throw new GridException("scheduleBestRankedSupplyingTask(): inconsistent FavorsSupplyingRanking");
			}
			int[] sorted_waiting_consumer_index = r.peersRanking();
			assert(sorted_waiting_consumer_index != null);
			// Only the top-ranked waiting consumer is served. Its Jobs are taken in queue order,
			// so its oldest waiting Supplying Job goes first.
			int i = sorted_waiting_consumer_index[0];
			String consumer_id = waiting_consumers[i].id();
			for(Integer job_id_as_key: waiting_supplying_jobs_queue) {
				Job job = getSupplyingJob(job_id_as_key);
				if(!job.ownerID().equals(consumer_id)) {
					continue;
				}
				BoT bot = job.root();					
				if(!bot.hasUnscheduledTasks()) {
					// A Supplying Job in the waiting queue still holds its single Task
					// unscheduled, so finding none is treated as corruption.
					throw new GridException("scheduleBestRankedSupplyingTask(): corrupted QueueManager data");
				}
				rc = bot.selectFirstSupplyingTask();
				waiting_supplying_tasks.decrementAndGet();
				running_supplying_tasks++;
				running_supplying_jobs_queue.add(job_id_as_key);
				// A Supplying BoT holds one Task, so this branch runs on every pick, and the
				// consumer moves at once from the waiting to the running consumer queue.
				if(!bot.hasUnscheduledTasks()) {
					waiting_supplying_jobs_queue.remove(job_id_as_key);						
					waiting_consumer_peers.removeConsumer(rc.getTask().consumerID());
					running_consumer_peers.addConsumer(rc.getTask().consumerID());
				}
				return rc;
			}
			// The top-ranked consumer came from the waiting consumer queue, so it must own at
			// least one waiting Job; otherwise the two structures disagree.
			throw new GridException("scheduleBestRankedSupplyingTask(): corrupted QueueManager data");
		} else {	
			// With no waiting Supplying Jobs, the waiting consumer queue must be empty as well.
			if(waiting_consumer_peers.size() != 0) {
				throw new GridException("scheduleBestRankedSupplyingTask(): corrupted QueueManager data ");
			}
			return null;		
		}
	}

	/**
	 * Holds the state of a completed Local Task, updates its queuing
	 * status, its Local Job status, its waiting/running status, 
	 * and collects some statistics.
	 * 
	 * @param t					a completed Local Task
	 * @param xstart_time		Task execution start time
	 * @param runtime			Task runtime
	 * 
	 * @return 					a status code
	 * 
	 * @throws GridException
	 */
	public synchronized RequestStatus dequeueCompletedLocalTask(
		Task t, long xstart_time, long runtime
	) throws GridException {
		return 
			dequeueCompletedLocalOrConsumptionTask(
				t, 
				xstart_time,
				runtime,				
				false // is_consumption_task
			);
	}
	
	/**
	 * Holds the state of a completed Consumption Task, updates its 
	 * queuing status, its Local Job status, its waiting/running 
	 * status, and collects some statistics.
	 * 
	 * @param t					a completed Consumption Task
	 * @param xstart_time		Task execution start time
	 * @param runtime			Task runtime
	 * 
	 * @return 					a status code
	 * 
	 * @throws GridException
	 */
	public synchronized RequestStatus dequeueCompletedConsumptionTask(
		Task t, long xstart_time, long runtime
	) throws GridException {
		return 
			dequeueCompletedLocalOrConsumptionTask(
				t, 
				xstart_time,
				runtime,				
				true // is_consumption_task
			);
	}
	
	/*
	 * Holds the state of a completed Local or Consumption Task, updates its queuing
	 * status, its Local Job status, its waiting/running status, and collects some
	 * statistics.
	 */
	private synchronized RequestStatus dequeueCompletedLocalOrConsumptionTask(
		Task t, long xstart_time, long runtime, 
		boolean is_consumption_task
	) throws GridException {
		if(t == null) {
			throw new GridException("dequeueCompletedLocalOrConsumptionTask(): illegal Task");
		}
		if(xstart_time < 0) {
			throw new GridException("dequeueCompletedLocalOrConsumptionTask(): illegal execution start time");
		}		
		if(runtime < 0) {
			throw new GridException("dequeueCompletedLocalOrConsumptionTask(): illegal run time");
		}
		Job job = getLocalJob(t);
		BoT bot = job.root();
		if(bot.id() != t.botID()) {
			throw new GridException("dequeueCompletedLocalOrOrConsumptionTask(): BoT id conflict");
		}
		RequestContainer rc = bot.flagTaskAsCompleted(t);
		if(is_consumption_task) {
			job.consumptionOutcomeTracker().trackCompletedTask(
				t.output().supplierID(), runtime
			);
			job.consumptionDataTracker().trackData(t.output().supplierID(), t);
			managed_peer.rms().dataTracker().trackData(t.output().supplierID(), t);
			if(rc.hasSchedulingContext()) {
				rc.getSchedulingContext().setOutcome(
					t, xstart_time, RequestType.CONSUMPTION_TASK
				);
			}
		} else {
			if(rc.hasSchedulingContext()) {
			}
		}
		running_local_tasks--;
		long now = LightweightBarteringGrid.getTime();
		// Completion statistics use grid time since execution start, not the runtime argument,
		// which only feeds the consumption outcome tracker. Example: started at 200 with the clock
		// now at 350, this adds 150.
		long rt = now - xstart_time;
		completed_tasks++;
		completed_tasks_total_runtime += rt;
		completed_tasks_total_nominal_runtime += t.nominalRuntime();
		completed_local_tasks++;
		completed_local_tasks_total_runtime += rt;
		if(bot.isCompleted()) {
			// All Local Tasks of a target BoT have already been completed
			notifyCompletedJobToUser(t);
			// The user is notified above before the Job leaves the heap. That order matters
			// because the notification finds the Job through getLocalJob, which throws once the
			// key is gone from local_jobs_heap.
			if(!running_local_jobs_queue.remove(t.jobIDAsKey())) {
				throw new GridException("dequeueCompletedLocalOrConsumptionTask(): corrupted running Local Jobs queue");
			}			
			// Remove the completed Job from the Local Jobs heap
			if(local_jobs_heap.remove(t.jobIDAsKey()) == null) {
				throw new GridException("dequeueCompletedLocalOrConsumptionTask(): corrupted Local Jobs heap");
			}
			completed_local_jobs.incrementAndGet();
			// A Job's completion time runs from submission to now. Example: submitted at 100 and
			// finished at 460, it adds 360 both to the total and to the measurement.
			rt = now - job.submissionTime();
			completed_local_jobs_total_runtime += rt;			
			completed_local_jobs_total_runtime_measurement.addObservation(rt);
			local_q_history.addJob(job.submissionTime(), now);
			most_recentely_completed_local_job_time = now;
			return RequestStatus.LOCAL_JOB_COMPLETED;
		} else {
			// With no scheduled Tasks left, the Job leaves the running queue. If it still has
			// unscheduled Tasks, it remains in the waiting queue.
			if(!bot.hasScheduledTasks()) {
				if(!running_local_jobs_queue.remove(t.jobIDAsKey())) {
					throw new GridException("dequeueCompletedLocalOrConsumptionTask(): corrupted running Local Jobs queue");
				}
			}
			notifyCompletedTaskToUser(t);
			return RequestStatus.LOCAL_TASK_COMPLETED;
		}
	}

	/**
	 * Holds the state of a completed Supplying Task, updates its queuing
	 * status, its Supplying Job status, its waiting/running status, 
	 * and collects some statistics.
	 * 
	 * @param t					a completed Supplying Task
	 * @param xstart_time		Task execution start time
	 * @param runtime			Task runtime
	 * 
	 * @return 					a status code
	 * 
	 * @throws GridException
	 */
	public synchronized RequestStatus dequeueCompletedSupplyingTask(
		Task t, long xstart_time, long runtime 
	) throws GridException {
		if(t == null) {
			throw new GridException("dequeueCompletedSupplyingTask(): illegal Task");
		}
		if(xstart_time < 0) {
			throw new GridException("dequeueCompletedSupplyingTask(): illegal execution start time");
		}		
		if(runtime < 0) {
			throw new GridException("dequeueCompletedSupplyingTask(): illegal run time");
		}
		Job job = getSupplyingJob(t);
		BoT bot = job.root();
		if(bot.id() != t.getSupplyingSpaceBoTID()) {
			throw new GridException("dequeueCompletedSupplyingTask(): BoT id conflict");
		}
		RequestContainer rc = bot.flagTaskAsCompleted(t);
		if(rc.hasSchedulingContext()) {
		}
		running_supplying_tasks--;
		long rt = LightweightBarteringGrid.getTime() - xstart_time;
		completed_tasks++;
		completed_tasks_total_runtime += rt;
		completed_tasks_total_nominal_runtime += t.nominalRuntime();
		completed_supplying_tasks++;
		completed_supplying_tasks_total_runtime += rt;
		// A Supplying BoT holds a single Task, hence it must be completed now
		if(!bot.isCompleted()) {
			throw new GridException("dequeueCompletedSupplyingTask(): corrupted BoT holding Supplying Task");
		}
		// A completed single-Task Supplying Job leaves both the running queue and the heap at
		// once.
		if(!running_supplying_jobs_queue.remove(job.idAsKey())) {
			throw new GridException("dequeueCompletedSupplyingTask(): corrupted running Supplying Jobs Queue");
		}
		running_consumer_peers.removeConsumer(t.consumerID());
		if(supplying_jobs_heap.remove(job.idAsKey()) == null) {
			throw new GridException("dequeueCompletedSupplyingTask(): corrupted Supplying Jobs heap");
		}			
		return RequestStatus.SUPPLYING_TASK_COMPLETED;
	}
	
	
	/**
	 * Handles the case of a Local Task which has been allocated to a Resource,
	 * but whose execution has not started yet on the latter, e.g., owing to
	 * message losses.
	 * 
	 * @param t					a Task which has been allocated to a Resource,
	 * 							but whose execution has not started yet on 
	 * 							the latter
	 * 
	 * @throws GridException 
	 */
	public synchronized void requeueUnqueuedLocalTask(Task t) throws GridException {
		requeueUnqueuedLocalOrConsumptionTask(t);
	}
	
	/**
	 * Handles the case of a Consumption Task which has been allocated to a 
	 * Resource, but whose execution has not started yet on the latter, 
	 * e.g., owing to message losses.
	 * 
	 * @param t					a Task which has been allocated to a Resource,
	 * 							but whose execution has not started yet on 
	 * 							the latter
	 * 
	 * @throws GridException 
	 */
	public synchronized void requeueUnqueuedConsumptionTask(Task t) throws GridException {
		requeueUnqueuedLocalOrConsumptionTask(t);
	}
	
	/*
	 * Handles the case of a Local or Consumption Task which has been allocated to 
	 * a Resource, but whose execution has not started yet on the latter, e.g., 
	 * owing to message losses.
	 */
	private synchronized void requeueUnqueuedLocalOrConsumptionTask(Task t) 
	throws GridException {
		if(t == null) {
			throw new GridException(
				"requeueUnqueuedLocalOrConsumptionTask(): illegal Task"
			);
		}		
		Job job = getLocalJob(t);
		BoT bot = job.root();
		if(bot.id() != t.botID()) {
			throw new GridException(
				"requeueUnqueuedLocalOrConsumptionTask(): BoT id conflict"
			);
		}				
		bot.flagTaskAsUnscheduled(t, false);
		waiting_local_tasks.incrementAndGet();
		running_local_tasks--;
		// flagTaskAsUnscheduled has just added one unscheduled Task, so a count of 1 means the Job
		// had none before and was therefore absent from the waiting queue. Example: a Job with 3
		// Tasks, all scheduled, gets one back and goes from 0 to 1 unscheduled, so it is
		// re-entered; at 2 it was already waiting.
		if(bot.countUnscheduledTasks() == 1) {
			if(!waiting_local_jobs_queue.add(t.jobIDAsKey())) {
				throw new GridException(
					"requeueUnqueuedLocalOrConsumptionTask(): corrupted Local Jobs heap"
				);
			}
		}
		// The Job stays in the running queue while any of its Tasks is still scheduled, and leaves
		// only with the last one.
		if(!bot.hasScheduledTasks()) {
			if(!running_local_jobs_queue.remove(t.jobIDAsKey())) {
				throw new GridException(
					"requeueUnqueuedLocalOrConsumptionTask(): corrupted Local Jobs heap"
				);
			}
		}
	}
	
	/**
	 * Handles the case of a Local Task whose execution has been preempted.
	 * The Task is dequeued once it has been preempted more than
	 * <code>ALLOWED_PREEMPTIONS_BEFORE_CANCELLATION</code> times.
	 * 
	 * @param t					a preempted Task
	 * @param xstart_time		Task execution start time for the latest run
	 * @param runtime			run time for the latest run (before suffering preemption)
	 * @param supplier_id		raw Supplier id (cannot be <code>null</code>)
	 * 
	 * @throws GridException 
	 */
	public synchronized void requeuePreemptedLocalTask(
		Task t, long xstart_time, long runtime, String supplier_id
	) throws GridException {
		requeuePreemptedLocalOrConsumptionTask(
			t, xstart_time, runtime, false, supplier_id
		);
		// ALLOWED_PREEMPTIONS_BEFORE_CANCELLATION is 1 << 8 = 256, so the Task is dropped on its
		// 257th preemption. The requeue above has already made it a waiting Task, which is the
		// state dequeueWaitingLocalTask expects.
		if(t.getPreemptionCount() > ALLOWED_PREEMPTIONS_BEFORE_CANCELLATION) {
			dequeueWaitingLocalTask(t);
		}
	}
	
	/**
	 * Handles the case of a Consumption Task whose execution has been 
	 * preempted.
	 *
	 * @param t					a preempted Task
	 * @param xstart_time		Task execution start time for the latest run
	 * @param runtime			run time for the latest run (before suffering preemption)
	 * @param supplier_id		raw Supplier id (cannot be <code>null</code>)
	 * 
	 * @throws GridException 
	 */
	public synchronized void requeuePreemptedConsumptionTask(
		Task t, long xstart_time, long runtime, String supplier_id
	) throws GridException {
		requeuePreemptedLocalOrConsumptionTask(
			t, xstart_time, runtime, true, supplier_id
		);
	}

	/*
	 * Handles the case of a Local or Consumption Task whose execution has been 
	 * preempted, and puts it back in the waiting Local Jobs queue.
	 */
	private synchronized void requeuePreemptedLocalOrConsumptionTask(
		Task t, long xstart_time, long runtime, boolean is_consumption_task, 
		String supplier_id
	) throws GridException {
		if(t == null) {
			throw new GridException(
				"requeuePreemptedLocalOrConsumptionTask(): illegal Task"
			);
		}
		if(xstart_time < 0) {
			throw new GridException("requeuePreemptedLocalOrConsumptionTask(): illegal execution start time");
		}		
		if(runtime < 0) {
			throw new GridException("requeuePreemptedLocalOrConsumptionTask(): illegal run time");
		}
		if(supplier_id == null) {
			throw new GridException("requeuePreemptedLocalOrConsumptionTask(): illegal Supplier ID");
		}
		// A Local Task only runs on this Peer's own Resources, so its supplier must be the managed
		// Peer.
		if(!is_consumption_task && !supplier_id.equals(managed_peer.id())) {
			throw new GridException("requeuePreemptedLocalOrConsumptionTask(): illegal access");
		}
		Job job = getLocalJob(t);
		BoT bot = job.root();
		if(bot.id() != t.botID()) {
			throw new GridException("requeuePreemptedLocalOrConsumptionTask(): BoT id conflict");
		}						
		// The preemption is recorded on the Task before unscheduling; the cancellation threshold
		// in the callers reads this count.
		t.flagAsPreempted();
		RequestContainer rc = bot.flagTaskAsUnscheduled(t, is_consumption_task);
		if(is_consumption_task) {
			// Only Consumption Tasks report the lost runtime to the outcome tracker, charged to
			// the supplier that preempted them.
			job.consumptionOutcomeTracker().trackCancelledTask(
				supplier_id, runtime
			);
			if(rc.hasSchedulingContext()) {
				rc.getSchedulingContext().setOutcome(
					t, xstart_time, RequestType.CONSUMPTION_TASK
				);
			}
		} else {
			if(rc.hasSchedulingContext()) {
			}
		}
		waiting_local_tasks.incrementAndGet();
		running_local_tasks--;
		// Same rule as for unqueued Tasks: a count of 1 means the Job was fully scheduled and so
		// missing from the waiting queue.
		if(bot.countUnscheduledTasks() == 1) {
			if(!waiting_local_jobs_queue.add(t.jobIDAsKey())) {
				throw new GridException("requeuePreemptedLocalOrConsumptionTask(): corrupted Local Jobs heap");
			}
		}
		if(!bot.hasScheduledTasks()) {
			if(!running_local_jobs_queue.remove(t.jobIDAsKey())) {
				throw new GridException("requeuePreemptedLocalOrConsumptionTask(): corrupted Local Jobs heap");
			}
		}
	}
	
	/**
	 * Handles the case of a Supplying Task which has been allocated to a 
	 * Resource, but whose execution has not started yet on the latter, 
	 * e.g., owing to message losses.
	 * 
	 * @param t					a Task which has been allocated to a Resource,
	 * 							but whose execution has not started yet on 
	 * 							the latter
	 * 
	 * @throws GridException 
	 */
	public synchronized void requeueUnqueuedSupplyingTask(Task t) throws GridException {
		if(t == null) {
			throw new GridException(
				"requeueUnqueuedSupplyingTask(): illegal Task"
			);
		}		
		Job job = getSupplyingJob(t);
		BoT bot = job.root();
		if(bot.id() != t.getSupplyingSpaceBoTID()) {
			throw new GridException("requeueUnqueuedSupplyingTask(): BoT id conflict");
		}
		bot.flagTaskAsUnscheduled(t, false);
		waiting_supplying_tasks.incrementAndGet();
		running_supplying_tasks--;
		// Notice that the Supplying Job is re-entered into the same consumer's
		// pending Job queue it originated from
		if(bot.countUnscheduledTasks() == 1) {
			// A single-Task Supplying Job that comes back always reaches a count of 1 here, so its
			// key is always re-entered.
			if(!waiting_supplying_jobs_queue.add(job.idAsKey())) {
				throw new GridException("requeueUnqueuedSupplyingTask()corrupted Supplying Jobs heap");
			}
		}
		// The consumer moves back from the running to the waiting consumer queue together with its
		// Job.
		waiting_consumer_peers.addConsumer(t.consumerID());
		running_consumer_peers.removeConsumer(t.consumerID());
		if(!bot.hasScheduledTasks()) {
			if(!running_supplying_jobs_queue.remove(job.idAsKey())) {
				throw new GridException("requeueUnqueuedSupplyingTask()corrupted Supplying Jobs heap");
			}
		}
	}
	
	/**
	 * Handles the case of a Supplying Task whose execution has been preempted.
	 * The Task is dequeued, and its Consumer notified, once it has been
	 * preempted more than <code>ALLOWED_PREEMPTIONS_BEFORE_CANCELLATION</code> times.
	 * 
	 * @param t					a preempted Supplying Task
	 * @param xstart_time		Task execution start time for the latest run
	 * 
	 * @throws GridException 
	 */
	public synchronized void requeuePreemptedSupplyingTask(
		Task t, long xstart_time
	) throws GridException {
		if(t == null) {
			throw new GridException("requeuePreemptedSupplyingTask(): illegal Task");
		}
		if(xstart_time < 0) {
			throw new GridException("requeuePreemptedSupplyingTask(): illegal execution start time "+xstart_time);
		}	
		Job job = getSupplyingJob(t);
		BoT bot = job.root();
		if(bot.id() != t.getSupplyingSpaceBoTID()) {
			throw new GridException(
				"requeuePreemptedSupplyingTask(): BoT id conflict"
			);
		}						
		t.flagAsPreempted();
		RequestContainer rc = bot.flagTaskAsUnscheduled(t, true);
		if(rc.hasSchedulingContext()) {
		}
		waiting_supplying_tasks.incrementAndGet();
		running_supplying_tasks--;
		// Notice that the Supplying Job is re-entered into the same consumer's
		// pending Job queue it originated from
		if(bot.countUnscheduledTasks() == 1) {
			// As in requeueUnqueuedSupplyingTask, the single Task coming back puts the Job key
			// back into the waiting queue.
			if(!waiting_supplying_jobs_queue.add(job.idAsKey())) {
				throw new GridException("requeuePreemptedSupplyingTask(): corrupted Local Jobs heap");
			}
		}
		waiting_consumer_peers.addConsumer(t.consumerID());
		running_consumer_peers.removeConsumer(t.consumerID());
		if(!bot.hasScheduledTasks()) {
			if(!running_supplying_jobs_queue.remove(job.idAsKey())) {
				throw new GridException("requeuePreemptedSupplyingTask(): corrupted Local Jobs heap");
			}
		}
		// This is checked only after the Task is back in the waiting queue, because
		// dequeueWaitingSupplyingTask removes it from there and from the heap.
		if(t.getPreemptionCount() > ALLOWED_PREEMPTIONS_BEFORE_CANCELLATION) {
			dequeueWaitingSupplyingTask(true, t);
		}
	}
	
	/**
	 * Cancels a Local Job and its Tasks, whether waiting or running.
	 * 
	 * @param job_id			Job id
	 * 
	 * @throws GridException
	 */
	public synchronized void dequeueLocalJob(int job_id) throws GridException { 
		if(job_id < 0) {
			throw new GridException("dequeueLocalJob(): illegal Job id");
		}
		Job job = getLocalJob(Integer.valueOf(job_id));
		if(job == null) {
			throw new GridException("dequeueLocalJob(): no such Job");
		}
		BoT bot = job.root();
		// Waiting Tasks are removed directly; the removal that empties the BoT also retires the
		// Job and notifies the user.
		Iterator<Task> unscheduled_tasks = bot.unscheduledTasks();
		while(unscheduled_tasks.hasNext()) {
			Task t = unscheduled_tasks.next();
			dequeueWaitingLocalTask(t);
		}		
		// In certain cases, the Job may also comprise active Local/Consumption Tasks
		Iterator<Task> scheduled_tasks = bot.scheduledTasks();
		while(scheduled_tasks.hasNext()) {
			Task t = scheduled_tasks.next();
			boolean is_local = true;
			// Any running Task that is neither a Local nor a Consumption Task aborts the
			// cancellation with an exception.
			RequestType rt = managed_peer.xms().identifyRunningTaskType(t);
			switch(rt) {
				case LOCAL_TASK: 
					is_local = true; 
					break;
				case CONSUMPTION_TASK: 
					is_local = false; 
					break;
				default: 
					throw new GridException("dequeueLocalJob(): illegal Task type");
			}
			if(is_local) {
				managed_peer.xms().cancelLocalTaskOnLocalResource(
					t, CommonStringHandling.DUMMY_LOG
				);
			} else {
				// A Consumption Task is cancelled on its supplier and then removed here; a Local
				// Task is only cancelled on its local Resource.
				managed_peer.xms().cancelLocalTaskOnSupplyingResource(t);
				dequeueWaitingLocalTask(t);
			}
		}
	}
	
	/**
	 * Puts a cancelled running Local Task back in the waiting queue and then
	 * removes it from its Local Job.
	 * 
	 * @param t					a running Task
	 * @param xstart_time		Task execution start time
	 * @param runtime			Task run time until cancellation
	 * @param supplier_id		raw Supplier id (cannot be <code>null</code>)
	 *
	 * @throws GridException 
	 */
	public synchronized void dequeueCancelledLocalTask(
		Task t, long xstart_time, long runtime, String supplier_id
	) throws GridException {
		// The Task first goes through the preemption path, so its counters and queues move from
		// running to waiting; it is then removed as a waiting Task. The supplier check applies
		// too, so supplier_id must be the managed Peer.
		requeuePreemptedLocalOrConsumptionTask(t, xstart_time, runtime, false, supplier_id);
		dequeueWaitingLocalTask(t);
	}
	
	/**
	 * Removes a waiting Local Task, flagging it as completed, and notifies
	 * the corresponding user.
	 * 
	 * @param t					a waiting Task
	 *
	 * @throws GridException 
	 */
	public synchronized void dequeueWaitingLocalTask(Task t) throws GridException {
		if(t == null) {
			throw new GridException("dequeueWaitingLocalTask(): illegal Task");	
		}		
		Job job = getLocalJob(t);
		BoT bot = job.root();
		if(bot.id() != t.botID()) {
			throw new GridException("dequeueWaitingLocalTask(): BoT id conflict");
		}
		// Removed waiting Tasks are flagged as completed so that the BoT can reach its completed
		// state and the Job can be retired.
		bot.flagTaskAsCompleted(t);
		waiting_local_tasks.decrementAndGet();
		if(bot.isCompleted()) {
			// All Local Tasks of a target BoT have already been completed
		
			// Notify the completed Job to the user
			notifyCompletedJobToUser(t);
			if(!waiting_local_jobs_queue.remove(t.jobIDAsKey())) {
				throw new GridException("dequeueWaitingLocalTask(): corrupted waiting Local Jobs queue");
			}
			// Remove the completed Job from the Local Jobs heap
			if(local_jobs_heap.remove(t.jobIDAsKey()) == null) {
				throw new GridException("dequeueWaitingLocalTask(): corrupted Local Jobs heap");
			}
			completed_local_jobs.incrementAndGet();
			// As in normal completion, the Job's time runs from submission to now, including any
			// Tasks that were cancelled.
			long now = LightweightBarteringGrid.getTime();
			long rt = now - job.submissionTime();
			completed_local_jobs_total_runtime += rt;			
			completed_local_jobs_total_runtime_measurement.addObservation(rt);
			local_q_history.addJob(job.submissionTime(), now);
			most_recentely_completed_local_job_time = now;
		} else {
			// Job not complete
			if(!bot.hasUnscheduledTasks()) {
				if(!waiting_local_jobs_queue.remove(t.jobIDAsKey())) {
					throw new GridException("dequeueWaitingLocalTask(): corrupted waiting Local Jobs queue");
				}
			}
			// Notify the completed Task to the user
			notifyCompletedTaskToUser(t);
		}
	}

	/**
	 * Cancels a running Supplying Task and removes its Supplying Job from the
	 * running Supplying Job queue and from the Supplying Jobs heap.
	 * 
	 * @param t					a running Task
	 * @param xstart_time		Task execution start time
	 * 
	 * @throws GridException 
	 */
	public synchronized void dequeueCancelledSupplyingTask(
		Task t, long xstart_time
	) throws GridException {
		if(t == null) {
			throw new GridException("dequeueCancelledSupplyingTask(): illegal Task");
		}
		if(xstart_time < 0) {
			throw new GridException("dequeueCancelledSupplyingTask(): illegal execution start time");
		}		
		Job job = getSupplyingJob(t);
		BoT bot = job.root();				
		if(bot.id() != t.getSupplyingSpaceBoTID()) {
			throw new GridException("dequeueCancelledSupplyingTask(): BoT id conflict");
		}
		// The Task is flagged as cancelled by the managed Peer before the BoT puts it back to
		// unscheduled.
		t.flagAsCancelled(managed_peer.id());
		RequestContainer rc = bot.flagTaskAsUnscheduled(t, true);
		if(rc.hasSchedulingContext()) {
		}
		running_supplying_tasks--;
		// The Job is dropped from the running queue and the heap directly and is not re-entered
		// into the waiting queue.
		if(!running_supplying_jobs_queue.remove(job.idAsKey())) {
			throw new GridException("dequeueCancelledSupplyingTask(): corrupted running Supplying Jobs Queue");
		}
		running_consumer_peers.removeConsumer(t.consumerID());
		if(supplying_jobs_heap.remove(job.idAsKey()) == null) {
			throw new GridException("dequeueCancelledSupplyingTask(): corrupted Supplying Jobs heap");
		}			
	}

	/**
	 * Removes a waiting Supplying Task from the corresponding Supplying Job 
	 * and from  the global Supplying Job queue, and optionally notifies its
	 * Consumer, so that it can re-submit the Task for execution on another
	 * Resource.
	 * 
	 * @param notify_consumer	if <code>true</code>, the origin of the Supplying Task 
	 * 							is notified of the action
	 * @param t					a waiting Supplying Task
	 * 
	 * @throws GridException 
	 */
	public synchronized void dequeueWaitingSupplyingTask(
		boolean notify_consumer, Task t
	) throws GridException {
		if(t == null) {
			throw new GridException("dequeueWaitingSupplyingTask(): illegal Task");
		}
		Job job = getSupplyingJob(t);
		dequeueTargetWaitingSupplyingTask(notify_consumer, t, job);
	}
	
	/**
	 * Removes the oldest waiting Supplying Task of a target Consumer from the 
	 * corresponding Supplying Job and from  the global Supplying Job queue, 
	 * and optionally notifies its Consumer, so that it can re-submit the Task 
	 * for execution on another Resource.
	 * 
	 * @param notify_consumer	if <code>true</code>, the origin of the Supplying Task 
	 * 							is notified of the action
	 * @param consumer_id		the target Consumer id
	 * 
	 * @throws GridException 
	 */
	public synchronized void dequeueOldestWaitingSupplyingTaskOfConsumer(
		boolean notify_consumer, String consumer_id
	) throws GridException {
		if(consumer_id == null) {
			throw new GridException("dequeueWaitingSupplyingTask(): illegal consumer");
		}
		if(waiting_supplying_jobs_queue.size() < 1) {
			throw new GridException("dequeueWaitingSupplyingTask(): no waiting consumer");
		}
		Iterator<Integer> it = waiting_supplying_jobs_queue.iterator();
		Job job = null;
		while(it.hasNext()) {
			int job_id = it.next().intValue();
			Job job_dummy = getSupplyingJob(Integer.valueOf(job_id));
			if(job_dummy.ownerID().equals(consumer_id)) {
				job = job_dummy;
				break;
			}
		}
		if(job == null) {
			throw new GridException("dequeueWaitingSupplyingTask(): target consumer currently not waiting");
		}
		BoT bot = job.root();
		if(!bot.hasUnscheduledTasks()) {
			throw new GridException("dequeueOldestWaitingSupplyingTaskOfConsumer(): corrupted data");
		}
		Task t = bot.peekFirstSupplyingTask();
		dequeueTargetWaitingSupplyingTask(notify_consumer, t, job);
	}

	/**
	 * Removes all waiting Supplying Tasks and optionally notifies their 
	 * respective Consumers, so that they can re-submit these Tasks for 
	 * execution on other Resources, as and if appropriate.
	 * 
	 * @param notify_consumers	if <code>true</code>, the origin of all Supplying Tasks 
	 * 							are notified of the action
	 * 
	 * @throws GridException 
	 */
	public synchronized void dequeueAllWaitingSupplyingTasks(
		boolean notify_consumers
	) throws GridException {
		// There is one waiting Supplying Job per waiting Supplying Task, so the queue size is the
		// number of Tasks to remove.
		int nb_supplying_tasks = waiting_supplying_jobs_queue.size();		
		if(nb_supplying_tasks > 0) {
			dequeueMostRecentWaitingSupplyingTasks(
				notify_consumers, nb_supplying_tasks
			);
		}
	}
	
	/**
	 * Removes a given number <code>k</code> of most recent waiting Supplying Tasks, 
	 * according to a FIFO policy, and optionally notifies their respective Consumers, 
	 * so that they can re-submit these Tasks for execution on other Resources, as 
	 * and if appropriate.<br>
	 * <br><code>1 &lt;= k &lt;= waiting_supplying_jobs_queue.size()</code>.
	 * 
	 * @param notify_consumers	if <code>true</code>, the origin of the corresponding 
	 * 							Supplying Tasks is notified of the action
	 * @param k					the number of most recent waiting Supplying Tasks 
	 * 							to remove
	 * 
	 * @throws GridException 
	 */
	public synchronized void dequeueMostRecentWaitingSupplyingTasks(
		boolean notify_consumers, int k
	) throws GridException {
		int nb_supplying_tasks = waiting_supplying_jobs_queue.size();
		if(k < 1 || k > nb_supplying_tasks) {
			throw new GridException(
				"dequeueMostRecentWaitingSupplyingTasks(): illegal number of " +
				"Supplying Tasks (" +k+ ")"
			);
		}
		Iterator<Integer> it = waiting_supplying_jobs_queue.iterator();
		// Keys are copied out first because each removal changes the waiting queue being iterated.
		ArrayList<Integer> al = new ArrayList<>(waiting_supplying_jobs_queue.size());
		// skips some older Supplying Tasks
		int lim = nb_supplying_tasks - k;
		// The queue is walked from its head, so skipping the first n - k entries leaves the k most
		// recent. Example: 10 waiting and k = 3 skips 7 and removes the last 3.
		for(int i = 0; i < lim; i++) {
			assert it.hasNext();
			it.next();
		}
		while(it.hasNext()) {
			al.add(it.next());
		}
		dequeueTargetWaitingSupplyingTasks(notify_consumers,al);
	}

	/**
	 * Removes waiting Supplying Tasks of consumer Peers, according to
	 * Ranking (in reverse order), until at least <code>k</code> Supplying
	 * Tasks have been removed or no more ranked Consumers remain.<br>
	 * <br><code>1 &lt;= k &lt;= waiting_supplying_jobs_queue.size()</code>.
	 * 
	 * @param notify_consumers	if <code>true</code>, the origin of the corresponding 
	 * 							Supplying Tasks is notified of the action
	 * @param k					the minimum number of waiting Supplying Tasks to remove
	 * 
	 * @throws GridException 
	 */
	public synchronized void dequeueWorstRankedWaitingSupplyingTasks(
		boolean notify_consumers, int k
	) throws GridException {
		int nb_supplying_tasks = waiting_supplying_jobs_queue.size();
		if(k < 1 || k > nb_supplying_tasks) {
			throw new GridException(
				"dequeueWorstRankedWaitingSupplyingTasks(): illegal number of " +
				"Supplying Tasks (" +k+ ")"
			);
		}
		PeerProfile[] waiting_consumers = waiting_consumer_peers.getConsumers();
		FavorsSupplyingRanking r = new FavorsSupplyingRanking(waiting_consumers);
		// The ranking is walked from its last entry, so the worst-ranked consumers lose their
		// waiting Tasks first.
		PeerProfile[] ranked_peers = r.getRankedPeers();		
		int dequeued_tasks = 0;
		// This one-element list is reused for every targeted Job.
		ArrayList<Integer> al = new ArrayList<>(1);
		ArrayList<Job> supplying_job_list = new ArrayList<>(supplying_jobs_heap.size());
		// From the worst ranking peer
		for(int p = ranked_peers.length - 1; p >= 0; p--) {
			PeerProfile peer_profile = ranked_peers[p];
			String consumer_id = peer_profile.id();
			// Copy the Supplying Jobs, since the heap is modified while dequeuing
			Iterator<Job> it = supplying_jobs_heap.values().iterator();
			supplying_job_list.clear();
			while(it.hasNext()) {
				supplying_job_list.add(it.next());
			}
			for(int j = 0; j < supplying_job_list.size(); j++) {
				Job job = supplying_job_list.get(j);
				// Jobs of this consumer that are already running have no unscheduled Task;
				// dequeueTargetWaitingSupplyingTasks skips them and returns 0.
				if(job.ownerID().equals(consumer_id)) {
					al.clear();
					al.add(Integer.valueOf(job.id()));
					int tmp_dequeued_tasks =
						dequeueTargetWaitingSupplyingTasks(
							notify_consumers,
							al
					);
					assert(tmp_dequeued_tasks < 2); // A single Job was targeted
					if(tmp_dequeued_tasks > 0) {
						dequeued_tasks += tmp_dequeued_tasks;
						// This stops as soon as k Tasks are gone. If the ranked consumers run out
						// first, fewer than k are removed.
						if(dequeued_tasks >= k) {
							return;
						}
					}
				}
			}
		}
	}

	/*
	 * Removes several waiting Supplying Tasks and optionally notifies their 
	 * respective Consumers. Returns the number of dequeued tasks.
	 */
	private synchronized int dequeueTargetWaitingSupplyingTasks(
		boolean notify_consumers, ArrayList<Integer> al
	) throws GridException {
		if(al == null || al.size() <= 0) {
			throw new GridException("dequeueTargetWaitingSupplyingTasks(): illegal target Supplying Tasks list");
		}
		int dequeued_tasks;
		
		dequeued_tasks = 0;
		for(Integer job_id: al) {
			Job job = getSupplyingJob(job_id);
			// Running Jobs are left alone; only Jobs still holding an unscheduled Task count as
			// dequeued.
			if(!(job.root().hasUnscheduledTasks())) {
				continue;
			}
			Task t = job.root().peekFirstSupplyingTask();
			dequeueTargetWaitingSupplyingTask(notify_consumers, t, job);
			dequeued_tasks++;
		}
		return dequeued_tasks;
	}

	/*
	 * Cancels a waiting Supplying Task, removes its Supplying Job from the 
	 * waiting Supplying Job queue and from the Supplying Jobs heap, and 
	 * optionally notifies its Consumer, so that it can re-submit the Task 
	 * for execution on another Peer.
	 */
	private synchronized void dequeueTargetWaitingSupplyingTask(
		boolean notify_consumer, Task t, Job job
	) throws GridException {
		if(t == null) {
			throw new GridException("dequeueTargetWaitingSupplyingTask(): illegal target Supplying Task");
		}
		if(job == null) {
			throw new GridException(
				"dequeueTargetWaitingSupplyingTask(): " +
				"illegal Job of target Supplying Task"
			);
		}
		// The counters, waiting queue, consumer queue and heap are all updated before the consumer
		// is contacted.
		t.flagAsCancelled(managed_peer.id());
		waiting_supplying_tasks.decrementAndGet();		
		if(!waiting_supplying_jobs_queue.remove(job.idAsKey())) {
			throw new GridException("dequeueTargetWaitingSupplyingTask(): corrupted waiting Supplying Jobs Queue");
		}
		waiting_consumer_peers.removeConsumer(t.consumerID());
		if(supplying_jobs_heap.remove(job.idAsKey()) == null) {
			throw new GridException("dequeueTargetWaitingSupplyingTask(): corrupted Supplying Jobs heap");
		}
		if(notify_consumer) {							
			ExternalPeerHandle peer_handle = managed_peer.register().getHandle(t.consumerID());
			String supplier_id = managed_peer.id();
			// The consumer is told which supplier dropped the Task so that it can resubmit the
			// Task elsewhere.
			peer_handle.cancelLocalTaskOnSupplyingResource(supplier_id, t);
		}
	}

	/**
	 * Returns <code>true</code> if the Scheduler should preempt waiting 
	 * Supplying Tasks to free Resources for Local Jobs, if it could be done.
	 * 
	 * @return 					<code>true</code> if the Scheduler should preempt
	 * 							waiting Supplying Tasks to free Resources for
	 * 							Local Jobs, if it could be done
	 */
	public synchronized boolean shouldPreemptWaitingSupplyingTasks() {
		// Idle Resources can take waiting Local Tasks without preemption, so only the excess
		// counts. Example: 12 waiting and 4 idle leave 8, which is compared with
		// LOCAL_Q_LEN_PREEMPTION_THRESHOLD; 3 waiting and 5 idle give -2 and never preempt.
		int outstanding_local_tasks = waiting_local_tasks.get() - 
									  managed_peer.rms().countIdleResources();
		if(outstanding_local_tasks < 0) {
			return false;
		} else {
			return 
				outstanding_local_tasks >= managed_peer.strategyConfig().LOCAL_Q_LEN_PREEMPTION_THRESHOLD();
		}
	}

	/**
	 * Forces the Scheduler to preempt waiting 
	 * Supplying Tasks to free Resources for Local Jobs.
	 * 
	 * @throws GridException 
	 */
	public synchronized void preemptWaitingSupplyingTasks() throws GridException {
		if(shouldPreemptWaitingSupplyingTasks()) {
			// Java monitors are reentrant, so if the Scheduler calls back into this method on the
			// same thread, the lock does not stop the nested call. The flag does, and turns the
			// nested call into a no-op.
			if(!currently_preempting_supplying_tasks_flag) {
				// A preemption is not currently underway
				currently_preempting_supplying_tasks_flag = true;
				try {
					scheduler.preemptWaitingSupplyingTasks();
				} finally {
					currently_preempting_supplying_tasks_flag = false;	
				}
			}
		}
	}
	
	/**
	 * Returns the currently running Consumer Peers.<br>
	 * <br>
	 * The returned array is a copy of the underlying data structure.
	 * 
	 * @return					current running Consumer Peers
	 */
	public PeerProfile[] getRunningConsumers() {
		return running_consumer_peers.getConsumers();
	}
	
	/**
	 * Returns the currently waiting Consumer Peers.<br>
	 * <br>
	 * The returned array is a copy of the underlying data structure.
	 * 
	 * @return					current waiting Consumer Peers
	 */
	public PeerProfile[] getWaitingConsumers() {
		return waiting_consumer_peers.getConsumers();
	}
	
	/**
	 * Returns all current Consumer Peers.<br>
	 * <br>
	 * The returned array is a copy of the underlying data structure.
	 * 
	 * @return					all current Consumer Peers
	 */
	public PeerProfile[] getAllConsumers() {
		PeerProfile[] r_c = running_consumer_peers.getConsumers();
		PeerProfile[] w_c = waiting_consumer_peers.getConsumers();
		// If either queue is empty, the other array is returned as is and the merge is skipped.
		if(r_c.length == 0) {
			return w_c;
		}
		if(w_c.length == 0) {
			return r_c;
		}
		// A TreeSet merges consumers found in both queues into one entry, and it needs PeerProfile
		// to be comparable.
		Set<PeerProfile> a_c = new TreeSet<>();
		for(int i = 0; i < r_c.length; i++) {
			a_c.add(r_c[i]);
		}
		for(int i = 0; i < w_c.length; i++) {
			a_c.add(w_c[i]);
		}
		PeerProfile[] peer_profiles = new PeerProfile[a_c.size()];
		return a_c.toArray(peer_profiles);
	}
	
	/**
	 * Updates some statistics
	 */
	public synchronized void updateStatistics() {
		// Each call adds one sample to every running total; toString reports the means as total
		// divided by sample count.
		total_waiting_local_tasks += waiting_local_tasks.get(); 
		total_waiting_local_tasks_count++;
		total_waiting_supplying_tasks += waiting_supplying_tasks.get(); 
		total_waiting_supplying_tasks_count++;
		total_local_jobs += local_jobs_heap.size();
		total_local_jobs_count++;
		total_running_local_tasks += running_local_tasks;
		total_running_local_tasks_count++;
		total_running_supplying_tasks += running_supplying_tasks;
		total_running_supplying_tasks_count++;
		total_supplying_jobs += supplying_jobs_heap.size();
		total_supplying_jobs_count++;
	}
	
	/*
	 * Notifies the user that a Task of one of its Local Jobs has completed
	 */
	private synchronized void notifyCompletedTaskToUser(Task t) throws GridException {
		Job job;
		
		if(t == null) {
			throw new GridException("notifyCompletedTaskToUser(): illegal Task");
		}
		job = getLocalJob(t);
		try {
			job.user().notifyCompletedTask(t);
		} catch(GridNetworkException e) {				
			// A network failure only prints its trace, so the queue bookkeeping already done stays
			// in place.
			e.printStackTrace();
		}
	}
	
	/*
	 * Notifies the user that one of its Local Jobs has completed	 
	 */
	private synchronized void notifyCompletedJobToUser(Task t) throws GridException {
		Job job;
		
		if(t == null) {
			throw new GridException("notifyCompletedJobToUser(): illegal Task");
		}
		job = getLocalJob(t);
		try {
			// Failures reaching the user are ignored, so Job retirement goes ahead regardless.
			job.user().notifyCompletedJob(t);
		} catch(GridNetworkException e) {				
			// Silent
		}
	}
		
	/*
	 * Returns a Local Job, if part of the corresponding Local BoT heap 
	 */
	private synchronized Job getLocalJob(Task t) throws GridException {
		if(t == null) {
			throw new GridException("getLocalJob(): illegal Task");
		}
		Integer job_id_as_key = t.jobIDAsKey();
		Job job = local_jobs_heap.get(job_id_as_key);
		if(job == null) {
			throw new GridException(
				"getLocalJob(): corrupted Local Jobs heap, cannot find Job "+
				job_id_as_key
			);
		}
		// The Task's consumer must own the Job; a Task naming another owner's Job is rejected.
		if(!job.ownerID().equals(t.consumerID())) {
			// Perform a security check
			throw new GridException(
				"getLocalJob(): illegal access " +
				"(incoming Task consumer id="+t.consumerID()+
				", Job owner id="+job.ownerID()+
				", Job id="+t.jobID()+", BoT id="+t.botID()+", "+
				"managed Peer id="+managed_peer.id()+")"
			);
		}
		return job;
	}
	
	/*
	 * Returns a Local Job, if part of the corresponding Local BoT heap 
	 */
	private synchronized Job getLocalJob(Integer job_id_as_key) throws GridException {
		if(job_id_as_key == null) {
			throw new GridException("getLocalJob(): illegal Job key");
		}
		Job job = local_jobs_heap.get(job_id_as_key);
		if(job == null) {
			throw new GridException(
				"getLocalJob(): corrupted Local Jobs heap, cannot find Job "+
				job_id_as_key
			);
		}
		return job;
	}

	/*
	 * Returns a Supplying Job, if part of the corresponding Supplying BoT heap
	 */
	@SuppressWarnings("boxing")
	private synchronized Job getSupplyingJob(Task t) throws GridException {
		if(t == null) {
			throw new GridException("getSupplyingJob(): illegal Task");
		}
		// Supplying Jobs are keyed by the supplying-space Job id, not by the consumer's own Job
		// id.
		Integer tmp_job_id_as_key = Tank.newInteger(t.getSupplyingSpaceJobID());
		Job job = supplying_jobs_heap.get(tmp_job_id_as_key);
		if(job == null) {
			throw new GridException(
				"getSupplyingJob(): corrupted Supplying Jobs heap, "+
				"cannot find Job "+t.getSupplyingSpaceBoTID()
			);
		}
		if(!job.ownerID().equals(t.consumerID())) {
			// Perform a security check
			throw new GridException(
				"getSupplyingJob(): illegal access " +
				"(incoming Task consumer id="+t.consumerID()+
				", Job owner id="+job.ownerID()+
				", Supplying space Job id="+t.getSupplyingSpaceJobID()+
				", Supplying space BoT id="+t.getSupplyingSpaceBoTID()+
				", managed Peer id="+managed_peer.id()+")"
			);
		}
		return job;
	}
	
	/*
	 * Returns a Supplying Job, if part of the corresponding Supplying BoT heap 
	 */
	private synchronized Job getSupplyingJob(Integer job_id_as_key) throws GridException {
		if(job_id_as_key == null) {
			throw new GridException("getSupplyingJob(): illegal Job key");
		}
		Job job = supplying_jobs_heap.get(job_id_as_key);
		if(job == null) {
			throw new GridException(
				"getSupplyingJob(): corrupted Local Jobs heap, cannot find Job "+
				job_id_as_key
			);
		}
		return job;
	}

	/*
	 * FOR DEBUGGING ONLY
	 */
	@SuppressWarnings("unused")
	private synchronized void debugging_msg_1(Job job) throws GridException {
		MetaGridData[] dummy = job.root().getUniqueMetaGridDatas();
		System.out.println("BoT "+job.id());
		for(int i = 0; i < dummy.length; i++) {
			System.out.print(dummy[i].id+" ");
		}
		System.out.println();
	}
	
	/**
	 * Tracks the consumers with at least one Supplying Job in one state, waiting or running. The
	 * per-consumer count lives on the PeerProfile, in the counter chosen by the waiting flag.
	 */
	@SuppressWarnings("javadoc")
	private static class ConsumerQueue {
		private final Peer managed_peer;
		private final TreeMap<String, PeerProfile> q;
		private final boolean waiting;
		
		/**
		 * @param managed_peer
		 * @param waiting	<code>true</code> for a waiting queue
		 * 					<code>false</code> for a running queue
		 * @throws GridException
		 */
		public ConsumerQueue(Peer managed_peer, boolean waiting) throws GridException {
			if((managed_peer == null)) {
				throw new GridException("ConsumerQueue(): illegal Peer");
			}
			this.managed_peer = managed_peer;
			q = new TreeMap<>();
			this.waiting = waiting;
		}
		
		public synchronized int size() {
			return q.size();
		}
				
		public synchronized void addConsumer(String consumer_id) throws GridException {		
			if(consumer_id == null) {
				throw new GridException("addConsumer(): illegal Consumer id");
			}
			PeerProfile peer_profile = q.get(consumer_id);
			if(peer_profile != null) {
				if(waiting) {
					peer_profile.increaseWaitingJobsCount();
				} else {
					peer_profile.increaseRunningJobsCount();				
				}
			} else {
				peer_profile = managed_peer.register().getProfile(consumer_id);
				if(waiting) {
					// A consumer not yet in the queue must have a zero count, so the first
					// increment has to return 1; any other value means the profile and the queue
					// disagree.
					if(peer_profile.increaseWaitingJobsCount() != 1) {
						throw new GridException("addConsumer(): corrupted " +
								"waiting count");
					}
				} else {
					if(peer_profile.increaseRunningJobsCount() != 1) {
						throw new GridException("addConsumer(): corrupted " +
								"running count");
					}
				}
				q.put(consumer_id, peer_profile);
			}
		}
		
		public synchronized void removeConsumer(String consumer_id) throws GridException {		
			if(consumer_id == null) {
				throw new GridException("removeConsumer(): illegal Consumer id");
			}
			PeerProfile peer_profile = q.get(consumer_id);
			// Removing a consumer that is not queued is treated as corruption.
			if(peer_profile == null) {
				throw new GridException("removeConsumer(): corrupted data");
			}
			if(waiting) {
				// A consumer leaves the queue when its last Job in this state goes.
				if(peer_profile.decreaseWaitingJobsCount() == 0) {
					q.remove(consumer_id);
				}
			} else {
				if(peer_profile.decreaseRunningJobsCount() == 0) {
					q.remove(consumer_id);
				}
			}
		}
		
		public synchronized PeerProfile[] getConsumers() {
			// The array is built on each call, so callers can keep it while the queue changes.
			PeerProfile[] peer_profiles = new PeerProfile[q.size()];
			return q.values().toArray(peer_profiles);
		}
		
	}

}
