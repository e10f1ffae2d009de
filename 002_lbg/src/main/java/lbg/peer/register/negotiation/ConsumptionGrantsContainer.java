package lbg.peer.register.negotiation;

import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

import lbg.common.Tank;
import lbg.common.exception.GridException;
import lbg.peer.register.PeerProfile;
import lbg.peer.service.ExternalPeerHandle;

/**
 * Peer Consumption Grants container.
 *
 * <p>
 * It stores the initial, pending and used sets of Consumer role Consumption
 * Grants.
 * </p>
 *
 * <p>
 * For each set of Consumption Grants received by remote Peers, it stores their
 * initial, pending and used counts.
 * </p>
 *
 * <p>
 * For the set of Consumption Grants received by remote Peers, it stores their
 * total, pending and used counts.
 * </p>
 *
 */
public class ConsumptionGrantsContainer {

    /**
     * Index i in every per-grantor array and in the map values refers to grantors[i]. All the
     * arrays have length s.
     */
    private final PeerProfile[] grantors;

    /**
     * Maps Peer ID to index, in ascending ID order. An entry is removed when that grantor has no
     * pending count: at construction, or when using or spilling brings it to zero.
     */
    private final TreeMap<String, Integer> pending_grantors;

    private final int[] initial_consumption_grants;

    private final int[] pending_consumption_grants;

    private final int[] used_consumption_grants;

    /**
     * Sum of all initial counts, fixed after construction. pending_consumption_grants_count starts
     * equal to it and only decreases.
     */
    private final int total_consumption_grants;

    private int pending_consumption_grants_count;

    /**
     * Construct the container of Peer Consumption Grants.
     *
     * <p>
     * If s is different from the size of the provided collection, the
     * constructing fails with an exception.
     * </p>
     *
     * <p>
     * If there are no Consumption Grants, the constructing fails with an
     * exception.
     * </p>
     *
     * <p>
     * If there is more than one set of Consumption Grants for the same Peer,
     * the constructing fails with an exception.
     * </p>
     *
     * @param  cgs      Collection of Consumer roles set of Consumption Grants
     * @param  s        Size of the collection of Consumer roles set of
     *                  Consumption Grants
     *
     * @throws GridException
     */
    public ConsumptionGrantsContainer(Collection<PeerProfile> cgs, int s)
            throws GridException
    {
        if (cgs == null)
        {
            throw new GridException(
                    "ConsumptionGrantsContainer(): illegal Grantors");
        }

        if (s <= 0)
        {
            throw new GridException(
                    "ConsumptionGrantsContainer(): illegal Grantors count");
        }

        // allocate evidence of Consumption Grants received by Grantors
        grantors = new PeerProfile[s];

        // allocate evidence of Grantors with still pending Consumption Grants
        pending_grantors = new TreeMap<String, Integer>();

        // allocate evidence of Consumption Grants set size still not used
        pending_consumption_grants = new int[s];

        // allocate evidence of initial set of received Consumption Grants
        initial_consumption_grants = new int[s];

        // allocate evidence of Consumption Grants set size already used
        used_consumption_grants = new int[s];

        // initialize storage of Grantors profiles and available counts
        {
            // dummy collects the sum so the final total can be assigned once, after the loop.
            int dummy = 0;
            int i = 0;

            // A null element fails with NullPointerException at id(). A collection longer than s
            // fails at the array store with ArrayIndexOutOfBoundsException, before the count check
            // below.
            for (PeerProfile peer_profile : cgs)
            {
                grantors[i] = peer_profile;

                // The key is the Peer ID, so a second set from the same Peer is detected here
                // instead of silently overwriting the first index.
                if (pending_grantors.put(peer_profile.id(), Tank.newInteger(i))
                        != null)
                {
                    throw new GridException(
                            "ConsumptionGrantsContainer(): corrupted data, " +
                            "more than one set of Consumption Grants from " +
                            peer_profile.id());
                }

                // Reading resets the Peer's received count to zero, so each received set is taken
                // by one container only. Counts read before a later exception in this constructor
                // are not restored.
                pending_consumption_grants[i] =
                    peer_profile.getNegotiationProfile()
                                .getAndResetReceivedConsumptionGrants();
                initial_consumption_grants[i] = pending_consumption_grants[i];
                used_consumption_grants[i] = 0;

                // Example: received counts 3, 0 and 2 give a total of 5. The grantor with 0 is
                // dropped from pending_grantors after the loop, once duplicates have been checked.
                dummy += pending_consumption_grants[i];
                i++;
            }

            // Catches a collection shorter than s, which would otherwise leave trailing null slots
            // in grantors.
            if (i != s)
            {
                throw new GridException(
                        "ConsumptionGrantsContainer(): corrupted data (i="
                        + i + ", s=" + s + ")");
            }

            for (int j = 0; j < s; j++)
            {
                if (pending_consumption_grants[j] == 0)
                {
                    pending_grantors.remove(grantors[j].id());
                }
            }

            total_consumption_grants = dummy;
        }

        // set initial count of pending Consumption Grants
        pending_consumption_grants_count = total_consumption_grants;

        // Checked only after all counts are read, so a zero total has already reset every Peer's
        // received count when this throws.
        if (total_consumption_grants < 1)
        {
            throw new GridException(
                "ConsumptionGrantsContainer(): " +
                "illegal number of Consumption Grants");
        }
    }

