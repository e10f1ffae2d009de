package lbg.simulator;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import lbg.LightweightBarteringGrid;
import lbg.common.Tank;
import lbg.common.exception.GridException;
import lbg.common.io.CommonFileHandling;
import lbg.common.io.CommonStringHandling;
import lbg.common.math.CommonMath;
import lbg.common.math.Measurement;
import lbg.common.math.MeasurementFactory;
import lbg.peer.Peer;
import lbg.peer.SimulatedPeer;
import lbg.peer.config.PeerBasicConfiguration;
import lbg.peer.config.PeerDataConfiguration;
import lbg.peer.config.PeerNetworkConfiguration;
import lbg.peer.config.PeerStrategyConfiguration;
import lbg.peer.core.ControllerFactory;
import lbg.peer.service.ExternalPeerHandle;
import lbg.peer.service.InternalPeerHandle;
import lbg.peer.service.PeerHandle;
import lbg.peer.service.PeerServiceFactory;
import lbg.peer.service.UserPeerHandle;
import lbg.resource.SimulatedResource;
import lbg.resource.config.ResourceBasicConfiguration;
import lbg.resource.config.ResourceDataConfiguration;
import lbg.resource.config.ResourceNetworkConfiguration;
import lbg.resource.config.ResourceReliabilityConfiguration;
import lbg.searchengine.SearchEngineServer;
import lbg.searchengine.SimulatedSearchEngineServer;
import lbg.searchengine.service.SearchEngineHandle;
import lbg.searchengine.service.SearchEngineServiceFactory;
import lbg.simulator.config.GridConfiguration;
import lbg.simulator.config.GridStrategyConfiguration;
import lbg.simulator.event.Event;
import lbg.simulator.event.EventList;
import lbg.user.SimulatedUserAgent;
import lbg.user.UserAgent;

/**
 * Simulator environment.
 */
public class SimulatorEnvironment implements ISimulator {
    /**
     * Simulation scenario.
     */
    private final Scenario sc;

    /**
     * Event list.
     */
    private final EventList el;

    /**
     * Number of self-events allowed after Event list
     * has become allowed.
     */
    private final long extra_self_events;

    /**
     * Search engine server.
     */
    private final SearchEngineServer search_engine_server;

    /**
     * Environment controller.
     */
    private final EnvironmentController env_ctrlr;

    /**
     * Set of {@link PeerHandle}.
     */
    private final PeerHandle[] peers_handles;

    /**
     * Set of {@link Peer}.
     */
    private final Peer[] peers;

    /**
     * Set of {@link UserAgent}.
     */
    private final UserAgent[] users;

    /**
     * Public constructor.
     * @param sim Simulator;
     * @param scenario_props scenario properties;
     * @param scenario_filename scenario file name.
     * @throws GridException
     */
    public SimulatorEnvironment(Simulator sim, Properties scenario_props, String scenario_filename) throws GridException {
        if (sim == null) {
            throw new GridException("SimulatorEnvironment(): illegal Simulator");
        } else if (scenario_props == null) {
            throw new GridException("SimulatorEnvironment(): illegal Scenario Properties");
        } else if (scenario_filename == null) {
            throw new GridException("SimulatorEnvironment(): illegal Scenario file name");
        }

        //create and save the new Scenario
        sc = new Scenario(scenario_props, scenario_filename);

        //save this Simulator in the Context
        LightweightBarteringGrid.setSimulator(sim, sc);

        //set the simulation seed
        CommonMath.setSeed(sc.getRandomizerConfiguration().SIMULATION_SEED());

        //create the Event list
        el = new EventList(sc);

        //create the SearchEngine Server
        String se_server_name = "SearchEngine";
        int se_server_id = 64000;
        // The same name is passed as both of the first two constructor arguments.
        search_engine_server = new SimulatedSearchEngineServer(
          se_server_name,
          se_server_name,
          se_server_id,
          sc.getGridConfiguration().SEARCH_TIMEOUT
        );

        //validate the PEER_COUNT
        if (!isValidPeerCount()) {
            // Group sizes must add up to PEER_COUNT before the arrays are sized by it;
            // generatePeers() indexes them with a counter that runs over all groups, and
            // toString() walks them by group size.
            throw new GridException("generatePeers(): corrupted Grid configuration");
        }

        //add the first bar separator to the dump
        assert CommonFileHandling.dumpSeparator();

        //dump the Simulation configuration
        assert CommonFileHandling.dump(this);

        //create the set of Peers
        int peer_count = sc.getGridConfiguration().PEER_COUNT();
        peers_handles = new PeerHandle[peer_count];
        // env_ctrlr is created after these arrays but before generatePeers(), which hands it to
        // ControllerFactory and to every SimulatedPeer; setPeers() can only follow once the array
        // is filled.
        peers = new Peer[peer_count];

        //create the Environment controller
        env_ctrlr = new EnvironmentController(peer_count);

        //generate the PEER_COUNT Peers
        extra_self_events = generatePeers();

        //set the Environment controller set of Peers
        env_ctrlr.setPeers(peers);

        //create the set of UserAgent
        users = new UserAgent[peer_count];

        //generate the PEER_COUNT UserAgents
        generateUserAgents();

        //dump the number of event that is granted to be maximum
        assert CommonFileHandling.dump(dumpExtraSelfEvents());

        //close the context initialization with the final bar separator
        assert CommonFileHandling.dumpSeparator();
    }

