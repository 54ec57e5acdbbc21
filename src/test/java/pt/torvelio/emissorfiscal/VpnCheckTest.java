/*
 * A CHECK from the relay is answered with the device id and Build.MODEL, joined by "|" and
 * followed by "_".
 */
package pt.torvelio.emissorfiscal;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.junit.Test;

public class VpnCheckTest extends RunningVpnService {
    @Test
    public void checkIsAnsweredWithDeviceIdAndModel() throws Exception {
        tell("VPNCMD|CHECK");

        assertEquals(DEVICE_ID + "|" + Build.MODEL + "_", hear());
    }
}
