package pt.torvelio.emissorfiscal;

import org.junit.Test;

import pt.torvelio.emissorfiscal.vpn.VpnClient;

public class StopServiceTest extends RunningVpnService {
    @Test
    public void destroyEndsTheWorkerAndStopsTheVpnClient() throws Exception {
        service.destroy();

        await(() -> VpnClient.get(null) == null);
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread instanceof HardwareService.PrintJobWorker));
    }
}