    /**
     * Simulator environment state dumper.
     * @return Simulator environment state dump.
     */
    @Override
    public synchronized String toString() {
        // peers_handles, peers and users are final but still null while the constructor runs, so
        // each section is guarded and printing this object mid-construction does not throw.
        StringBuilder sb = new StringBuilder();

        //simulated grid parameters
        sb.append("[SimulatorEnvironment]\n  ->  ");
        sb.append(sc);
        sb.append("\n\n  ->  ");
        sb.append(search_engine_server);
        sb.append("\n");

        //peer handles?
        if (peers_handles != null) {
            //set of Peers
            int p_c = sc.getGridConfiguration().PEER_COUNT();
            for (int i = 0; i < p_c; i++) {
                //append ourselves
                sb.append("\n  ->  ");
                sb.append(peers_handles[i]);
            } //#for

            //Peers?
            if (peers == null) {
                // The trailing newline is added only when no peer details follow.
                sb.append("\n");
            } //#if

        } //#if

        //Peers?
        if (peers != null) {
            try {
                //measurements
                double total_mean_utilization = 0;
                double[] group_mean_utilization = new double[sc.getGridConfiguration().PEER_GROUPS()];
                double total_mean_blacklisting_ratio = 0;
                double[] group_mean_blacklisting_ratio = new double[sc.getGridConfiguration().PEER_GROUPS()];
                double total_mean_job_completion_time = 0;
                double total_mean_job_completion_time_nm5 = 0;
                double[] group_mean_job_completion_times = new double[sc.getGridConfiguration().PEER_GROUPS()];
                double[] group_mean_job_completion_times_nm5 = new double[sc.getGridConfiguration().PEER_GROUPS()];
                double total_stddev_job_completion_time = 0;
                double[] group_stddev_job_completion_times = new double[sc.getGridConfiguration().PEER_GROUPS()];
                double total_favor_ratio = 0;
                double[] group_favor_ratios = new double[sc.getGridConfiguration().PEER_GROUPS()];

                //generic
                int p = 0;

                //Measurement for Average Mean Favor Ratio
                Measurement mfr_m = MeasurementFactory.createSummarizedMeasurement("mean-favor-ratio");

                //groups
                for (int g = 0; g < sc.getGridConfiguration().PEER_GROUPS(); g++) {
                    //initialize means
                    group_mean_utilization[g] = 0;
                    group_mean_blacklisting_ratio[g] = 0;
                    group_mean_job_completion_times[g] = 0;
                    group_mean_job_completion_times_nm5[g] = 0;
                    group_stddev_job_completion_times[g] = 0;
                    group_favor_ratios[g] = 0;

                    //append ourselves
                    for (int i = 0; i < sc.getGridConfiguration().PEER_GROUP_SIZE()[g]; i++, p++) {
                        //append all details
                        sb.append("\n\n\n  ->  ");
                        // p is the global peer index and runs across groups, so each group is a
                        // contiguous slice of peers; with PEER_GROUP_SIZE {3,2}, group 0 is peers
                        // 0..2 and group 1 is peers 3..4. This matches the order in which
                        // generatePeers() assigns peer_id.
                        sb.append(peers[p]);
                        // NaN is turned into 0 so one peer without data cannot make the whole sum
                        // NaN; that peer still counts in the divisor, so it pulls the group and
                        // grid means down.
                        group_mean_utilization[g] += CommonMath.filterToZeroIfNaN(peers[p].rms().utilization());
                        group_mean_blacklisting_ratio[g] += CommonMath.filterToZeroIfNaN(peers[p].scheduler().getBlacklistedSupplierRatio());

                        group_mean_job_completion_times[g] += CommonMath.filterToZeroIfNaN(peers[p].qms().getMeanJobCompletionTime());
                        group_mean_job_completion_times_nm5[g] += CommonMath.filterToZeroIfNaN(peers[p].qms().getMeanJobCompletionTimeOfNm5FirstKJobs());
                        group_stddev_job_completion_times[g] += CommonMath.filterToZeroIfNaN(peers[p].qms().getStdDevJobCompletionTime());

                        double fr = peers[p].register().getNeighborhoodBarteringProfile().getFavorRatio();
                        fr = CommonMath.filterToZeroIfNaN(fr);
                        group_favor_ratios[g] += fr;
                        // The filtered value goes into mfr_m, so the standard deviation printed
                        // below sees the same zeros as the mean.
                        mfr_m.addObservation(fr);
                    } //#for

                    //add group's values
                    total_mean_job_completion_time += group_mean_job_completion_times[g];
                    total_mean_job_completion_time_nm5 += group_mean_job_completion_times_nm5[g];
                    total_mean_utilization += group_mean_utilization[g];
                    total_mean_blacklisting_ratio += group_mean_blacklisting_ratio[g];
                    // This sums per-peer standard deviations; divided by PEER_COUNT it gives the
                    // mean of those deviations, not the deviation over all jobs of the grid.
                    total_stddev_job_completion_time += group_stddev_job_completion_times[g];
                    total_favor_ratio += group_favor_ratios[g];

                } //#for

                //overall means
                if (p != sc.getGridConfiguration().PEER_COUNT()) {
                    // The marker only flags that group sizes do not add up to PEER_COUNT; the
                    // report is still written and still divides by PEER_COUNT.
                    sb.append(" (INTERNAL ERROR)");
                } //#if

                //total mean job completion time
                sb.append("\n\n  ->  ");
                sb.append("[Grid]");
                sb.append("\n  ~>  ");
                sb.append("grid.job_completion_time.mean     = ");
                // This is an unweighted mean over peers: peer means of 10 and 30 give 20 whether
                // those peers finished 1 job or 9.
                sb.append(CommonMath.div_label_2dd(total_mean_job_completion_time, sc.getGridConfiguration().PEER_COUNT()));
                sb.append("\n  ~>  ");
                sb.append("grid.job_completion_time.stddev   = ");
                sb.append(CommonMath.div_label_2dd(total_stddev_job_completion_time, sc.getGridConfiguration().PEER_COUNT()));
                sb.append("\n  ~>  ");
                sb.append("grid.job_completion_time.mean.nm5 = ");
                sb.append(CommonMath.div_label_2dd(total_mean_job_completion_time_nm5, sc.getGridConfiguration().PEER_COUNT()));

                //total mean utilization
                sb.append("\n  ~>  ");
                sb.append("grid.utilization.mean             = ");
                sb.append(CommonMath.div_label_2dd(total_mean_utilization, sc.getGridConfiguration().PEER_COUNT()));

                //total mean blacklisting ratio
                sb.append("\n  ~>  ");
                sb.append("grid.blacklisting.suppliers.mean  = ");
                sb.append(CommonMath.div_label_2dd(total_mean_blacklisting_ratio, sc.getGridConfiguration().PEER_COUNT()));

                //job completion time summary
                sb.append("\n  ->  ");
                sb.append("Job completion time = { ");
                sb.append("mean=");
                sb.append(CommonMath.div_label_2dd(total_mean_job_completion_time, sc.getGridConfiguration().PEER_COUNT()));
                sb.append(", ");
                sb.append("std dev=");
                sb.append(CommonMath.div_label_2dd(total_stddev_job_completion_time, sc.getGridConfiguration().PEER_COUNT()));
                sb.append(", ");
                sb.append("mean (on N-5 first Jobs)=");
                sb.append(CommonMath.div_label_2dd(total_mean_job_completion_time_nm5, sc.getGridConfiguration().PEER_COUNT()));
                sb.append(" }");

                //total favor ratio (average)
                sb.append("\n  ~>  ");
                sb.append("grid.favors_ratio.mean = ");
                sb.append(CommonMath.div_label_2dd(total_favor_ratio, sc.getGridConfiguration().PEER_COUNT()));
                sb.append("\n  ->  ");
                sb.append("{SIM} Favor Ratio (gained / donated) = { ");
                sb.append("mean=");
                sb.append(CommonMath.div_label_2dd(total_favor_ratio, sc.getGridConfiguration().PEER_COUNT()));
                sb.append(", ");
                sb.append("std dev=");
                // Dividing by 1.0 sends the value through the same formatting as the means.
                sb.append(CommonMath.div_label_2dd(mfr_m.getStandardDeviation(), 1.0));
                sb.append(" }");

                //groups
                for (int g = 0; g < sc.getGridConfiguration().PEER_GROUPS(); g++) {
                    //ourselves again
                    sb.append("\n  ->  ");
                    sb.append("[Peer Group ");
                    sb.append(g);
                    sb.append("]");

                    //mean Job completion time
                    sb.append("\n  ->  ");
                    sb.append("mean Job completion time = { ");
                    sb.append("mean=");
                    sb.append(CommonMath.div_label_2dd(group_mean_job_completion_times[g], sc.getGridConfiguration().PEER_GROUP_SIZE()[g]));
                    sb.append(", ");
                    sb.append("std dev=");
                    sb.append(CommonMath.div_label_2dd(group_stddev_job_completion_times[g], sc.getGridConfiguration().PEER_GROUP_SIZE()[g]));
                    sb.append(", ");
                    sb.append("mean (on N-5 first Jobs)=");
                    sb.append(CommonMath.div_label_2dd(group_mean_job_completion_times_nm5[g], sc.getGridConfiguration().PEER_GROUP_SIZE()[g]));
                    sb.append(", ");
                    sb.append("expected-optimum-if-no-contention=");
                    //compute the expected-optimum-if-no-contention
                    final GridConfiguration grid_config = sc.getGridConfiguration();
                    double mean_res_power = CommonMath.mean(
                      grid_config.RES_POWER_LO()[g],
                      grid_config.RES_POWER_HI()[g]
                    );
                    // The cast keeps this a double division, so the resource count may be
                    // fractional. With PEER_POWER 0 it is 0, and the later division yields
                    // Infinity rather than an exception.
                    double mean_res_count = ((double)grid_config.PEER_POWER()[g]) / mean_res_power;
                    // Worked example: mean_res_power 3 and PEER_POWER 30 give mean_res_count 10; a
                    // mean task length of 60 takes 60 / 3 = 20 per task; TASKS_PER_JOB 50 runs in
                    // 50 / 10 = 5 rounds, so expected = 20 * 5 = 100.
                    double expected = (CommonMath.mean(
                      grid_config.TASK_LEN_LO()[g],
                      grid_config.TASK_LEN_HI()[g]
                    )) / mean_res_power * (((double)grid_config.TASKS_PER_JOB()[g]) / mean_res_count);
                    sb.append(CommonMath.div_label_2dd(expected, 1.0));
                    sb.append(" }");

                    //favor ratio
                    sb.append("\n  ->  ");
                    sb.append("{SIM} Favor Ratio (gained / donated) = { ");
                    sb.append("mean=");
                    sb.append(CommonMath.div_label_2dd(group_favor_ratios[g], sc.getGridConfiguration().PEER_GROUP_SIZE()[g]));
                    sb.append(" }");

                } //#for (groups)

            } catch (GridException e) {
                // Text appended before the failure stays in the output; the error note and stack
                // trace follow it.
                sb.append("\n*An unexpected, Measurement-related Exception ");
                sb.append("occured while generating this log*\n");
                sb.append(CommonStringHandling.getStackTrace(e));
                sb.append("\n");
            } //#try
        } //#if

        //UserAgents?
        if (users != null) {
            sb.append("\n");
            for (int i = 0; i < users.length; i++) {
                //append ourselves
                sb.append("\n  ->  ");
                sb.append(users[i]);
            } //#for
        } //#if

        //tank
        sb.append("\n\n  ->  ");
        sb.append(Tank.toStaticString());

        //dump the number of event that is granted to be maximum
        sb.append(dumpExtraSelfEvents());

        //return the string representation
        return sb.toString();
    }

