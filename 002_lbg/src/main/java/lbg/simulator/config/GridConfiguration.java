package lbg.simulator.config;

import java.util.Properties;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;

/**
 * Grid configuration parameters container class.
 */

public class GridConfiguration implements Cloneable {

  // Peer naming -
  private final String  PEER_BASE_NAME;

  // Additional simulary-related -
  private final  boolean CLONE_SIMULATED_TRANSFERRED_OBJECTS;

  // Peer groups specs -

  // PEER GROUPS  = number of peer groups (in the Grid)
  // PEER_COUNT   = summary number of Peers in the Grid
  //				  SUM(PEER_GROUP_SIZE[])
  private final  int    PEER_GROUPS, PEER_COUNT;

  /**
   * This and the following arrays hold one cell per Peer group, indexed by group number in the
   * order the groups are listed.
   */
  private final  int[]  PEER_GROUP_SIZE;

  private final  int[]  PEER_POWER;

  private final  boolean[]  PEER_TTG_POLICY;
  private final  boolean[]  PEER_STORAGE_AFFINITY;

  private final  boolean[]  PEER_DATA_REPLICATION;
  /**
   * Each ratio lies in [0.0, 1.0], checked in the constructor.
   */
  private final  float[]    PEER_IDLE_REPLICATION_RATIO;

  private final  int[]  RES_MTBF;
  private final  int[]  RES_COUNT;
  private final  int[]  RES_POWER_LO;
  private final  int[]  RES_POWER_HI;
  private final  int[]  RES_CACHE_CAPACITY;

  private final  int[]  JOBS_PER_PEER;
  private final  int[]  JOB_INIT_SHIFT;

  private final  int[]  JOBS_INTER_TIME_LO;
  private final  int[]  JOBS_INTER_TIME_HI;

  private final  int[]  TASKS_PER_JOB;
  private final  int[]  DATA_PER_TASK;

  private final  int[]  TASK_LEN_LO;
  private final  int[]  TASK_LEN_HI;

  /**
   * Indexed by numeric Peer id, each cell holds that Peer's group index. The array has PEER_COUNT
   * cells and is filled once, in the constructor.
   */
  private final int[]	peer_to_group_mapping;

  // Search handling -
  public final int	SEARCH_TIMEOUT;

  /**
   * Constucts a Grid configuration container object.
   *
   * @param  props    Java properties list with the Grid setup parameters
   * @throw  GridException  if a parsing problem occurs
   */

