/*
 * Supplying policy that answers received supplying requests by walking the requestors in favors
 * ranking order. It grants each requestor its pending count, capped by the peer's remaining idle
 * resources. After allocation, every requestor with a positive granted count is sent one
 * consumption grant for that count, and the grant is also accounted in the neighborhood
 * negotiation profile. Allocation and export both read the same request container.
 */
package lbg.peer.strategy.negotiation.supplying;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.register.PeerProfile;
import lbg.peer.register.negotiation.SupplyingRequestsContainer;
import lbg.peer.service.ExternalPeerHandle;
import lbg.peer.strategy.negotiation.SupplyingNegotiationPolicy;
import lbg.peer.strategy.ranking.FavorsSupplyingRanking;
import lbg.peer.strategy.ranking.Ranking;

public class FavorsSupplyingNegotiation implements SupplyingNegotiationPolicy {

    private Peer managed_peer;

    public FavorsSupplyingNegotiation( final Peer managed_peer) throws GridException {
        if (managed_peer == null) {
            throw new GridException("FavorsSupplyingNegotiation(): illegal Peer");
        }
        this.managed_peer=managed_peer;
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb=new StringBuilder();
        sb.append("[FavorsSupplyingNegotiation]");
        return( sb.toString());
    }

    /**
     * Grants pending supplying requests in favors ranking order, limited by idle resources,
     * and accounts the sent grants in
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

        // rank requestors through favors ranking strategy
        int available_res=managed_peer.rms().countIdleResources();
        final Ranking r=new FavorsSupplyingRanking(s_r.requestors());
        // An empty ranking is treated as inconsistent and raises GridException instead of granting
        // nothing.
        if (r.getRankedPeerCount() < 1) {
            throw new GridException("filterOutSupplyingTask(): inconsistent FavorsSupplyingRanking");
        }
        final int sorted_remaining_requestors_index[]=r.peersRanking();
        assert(sorted_remaining_requestors_index != null);

        // assign resource permit
        int ranking_i=0;
        int count=0;
        int index=0;
        int i=0;
        while ((available_res > 0) && (s_r.pendingSupplyingRequests() > 0)) {
            // Ranking entries are used directly as requestor positions in the container.
            index=sorted_remaining_requestors_index[ranking_i];
            count=s_r.pendingSupplyingRequests(index);
            // The grant is capped at the remaining idle resources. With 5 idle and ranked pending
            // counts 3, 4 and 1, the first requestor gets 3 and the second gets 2. available_res
            // then reaches 0 and the loop ends before the third.
            if (count > available_res) {
                count=available_res;
            }
            // A requestor with nothing pending is skipped, as in the other supplying negotiations.
            if (count > 0) {
                // Requestors with nothing pending are passed over, so no empty grant is recorded.
                s_r.grantSupplyingRequests(index,count);
                available_res-=count;
            }
            // The ranking position advances after every requestor, whether it was granted or not.
            ranking_i++;
        }

        // export accounted grants
        final PeerProfile requestors[]=s_r.requestors();
        ExternalPeerHandle peer_handle=null;
        // Granted counts are read by position, the same positions the ranking indexes used when
        // granting.
        for (i=0; i < requestors.length; i++) {
            count=s_r.grantedSupplyingRequests(i);
            if (count > 0) {
                peer_handle=requestors[i].getHandle();
                // The grant is sent first and then accounted under the handle's id, so a grant
                // that throws is not accounted.
                peer_handle.grantConsumption(managed_peer.id(),count);
                managed_peer.register().getNeighborhoodNegotiationProfile().accountSentConsumptionGrants(peer_handle.id(),count);
            }
        }

    }

}