    /**
     * Returns the currently computed grid-wise measures
     * for mean Job completion time, in summarized form
     * @return Summary grid-wise measures for mean Job completion time, in summarized form.
     */
    synchronized String gridMeanJobCompletionTimeSummary() {
        StringBuilder sb = new StringBuilder();

        //peers?
        if (peers != null) {
            // A GridException here is swallowed; the caller gets whatever text was built before
            // it, which may be nothing.
            try {
                //measurements
                double total_mean_job_completion_time = 0;
                double total_mean_job_completion_time_nm5 = 0;

                //groups
                double[] group_mean_job_completion_times = new double[sc.getGridConfiguration().PEER_GROUPS()];
                double[] group_mean_job_completion_times_nm5 = new double[sc.getGridConfiguration().PEER_GROUPS()];

                //generic
                int p = 0;

                //groups
                for (int g = 0; g < sc.getGridConfiguration().PEER_GROUPS(); g++) {
                    //initialize means
                    group_mean_job_completion_times[g] = 0;
                    group_mean_job_completion_times_nm5[g] = 0;

                    //accumulate the Peers of this group
                    for (int i = 0; i < sc.getGridConfiguration().PEER_GROUP_SIZE()[g]; i++, p++) {
                        group_mean_job_completion_times[g] += CommonMath.filterToZeroIfNaN(peers[p].qms().getMeanJobCompletionTime());
                        group_mean_job_completion_times_nm5[g] += CommonMath.filterToZeroIfNaN(peers[p].qms().getMeanJobCompletionTimeOfNm5FirstKJobs());
                    } //#for

                    //add group's values
                    total_mean_job_completion_time += group_mean_job_completion_times[g];
                    total_mean_job_completion_time_nm5 += group_mean_job_completion_times_nm5[g];

                } //#for

                //overall means
                if (p != sc.getGridConfiguration().PEER_COUNT()) {
                    // As in toString(), a group-size mismatch is only marked; the means are still
                    // divided by PEER_COUNT.
                    sb.append(" (INTERNAL ERROR)");
                } //#if

                //total mean job completion time
                sb.append("\n  ->  ");
                sb.append("grid.job_completion_time.mean = ");
                sb.append(CommonMath.div_label_2dd(total_mean_job_completion_time, sc.getGridConfiguration().PEER_COUNT()));
                sb.append("\n  ->  ");
                sb.append("grid.job_completion_time.mean.nm5 = ");
                sb.append(CommonMath.div_label_2dd(total_mean_job_completion_time_nm5, sc.getGridConfiguration().PEER_COUNT()));

            } catch (GridException _e_) {
                /*no-op*/
            } //#try
        } //#if

        //return the string representation
        return sb.toString();
    }