  public GridConfiguration(Properties props) throws GridException {
    // A null Properties object is rejected before any key is read.
    if(props == null)
      throw new GridException("GridConfiguration(): illegal Properties");

    CLONE_SIMULATED_TRANSFERRED_OBJECTS
      = CommonStringHandling.loadBoolean(
        CommonStringHandling.loadProperty(
          "CLONE_SIMULATED_TRANSFERRED_OBJECTS", props
        )
      );
    PEER_BASE_NAME = CommonStringHandling.loadProperty("PEER_BASE_NAME", props);
    PEER_GROUP_SIZE =
      CommonStringHandling.loadIntArray(
        CommonStringHandling.loadProperty("PEER_GROUP_SIZE", props)
      );
      // PEER_GROUPS is the reference length: every other per-group array has to match it, as
      // checked near the end of the constructor.
      PEER_GROUPS = PEER_GROUP_SIZE.length;
    PEER_POWER =
      CommonStringHandling.loadIntArray(
        CommonStringHandling.loadProperty("PEER_POWER", props)
      );
    PEER_TTG_POLICY =
      CommonStringHandling.loadBooleanArray(
        CommonStringHandling.loadProperty("PEER_TTG_POLICY", props)
      );
    PEER_STORAGE_AFFINITY =
      CommonStringHandling.loadBooleanArray(
        CommonStringHandling.loadProperty("PEER_STORAGE_AFFINITY", props)
      );
    PEER_DATA_REPLICATION =
      CommonStringHandling.loadBooleanArray(
        CommonStringHandling.loadProperty("PEER_DATA_REPLICATION", props)
      );
    PEER_IDLE_REPLICATION_RATIO =
      CommonStringHandling.loadFloatArray(
        CommonStringHandling.loadProperty("PEER_IDLE_REPLICATION_RATIO", props)
      );
    RES_MTBF =
      CommonStringHandling.loadIntArray(
        CommonStringHandling.loadProperty("RES_MTBF", props)
      );
    RES_COUNT =
      CommonStringHandling.loadIntArray(
        CommonStringHandling.loadProperty("RES_COUNT", props)
      );
    RES_POWER_LO =
      CommonStringHandling.loadIntArray(
        CommonStringHandling.loadProperty("RES_POWER_LO", props)
      );
    RES_POWER_HI =
      CommonStringHandling.loadIntArray(
        CommonStringHandling.loadProperty("RES_POWER_HI", props)
      );
    RES_CACHE_CAPACITY =
      CommonStringHandling.loadIntArray(
        CommonStringHandling.loadProperty("RES_CACHE_CAPACITY", props)
      );
    // SEARCH_TIMEOUT is also public, so callers may read the field directly as well as through
    // format().
    SEARCH_TIMEOUT =
      CommonStringHandling.loadInt(
        CommonStringHandling.loadProperty("SEARCH_TIMEOUT", props)
      );

    //

    if((PEER_BASE_NAME == null) || (PEER_BASE_NAME.length() < 2))
      throw new GridException("GridConfiguration(): illegal Peer base name");

    // There must be at least one group, and every group must hold at least one Peer.
    if((PEER_GROUP_SIZE == null) || (PEER_GROUP_SIZE.length < 1))
      throw new GridException("GridConfiguration(): illegal number of Peer groups");
    for(int i = 0; i < PEER_GROUP_SIZE.length; i ++)
      if(PEER_GROUP_SIZE[i] < 1)
        throw new GridException(
                    "GridConfiguration(): illegal Peer group " + i + " size"
                  );

    if((PEER_POWER == null) || (PEER_POWER.length < 1))
      throw new GridException(
                  "GridConfiguration(): illegal number of Peer groups power"
                );
    for(int i = 0; i < PEER_POWER.length; i ++)
      if((PEER_POWER[i] < 0) ||
        ((PEER_POWER[i] == 0) && (i < RES_COUNT.length) && (RES_COUNT[i] < 0))
      )
        throw new GridException(
                    "GridConfiguration(): illegal Peer group " + i + " power"
                  );

    if((PEER_TTG_POLICY == null) || (PEER_TTG_POLICY.length < 1))
      throw new GridException(
                  "GridConfiguration(): illegal number of Peer groups TTG flags"
                );
    if((PEER_STORAGE_AFFINITY == null) || (PEER_STORAGE_AFFINITY.length < 1))
      throw new GridException(
                  "GridConfiguration(): illegal number of "
                + "Peer groups Storage Affinity flags"
                );

    if((PEER_DATA_REPLICATION == null) || (PEER_DATA_REPLICATION.length < 1))
      throw new GridException(
                  "GridConfiguration(): illegal number of "
                + "Peer groups data replication flags"
                );
    if((PEER_IDLE_REPLICATION_RATIO == null) || (PEER_IDLE_REPLICATION_RATIO.length < 1))
      throw new GridException(
                  "GridConfiguration(): illegal number of "
                + "Peer groups power"
                );
    // The idle replication ratio is a fraction, and both 0.0 and 1.0 are accepted.
    for(int i = 0; i < PEER_IDLE_REPLICATION_RATIO.length; i ++)
      if((PEER_IDLE_REPLICATION_RATIO[i] < 0.0) || (PEER_IDLE_REPLICATION_RATIO[i] > 1.0))
        throw new GridException(
                    "GridConfiguration(): illegal Peer group " + i + " idle replication ratio"
                  );

    if((RES_MTBF == null) || (RES_MTBF.length < 0))
      throw new GridException(
                  "GridConfiguration(): illegal "
                + "Resource mean times between failures"
                );
    // A mean time between failures of zero is accepted. Only negative values are rejected.
    for(int i = 0; i < RES_MTBF.length; i ++)
      if(RES_MTBF[i] < 0)
        throw new GridException(
                    "GridConfiguration(): illegal Peer group " + i + " Resource mean time "
                  + "between failures"
                  );

    if((RES_COUNT == null) || (RES_COUNT.length < 1))
      throw new GridException(
                  "GridConfiguration(): illegal Resource counts"
                );
    // In SIM_MODE a group may have no Resources at all. In every other mode each group needs at
    // least one Resource.
    VirtualizationLevel mode = LightweightBarteringGrid.getMode();
    int lim = (mode == VirtualizationLevel.SIM_MODE)? 0 : 1;
    for(int i = 0; i < RES_COUNT.length; i ++)
      if(RES_COUNT[i] < lim)
        throw new GridException(
                    "GridConfiguration(): illegal Peer group " + i + " Resource count"
                  );

    if((RES_POWER_LO == null) || (RES_POWER_LO.length < 1))
      throw new GridException(
                  "GridConfiguration(): illegal number of "
                + "Peer groups lowest power"
                );
    for(int i = 0; i < RES_POWER_LO.length; i ++)
      if((RES_POWER_LO[i] < 0) ||
        ((RES_POWER_LO[i] == 0) && (i < PEER_POWER.length) && (PEER_POWER[i] != 0 )))
        throw new GridException(
                    "GridConfiguration(): illegal Peer group " + i + " lowest power"
                  );

    if((RES_POWER_HI == null) || (RES_POWER_HI.length < 1))
      throw new GridException(
                  "GridConfiguration(): illegal number of "
                + "Peer groups highest power"
                );
    // The highest Resource power must not be below the lowest one. It may be zero only for a group
    // whose Peer power is zero.
    for(int i = 0; i < RES_POWER_HI.length; i ++)
      if((RES_POWER_HI[i] < 0) ||
        ((RES_POWER_HI[i] == 0) && (i < PEER_POWER.length) && (PEER_POWER[i] != 0)) ||
         ((i < RES_POWER_LO.length) && (RES_POWER_HI[i] < RES_POWER_LO[i]))
      )
      throw new GridException(
                  "GridConfiguration(): illegal Peer group " + i + " highest power"
                );

    if((RES_CACHE_CAPACITY == null) || (RES_CACHE_CAPACITY.length < 1))
      throw new GridException(
                  "GridConfiguration(): illegal number of "
                + "Peer groups cache capacity"
                );
    // Every group needs a cache capacity of at least 1. Zero is rejected.
    for(int i = 0; i < RES_CACHE_CAPACITY.length; i ++)
      if(RES_CACHE_CAPACITY[i] < 1)
        throw new GridException(
                    "GridConfiguration(): illegal Peer group " + i + " cache capacity"
                );

    //

    JOBS_PER_PEER =
      CommonStringHandling.loadIntArray(
        CommonStringHandling.loadProperty("JOBS_PER_PEER", props)
      );
    JOB_INIT_SHIFT =
      CommonStringHandling.loadIntArray(
        CommonStringHandling.loadProperty("JOB_INIT_SHIFT", props)
      );
    // The property keys here are JOB_INTER_TIME_LO and JOB_INTER_TIME_HI, without the S that the
    // field names carry. Configuration files must use the keys as spelled here.
    JOBS_INTER_TIME_LO =
      CommonStringHandling.loadIntArray(
        CommonStringHandling.loadProperty("JOB_INTER_TIME_LO", props)
      );
    JOBS_INTER_TIME_HI =
      CommonStringHandling.loadIntArray(
        CommonStringHandling.loadProperty("JOB_INTER_TIME_HI", props)
      );

    if((JOBS_PER_PEER == null) || (JOBS_PER_PEER.length < 1))
      throw new GridException("GridConfiguration(): illegal Jobs per Peer count");
    if((JOB_INIT_SHIFT == null) || (JOB_INIT_SHIFT.length < 1))
      throw new GridException("GridConfiguration(): illegal initial Job shift");
    if((JOBS_INTER_TIME_LO == null) || (JOBS_INTER_TIME_LO.length < 1))
      throw new GridException(
                  "GridConfiguration(): illegal Jobs interarrival time low boundary count"
                );
    if((JOBS_INTER_TIME_HI == null) || (JOBS_INTER_TIME_HI.length < 1))
      throw new GridException(
                  "GridConfiguration(): illegal Jobs interarrival time high boundary count"
                );

    // Zero Jobs per Peer is allowed and marks a group that only serves other Peers' work. Several
    // checks below relax their limits for such groups.
    for(int i = 0; i < JOBS_PER_PEER.length; i ++)
      if(JOBS_PER_PEER[i] < 0)
        throw new GridException(
                    "GridConfiguration(): illegal Jobs per Peer ("
                  + JOBS_PER_PEER[i] + ")"
                  );

    for(int i = 0; i < JOB_INIT_SHIFT.length; i ++)
      if(JOB_INIT_SHIFT[i] < 0)
        throw new GridException(
                    "GridConfiguration(): illegal initial Job shift ("
                  + JOB_INIT_SHIFT[i] + ")"
                  );

    // The low and high arrays are compared for length before the loop below, which reads both at
    // the same index.
    if(JOBS_INTER_TIME_LO.length != JOBS_INTER_TIME_HI.length)
      throw new GridException(
                  "GridConfiguration(): Jobs interarrival times arrays mismatch"
                );
    for(int i = 0; i < JOBS_INTER_TIME_LO.length; i ++) {
      // A zero interarrival boundary is accepted only for a group that generates no Jobs. For
      // example, JOBS_PER_PEER {0} allows LO = HI = 0, while JOBS_PER_PEER {5} requires both to be
      // at least 1.
      if((JOBS_INTER_TIME_LO[i] < 0) ||
        ((JOBS_INTER_TIME_LO[i] == 0) && (i < JOBS_PER_PEER.length) && (JOBS_PER_PEER[i] != 0))
      )
        throw new GridException(
                    "GridConfiguration(): illegal Jobs interarrival "
                  + "time low boundary (" + JOBS_INTER_TIME_LO[i] + ")"
                  );
      if((JOBS_INTER_TIME_HI[i] < 0) ||
        ((JOBS_INTER_TIME_HI[i] == 0) && (i < JOBS_PER_PEER.length) && (JOBS_PER_PEER[i] != 0))
      )
        throw new GridException(
                    "GridConfiguration(): illegal Jobs interarrival "
                  + "time high boundary (" + JOBS_INTER_TIME_HI[i] + ")"
                  );
      // Equal boundaries are allowed and give a fixed interarrival time. Only a reversed interval
      // is rejected.
      if(JOBS_INTER_TIME_LO[i] > JOBS_INTER_TIME_HI[i])
        throw new GridException(
                    "GridConfiguration(): illegal Jobs interarrival times "
                  + "interval [" + JOBS_INTER_TIME_LO[i]
                  + ".." + JOBS_INTER_TIME_HI[i] + "]"
                );
    }

    //

    TASKS_PER_JOB =
      CommonStringHandling.loadIntArray(
        CommonStringHandling.loadProperty("TASKS_PER_JOB", props)
      );
    DATA_PER_TASK  =
      CommonStringHandling.loadIntArray(
        CommonStringHandling.loadProperty("DATA_PER_TASK", props)
      );
    TASK_LEN_LO =
      CommonStringHandling.loadIntArray(
        CommonStringHandling.loadProperty("TASK_LEN_LO", props)
      );
    TASK_LEN_HI =
      CommonStringHandling.loadIntArray(
        CommonStringHandling.loadProperty("TASK_LEN_HI", props)
      );

    if((TASKS_PER_JOB == null) || (TASKS_PER_JOB.length <= 0))
      throw new GridException(
                  "GridConfiguration(): illegal Tasks per Job count"
                );
    if((DATA_PER_TASK  == null) || (DATA_PER_TASK.length < 1))
      throw new GridException(
                  "GridConfiguration(): illegal data per Task count"
                );
    if((TASK_LEN_LO == null) || (TASK_LEN_LO.length < 1))
      throw new GridException(
                  "GridConfiguration(): illegal shortest Task length"
                );
    if((TASK_LEN_HI == null) || (TASK_LEN_HI.length < 1))
      throw new GridException(
                  "GridConfiguration(): illegal longest Task length"
                );

    // Zero Tasks per Job is allowed only when the group generates no Jobs, so every generated Job
    // has at least one Task.
    for(int i = 0; i < TASKS_PER_JOB.length; i ++)
      if((TASKS_PER_JOB[i] < 0) ||
        ((TASKS_PER_JOB[i] == 0) && (i < JOBS_PER_PEER.length) && (JOBS_PER_PEER[i] != 0))
      )
        throw new GridException(
                    "GridConfiguration(): illegal Tasks per Job ("
                  + TASKS_PER_JOB[i] + ")"
                  );

    // Zero data items per Task is accepted.
    for(int i = 0; i < DATA_PER_TASK.length; i ++)
      if(DATA_PER_TASK[i] < 0)
        throw new GridException(
                    "GridConfiguration(): illegal data per Tasks ("
                  + DATA_PER_TASK[i] + ")"
                  );

    // Both length arrays must match before the loop below reads them at the same index.
    if(TASK_LEN_LO.length != TASK_LEN_HI.length)
      throw new GridException(
                  "GridConfiguration(): Tasks length arrays mismatch"
                );
    for(int i = 0; i < TASK_LEN_LO.length; i ++) {
      // Task lengths follow the same rule as the interarrival boundaries: zero is accepted only
      // for a group with no Jobs, and LO must not exceed HI.
      if((TASK_LEN_LO[i] < 0) ||
        ((TASK_LEN_LO[i] == 0) && (i < JOBS_PER_PEER.length) && (JOBS_PER_PEER[i] != 0))
      )
        throw new GridException(
                    "GridConfiguration(): illegal shortest Task length ("
                  + TASK_LEN_LO[i] + ")"
                  );
      if((TASK_LEN_HI[i] < 0) ||
        ((TASK_LEN_HI[i] == 0) && (i < JOBS_PER_PEER.length) && (JOBS_PER_PEER[i] != 0))
      )
        throw new GridException(
                    "GridConfiguration(): illegal longest Task length ("
                  + TASK_LEN_HI[i] + ")"
                  );
      if(TASK_LEN_LO[i] > TASK_LEN_HI[i])
        throw new GridException(
                    "GridConfiguration(): illegal Task lengths interval ["
                  + TASK_LEN_LO[i] + ".." + TASK_LEN_HI[i] + "]"
                );
    }

    //

    if((PEER_GROUPS == PEER_GROUP_SIZE.length) &&
       (PEER_GROUPS == PEER_POWER.length) &&
       (PEER_GROUPS == PEER_TTG_POLICY.length) &&
       (PEER_GROUPS == PEER_STORAGE_AFFINITY.length) &&
       (PEER_GROUPS == PEER_DATA_REPLICATION.length) &&
       (PEER_GROUPS == PEER_IDLE_REPLICATION_RATIO.length)
    ) {
      // Peer settings cover every Peer group
    }
    else throw new GridException(
                    "GridConfiguration(): Peers sets mismatch (Peers config)"
                  );

    if((PEER_GROUPS == RES_MTBF.length) &&
       (PEER_GROUPS == RES_COUNT.length) &&
       (PEER_GROUPS == RES_POWER_LO.length) &&
       (PEER_GROUPS == RES_POWER_HI.length) &&
       (PEER_GROUPS == RES_CACHE_CAPACITY.length)
    ) {
      // Resource settings cover every Peer group
    }
    else throw new GridException(
                    "GridConfiguration(): Peers sets mismatch (Resources config)"
                  );

    // The per-Peer accessors index every workload array with a group number taken from the
    // mapping. Requiring all of these arrays to have PEER_GROUPS cells keeps that index in range.
    if((PEER_GROUPS == JOBS_PER_PEER.length) &&
       (PEER_GROUPS == JOB_INIT_SHIFT.length) &&
       (PEER_GROUPS == JOBS_INTER_TIME_LO.length) &&
       (PEER_GROUPS == JOBS_INTER_TIME_HI.length) &&
       (PEER_GROUPS == TASKS_PER_JOB.length) &&
       (PEER_GROUPS == DATA_PER_TASK.length) &&
       (PEER_GROUPS == TASK_LEN_LO.length) &&
       (PEER_GROUPS == TASK_LEN_HI.length)
    ) {
      // workload settings cover every Peer group
    }
    else throw new GridException(
                    "GridConfiguration(): Peers sets mismatch (workload)"
                  );

    // Each group size was already checked to be at least 1, so PEER_COUNT is never smaller than
    // PEER_GROUPS.
    int	dummy = 0;
    for(int g = 0; g < PEER_GROUPS; g ++)
      dummy += PEER_GROUP_SIZE[g];
    PEER_COUNT = dummy;

    peer_to_group_mapping = new int[PEER_COUNT];

    // Peers are numbered group by group, in the order of PEER_GROUP_SIZE. With sizes {2, 3},
    // PEER_COUNT is 5 and the mapping becomes {0, 0, 1, 1, 1}, so numeric Peer 3 belongs to group
    // 1.
    int	y = 0;
    for(int g = 0; g < PEER_GROUPS; g ++) {
      final int s = PEER_GROUP_SIZE[g];
      for(int p = 0; p < s; p ++)
        peer_to_group_mapping[y ++] = g;
    }

    // Every mapping cell must be written exactly once, so the number of cells filled has to equal
    // the summed group sizes.
    if(y != PEER_COUNT)
      throw new GridException(
                  "GridConfiguration(): could not create Peer to Group mapping"
                );

    // SEARCH_TIMEOUT is loaded with the Resource settings but checked last. It must be at least 1.
    if(SEARCH_TIMEOUT < 1)
      throw new GridException(
                  "GridConfiguration(): illegal search timeout"
                );
  }

