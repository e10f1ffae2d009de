/*
 * Supplying policy that hands out idle resources one unit at a time. Each unit goes to a requestor
 * found by drawing a uniform start position and scanning forward cyclically to the first requestor
 * with pending requests. Allocation stops when idle resources or total pending requests run out.
 * Then each requestor's granted total is sent and accounted as a single consumption grant.
 */
package lbg.peer.strategy.negotiation.supplying;

import lbg.common.exception.GridException;
import lbg.common.math.CommonMath;
import lbg.peer.Peer;
import lbg.peer.register.PeerProfile;
import lbg.peer.register.negotiation.SupplyingRequestsContainer;
import lbg.peer.service.ExternalPeerHandle;
import lbg.peer.strategy.negotiation.SupplyingNegotiationPolicy;

public class RandomSupplyingNegotiation implements SupplyingNegotiationPolicy {

    private Peer managed_peer;

    public RandomSupplyingNegotiation( final Peer managed_peer) throws GridException {
        if (managed_peer == null) {
            throw new GridException("RandomSupplyingNegotiation(): illegal Peer");
        }
        this.managed_peer=managed_peer;
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb=new StringBuilder();
        sb.append("[RandomSupplyingNegotiation]");
        return( sb.toString());
    }

    /**
     * Grants idle resources one at a time to randomly chosen requestors with pending
     * supplying requests and accounts the sent grants in
     * {@link lbg.peer.register.negotiation.NeighborhoodNegotiationProfile}.
     *
     * @throws GridException
     *
     */
    @Override
    public synchronized void evaluateSupplyingRequests() throws GridException {

        // access cached supplying requests
        final SupplyingRequestsContainer s_r = managed_peer.register().getNeighborhoodNegotiationProfile().getReceivedSupplyingRequests();
        if (s_r == null) {
            return;
        }

        int available_res=managed_peer.rms().countIdleResources();
        int i=0;
        // The container size, read once, sets the range of the random start and the modulus of the
        // wraparound.
        final int s=s_r.size();

        // pick a random start and scan cyclically to the next requestor with pending requests
        while ((available_res > 0) && (s_r.pendingSupplyingRequests() > 0)) {
            // A new start between 0 and s-1 is drawn for every unit, so one requestor can collect
            // several units across passes.
            i=CommonMath.sampleUniformDist(0,(s-1));
            // The scan stops at the first position with a positive pending count and wraps modulo
            // s. For example, with s=4 and a start of 3 where nothing is pending, i becomes 4 and
            // wraps to 0.
            while (s_r.pendingSupplyingRequests(i) <= 0) {
                i++;
                i%=s;
            }
            // Exactly one unit is granted per pass, so at most the starting idle count is granted
            // in all.
            s_r.grantSupplyingRequests(i,1);
            available_res--;
        }

        // export accounted grants
        final PeerProfile requestors[]=s_r.requestors();
        int count=0;
        ExternalPeerHandle peer_handle=null;
        // Grants are sent only after allocation finishes, with one grantConsumption per requestor
        // carrying its summed count, followed by its accounting.
        for (i=0; i < requestors.length; i++) {
            count=s_r.grantedSupplyingRequests(i);
            if (count > 0) {
                peer_handle=requestors[i].getHandle();
                peer_handle.grantConsumption(managed_peer.id(),count);
                managed_peer.register().getNeighborhoodNegotiationProfile().accountSentConsumptionGrants(peer_handle.id(),count);
            }
        }

    }

}
