/*
 * Drives a discrete-event run of the grid. The constructor switches the grid into simulation mode,
 * builds the environment from scenario properties and sizes a progress bar from the total job
 * count; simulate() then drains the shared event list. Each extracted event advances the
 * simulation clock and is dispatched by type to a handler. After the last event of a timestamp,
 * the environment controller gets one chance to schedule and negotiate. Self events re-arm
 * themselves while other events remain, plus a bounded tail of extra ones, so the loop ends once
 * the list drains. main validates the single argument, loads the properties file and reports any
 * failure through the grid's exception handler.
 */
package lbg.simulator;

import java.util.Date;
import java.util.Properties;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.exception.GridException;
import lbg.common.io.CommonFileHandling;
import lbg.common.io.CommonStringHandling;
import lbg.common.net.CommonNetHandling;
import lbg.peer.workflow.JobDescriptor;
import lbg.protocol.data.SimulatedGridData;
import lbg.protocol.data.SimulatedGridDataFactory;
import lbg.resource.Resource;
import lbg.simulator.event.CompletedTaskEvent;
import lbg.simulator.event.Event;
import lbg.simulator.event.EventContainer;
import lbg.simulator.event.EventList;
import lbg.simulator.event.FailedTaskEvent;
import lbg.simulator.event.SelfEvent;
import lbg.simulator.event.SubmittedJobEvent;
import lbg.simulator.event.TaskEvent;
import lbg.task.Task;
import lbg.user.UserAgent;

/**

	Implementation of a Lightweight Bartering Grid simulator.
	The simulator is feeded through a configuration file
	passed in as argument.
	Run paramenters are reported to the standard output.

*/


public class Simulator
{
	/**
	 * Built from the scenario properties; supplies the event list, the controller and the extra
	 * self-event count.
	 */
	private final SimulatorEnvironment env;
	private final EventList el;
	private final SimulatedGridDataFactory sim_output_grid_data_factory;
	/**
	 * Number of extra self events allowed once no other events are pending;
	 * remaining_extra_self_events counts down from it and is reset to it whenever other events are
	 * still pending.
	 */
	private final long base_extra_self_events;
	private long remaining_extra_self_events;

	/**
	 * submitted_jobs_count and current_percent drive the progress bar; one_percent_step is jobs
	 * per percent, kept as a float so fractional steps work.
	 */
	private int submitted_jobs_count;
	private final float one_percent_step;
	private int current_percent;

	public Simulator( final Properties scenario_props ) throws GridException {
		this( scenario_props, "<unknown filename>" );
	}

	/**
	 * The mode is set before the environment is built, so anything constructed inside
	 * SimulatorEnvironment already sees simulation mode.
	 */
	public Simulator( final Properties scenario_props, final String scenario_filename ) throws GridException {

		// (!) LBG "master toggles" are set here
		LightweightBarteringGrid.setMode( VirtualizationLevel.SIM_MODE );
		System.out.print( LightweightBarteringGrid.welcome() );

		env = new SimulatorEnvironment( this, scenario_props, scenario_filename );
		el = env.eventList();

		sim_output_grid_data_factory = new SimulatedGridDataFactory( true, 1 );
		base_extra_self_events = env.extraSelfEvents();
		remaining_extra_self_events = base_extra_self_events;

		submitted_jobs_count = 0;
		// Total jobs is the sum over peer groups of jobs per peer times group size. For example,
		// JPP {10, 20} and GS {3, 2} give 70 jobs and a step of 0.7 jobs per percent. GS must be
		// at least as long as JPP.
		final int[] JPP = env.scenario().getGridConfiguration().JOBS_PER_PEER();
		final int[] GS = env.scenario().getGridConfiguration().PEER_GROUP_SIZE();
		float tj = 0;
		for ( int g = 0; g < JPP.length; g++ ) {
			tj += ( JPP[g] * GS[g] );
		}
		one_percent_step = tj / 100f;
		current_percent = 0;
	}