  /**
   * Returns a string representation of this Grid configuration.
   *
   * @return  a string representation of this Grid configuration.
   */

  public String toString() {
    StringBuilder	sb = new StringBuilder();

    sb.append("[GridConfiguration]");
    // toString always uses log format, so it includes the Peer summary and the "  ->  " prefix on
    // each line.
    sb.append(format(true));

    return sb.toString();
  }

  /**
   * Produces a variable content representation of this Grid configuration.
   *
   * @param   log_format  if true, adds a Peer summary and prefixes
   *                      each line for log output
   *
   * @return  a string representation of this Grid configuration
   */

  public String format(boolean log_format) {
    StringBuilder	sb = new StringBuilder();

    // The summary line appears only in log format. The plural "s" is added for counts above 1, so
    // 5 Peers in 2 groups prints as "  ->  5 Peers, split into 2 groups".
    if(log_format) {
      sb.append("\n");
      sb.append("  ->  ");
      sb.append(PEER_COUNT);
      sb.append(" Peer");
      if(PEER_COUNT > 1) sb.append("s");
      sb.append(", split into ");
      sb.append(PEER_GROUPS);
      sb.append(" group");
      if(PEER_GROUPS > 1) sb.append("s");
    }
    // Every setting line starts with a newline, so in both formats the output begins with a line
    // break.
    sb.append("\n");
    if(log_format) sb.append("  ->  ");
    sb.append("CLONE_SIMULATED_TRANSFERRED_OBJECTS  = ");
    sb.append(CLONE_SIMULATED_TRANSFERRED_OBJECTS);
    sb.append("\n");
    if(log_format) sb.append("  ->  ");
    sb.append("SEARCH_TIMEOUT      = ");
    sb.append(SEARCH_TIMEOUT);
    sb.append("\n");
    if(log_format) sb.append("  ->  ");
    sb.append("PEER_BASE_NAME      = ");
    sb.append(PEER_BASE_NAME);
    sb.append("\n");
    if(log_format) sb.append("  ->  ");
    sb.append("PEER_GROUP_SIZE     = { ");
    // A comma follows every value except the last. With PEER_GROUP_SIZE {2, 3} this prints "{ 2, 3
    // }". Each loop runs to PEER_GROUPS, which is safe because every array was checked to have
    // that many cells.
    for(int i = 0; i < PEER_GROUPS; i ++) {
      sb.append(PEER_GROUP_SIZE[i]);
      if(i < PEER_GROUPS - 1) sb.append(",");
      sb.append(" ");
    }
    sb.append("}");
    sb.append("\n");
    if(log_format) sb.append("  ->  ");
    sb.append("PEER_POWER          = { ");
    for(int i = 0; i < PEER_GROUPS; i ++) {
      sb.append(PEER_POWER[i]);
      if(i < PEER_GROUPS - 1) sb.append(",");
      sb.append(" ");
    }
    sb.append("}");
    sb.append("\n");
    if(log_format) sb.append("  ->  ");
    sb.append("PEER_TTG_POLICY             = { ");
    for(int i = 0; i < PEER_GROUPS; i ++) {
      sb.append(PEER_TTG_POLICY[i]);
      if(i < PEER_GROUPS - 1) sb.append(",");
      sb.append(" ");
    }
    sb.append("}");
    sb.append("\n");
    if(log_format) sb.append("  ->  ");
    sb.append("PEER_STORAGE_AFFINITY       = { ");
    for(int i = 0; i < PEER_GROUPS; i ++) {
      sb.append(PEER_STORAGE_AFFINITY[i]);
      if(i < PEER_GROUPS - 1) sb.append(",");
      sb.append(" ");
    }
    sb.append("}");
    sb.append("\n");
    if(log_format) sb.append("  ->  ");
    sb.append("PEER_DATA_REPLICATION       = { ");
    for(int i = 0; i < PEER_GROUPS; i ++) {
      sb.append(PEER_DATA_REPLICATION[i]);
      if(i < PEER_GROUPS - 1) sb.append(",");
      sb.append(" ");
    }
    sb.append("}");
    sb.append("\n");
    if(log_format) sb.append("  ->  ");
    sb.append("PEER_IDLE_REPLICATION_RATIO = { ");
    for(int i = 0; i < PEER_GROUPS; i ++) {
      sb.append(PEER_IDLE_REPLICATION_RATIO[i]);
      if(i < PEER_GROUPS - 1) sb.append(",");
      sb.append(" ");
    }
    sb.append("}");
    sb.append("\n");
    if(log_format) sb.append("  ->  ");
    sb.append("RES_MTBF            = { ");
    for(int i = 0; i < PEER_GROUPS; i ++) {
      sb.append(RES_MTBF[i]);
      if(i < PEER_GROUPS - 1) sb.append(",");
      sb.append(" ");
    }
    sb.append("}");
    sb.append("\n");
    if(log_format) sb.append("  ->  ");
    sb.append("RES_COUNT           = { ");
    for(int i = 0; i < PEER_GROUPS; i ++) {
      sb.append(RES_COUNT[i]);
      if(i < PEER_GROUPS - 1) sb.append(",");
      sb.append(" ");
    }
    sb.append("}");
    sb.append("\n");
    if(log_format) sb.append("  ->  ");
    sb.append("RES_POWER_LO        = { ");
    for(int i = 0; i < PEER_GROUPS; i ++) {
      sb.append(RES_POWER_LO[i]);
      if(i < PEER_GROUPS - 1) sb.append(",");
      sb.append(" ");
    }
    sb.append("}");
    sb.append("\n");
    if(log_format) sb.append("  ->  ");
    sb.append("RES_POWER_HI        = { ");
    for(int i = 0; i < PEER_GROUPS; i ++) {
      sb.append(RES_POWER_HI[i]);
      if(i < PEER_GROUPS - 1) sb.append(",");
      sb.append(" ");
    }
    sb.append("}");
    sb.append("\n");
    if(log_format) sb.append("  ->  ");
    sb.append("RES_CACHE_CAPACITY  = { ");
    for(int i = 0; i < PEER_GROUPS; i ++) {
      sb.append(RES_CACHE_CAPACITY[i]);
      if(i < PEER_GROUPS - 1) sb.append(",");
      sb.append(" ");
    }
    sb.append("}");
    sb.append("\n");
    if(log_format) sb.append("  ->  ");
    sb.append("JOBS_PER_PEER       = { ");
    for(int i = 0; i < PEER_GROUPS; i ++) {
      sb.append(JOBS_PER_PEER[i]);
      if(i < PEER_GROUPS - 1) sb.append(",");
      sb.append(" ");
    }
    sb.append("}");
    sb.append("\n");
    if(log_format) sb.append("  ->  ");
    sb.append("JOB_INIT_SHIFT      = { ");
    for(int i = 0; i < PEER_GROUPS; i ++) {
      sb.append(JOB_INIT_SHIFT[i]);
      if(i < PEER_GROUPS - 1) sb.append(",");
      sb.append(" ");
    }
    sb.append("}");
    sb.append("\n");
    if(log_format) sb.append("  ->  ");
    // The label repeats the property key rather than the field name, so the printed output can be
    // pasted back as configuration keys.
    sb.append("JOB_INTER_TIME_LO   = { ");
    for(int i = 0; i < PEER_GROUPS; i ++) {
      sb.append(JOBS_INTER_TIME_LO[i]);
      if(i < PEER_GROUPS - 1) sb.append(",");
      sb.append(" ");
    }
    sb.append("}");
    sb.append("\n");
    if(log_format) sb.append("  ->  ");
    sb.append("JOB_INTER_TIME_HI   = { ");
    for(int i = 0; i < PEER_GROUPS; i ++) {
      sb.append(JOBS_INTER_TIME_HI[i]);
      if(i < PEER_GROUPS - 1) sb.append(",");
      sb.append(" ");
    }
    sb.append("}");
    sb.append("\n");
    if(log_format) sb.append("  ->  ");
    sb.append("TASKS_PER_JOB       = { ");
    for(int i = 0; i < PEER_GROUPS; i ++) {
      sb.append(TASKS_PER_JOB[i]);
      if(i < PEER_GROUPS - 1) sb.append(",");
      sb.append(" ");
    }
    sb.append("}");
    sb.append("\n");
    if(log_format) sb.append("  ->  ");
    sb.append("DATA_PER_TASK       = { ");
    for(int i = 0; i < PEER_GROUPS; i ++) {
      sb.append(DATA_PER_TASK[i]);
      if(i < PEER_GROUPS - 1) sb.append(",");
      sb.append(" ");
    }
    sb.append("}");
    sb.append("\n");
    if(log_format) sb.append("  ->  ");
    sb.append("TASK_LEN_LO         = { ");
    for(int i = 0; i < PEER_GROUPS; i ++) {
      sb.append(TASK_LEN_LO[i]);
      if(i < PEER_GROUPS - 1) sb.append(",");
      sb.append(" ");
    }
    sb.append("}");
    sb.append("\n");
    if(log_format) sb.append("  ->  ");
    sb.append("TASK_LEN_HI         = { ");
    for(int i = 0; i < PEER_GROUPS; i ++) {
      sb.append(TASK_LEN_HI[i]);
      if(i < PEER_GROUPS - 1) sb.append(",");
      sb.append(" ");
    }
    sb.append("}");

    return sb.toString();
  }

