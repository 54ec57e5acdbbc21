/*
 * Checks that the link test request is answered with 10000 asterisks and that nothing starting
 * with "Error!" is logged when no VPN client exists.
 */
package pt.torvelio.emissorfiscal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class LinkTestTest extends RunningService {
    @Test
    public void serviceStartedWithoutVpnAnswersTheLinkTestWithoutErrors() throws Exception {
        assertEquals("*".repeat(10000), send("ANDROID_START|100|ANDROID_END"));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.startsWith("Error!")));
    }
}