	@Override
	public synchronized String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append( "[Lightweight Bartering Grid Simulator]\n\n" );
		sb.append( this.env );
		sb.append( "\n\n" );
		sb.append( this.el );
		return sb.toString();
	}

	public synchronized void simulate() throws GridException {
		System.out.println( "[Simulation starts on " + new Date() + " @ " + CommonNetHandling.getLocalHostName() + "]\n" );
		final long sim_start_real_time = System.currentTimeMillis();
		// Prints a 100-dash ruler; the submitted-job handler later prints one star per percent
		// beneath it.
		System.out.print( "[" );
		for ( int i = 0; i < 100; i++ ) {
			System.out.print( "-" );
		}
		System.out.print( "]\n " );

		while ( ! el.isEmpty() ) {

			// Extraction also moves the simulation clock to the event's timestamp, so handlers run
			// at the event's own time.
			EventContainer event_container = el.extractFirstEvent();
			handleEvent( event_container.event() );

			// Scheduling runs once per timestamp, after every event sharing it was handled, so the
			// controller sees the combined effect of that tick.
			if ( event_container.isLastEventAtCurrentTimestamp() ) {
				schedule();
			}
		}
		System.out.println( "\n\n[Simulation successfully ends on " + new Date() + " @ " + CommonNetHandling.getLocalHostName()  + "]" );
		final long sim_end_real_time = System.currentTimeMillis();
		// Whole seconds by integer division; 2599 ms reports 2.
		final long sim_real_time = ( sim_end_real_time - sim_start_real_time ) / 1000L;
		System.out.println( "  ~>  simulation.real_time = " + sim_real_time );
		System.out.println( "  ->  " + this.el );
		CommonFileHandling.dumpSeparator();
		CommonFileHandling.dump( env );

		System.out.println( "\n\n  ->  simulation.real_time = " + sim_real_time );
                CommonFileHandling.dumpSeparator();
	}
	
	/**

		Main. It is started with a properties filename containing the input configuration parameters.

	*/


	public static void main( final String[] args ) {

		try {
			checkArgs( args );
			final Properties scenario_props = CommonFileHandling.loadProperties( args[ 0 ] );
			final Simulator sim = new Simulator( scenario_props, args[ 0 ] );
			sim.simulate();
		}
		catch ( GridException e ) {
			LightweightBarteringGrid.handleGridException( e );
		}
		catch ( Throwable thr ) {
			// Any other failure, including runtime errors, is wrapped so it takes the same
			// reporting path.
			LightweightBarteringGrid.handleGridException( new GridException( thr ) );
		}
	}

	/**

		Activates the schedule-and-negotiate procedure, if required.

	*/


	private synchronized void schedule() throws GridException {
		EnvironmentController ctrlr = env.controller();
		
		if ( ctrlr.canScheduleAndNegotiate() ) {
			ctrlr.scheduleAndNegotiate();
		}
	}

	private synchronized void handleEvent( final Event evt ) throws GridException {

		if ( evt == null ) {
			throw new GridException( "handleEvent(): illegal Event" );
		}
		
		// SelfEvent and SubmittedJobEvent are checked first. Among TaskEvents only the completed
		// and failed kinds are handled; any other subtype or event class throws, which ends
		// simulate() and reaches main's handler.
		if ( evt instanceof SelfEvent ) {
			processSelfEvent( ( SelfEvent )evt );
		}
		else if ( evt instanceof SubmittedJobEvent ) {
			processSubmittedJobEvent( ( SubmittedJobEvent )evt );
		}
		else if ( evt instanceof TaskEvent ) {
			if ( evt instanceof CompletedTaskEvent ) {
				processCompletedTaskEvent( ( CompletedTaskEvent )evt );
			}
			else if ( evt instanceof FailedTaskEvent ) {
				processFailedTaskEvent( ( FailedTaskEvent )evt );
			}
			else {
				throw new GridException( "simulate(): unmanaged type of TaskEvent" );
			}
		}
		else {
			throw new GridException( "simulate(): unknown Event type" );
		}
	}
	
	/**

		Handles the fact that a new job has to be submitted by a User Agent.

	*/


	private synchronized void processSubmittedJobEvent( final SubmittedJobEvent evt ) throws GridException {

		// progress bar: one '*' per percent of submitted jobs
		int dummy = Math.round( ++submitted_jobs_count / one_percent_step );
		// The percent is recomputed from the running count rather than incremented, so one job can
		// add several stars or none. With a step of 0.7, job 1 rounds to 1 percent (one star) and
		// job 2 to 3 percent (two more stars). A garbage collection is requested only when the
		// percent advances.
		if ( dummy > current_percent ) {
			final int delta = dummy - current_percent;
			current_percent = dummy;
			for ( int i = 0; i < delta; i++ ) {
				System.out.print( "*" );
			}
			System.gc();	// avoid low memory
		}

		final UserAgent user = evt.user();
		// Each event submits one new JobDescriptor through the user agent carried in the event.
		user.submitJob( new JobDescriptor() );
	}

	/**

		Handles the fact that a Task has been completed. A CompletedTask Event is treated as a
		GridData inserted in the results queue of the relevant Peer by the Task runner Resource.

	*/


	private synchronized void processCompletedTaskEvent( final CompletedTaskEvent evt ) throws GridException {

		if ( evt == null ) {
			throw new GridException( "processCompletedTaskEvent(): illegal Event" );
		}

		final Resource res = evt.runner();
		if ( res == null ) {
			throw new GridException( "processCompletedTaskEvent(): illegal Resource" );
		}

		final Task t = evt.task();
		if ( t == null ) {
			throw new GridException( "processCompletedTaskEvent(): illegal Task" );
		}

		// The result handed to the runner is a simulated data item for the task's consumer with
		// the fixed tag *task-result*.
		final SimulatedGridData sim_data = sim_output_grid_data_factory.createSimulatedGridData( t.consumerID(), "*task-result*" );
		res.completeTask( sim_data, CommonStringHandling.DUMMY_LOG );

		// Checked only with assertions enabled. A local task must have run at its own consumer, so
		// the supplier equals the consumer. A supplying task must have run at another peer and
		// belong to the event's consumer.
		assert ( (t.output() != null)
			&& ( ( t.output().isLocalTask() && t.consumerID().equals( evt.supplierID() ) ) ||
				 ( t.output().isSupplyingTask() && ! t.consumerID().equals( evt.supplierID() ) && t.consumerID().equals( evt.consumerID() ) ) ) );
	}

	/**

		Handles a Self Event: lets the environment controller process Self Events and
		schedules the next Self Event.

	*/


	private synchronized void processSelfEvent( final SelfEvent evt ) throws GridException {

		final EnvironmentController ctrlr = env.controller();
		ctrlr.processSelfEvents();

		// The next self event is one tick ahead; it is created, and takes an id, even when it is
		// not added.
		final Event new_self_evt = this.el.factory().createSelfEvent();
		// This local shadows the field of the same name.
		final EventList el = env.eventList();

		// keep Self Events going while other Events are pending, plus a bounded number of extra ones
		if ( ! el.isEmpty() ) {
			// Other events are pending, so keep ticking and refill the extra budget.
			el.addEvent( new_self_evt );
			remaining_extra_self_events = base_extra_self_events;
		}
		else if ( remaining_extra_self_events-- > 0 ) {
			// The list is otherwise empty, and the post-decrement allows base_extra_self_events
			// more self events. With a base of 3, the counter reads 3, 2 and 1 on the additions,
			// then the check fails at 0 and the loop ends, unless the controller queued other
			// events meanwhile.
			el.addEvent( new_self_evt );
		}
	}

	/**

		Handles the fact that a Task failed.

	*/

		
	private synchronized void processFailedTaskEvent( final FailedTaskEvent evt ) throws GridException {

		if ( evt == null ) {
			throw new GridException( "processFailedTaskEvent(): illegal Event" );
		}

		final Resource res = evt.runner();
		if ( res == null ) {
			throw new GridException( "processFailedTaskEvent(): illegal Resource" );
		}

		final Task t = evt.task();
		if ( t == null ) {
			throw new GridException( "processFailedTaskEvent(): illegal Task" );
		}
		
		// The runner drops the task; the assertion below, active only with assertions enabled,
		// expects the task not to be marked completed.
		res.cancelTask();
		
		assert ! t.isCompleted();
	}
	
	// ---------------------------------------------------------------------------------------------
	// internal subsystem
	// ---------------------------------------------------------------------------------------------

	private static void checkArgs( final String[] args ) throws GridException {
		// Exactly one non-empty argument is accepted; otherwise usage goes to standard error and
		// the GridException reaches main's handler.
		if ( ( args.length != 1 ) || ( args[ 0 ]  == null ) || ( args[ 0 ].length() < 1 ) ) {
			System.err.println( "\nUsage: java -cp classpath " + Simulator.class.getName() + " scenario.txt\n" );
			throw new GridException( "checkArgs(): illegal arguments" );
		}
	}
}