  /**
   * Takes a Peer ID String and gives back a numerical Peer ID
   * from within the Peers range this Grid consists of.
   *
   * @param  peer_id  the Peer ID to resolve
   *
   * @return  a numerical ID of the given Peer
   *
   * @throw  GridException  if no such Peer exists in this Grid
   */

  public int resolvePeerID(String peer_id) throws GridException {
    if(peer_id == null)
      throw new GridException("resolvePeerID(): illegal id");

    // The first PEER_BASE_NAME.length() characters of the id are dropped and the remainder is
    // parsed as a decimal number. With base name "peer", "peer12" yields 12. An id shorter than
    // the base name makes substring throw StringIndexOutOfBoundsException. A non-numeric remainder
    // makes Integer.parseInt throw NumberFormatException rather than GridException.
    int len = PEER_BASE_NAME.length();
    String s_dummy = peer_id.substring(len);
    // An id that is exactly the base name leaves nothing to parse and is rejected here.
    if((s_dummy == null) || (s_dummy.length() < 1))
      throw new GridException("resolvePeerID(): corrupted id");
    int i_dummy = Integer.parseInt(s_dummy);
    // Valid numeric ids run from 0 to PEER_COUNT - 1, which are exactly the indices of
    // peer_to_group_mapping. The per-Peer accessors depend on this check before they index the
    // mapping.
    if((i_dummy < 0) || (i_dummy >= PEER_COUNT))
      throw new GridException("resolvePeerID(): out of range id");
    else return i_dummy;
  }

