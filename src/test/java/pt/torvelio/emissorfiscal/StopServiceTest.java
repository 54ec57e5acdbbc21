/*
 * Destroying the service must clear VpnClient, end every PrintJobWorker thread and close the
 * command port. The second test checks this also holds when destroy comes just after a print.
 */
package pt.torvelio.emissorfiscal;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.io.File;
import java.net.ConnectException;

import pt.torvelio.emissorfiscal.vpn.VpnClient;

public class StopServiceTest extends RunningVpnService {
    @Test
    public void destroyEndsTheWorkerStopsTheVpnClientAndFreesThePort() throws Exception {
        service.destroy();

        await(() -> VpnClient.get(null) == null);
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread instanceof HardwareService.PrintJobWorker));
        // send always opens a new connection, so ConnectException shows the port no longer
        // listens.
        assertThrows(ConnectException.class, () -> send("100"));
    }

    @Test
    public void destroyDuringThePauseAfterAPrintEndsTheWorker() throws Exception {
        File queued = new File(service.get().getFilesDir(), "printer/ticket.txt");

        PrintQueue.add(service.get(), "[L]Ticket\\n", queued.getName(), "/printer/");
        // The queued file disappears once the worker has taken it, so destroy comes right after
        // the print.
        await(() -> !queued.exists());
        service.destroy();

        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread instanceof HardwareService.PrintJobWorker));
    }
}