    /**
     * Returns the current simulation data.
     * @return Simulation data.
     */
    public synchronized Scenario scenario() {
        return sc;
    }

    /**
     * Returns the number of extra self-Events that are
     * allowed to happen after the Event list has become
     * allowed.
     * @return Number of extra self-Events that are
     * allowed to happen after the Event list has become
     * allowed.
     */
    public long extraSelfEvents() {
        // This getter is not synchronized; the field is final and set once in the constructor.
        return extra_self_events;
    }

    /**
     * Returns the currently running event list.
     * @return Current event list.
     */
    public synchronized EventList eventList() {
        return el;
    }

    /**
     * Returns the Environment Controller.
     * @return Environment Controller.
     */
    public synchronized EnvironmentController controller() {
        return env_ctrlr;
    }

    /**
     * Causes Peers to start their cyclic local scheduling trigger.
     * @throws GridException
     */
    public synchronized void activateLocalScheduling() throws GridException {
        for (int p = 0; p < peers.length; p++) {
            // The first exception stops the loop; peers already activated stay activated.
            peers[p].schedulerController().activateLocalScheduling();
        } //#for
    }

    /**
     * Generates and submits the Job representation
     * generated by the given UserAgent. The additional
     * identifier indicates the target Peer.
     * @param user User agent.
     * @param peer_id Target Peer id.
     */
    public synchronized void addJobSubmission(UserAgent user, String peer_id) throws GridException {
        //chech the UserAgent
        if (user.submittedJobs() < sc.getGridConfiguration().JOBS_PER_PEER(peer_id)) {
            //generate a Job represented through a Peer
            Event evt = el.factory().createJobEvent(user, peer_id);
            // Once the user has reached JOBS_PER_PEER for this peer, the call silently does
            // nothing. A null user throws NullPointerException.
            el.addEvent(evt);
        } //#if
    }