  /**
   * Returns the size of this Grid configuration.
   *
   * @return  the number of Peer groups
   */

  public int size() {
    // This returns the number of groups, not the number of Peers. Use PEER_COUNT() for the Peer
    // total.
    return PEER_GROUPS;
  }

  /**
   * Returns boolean flag determining if transferred objects
   * should be cloned when passed from Peer to Peer during simulation.
   *
   * @return  boolean flag controlling Java object cloning
   */

  public boolean CLONE_SIMULATED_TRANSFERRED_OBJECTS() {
    return CLONE_SIMULATED_TRANSFERRED_OBJECTS;
  }

  /**
   * Returns the base name for Peers names built according to
   * this configuration.
   *
   * @return  the base name for Peers names built according to the configuration
   */

  public String PEER_BASE_NAME() {
    return PEER_BASE_NAME;
  }

  /**
   * Returns the number of Peer groups in this configuration.
   *
   * @return  the number of Peer groups in the configuration
   */

  public int PEER_GROUPS() {
    return PEER_GROUPS;
  }

  /**
   * Returns the array of Peer group sizes expressed as the
   * numbers of Peers per group, in subsequent cells, in this configuration.
   *
   * @return  the array of Peer group sizes in the configuration
   */

  public int[] PEER_GROUP_SIZE() {
    // Getters return copies, and no method writes these arrays after construction. A caller that
    // changes a returned array therefore cannot alter this configuration.
    return PEER_GROUP_SIZE.clone();
  }

