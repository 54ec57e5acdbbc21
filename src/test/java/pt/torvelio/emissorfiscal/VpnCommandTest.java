/*
 * A command wrapped in ANDROID_START and ANDROID_END that arrives through the relay is answered
 * back through the relay. Command 100 answers 10,000 asterisks, which shows a long answer comes
 * through whole as one line.
 */
package pt.torvelio.emissorfiscal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VpnCommandTest extends RunningVpnService {
    @Test
    public void commandLineFromTheRelayIsAnsweredBack() throws Exception {
        tell("ANDROID_START|100|ANDROID_END");

        assertEquals("*".repeat(10000), hear());
    }
}