    /**
     * Generates a set of Resources for the given Peer, with the
     * given power and the given power constraints.
     * @param owner_peer Resource owner Peer.
     * @param peer_power Peer power.
     * @param res_count Number of Resources (0 to sample Resource powers until the Peer power is reached).
     * @param lo_power Resource lo power level.
     * @param hi_power Resource hi power level.
     * @param cache_capacity Resource cache capacity.
     * @param mtbf Resource mean time between failures.
     * @param event_list Pending event list.
     * @return Generated set of Resources.
      * @throws GridException
     */
    public static SimulatedResource[] createPeerResources(InternalPeerHandle owner_peer, int peer_power, int res_count, int lo_power, int hi_power, int cache_capacity, int mtbf, EventList event_list) throws GridException {
        // mtbf 0 passes; only negative values are rejected.
        if (owner_peer == null) {
            throw new GridException("createResources(): illegal Peer");
        } else if (peer_power <= 0) {
            throw new GridException("createResources(): illegal Peer power specs");
        } else if ((lo_power <= 0) || (hi_power < lo_power)) {
            throw new GridException("createResources(): illegal Resource power specs (" + lo_power + "," + hi_power + ")");
        } else if (cache_capacity < 1) {
            throw new GridException("createResources(): illegal Resource cache capacity specs");
        } else if (mtbf < 0) {
            throw new GridException("createResources(): illegal Resource mean time between failures");
        }

        //create a vector of Resource power
        Vector<Integer> res_power = new Vector<Integer>();

        //create Resources with random power
        if (res_count == 0) {
            //check power specs
            if (hi_power > peer_power) {
                // Requiring hi_power <= peer_power means any single sample fits into an empty
                // peer.
                throw new GridException("createResources(): illegal Resource power specs");
            } else if (peer_power == 0) {
                throw new GridException("createResources(): illegal Peer power spec");
            }

            //power counter
            int current_power = 0;

            //sample power for Resources
            while (current_power < peer_power) {
                //sample uniform the new power
                int power = CommonMath.sampleUniformDist(lo_power, hi_power);

                //check power
                if (current_power + power > peer_power) {
                    //power is too large: adjust
                    power = peer_power - current_power;
                } //#if

                //add a new Resource power to the set
                res_power.add(Tank.newInteger(power));
                // res_count starts at 0 here and ends up as the number of sampled resources; the
                // array below is sized from it.
                res_count++;

                //add power to the counter
                current_power += power;
            } //#while

            //check if additional Resource is necessary
            if (current_power < peer_power) {
                //create a new Resource
                int power = peer_power - current_power;

                //add a new Resource power to the set
                res_power.add(Tank.newInteger(power));
                res_count++;

                //add power to the counter
                current_power += power;

            } //#if

            //chech consistency with initial power value
            if (peer_power != current_power) {
                throw new GridException("createResources(): corrupted Resource power sum");
            } //#if

        } else if (res_count > 0) {
            //split the Peer power evenly
            if (peer_power > 0) {
                // An even split must divide exactly: 12 over 4 gives 3 each, while 10 over 4 is
                // rejected.
                if (peer_power % res_count != 0) {
                    throw new GridException("createResources(): incompatible Resource count");
                } //#if

                //Resource power
                int power = peer_power / res_count;

                //create power values
                for (int i = 0; i < res_count; i++) {
                    res_power.add(Tank.newInteger(power));
                } //#for

            } else if (peer_power == 0) {
                //sample power for Resources
                for (int i = 0; i < res_count; i++) {
                    //sample uniform the new power
                    int power = CommonMath.sampleUniformDist(lo_power, hi_power);

                    //add a new Resource power to the set
                    res_power.add(Tank.newInteger(power));
                } //#for

            } else {
                throw new GridException("createResources(): illegal Peer power spec");
            } //#if

        } else {
            // A negative res_count is rejected.
            throw new GridException("createResources(): illegal Resource count");
        } //#if

        //create resources
        SimulatedResource[] resource_set = new SimulatedResource[res_count];

        //create resources
        Iterator<Integer> it = res_power.iterator();
        // The iterator must yield exactly res_count powers: running out here, or having any left
        // afterwards, means the two counts disagree.
        for (int i = 0; i < res_count; i++) {
            if (it.hasNext()) {
                //create resource data
                InternalPeerHandle internal_peer_handle = owner_peer;
                // The loop index is the resource number, so ids for one peer are <peer id>[00],
                // <peer id>[01] and so on.
                String res_i_id = generateResourceID(internal_peer_handle, i);
                int res_i_power = it.next().intValue();

                //resource configurations
                ResourceBasicConfiguration res_basic_config = new ResourceBasicConfiguration(res_i_id, res_i_power);
                ResourceDataConfiguration res_data_config = new ResourceDataConfiguration(cache_capacity);
                ResourceReliabilityConfiguration res_rel_config = new ResourceReliabilityConfiguration(mtbf);
                ResourceNetworkConfiguration res_net_config = new ResourceNetworkConfiguration();

                //create the next Resource
                resource_set[i] = new SimulatedResource(res_basic_config, res_data_config, res_rel_config, res_net_config, internal_peer_handle, event_list);
            } else {
                //corrupted data
                throw new GridException("createResources(): data inconsistency");
            } //#if
        } //#for

        //chech consistency
        if (it.hasNext()) {
            //corrupted data
            throw new GridException("createResources(): data inconsistency");
        } else if ((res_count < 1) || (resource_set.length < 1)) {
            //corrupted data
            throw new GridException("createResources(): corrupted Resource count");
        } else if (peer_power > 0) {
            //check total Resource power
            int check_power_sum = 0;
            // When peer_power is positive, the sum is re-read from the built resources, so each
            // must report the power it was given.
            for (int i = 0; i < resource_set.length; i++) {
                check_power_sum += resource_set[i].power();
            } //#for
            if (check_power_sum != peer_power) {
                //corrupted data
                throw new GridException("createResources(): corrupted Resource power count");
            } //#if

        } //#if

        //return the generated set of Resources
        return resource_set;
    }