    @Override
    public synchronized String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("[ConsumptionGrantsContainer]");

        return sb.toString();
    }

    /**
     * Get the number of Supplying roles with received set of Consumption
     * Grants.
     *
     * @return Number of Supplying roles with received set of Consumption Grants
     */
    public synchronized int size()
    {
        // Fixed at construction. It counts every grantor, including those with nothing left
        // pending.
        return grantors.length;
    }

    /**
     * Get a copy of the array of the Supplying roles which have sent a set
     * of Consumption Grants.
     *
     * @return Copy of the array of the Supplying roles which have sent a
     *         set of Consumption Grants
     */
    public synchronized PeerProfile[] grantors()
    {
        // Only the array is copied; the profiles themselves are shared.
        return grantors.clone();
    }

    /**
     * Get the indexed Supplying role profile.
     *
     * <p>
     * If the provided index is illegal, the method fails with an exception.
     * </p>
     *
     * @param  i                Index of Supplying role profile
     *
     * @return                  Indexed Supplying role profile
     *
     * @throws GridException
     */
    public synchronized PeerProfile grantorProfile(int i)
            throws GridException
    {
        if (i < 0 || i >= grantors.length)
        {
            throw new GridException("grantorProfile(): illegal index");
        }

        return grantors[i];
    }

    /**
     * Get the indexed Supplying role handle.
     *
     * <p>
     * If the provided index is illegal, the method fails with an exception.
     * </p>
     *
     * @param  i                Index of Supplying role handle
     *
     * @return                  Indexed Supplying role handle
     *
     * @throws GridException
     */
    public synchronized ExternalPeerHandle grantor(int i)
            throws GridException
    {
        if (i < 0 || i >= grantors.length)
        {
            throw new GridException("grantor(): illegal index");
        }

        return grantors[i].getHandle();
    }

    /**
     * Get the Peer IDs collection of Supplying roles with unused set of
     * Consumption Grants.
     *
     * @return Peer IDs collection of Supplying roles with unused set of
     *         Consumption Grants
     */
    public synchronized Collection<String> pendingGrantors()
    {
        // The key set is backed by the map, so IDs drop out of it as their grants are exhausted.
        // IDs come in ascending order.
        return pending_grantors.keySet();
    }

    /**
     * Get the number of Supplying roles with unused set of Consumption
     * Grants.
     *
     * @return Number of Supplying roles with unused set of Consumption Grants
     */
    public synchronized int pendingGrantorsCount()
    {
        return pending_grantors.size();
    }

    /**
     * Get the indexes of Supplying roles with unused set of Consumption
     * Grants, as iterator.
     *
     * @return Indexes of Supplying roles with unused set of Consumption Grants,
     * as iterator
     */
    public synchronized Iterator<Integer> pendingGrantorsIndexIterator()
    {
        // Indexes come in Peer ID order, not index order.
        return pending_grantors.values().iterator();
    }

    /**
     * Get the indexes of Supplying roles with unused set of Consumption
     * Grants, as collection.
     *
     * @return Indexes of Supplying roles with unused set of Consumption Grants,
     * as collection.
     */
    public synchronized Collection<Integer> pendingGrantorsIndex()
    {
        // Backed by the map and ordered by Peer ID, not by index.
        return pending_grantors.values();
    }

    /**
     * Get the index of the provided Supplying role profile.
     *
     * <p>
     * If the provided profile is {@code null}, the method fails with an
     * exception.
     * </p>
     *
     * <p>
     * If the provided profile is not pending, the method fails with an
     * exception.
     * </p>
     *
     * @param  peer_profile     Provided Supplying role profile
     *
     * @return                  Index of the Supplying role
     *
     * @throws GridException
     */
    public synchronized Integer pendingGrantorIndex(PeerProfile peer_profile)
            throws GridException
    {
        if (peer_profile == null)
        {
            throw new GridException(
                    "pendingGrantorIndex(): illegal Peer profile");
        }

        // The lookup goes through the ID, so two profile objects with the same ID give the same
        // index.
        return pendingGrantorIndex(peer_profile.id());
    }

    /**
     * Get the index of the provided Supplying role ID.
     *
     * <p>
     * If the provided ID is {@code null}, the method fails with an exception.
     * </p>
     *
     * <p>
     * If the provided ID is not pending, the method fails with an exception.
     * </p>
     *
     * @param  peer_id          Provided Supplying role ID
     *
     * @return                  Index of the Supplying role
     *
     * @throws GridException
     */
    public synchronized Integer pendingGrantorIndex(String peer_id)
            throws GridException
    {
        if (peer_id == null)
        {
            throw new GridException("pendingGrantorIndex(): " +
                                    "illegal Peer id");
        }

        Integer idx = pending_grantors.get(peer_id);
        // Also reached for a known grantor whose grants have all been used or spilled.
        if (idx == null)
        {
            throw new GridException("pendingGrantoIndex(): corrupted pending " +
                                    "grantors mapping");
        }
        return idx;
    }

    /**
     * Get the index of a Supplying role with unused set of Consumption
     * Grants (the one with the lowest Peer ID).
     *
     * <p>
     * If there are no Supplying roles with unused set of Consumption Grants,
     * the method fails with an exception.
     * </p>
     *
     * @return                  Index of a Supplying role with unused set of
     *                          Consumption Grants
     *
     * @throws GridException
     */
    public synchronized int randomPendingGrantorIndex()
            throws GridException
    {
        if (pending_grantors.size() < 1)
        {
            throw new GridException(
                    "randomPendingGrantorIndex(): no pending grantors");
        }

        // Always the lowest pending Peer ID, so repeated calls return the same index until that
        // grantor is exhausted.
        return pending_grantors.get(pending_grantors.firstKey());
    }

    /**
     * Get the set size of indexed Supplying role initial Consumption Grants.
     *
     * <p>
     * If the provided index is illegal, the method fails with an exception.
     * </p>
     *
     * @param  i                Provided index
     *
     * @return                  Set size of indexed Supplying role initial
     *                          Consumption Grants
     *
     * @throws GridException
     */
    public synchronized int initialConsumptionGrants(int i)
            throws GridException
    {
        if (i < 0 || i >= grantors.length)
        {
            throw new GridException(
                    "initialConsumptionGrants(): illegal index");
        }

        return initial_consumption_grants[i];
    }

    /**
     * Get the set size of indexed Supplying role pending Consumption Grants.
     *
     * <p>
     * If the provided index is illegal, the method fails with an exception.
     * </p>
     *
     * @param  i                Provided index
     *
     * @return                  Set size of indexed Supplying role pending
     *                          Consumption Grants
     *
     * @throws GridException
     */
    public synchronized int pendingConsumptionGrants(int i)
            throws GridException
    {
        if (i < 0 || i >= grantors.length)
        {
            throw new GridException(
                    "pendingConsumptionGrants(): illegal index");
        }

        return pending_consumption_grants[i];
    }

    /**
     * Get the set size of indexed Supplying role used Consumption Grants.
     *
     * <p>
     * If the provided index is illegal, the method fails with an exception.
     * </p>
     *
     * @param  i                Provided index
     *
     * @return                  Set size of indexed Supplying role used
     *                          Consumption Grants
     *
     * @throws GridException
     */
    public synchronized int usedConsumptionGrants(int i)
            throws GridException
    {
        if (i < 0 || i >= grantors.length)
        {
            throw new GridException(
                    "usedConsumptionGrants(): illegal index");
        }

        return used_consumption_grants[i];
    }

    /**
     * Use all the remaining pending Consumption Grants (as the ones inside the
     * set) from a given index (i.e. from a given Supplying role).
     *
     * @param  i                Provided index
     *
     * @throws GridException
     */
    public synchronized void useAllConsumptionGrants(int i)
            throws GridException
    {
        // The array is read before any index check, so an illegal index ends in
        // ArrayIndexOutOfBoundsException. A grantor with nothing pending ends in the zero-count
        // exception.
        useConsumptionGrants(i, pending_consumption_grants[i]);
    }


    /**
     * Spill all the remaining pending Consumption Grants (as the ones inside
     * the set) from a given index (i.e. from a given Supplying role).
     *
     * <p>
     * Spilled Consumption Grants are removed from the pending ones without
     * being accounted as used.
     * </p>
     *
     * @param  i                Provided index
     *
     * @throws GridException
     */
    public synchronized void spillAllConsumptionGrants(int i)
            throws GridException
    {
        // As in useAllConsumptionGrants, an illegal index fails at this array read, and an
        // exhausted grantor fails on the zero count.
        spillConsumptionGrants(i, pending_consumption_grants[i]);
    }

    /**
     * Use the requested number of pending Consumption Grants (as count) from a
     * given index (i.e. from a given Supplying role).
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
     * If the requested count exceeds the count of pending Consumption Grants,
     * the method fails with an exception.
     * </p>
     *
     * @param  i                Provided index
     * @param  count            Requested number of pending Consumption Grants
     *
     * @throws GridException
     */
    public synchronized void useConsumptionGrants(int i, int count)
            throws GridException
    {
        useConsumptionGrants(i, count, false);
    }


    /**
     * Spill the requested number of pending Consumption Grants (as count) from
     * a given index (i.e. from a given Supplying role).
     *
     * <p>
     * Spilled Consumption Grants are removed from the pending ones without
     * being accounted as used.
     * </p>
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
     * If the requested count exceeds the count of pending Consumption Grants,
     * the method fails with an exception.
     * </p>
     *
     * @param  i                Provided index
     * @param  count            Requested number of pending Consumption Grants
     *
     * @throws GridException
     */
    public synchronized void spillConsumptionGrants(int i, int count)
            throws GridException
    {
        useConsumptionGrants(i, count, true);
    }

    /**
     * Shared body of use and spill. Spilling differs only in not adding to the per-index used
     * count.
     */
    private synchronized void useConsumptionGrants(int i, int count,
                                                   boolean spill)
            throws GridException
    {
        // All checks run before any change, so a rejected call leaves every count untouched.
        if (i < 0 || i >= grantors.length)
        {
            throw new GridException(
                    "useConsumptionGrants(): illegal index");
        }

        if (count <= 0)
        {
            throw new GridException(
                    "useConsumptionGrants(): illegal grants count");
        }

        if (count > pending_consumption_grants[i])
        {
            throw new GridException(
                    "useConsumptionGrants(): not enough available " +
                    "Consumption Grants");
        }

        // Example: pending 3 at i and count 2 leave pending 1 and used 2. On a spill, used stays
        // unchanged. The container-wide pending count drops by 2 either way.
        pending_consumption_grants_count -= count;
        pending_consumption_grants[i] -= count;
        if (!spill)
            used_consumption_grants[i] += count;

        // An exhausted grantor leaves pending_grantors but keeps its slot in grantors and in the
        // arrays.
        if (pending_consumption_grants[i] == 0)
        {
            // A missing entry means the map and the arrays disagree. The counts above are already
            // reduced when this throws.
            if (pending_grantors.remove(grantors[i].id()) == null)
            {
                throw new GridException(
                        "useConsumptionGrants(): corrupted internal data");
            }
        }
    }

    /**
     * Get the total number of Consumption Grants inside the container.
     *
     * @return Total number of Consumption Grants inside the container
     */
    public synchronized int totalConsumptionGrants()
    {
        return total_consumption_grants;
    }

    /**
     * Get the number of unused Consumption Grants inside the container.
     *
     * @return Number of unused Consumption Grants inside the container
     */
    public synchronized int pendingConsumptionGrants()
    {
        return pending_consumption_grants_count;
    }

    /**
     * Get the number of used Consumption Grants inside the container.
     *
     * @return Number of used Consumption Grants inside the container
     */
    public synchronized int usedConsumptionGrants()
    {
        // Sum of the per-index used counts, so spilled grants are not included. Example: total 5,
        // use 2 and spill 1 gives 2 here.
        int used = 0;
        for (int u : used_consumption_grants)
            used += u;
        return used;
    }
}
