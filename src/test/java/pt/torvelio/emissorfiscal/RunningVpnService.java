/*
 * A relay is created on this machine before the service starts, and the service is pointed at it
 * through the Server extra. Once the service's VpnClient exists, the test opens a second
 * connection to the relay that acts as the remote side. tell and hear then exchange lines with the
 * service across the relay.
 */
package pt.torvelio.emissorfiscal;

import org.junit.Before;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Base64;

import pt.torvelio.emissorfiscal.vpn.VpnClient;
import standin.VpnRelay;

/**
 * The service started with a VPN relay on this machine, and the remote side linked to that relay.
 */
public abstract class RunningVpnService extends RunningService {
    /**
     * This must equal the ANDROID_ID that Start.startService writes, because the service answers
     * and filters SAVEs with that id.
     */
    protected static final String DEVICE_ID = "4f3a9c2e81d07b65";

    private VpnRelay relay;
    private PrintWriter toService;
    private BufferedReader fromService;

    @Override
    protected String server() throws IOException {
        relay = new VpnRelay(0);

        // server() runs before the service starts, so the relay is already listening when the
        // service reads this address.
        return "127.0.0.1:" + relay.getPort();
    }

    @Before
    public void linkRemoteSide() throws Exception {
        // The remote side connects only after the service's VpnClient exists.
        await(() -> VpnClient.get(null) != null);

        Socket remote = new Socket("127.0.0.1", relay.getPort());

        // With a 30 s timeout, hear throws instead of blocking forever when no line comes.
        remote.setSoTimeout(30000);
        toService = new PrintWriter(remote.getOutputStream(), true);
        fromService = new BufferedReader(new InputStreamReader(remote.getInputStream()));
    }

    protected void tell(String line) {
        toService.println(line);
    }

    protected String hear() throws IOException {
        return fromService.readLine();
    }

    protected static String save(String device, String printer, String file, byte[] content, int target) {
        // The content is Base64 so that any bytes fit on one line. In these tests, target is 1 for
        // text files and 2 for the PNG.
        return String.format("VPNCMD|SAVE|%s|%s|x|%s|%s|%d", device, printer, file, Base64.getEncoder().encodeToString(content), target);
    }
}
