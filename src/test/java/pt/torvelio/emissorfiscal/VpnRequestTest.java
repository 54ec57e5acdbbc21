/*
 * The text inside VPN_START and VPN_END, sent to the local command port, reaches the relay's
 * remote side. The test ignores the port's own answer.
 */
package pt.torvelio.emissorfiscal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VpnRequestTest extends RunningVpnService {
    @Test
    public void localVpnLineReachesTheRelay() throws Exception {
        send("VPN_START|hello relay|VPN_END");

        assertEquals("hello relay", hear());
    }
}