    /**
     * Validates the current PEER_COUNT value.
     * @return True if the current PEER_COUNT is valid, false otherwise.
     */
    private synchronized boolean isValidPeerCount() {
        // Example: group sizes {4,6} are valid only with PEER_COUNT 10.
        int peer_count = 0;
        for (int i = 0; i < sc.getGridConfiguration().PEER_GROUPS(); i++) {
            peer_count += sc.getGridConfiguration().PEER_GROUP_SIZE()[i];
        } //#for

        //return PEER_COUNT == sum(PEER_GROUP_SIZE[0, ... , PEER_GROUPS - 1]);
        return (peer_count == sc.getGridConfiguration().PEER_COUNT());
    }

    /**
     * Generate the set of Peers to be considered
     * in the simulation.
     * @return Maximum expiration time.
     * @throws GridException
     */
    private synchronized long generatePeers() throws GridException {
        // peer_id is not reset per group, so ids and array slots continue from the previous group:
        // sizes {4,6} give slots 0..3 and 4..9.
        int peer_id = 0;

        //create the single Controller factory
        ControllerFactory ctrlr_factory = new ControllerFactory(env_ctrlr, sc.getGridConfiguration().PEER_BASE_NAME());

        //create the single PeerService internal factory
        PeerServiceFactory peer_service_factory = new PeerServiceFactory(sc.getGridConfiguration().CLONE_SIMULATED_TRANSFERRED_OBJECTS());

        //get the search engine handle
        SearchEngineHandle se_handle = SearchEngineServiceFactory.createSearchEngineService(search_engine_server).createHandle();

        //timer for initial self-submitting Event
        long max_timer = 0;

        //peer groups
        for (int i = 0; i < sc.getGridConfiguration().PEER_GROUPS(); i++) {
            final GridConfiguration grid_config = sc.getGridConfiguration();

            //peers in this group
            int N = grid_config.PEER_GROUP_SIZE()[i];

            //resources in this group
            int peer_power = grid_config.PEER_POWER()[i];
            int res_count = grid_config.RES_COUNT()[i];
            int lo_power = grid_config.RES_POWER_LO()[i];
            int hi_power = grid_config.RES_POWER_HI()[i];
            int cache_capacity = grid_config.RES_CACHE_CAPACITY()[i];
            int mtbf = grid_config.RES_MTBF()[i];

            //create the new Strategy configuration for the current group
            final GridStrategyConfiguration grid_strategy_config = sc.getGridStrategyConfiguration();
            // Strategy, network and data configurations are built once per group and shared by
            // every peer of that group.
            final PeerStrategyConfiguration peer_strategy_config = new PeerStrategyConfiguration(grid_strategy_config, i);

            //create the Peer network configuration for the current group
            PeerNetworkConfiguration peer_network_config = new PeerNetworkConfiguration();

            //create the Peer data configuration for the current group
            PeerDataConfiguration peer_data_config = new PeerDataConfiguration(grid_config, i);

            //initialize peers
            for (int p = 0; p < N; p++, peer_id++) {
                //create the Peer configuration
                String id = generatePeerID(peer_id, sc.getGridConfiguration().PEER_BASE_NAME());
                // Ids are PEER_BASE_NAME followed by the global index padded to two digits, e.g.
                // base "peer" and index 7 give "peer07"; generateUserID() depends on this format.
                PeerBasicConfiguration peer_basic_config = new PeerBasicConfiguration(id, sc.getGridConfiguration().SEARCH_TIMEOUT);

                //create the Peer
                Peer peer = new SimulatedPeer(peer_basic_config, peer_network_config, peer_data_config, peer_strategy_config, peer_service_factory, ctrlr_factory, se_handle, env_ctrlr, peer_id);

                //save Peer handles
                peers_handles[peer_id] = peer.service().createHandle();
                peers[peer_id] = peer;
                // The same handle is later cast to ExternalPeerHandle and UserPeerHandle, so
                // createHandle() must return an object implementing all three handle types, or a
                // ClassCastException aborts the constructor.
                InternalPeerHandle internal_peer_handle = (InternalPeerHandle) peers_handles[peer_id];

                //create the Resource list
                if (peer_power > 0) {
                    // Peers whose PEER_POWER is 0 or less get no resources, since
                    // createPeerResources() rejects a power below 1.
                    SimulatedResource[] res = createPeerResources(internal_peer_handle, peer_power, res_count, lo_power, hi_power, cache_capacity, mtbf, el);
                    addResourcesToPeer(res, internal_peer_handle);
                } //#if

                //set owner Peer
                peer.searchEngine().setOwnerPeer((ExternalPeerHandle) peers_handles[peer_id]);

                //update maximum expiration time
                max_timer = Math.max(max_timer, peer_strategy_config.REQUESTORS_TIME_THRESHOLD());
                // The result is the largest of all these time-outs over every peer. With
                // thresholds of 50, 80 and 30 and a SEARCH_TIMEOUT of 100, it returns 100 + 1 =
                // 101.
                max_timer = Math.max(max_timer, peer_strategy_config.GRANTORS_TIME_THRESHOLD());
                max_timer = Math.max(max_timer, peer_strategy_config.CONSUMPTION_TIMEOUT());
                max_timer = Math.max(max_timer, sc.getGridConfiguration().SEARCH_TIMEOUT);
            } //#for
        } //#for

        //do the initial refresh for all the Peers
        int peer_count = sc.getGridConfiguration().PEER_COUNT();
        for (int p = 0; p < peer_count; p++) {
            // The refresh runs only once every peer has been created, given its resources and had
            // its owner set.
            peers[p].searchEngine().refresh();
        } //#for

        //submit an initial bootstrap self-submitting Event
        Event evt = el.factory().createSelfEvent();
        // The bootstrap self-event is queued before any UserAgent exists, so it enters the list
        // ahead of the initial job events.
        el.addEvent(evt);

        //check
        if (peer_id != peer_count) {
            // This check runs after events have already been queued; the exception aborts the
            // constructor all the same.
            throw new GridException("generatePeers(): corrupted Peers count");
        } //#if

        //return maximum expiration time, increased by one
        return (max_timer + 1);
    }