  /**
   * Returns the summary number of Peers allowed in this configuration.
   *
   * @return  the summary number of Peers in the configuration
   */

  public int PEER_COUNT() {
    return PEER_COUNT;
  }

  /**
   * Returns the array of Peers powers for each group of Peers,
   * in subsequent cells, in this configuration.
   *
   * @return  the array of Peers powers in the configuration
   */

  public int[] PEER_POWER() {
    return PEER_POWER.clone();
  }

  /**
   * Returns the array of Peer group TTG policy flags for groups of
   * Peers, in subsequent cells, in this configuration as boolean values.
   *
   * @return  the array of Peer group TTG flags in the configuration
   */

  public boolean[] PEER_TTG_POLICY() {
    return PEER_TTG_POLICY.clone();
  }

  /**
   * Returns the array of Peer group Storage Affinity policy flags for
   * groups of Peers, in subsequent cells, in this configuration as boolean
   * values.
   *
   * @return  the array of Peer group Storage Affinity flags in this configuration
   */

  public boolean[] PEER_STORAGE_AFFINITY() {
    return PEER_STORAGE_AFFINITY.clone();
  }

  /**
   * Returns the array of Peer group data replication policy flags for
   * groups of Peers, in subsequent cells, in this configuration as
   * boolean values.
   *
   * @return  the array of Peer group data replication flags
   */

