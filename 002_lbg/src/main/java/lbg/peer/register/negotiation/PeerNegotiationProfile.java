package lbg.peer.register.negotiation;

import lbg.common.exception.GridException;
import lbg.common.math.CommonMath;
import lbg.peer.Peer;
import lbg.peer.service.ExternalPeerHandle;

/**
 * Peer Profile.
 *
 * <p>
 * It contains profiling information about a remote Peer.
 * </p>
 *
 * <p>
 * It knows the involved Peer and the dual remote Peer.
 * </p>
 *
 * <p>
 * As Supplier role it stores:
 * <ul>
 * <li>The last received count of supplying requests (also as the total
 *     received supplying requests).</li>
 *
 * <li>The total count of sent consumption grants.</li>
 *
 * <li>The total count of sent supplying requests.</li>
 * </ul>
 * </p>
 *
 * <p>
 * As Consumer role it stores:
 * <ul>
 * <li>The last received count of Consumption Grants (also as the total
 *     received Consumption Grants). </li>
 *
 * <li>The total count of used Consumption Grants.</li>
 * </ul>
 * </p>
 *
 */
public class PeerNegotiationProfile {

    private Peer managed_peer;

    /**
     * Handle of the remote Peer these counters describe. managed_peer is the local Peer keeping
     * them.
     */
    private ExternalPeerHandle profiled_peer;

    /**
     * The last received counts are int and are overwritten on each update. The totals are long,
     * only grow, and accumulate many int counts.
     */
    private int received_supplying_requests;
    private long total_received_supplying_requests;
    private long total_sent_consumption_grants;
    private long total_sent_supplying_requests;

    /**
     * Received but not yet taken by a ConsumptionGrantsContainer. It is reset to zero when taken.
     */
    private int received_consumption_grants;
    private long total_received_consumption_grants;
    private long total_used_consumption_grants;

    /**
     * Constructs a Peer Profile.
     *
     * <p>
     * If the managed Peer is {@code null}, the constructing fails with an
     * exception.
     * </p>
     *
     * <p>
     * If the profiled Peer is {@code null}, the constructing fails with an
     * exception.
     * </p>
     *
     * @param  managed_peer     {@code Peer} managing this Peer profile
     * @param  profiled_peer    {@code external Peer handle} of the Peer being
     *                          profiled
     *
     * @throws GridException
     */
    public PeerNegotiationProfile(Peer managed_peer,
                                  ExternalPeerHandle profiled_peer)
            throws GridException
    {
        // Both references are dereferenced by toString, so neither may be null.
        if (managed_peer == null)
        {
            throw new GridException(
                    "PeerProfile(): illegal managed Peer");
        }

        if (profiled_peer == null)
        {
            throw new GridException(
                    "PeerProfile(): illegal profiled Peer");
        }

        this.managed_peer  = managed_peer;
        this.profiled_peer = profiled_peer;

        received_supplying_requests      = 0;
        total_received_supplying_requests= 0;
        total_sent_consumption_grants    = 0;
        total_sent_supplying_requests    = 0;

        received_consumption_grants      = 0;
        total_received_consumption_grants= 0;
        total_used_consumption_grants    = 0;
    }

    @Override
    public synchronized String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("[PeerNegotiationProfile of ");
        sb.append(profiled_peer.id());
        sb.append(",  by ");
        sb.append(managed_peer.id());
        sb.append("]");
        sb.append("\n  ->  ");
        sb.append("(Supplier role) granted Supplying Requests=");
        sb.append(total_sent_consumption_grants);
        sb.append("/");
        sb.append(total_received_supplying_requests);
        sb.append(" (");
        // Granted over received supplying requests, scaled by 100 for the percent label.
        sb.append(CommonMath.div_label(total_sent_consumption_grants,
                  total_received_supplying_requests, 100.0));
        sb.append("%)");
        sb.append("\n  ->  ");
        sb.append("(Consumer role) used Consumption Grants=");
        sb.append(total_used_consumption_grants);
        sb.append("/");
        sb.append(total_received_consumption_grants);
        sb.append(" (");
        sb.append(CommonMath.div_label(total_used_consumption_grants,
                  total_received_consumption_grants, 100.0));
        sb.append("%)");

        sb.append("\n  ->  ");
        sb.append("(Consumer role) received Consumption Grants=");
        sb.append(total_received_consumption_grants);
        sb.append("/");
        sb.append(total_sent_supplying_requests);
        sb.append(" (");
        sb.append(CommonMath.div_label(total_received_consumption_grants,
                  total_sent_supplying_requests, 100.0));
        sb.append("%)");