    /**
     * Generates the entire set of user agents,
     * one per each peer.
     * @throws GridException
     */
    private synchronized void generateUserAgents() throws GridException {
        int peer_count = sc.getGridConfiguration().PEER_COUNT();

        //generate N users
        for (int i = 0; i < peer_count; i++) {
            //create a new UserAgent
            UserPeerHandle user_peer_handle = (UserPeerHandle) peers_handles[i];
            // The user id is built from the digits after PEER_BASE_NAME in the peer id: "peer07"
            // with base "peer" gives "grid_user_07". A non-numeric suffix makes parseInt throw
            // NumberFormatException.
            String uid = generateUserID(user_peer_handle, sc.getGridConfiguration().PEER_BASE_NAME());
            // this is handed out before the constructor has finished; users entries with a higher
            // index are still null at this point.
            users[i] = new SimulatedUserAgent(uid, user_peer_handle, this);

            //generate the new UserAgent submission
            String peer_id = peers_handles[i].id();
            UserAgent user = users[i];
            // Only the first job of each user is shifted by JOB_INIT_SHIFT; later jobs enter
            // through addJobSubmission() with no shift.
            long time_shift = sc.getGridConfiguration().JOB_INIT_SHIFT(peer_id);
            // A peer with JOBS_PER_PEER 0 gets no initial job, and so no later submissions through
            // addJobSubmission() either.
            if (user.submittedJobs() < sc.getGridConfiguration().JOBS_PER_PEER(peer_id)) {
                //gererate a Job represented through a Peer
                Event evt = el.factory().createJobEvent(user, peer_id, time_shift);
                el.addEvent(evt);
            } //#if
        } //#for
    }