  public boolean[] PEER_DATA_REPLICATION() {
    return PEER_DATA_REPLICATION.clone();
  }

  /**
   * Returns the array of Peer group idle replication ratios for
   * groups of Peers, in subsequent cells, in this configuration as
   * float values.
   *
   * @return  the array of Peer group idle replication ratios
   */

  public float[] PEER_IDLE_REPLICATION_RATIO() {
    return PEER_IDLE_REPLICATION_RATIO.clone();
  }

  /**
   * Returns the array of Resource mean times between failures
   * for groups of Peers, in subsequent cells, in this configuration.
   *
   * @return  the array of Resource mean times between failures
   *          in given Peer groups
   */

  public int[] RES_MTBF() {
    return RES_MTBF.clone();
  }

  /**
   * Returns the array of Resources in groups of Peers, in subsequent
   * cells, defined for this configuration.
   *
   * @return  the array of Resource in the given groups of Peers for this configuration
   */

  public int[] RES_COUNT() {
    return RES_COUNT.clone();
  }

  /**
   * Returns the array of Resources lowest powers (per Resource)
   * assigned to groups of Peers, in subsequent cells, defined for this
   * configuration.
   *
   * @return  the array of Resources lowest powers in given groups of this configuration
   */

  public int[] RES_POWER_LO() {
    return RES_POWER_LO.clone();
  }

  /**
   * Returns the array of Resources highest powers (per Resource)
   * assigned to groups of Peers, in subsequent cells, defined for this
   * configuration.
   *
   * @return  the array of Resources highest powers in given groups of this configuration
   */

  public int[] RES_POWER_HI() {
    return RES_POWER_HI.clone();
  }

  /**
   * Returns the array of Resources cache capacities assigned to groups
   * of Peers, in subsequent cells, defined for this configuration.
   *
   * @return  the array of Resources cache capacities in given groups of this configuration
   */

  public int[] RES_CACHE_CAPACITY() {
    return RES_CACHE_CAPACITY.clone();
  }

  /**
   * Returns the array of Jobs per Peer allowed for groups of Peers,
   * in subsequent cells, defined for this configuration.
   *
   * @return  the array of Jobs to be generated per Peer
   */

  public int[] JOBS_PER_PEER() {
    return JOBS_PER_PEER.clone();
  }

  /**
   * Returns the number of Jobs allowed per Peer with given id in this configuration.
   *
   * @param peer_id  ID of the given Peer
   *
   * @return  the number of Jobs to be generated by the given Peer
   *
   * @throw  GridException  if such a Peer does not exist in this configuration
   */

  public int JOBS_PER_PEER(String peer_id) throws GridException {
    int	id = resolvePeerID(peer_id);
    // A Peer id is resolved to its number, the number to its group, and the group to its setting.
    // With sizes {2, 3} and JOBS_PER_PEER {10, 0}, Peer number 4 maps to group 1 and gets 0 Jobs.
    // The other per-Peer accessors follow the same path.
    return JOBS_PER_PEER[ peer_to_group_mapping[id] ];
  }

  /**
   * Returns the initial Job shift times after the simulation start
   * for groups of Peers, in subsequent cells, in this configuration.
   *
   * @return  initial Job shift times for groups of Peers
   */

  public int[] JOB_INIT_SHIFT() {
    return JOB_INIT_SHIFT.clone();
  }

  /**
   * Returns the initial Job shift time after the simulation start
   * for the given Peer.
   *
   * @param peer_id  ID of the given Peer
   *
   * @return  initial Job shift time for the given Peer
   *
   * @throw  GridException  if such a Peer does not exist in this configuration
   */

  public int JOB_INIT_SHIFT(String peer_id) throws GridException {
    int	id = resolvePeerID(peer_id);
    return JOB_INIT_SHIFT[ peer_to_group_mapping[id] ];
  }