        return sb.toString();
    }

    // FROM THE POINT OF VIEW OF THE SUPPLIER ROLE

    /**
     * Updates the received count of supplying requests.
     *
     * <p>
     * If the count is less than 1, the method fails with an exception.
     * </p>
     *
     * <p>
     * The total count of received supplying requests is updated as well.
     * </p>
     *
     * @param  tasks            Received supplying requests count
     *
     * @throws GridException
     */
    public synchronized void
    setReceivedSupplyingRequests(int tasks)
            throws GridException
    {
        // Zero is rejected too, so a nonzero stored value always stands for a received batch.
        if (tasks <= 0)
        {
            throw new GridException(
                    "setSupplyingRequests(): illegal Tasks count (" + tasks +
                    ")");
        }

        // Overwrites rather than adds. Calling with 3 then 2, with no reset in between, leaves 2
        // pending while the total becomes 5.
        received_supplying_requests = tasks;
        total_received_supplying_requests += tasks;
    }

    /**
     * Get the last received count of supplying requests and reset it.
     *
     * <p>
     * After this call the stored received supplying requests count reduces
     * to zero.
     * </p>
     *
     * @return Last received number of tasks
     *
     * @throws GridException
     */
    public synchronized int
    getAndResetReceivedSupplyingRequests()
            throws GridException
    {
        // Each received batch is handed out once; a second call before the next update returns 0.
        int retval = received_supplying_requests;
        received_supplying_requests = 0;
        return retval;
    }

    /**
     * Get the last received count of supplying requests.
     *
     * @return Last received supplying requests count
     */
    public synchronized int
    getReceivedSupplyingRequests()
    {
        return received_supplying_requests;
    }

    /**
     * Get the total count of received supplying requests.
     *
     * @return Total count of received supplying requests
     */
    public synchronized long
    getTotalReceivedSupplyingRequests()
    {
        return total_received_supplying_requests;
    }

    /**
     * Updates the sent count of consumption grants.
     *
     * <p>
     * The provided value must be positive.
     * </p>
     *
     * @param  tasks            Count to add to the total count of sent
     *                          consumption grants
     *
     * @throws GridException
     */
    public synchronized void
    accountSentConsumptionGrants(int tasks)
            throws GridException
    {
        // Non-positive counts are rejected, so the total never decreases.
        if (tasks <= 0)
        {
            throw new GridException(
                    "accountSentConsumptionGrants():" +
                    " illegal Tasks count");
        }
        total_sent_consumption_grants += tasks;
    }

    /**
     * Get the total count of Sent Consumption Grants.
     *
     * @return Total count of sent consumption grants
     */
    public synchronized long
    getTotalSentConsumptionGrants()
    {
        return total_sent_consumption_grants;
    }

    /**
     * Updates the sent count of supplying requests.
     *
     * <p>
     * The provided value must be positive.
     * </p>
     *
     * @param  tasks            Count to add to the total count of sent
     *                          supplying requests
     *
     * @throws GridException
     */
    public synchronized void
    accountSentSupplyingRequests(int tasks)
            throws GridException
    {
        if (tasks <= 0)
        {
            throw new GridException("accountSentSupplyingRequests(): " +
                                    "illegal Tasks count");
        }
        total_sent_supplying_requests += tasks;
    }

    /**
     * Get the total count of Sent Supplying Requests.
     *
     * @return Total count of sent supplying requests
     */
    public synchronized long
    getTotalSentSupplyingRequests()
    {
        return total_sent_supplying_requests;
    }

    // FROM THE POINT OF VIEW OF THE CONSUMER ROLE

    /**
     * Update the received count of Consumption Grants.
     *
     * <p>
     * If the count is less than 1, the method fails with an exception.
     * </p>
     *
     * <p>
     * The total count of received Consumption Grants is also updated.
     * </p>
     *
     * @param  tasks            Received Consumption Grants count
     *
     * @throws GridException
     */
    public synchronized void
    setConsumptionGrantsCount(int tasks)
            throws GridException
    {
        if (tasks <= 0)
        {
            throw new GridException("setConsumptionGrants(): " +
                                    "illegal Tasks count");
        }

        // Overwrites like the Supplier side. Calling with 4 then 1, with no reset in between,
        // leaves 1 received while the total becomes 5.
        received_consumption_grants = tasks;
        total_received_consumption_grants += tasks;
    }

    /**
     * Get the last received count of Consumption Grants and reset it.
     *
     * <p>
     * After this call the stored, received yet not used Consumption Grants
     * count reduces to zero.
     * </p>
     *
     * @return Last received Consumption Grants count
     *
     * @throws GridException
     */
    public synchronized int
    getAndResetReceivedConsumptionGrants()
            throws GridException
    {
        // ConsumptionGrantsContainer's constructor calls this, so a second container built before
        // the next update sees 0 for this Peer.
        int retval = received_consumption_grants;
        received_consumption_grants = 0;
        return retval;
    }

    /**
     * Get the last received count of Consumption Grants.
     *
     * @return Last received consumption grants count
     */
    public synchronized int
    getReceviedConsumptionGrants()
    {
        return received_consumption_grants;
    }

    /**
     * Get the total count of received Consumption Grants.
     *
     * @return Total count of received Consumption Grants
     */
    public synchronized long
    getTotalReceivedConsumptionGrants()
    {
        return total_received_consumption_grants;
    }

    /**
     * Updates the count of used consumption grants.
     *
     * <p>
     * The provided value must be positive.
     * </p>
     *
     * @param  tasks            Count to add to the total count of used
     *                          consumption grants
     *
     * @throws GridException
     */
    public synchronized void
    accountUsedConsumptionGrants(int tasks)
            throws GridException
    {
        if (tasks <= 0)
        {
            throw new GridException(
                    "accountUsedConsumptionGrantsCount(): " +
                    "illegal Tasks count");
        }
        total_used_consumption_grants += tasks;
    }

    /**
     * Get the total number of used Consumption Grants.
     *
     * @return Total number of used Consumption Grants
     */
    public synchronized long
    getTotalUsedConsumptionGrants()
    {
        return total_used_consumption_grants;
    }
}
