/*
 * Supplying policy that grants every requestor its whole pending count without consulting idle
 * resources. It then sends each requestor with a positive granted count one consumption grant and
 * accounts that grant in the neighborhood negotiation profile.
 */
package lbg.peer.strategy.negotiation.supplying;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.register.PeerProfile;
import lbg.peer.register.negotiation.SupplyingRequestsContainer;
import lbg.peer.service.ExternalPeerHandle;
import lbg.peer.strategy.negotiation.SupplyingNegotiationPolicy;

public class UnlimitedSupplyingNegotiation implements SupplyingNegotiationPolicy {

    private Peer managed_peer;

    public UnlimitedSupplyingNegotiation( final Peer managed_peer) throws GridException {
        if (managed_peer == null) {
            throw new GridException("UnlimitedSupplyingNegotiation(): illegal Peer");
        }
        this.managed_peer=managed_peer;
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb=new StringBuilder();
        sb.append("[UnlimitedSupplyingNegotiation]");
        return( sb.toString());
    }

    /**
     * Grants all pending supplying requests to all requestors.
     *
     * @throws GridException
     *
     */
    @Override
    public synchronized void evaluateSupplyingRequests() throws GridException {

        final SupplyingRequestsContainer s_r = managed_peer.register().getNeighborhoodNegotiationProfile().getReceivedSupplyingRequests();
        // A null container means there are no requests to answer, so nothing is sent.
        if (s_r == null) {
            return;
        }

        // Unlike Favors and Random, idle resources are never read, so grants are not bounded by
        // them. For example, 2 idle resources and pending counts of 3 and 4 still yield grants of
        // 3 and 4.
        for (int i=0; i < s_r.size(); i++) {
            final int count=s_r.pendingSupplyingRequests(i);
            // Requestors with a zero or negative pending count are skipped, so no empty grant is
            // recorded.
            if (count > 0) {
                s_r.grantSupplyingRequests(i,count);
            }
        }

        // export accounted grants
        final PeerProfile requestors[] = s_r.requestors();
        int i=0;
        int count=0;
        ExternalPeerHandle peer_handle=null;
        // Grants are sent in a separate pass after all of them are recorded. A grantConsumption
        // that throws ends the pass, and later requestors receive nothing.
        for (i=0; i < requestors.length; i++) {
            count=s_r.grantedSupplyingRequests(i);
            if (count > 0) {
                peer_handle=requestors[i].getHandle();
                // Accounting follows each send and is keyed by the handle's id.
                peer_handle.grantConsumption(managed_peer.id(),count);
                managed_peer.register().getNeighborhoodNegotiationProfile().accountSentConsumptionGrants(peer_handle.id(),count);
            }
        }

    }

}
