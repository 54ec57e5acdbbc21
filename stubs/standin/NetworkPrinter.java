/*
 * Only listeners that are already discovering the type hear the announcement; a discovery started
 * later never learns of the printer.
 */
package standin;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * Stand-in for a raw-port printer on the local network (not rebuilt): it announces itself to the
 * running "_pdl-datastream._tcp" discoveries through Robolectric's NSD.
 */
public class NetworkPrinter {
    public static final String NAME = "LAN Printer";
    private static final String TYPE = "_pdl-datastream._tcp";

    public static void announce(Context context) {
        NsdServiceInfo info = new NsdServiceInfo();

        info.setServiceName(NAME);
        info.setServiceType(TYPE);
        info.setPort(9100);

        ShadowNsdManager nsd = Shadow.extract(context.getSystemService(Context.NSD_SERVICE));

        for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners(TYPE)) {
            listener.onServiceFound(info);
        }
    }
}