  /**
   * Returns the minimal lengths of Jobs inter-arrival
   * times for groups of Peers, in subsequent cells, specified for this
   * configuration.
   *
   * @return  the array of mimimal Jobs inter-arrival times to be expected
   *          in each given group of the simulator configuration
   */

  public int[] JOBS_INTER_TIME_LO() {
    return JOBS_INTER_TIME_LO.clone();
  }

  /**
   * Returns the minimal length of Jobs
   * inter-arrival times of the Peer with the given ID
   *
   * @return  the Jobs inter-arrival time lowest boundary to be expected
   *          in the given Peer in this configuration
   *
   * @throw  GridException  if such a Peer does not exist in this configuration
   */

  public int JOBS_INTER_TIME_LO(String peer_id) throws GridException {
    int	id = resolvePeerID(peer_id);
    return JOBS_INTER_TIME_LO[ peer_to_group_mapping[id] ];
  }

  /**
   * Returns the maximal lengths of Jobs inter-arrival
   * times for groups of Peers, in subsequent cells, specified for this
   * configuration.
   *
   * @return  the array of maximal Jobs inter-arrival times to be expected
   *          in each given group of the simulator configuration
   */

  public int[] JOBS_INTER_TIME_HI() {
    return JOBS_INTER_TIME_HI.clone();
  }

  /**
   * Returns the maximal length of Jobs
   * inter-arrival times of the Peer with the given ID
   *
   * @return  the Jobs inter-arrival time highest boundary to be expected
   *          in the given Peer in this configuration
   *
   * @throw  GridException  if such a Peer does not exist in this configuration
   */

  public int JOBS_INTER_TIME_HI(String peer_id) throws GridException {
    int	id = resolvePeerID(peer_id);
    return JOBS_INTER_TIME_HI[ peer_to_group_mapping[id] ];
  }

  /**
   * Returns the array of Tasks per Job allowed for groups of Peers,
   * in subsequent cells, specified for this configuration.
   *
   * @return  the array of Tasks to be generated per Job in each group
   */

  public int[] TASKS_PER_JOB() {
    return TASKS_PER_JOB.clone();
  }

  /**
   * Returns the array of Data items per Task allowed for groups of Peers,
   * in subsequent cells, specified for this configuration.
   *
   * @return  the array of Data items to be generated per Task in each group
   */

  public int[] DATA_PER_TASK() {
    return DATA_PER_TASK.clone();
  }

  /**
   * Returns the number of Tasks allowed per Job for the Peer with given id in this configuration.
   *
   * @param peer_id  the ID of the Peer the Job is generated on
   *
   * @return  the number of Tasks to be generated per Job by the given Peer
   *
   * @throw  GridException  if such a Peer does not exist in the simulator
   */

  public int TASKS_PER_JOB(String peer_id) throws GridException {
    int	id = resolvePeerID(peer_id);
    return TASKS_PER_JOB[ peer_to_group_mapping[id] ];
  }

  /**
   * Returns the number of Data items allowed per Task for the Peer with given id in this configuration.
   *
   * @param peer_id  the ID of the Peer the Task is generated on
   *
   * @return  the number of Data items to be generated per Task by the given Peer
   *
   * @throw  GridException  if such a Peer does not exist in the simulator
   */

  public int DATA_PER_TASK(String peer_id) throws GridException {
    int	id = resolvePeerID(peer_id);
    return DATA_PER_TASK[ peer_to_group_mapping[id] ];
  }

  /**
   * Returns the array of the minimal lengths
   * of Tasks, in subsequent cells, specified for this configuration.
   *
   * @return  the array of minimal Tasks lengths in specific Peer groups
   */

  public int[] TASK_LEN_LO() {
    return TASK_LEN_LO.clone();
  }

  /**
   * Returns the minimal Tasks length for the given Peer
   * in the configuration.
   *
   * @param peer_id  the ID of the Peer to interrogate
   *
   * @return  the minimal Tasks length for the given Peer
   *
   * @throw  GridException  if such a Peer does not exist in this configuration
   */

  public int TASK_LEN_LO(String peer_id) throws GridException {
    int	id = resolvePeerID(peer_id);
    return TASK_LEN_LO[ peer_to_group_mapping[id] ];
  }

  /**
   * Returns the array of the maximal lengths of
   * Tasks, in subsequent cells, specified for this configuration.
   *
   * @return  the array of maximal Tasks lengths in specific Peer groups
   */

  public int[] TASK_LEN_HI() {
    return TASK_LEN_HI.clone();
  }

  /**
   * Returns the maximal Tasks length for the given Peer
   * in the configuration.
   *
   * @param peer_id  the ID of the Peer to interrogate
   *
   * @return  the maximal Tasks length for the given Peer
   *
   * @throw  GridException  if such a Peer does not exist in this configuration
   */

  public int TASK_LEN_HI(String peer_id) throws GridException {
    int	id = resolvePeerID(peer_id);
    return TASK_LEN_HI[ peer_to_group_mapping[id] ];
  }

  /**
   * Object.clone copies the fields shallowly, so the clone shares its arrays with this object.
   * Because the arrays are never written after construction and are handed out only as copies,
   * both objects keep the same values.
   */
  public synchronized Object clone() {
    GridConfiguration	grid_config = null;

    try {
      grid_config = (GridConfiguration)super.clone();
    }
    catch(CloneNotSupportedException e) {
      // This class implements Cloneable, so Object.clone does not throw CloneNotSupportedException
      // here. The exception is rethrown as an InternalError rather than declared.
      throw new InternalError("clone(): cannot clone GridConfiguration");
    }

    return grid_config;
  }
}
