package lbg.peer.register.negotiation;

import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

import lbg.common.Tank;
import lbg.common.exception.GridException;
import lbg.peer.register.PeerProfile;
import lbg.peer.service.ExternalPeerHandle;

/**
 * Peer Supplying Requests container.
 *
 * <p>
 * It stores the pending and granted Supplying Requests.
 * </p>
 *
 * <p>
 * For each collection of Supplying Requests received by requesting Peers, it
 * stores their pending and granted counts.
 * </p>
 *
 */
public class SupplyingRequestsContainer {

    private PeerProfile[] requestors;

    /**
     * Keyed by the profile itself, in TreeMap key order. A requestor with no pending count has no
     * entry: none at construction, and an entry is removed when granting brings the count to zero.
     */
    private TreeMap<PeerProfile, Integer> pending_requestors;

    private int[] pending_supplying_requests;

    private int[] granted_supplying_requests;

    private int total_supplying_requests;
    private int pending_supplying_requests_count;

    /**
     * Construct the container of Peer Supplying Requests.
     *
     * <p>
     * If s is different from the size of the provided collection, the
     * constructing fails with an exception.
     * </p>
     *
     * <p>
     * If there are no Supplying Requests, the constructing fails with an
     * exception.
     * </p>
     *
     * @param  srs             Collection of Supplying Requests
     * @param  s               Size of the collection of Supplying Requests
     *
     * @throws GridException
     */
    public SupplyingRequestsContainer(Collection<PeerProfile> srs, int s)
            throws GridException
    {
        if (srs == null)
        {
            throw new GridException(
                    "SupplyingRequestsContainer(): illegal Requestors");
        }

        if (s <= 0)
        {
            throw new GridException(
                    "SupplyingRequestsContainer(): illegal Requestors count");
        }

        // allocate evidence of Supplying Requests received by Requestors
        requestors = new PeerProfile[s];

        // allocate evidence of Requestors with still pending Supplying Requests
        pending_requestors = new TreeMap<PeerProfile, Integer>();

        // allocate evidence of Supplying Requests set size still not granted
        pending_supplying_requests = new int[s];

        // allocate evidence of Supplying Requests set size already granted
        granted_supplying_requests = new int[s];

        // set initial count of ungranted Supplying Requests
        total_supplying_requests = 0;

        // initialize storage of Requestors profiles and available counts
        {
            int i = 0;

            for (PeerProfile peer_profile : srs)
            {
                requestors[i] = peer_profile;

                // Reading resets the Peer's received supplying request count. Counts read before a
                // later exception in this constructor are not restored.
                pending_supplying_requests[i] =
                    peer_profile.getNegotiationProfile()
                                .getAndResetReceivedSupplyingRequests();
                granted_supplying_requests[i] = 0;

                // There is no duplicate check here. A profile that compares equal to an earlier
                // one replaces that entry's index, leaving the earlier index out of the map.
                if (pending_supplying_requests[i] > 0)
                {
                    pending_requestors.put(peer_profile, Tank.newInteger(i));
                }

                // Example: requests 2, 0 and 4 give a total of 6. The requestor with 0 is not put
                // in pending_requestors.
                total_supplying_requests += pending_supplying_requests[i];

                i++;
            }

            // Catches a collection shorter than s. A longer one already failed at the array store
            // above.
            if (i != s)
            {
                throw new GridException(
                        "SupplyingRequestsContainer(): corrupted data (i=" + i
                        + ", s=" + s + ")");
            }
        }

        // set initial count of pending Supplying Requests
        pending_supplying_requests_count = total_supplying_requests;

        // Checked after all counts are read, so a zero total has already reset every Peer's
        // received count when this throws.
        if (total_supplying_requests < 1)
        {
            throw new GridException(
                "SupplyingRequestsContainer(): " +
                "illegal number of Supplying Requests");
        }
    }

    @Override
    public synchronized String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("[SupplyingRequestsContainer]");

