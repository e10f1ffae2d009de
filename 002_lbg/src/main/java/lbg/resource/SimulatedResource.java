/*
 * Simulates task execution by scheduling an event instead of running anything. When a task starts,
 * a failure generator draws against an exponential failure model. The resource then places either
 * a failed-task or a completed-task event on the shared event list and keeps that event in
 * current_evt. Cancelling a task uses current_evt to pull the pending event back off the list, or
 * to hand the task to the owner peer for preemption when removal fails. There is no data cache, so
 * setting a working set always succeeds.
 */
package lbg.resource;

import java.util.logging.Logger;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.common.math.CommonMath;
import lbg.peer.service.InternalPeerHandle;
import lbg.protocol.data.GridData;
import lbg.resource.config.ResourceBasicConfiguration;
import lbg.resource.config.ResourceDataConfiguration;
import lbg.resource.config.ResourceNetworkConfiguration;
import lbg.resource.config.ResourceReliabilityConfiguration;
import lbg.simulator.event.CompletedTaskEvent;
import lbg.simulator.event.Event;
import lbg.simulator.event.EventList;
import lbg.simulator.event.FailedTaskEvent;
import lbg.simulator.event.TaskEvent;
import lbg.task.Task;

import org.apache.commons.math.MathException;
import org.apache.commons.math.distribution.ExponentialDistributionImpl;

public class SimulatedResource extends Resource {

   /**
    * Decides for each task whether the resource fails before the task would finish. An MTBF of
    * zero means no failures and no distribution object, and a negative MTBF is rejected.
    */
   private static class ResourceFailureGenerator {
      private final double mtbf;
      private final boolean is_perfectly_reliable;
      private final ExponentialDistributionImpl exp_dist;
      private final Resource res;
      
      public ResourceFailureGenerator(int mtbf, Resource res) throws GridException {
         if (mtbf<0)
            throw new GridException("ResourceFailureGenerator(): illegal MTBF");
         if (res==null)
            throw new GridException("ResourceFailureGenerator(): illegal Resource");
         this.mtbf = mtbf;
         is_perfectly_reliable = (this.mtbf==0);
         exp_dist = is_perfectly_reliable ?
                       null : new ExponentialDistributionImpl(this.mtbf);
         this.res = res;
      } // ..ctor()
      
      /*
       * Cumulative density function: x --> [0;+oo[
       * 
       * a) usual exponentially distributed failure model
       * 
       * h(x) = 1 - e^(-x/MTBF)
       * 
       * where MTBF is equivalent to the mean value of the distribution,
       * so we can use exp_dist for convenience.
       * 
       * b) perfectly reliable
       * 
       * h(x) = 0
       *
       */
      private synchronized boolean willFailTaskExecution() throws GridException {
         if (is_perfectly_reliable)
            return false;

         // Uses the base-class estimate, so the task must already be running on res, or this
         // throws.
         long expected_task_runtime = res.expectedTaskRuntime();
         double failure_probability = 0;
         try {
            // The chance of failing within the runtime is 1 - e^(-runtime/MTBF). A runtime of 100
            // with an MTBF of 100 gives about 0.632.
            failure_probability = exp_dist.cumulativeProbability(expected_task_runtime);
         } // ..try
         catch (MathException mathex) {
            throw new GridException(
                  "willFailTaskExecution(): Jakarta Commons Math internal error, probably numerical instability",
                  mathex);
         } // ..catch
         if (failure_probability<0 || failure_probability>1)
            throw new GridException(
                  "willFailTaskExecution(): illegal failure probabibility");
         // A uniform draw at or below that probability means failure, so with p = 0.632 about 63%
         // of such tasks fail.
         double x = CommonMath.sampleUniformDistWithinUnity();
         return x<=failure_probability;
      } // ..fun
      
   } // ..Resource Failure Generator inner utility class
   
   /**
    * Resource failure generator.
    * @see ResourceFailureGenerator
    */
   private final ResourceFailureGenerator rfg;
   /**
    * Event List for current task execution.
    * @see EventList
    */
   private final EventList el;
   /**
    * Event object for current task execution.
    * @see Event
    */
   private TaskEvent current_evt;
   
   
   public SimulatedResource(ResourceBasicConfiguration res_basic_config, 
                            ResourceDataConfiguration res_data_config, 
                            ResourceReliabilityConfiguration res_rel_config, 
                            ResourceNetworkConfiguration res_net_config,
                            InternalPeerHandle owner_peer,
                            EventList el)
   throws GridException {
      super(res_basic_config, res_data_config, res_net_config, owner_peer);
      if (res_rel_config==null)
         throw new GridException("SimulatedResource(): illegal Resource reliability configuration");
      if (el==null)
         throw new GridException("SimulatedResource(): illegal Event List");
      
      rfg = new ResourceFailureGenerator(res_rel_config.MTBF(), this);
      this.el = el;
      current_evt = null;
   } // ..ctor()
   
   public synchronized String toString() {
      StringBuilder sb = new StringBuilder(super.toString());
      sb.append("\n").
      append("  ->  ").append("power=").append(super.power()).
      append(", status=").append(super.idle()?"idle":"busy").append("\n").
      append("  ->  ").append(super.service());
      return sb.toString();
   } // ..fun
   
   public synchronized void runTask(Task t)
   throws GridException {
      // The base call must come first: it marks the resource busy and sets the running task that
      // the failure draw reads its expected runtime from.
      super.runTask(t);
      Event evt = null;
      if (rfg.willFailTaskExecution())
         evt = el.factory().createFailedTaskEvent(t.consumerID(), owner().id(), t, this);
      else
         evt = el.factory().createCompletedTaskEvent(t.consumerID(), owner().id(), t, this);
      // Both factory methods produce task events, and cancelTask later branches on which kind this
      // one is.
      current_evt = (TaskEvent)evt;
      el.addEvent(evt);
   } // ..fun
   
   public synchronized boolean setWorkingSet(GridData[][] working_set) throws GridException {
      // DUMMY! no actual data cache, in simulation after all.
      return true;
   } // ..fun

   public synchronized void cancelTask() throws GridException {
      // With no event recorded, only the base bookkeeping is reset.
      if (current_evt==null) {
         super.cancelTask();
      } else {
         if (current_evt instanceof CompletedTaskEvent) {
            super.cancelTask();
            el.removeEvent(current_evt);
            current_evt = null;
         } else if (current_evt instanceof FailedTaskEvent) {
            boolean is_task_failure = false;
            // If the failure event comes off the list, the task is cancelled the same way as a
            // completed one. Only when removal throws is the task handed back to the owner peer.
            try { el.removeEvent(current_evt); } catch (GridException ge) { is_task_failure = true; }
            if (!is_task_failure) {
               super.cancelTask();
               current_evt = null;
               return;
            }
            current_evt = null;
            Task t = super.runningTask();
            String consumer_id = t.consumerID();
            // The owner peer is told to preempt the task. It is treated as the peer's own task
            // when the consumer is the owner itself, and otherwise as a task supplied for that
            // consumer. The base state is not reset in this branch.
            if (consumer_id.equals(super.owner().id()))
               super.owner().preemptLocalTaskOnLocalResource(t, CommonStringHandling.DUMMY_LOG);
            else
               super.owner().preemptSupplyingTaskOnLocalResource(consumer_id, t, CommonStringHandling.DUMMY_LOG);
         } // ..else

      }
   } // ..fun
   
   /**
    * Returning null makes the base cancelTask throw on an idle resource instead of logging the
    * call.
    */
   public Logger logger() { return null; }

} // ..class