    /**
     * Dumps the extra self-events allowed after Event list
     * has become allowed.
     * @return Dump as a String.
     */
    private synchronized String dumpExtraSelfEvents() {
        StringBuilder sb = new StringBuilder();

        //dump
        sb.append("\n\n  ->  ");
        sb.append("extra self-events allowed after Event list ");
        sb.append("has become allowed=");
        // This is the largest time-out plus one, as computed by generatePeers(); it reads 0 if
        // printed before that method returns.
        sb.append(extra_self_events);
        sb.append(" (i.e. maximum of all time-out constants)");

        //return the dump
        return sb.toString();
    }

    /**
     * Adds a collection of Resources to a Peer.
     * @param res Resources.
     * @param peer Target Peer.
     */
    private static void addResourcesToPeer(SimulatedResource[] res, InternalPeerHandle peer) throws GridException {
        // Each resource already got its owner handle when it was created; here peer is only
        // checked for null. A null res throws NullPointerException.
        if (peer == null) {
            throw new GridException("addReourcesToPeer(): illegal Peer");
        } //#if

        //add Resource to Peer
        for (int i = 0; i < res.length; i++) {
            res[i].connect();
        } //#for
    }

    /**
     * Produces the correct and complete Peer id string
     * from the corresponding integer id value. The format
     * is &lt;PEER_BASE_NAME&gt;&lt;id&gt;.
     * @param id Peer id value.
     * @param PEER_BASE_NAME Peer base name.
     * @return Peer id string.
     */
    private static String generatePeerID(int id, String PEER_BASE_NAME) throws GridException {
        //initialize StringBuilder
        StringBuilder sb = new StringBuilder(PEER_BASE_NAME);

        //append integer value, padded with heading zeros to 2 digits
        sb.append(CommonStringHandling.fillWithHeadingZeros(id, 2));

        //return the Peer ID string
        return sb.toString();
    }

    /**
     * Produces the correct and complete Resource id string
     * from the corresponding values. The format is
     * &lt;peer.id&gt;[&lt;id&gt;].
     * @param owner_peer Resource owner Peer.
     * @param id Resource id value.
     * @return Resource id string.
     */
    private static String generateResourceID(InternalPeerHandle owner_peer, int id) throws GridException {
        if (owner_peer == null) {
            throw new GridException("generateResourceID(): illegal Peer");
        } //#if

        //Resource string
        StringBuilder sb = new StringBuilder(owner_peer.id());
        sb.append("[");
        // The resource index is padded to two digits, matching the peer id format.
        sb.append(CommonStringHandling.fillWithHeadingZeros(id, 2));
        sb.append("]");

        //return the Resource id string
        return sb.toString();
    }

    /**
     * Produces the correct UserAgent id string
     * in relation to the given Peer id. The format is
     * grid_user_&lt;numeric part of peer.id&gt;.
     * @param used_peer UserAgent Peer.
     * @param PEER_BASE_NAME Peer base name.
     * @return UserAgent id string.
     */
    private static String generateUserID(UserPeerHandle used_peer, String PEER_BASE_NAME) throws GridException {
        if (used_peer == null) {
            throw new GridException("generateResourceID(): illegal Peer");
        } //#if

        //grab the integer value of the string
        int iid = Integer.parseInt(used_peer.id().substring(PEER_BASE_NAME.length()));

        StringBuilder sb = new StringBuilder("grid_user_");
        sb.append(CommonStringHandling.fillWithHeadingZeros(iid, 2));

        //return the UserAgent id string
        return sb.toString();
    }
}