        return sb.toString();
    }

    /**
     * Get the number of requesting Peers (i.e. set of Supplying Requests).
     *
     * @return Number of requesting Peers
     */
    public synchronized int size()
    {
        return requestors.length;
    }

    /**
     * Get a reference to the array of requesting Peers profiles.
     *
     * @return Reference to the array of requesting Peers profiles
     */
    public synchronized PeerProfile[] requestors()
    {
        // The array itself is returned, so writes by the caller change this container's
        // requestors.
        return requestors;
    }

    /**
     * Get the indexes of requesting Peers with pending Supplying Requests sets.
     *
     * @return Indexes of requesting Peers with pending Supplying Requests sets,
     *         as iterator
     */
    public synchronized Iterator<Integer> pendingRequestorsIndex()
    {
        // Indexes come in map key order, not index order.
        return pending_requestors.values().iterator();
    }

    /**
     * Get the indexed requesting Peer handle.
     *
     * <p>
     * If the provided index is illegal, the method fails with an exception.
     * </p>
     *
     * @param  i                Index of the requesting Peer handle
     *
     * @return                  Indexed requesting Peer handle
     *
     * @throws GridException
     */
    public synchronized ExternalPeerHandle requestor(int i)
            throws GridException
    {
        if (i < 0 || i >= requestors.length)
        {
            throw new GridException("requestor(): illegal index");
        }

        return requestors[i].getHandle();
    }

    /**
     * Get the size of the indexed requesting Peer pending Supplying Requests.
     *
     * <p>
     * If the provided index is illegal, the method fails with an exception.
     * </p>
     *
     * @param  i                Provided index
     *
     * @return                  Size of the indexed requesting Peer pending
     *                          Supplying Requests
     *
     * @throws GridException
     */
    public synchronized int pendingSupplyingRequests(int i)
            throws GridException
    {
        if (i < 0 || i >= requestors.length)
        {
            throw new GridException("pendingSupplyingRequests(): " +
                                    "illegal index");
        }

        return pending_supplying_requests[i];
    }

    /**
     * Get the size of the indexed requesting Peer granted Supplying Requests.
     *
     * <p>
     * If the provided index is illegal, the method fails with an exception.
     * </p>
     *
     * @param  i                Provided index
     *
     * @return                  Size of the indexed requesting Peer granted
     *                          Supplying Requests
     *
     * @throws GridException
     */
    public synchronized int grantedSupplyingRequests(int i)
            throws GridException
    {
        if (i < 0 || i >= requestors.length)
        {
            throw new GridException("grantedSupplyingRequests(): " +
                                    "illegal index");
        }

        return granted_supplying_requests[i];
    }

    /**
     * Grant a requested number of pending Supplying Requests (as count) from a
     * given index (i.e. from a given requesting Peer).
     *
     * <p>
     * If the provided index is illegal, the method fails with an exception.
     * </p>
     *
     * <p>
     * If the requested count is zero or negative, the method fails with an
     * exception.
     * </p>
     *
     * <p>
     * If the requested count exceeds the count of pending Supplying Requests,
     * the method fails with an exception.
     * </p>
     *
     * @param  i                Provided index
     * @param  count            Requested number of pending Supplying Requests
     *
     * @throws GridException
     */
    public synchronized void grantSupplyingRequests(int i, int count)
            throws GridException
    {
        if (i < 0 || i >= requestors.length)
        {
            throw new GridException("grantSupplyingRequests(): " +
                                    "illegal index");
        }

        if (count <= 0)
        {
            throw new GridException("grantSupplyingRequests(): " +
                                    "illegal requests count");
        }

        // All checks run before any change, so a rejected call leaves the counts untouched.
        if (count > pending_supplying_requests[i])
        {
            throw new
                GridException("grantSupplyingRequests(): not enough available "
			  + "Supplying Requests");
        }

        // Example: pending 4 and count 3 leave pending 1 and granted 3. The container-wide pending
        // count drops by 3.
        pending_supplying_requests_count -= count;
        pending_supplying_requests[i]    -= count;
        granted_supplying_requests[i]    += count;

        if (pending_supplying_requests[i] == 0)
        {
            // A missing entry means the map and the arrays disagree. The counts above are already
            // changed when this throws.
            if (pending_requestors.remove(requestors[i]) == null)
            {
                throw new GridException("grantSupplyingRequests(): " +
                                        "corrupted internal data");
            }
        }
    }

    /**
     * Get the total number of Supplying Requests inside the container.
     *
     * @return Total number of Supplying Requests inside the container
     */
    public synchronized int totalSupplyingRequests()
    {
        return total_supplying_requests;
    }

    /**
     * Get the number of pending Supplying Requests inside the container.
     *
     * @return Number of pending Supplying Requests inside the container
     */
    public synchronized int pendingSupplyingRequests()
    {
        return pending_supplying_requests_count;
    }

    /**
     * Get the number of granted Supplying Requests inside the container.
     *
     * @return Number of granted Supplying Requests inside the container
     */
    public synchronized int grantedSuppplyingRequests()
    {
        // There is no spill path here, so this equals the sum of the per-index granted counts.
        return total_supplying_requests - pending_supplying_requests_count;
    }
}
