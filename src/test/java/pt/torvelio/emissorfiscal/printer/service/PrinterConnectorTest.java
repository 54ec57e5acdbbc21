/*
 * write returns -4 when called before connect and -175 when given null after connect.
 */
package pt.torvelio.emissorfiscal.printer.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrinterConnectorTest {
    @Test
    public void writeBeforeConnectAndWithNullIsRefused() {
        PrinterConnector connector = new PrinterConnector(RuntimeEnvironment.getApplication());

        assertEquals(-4, connector.write(new byte[]{0x1B, 0x40}));

        connector.connect();

        assertEquals(-175, connector.write(null));
    }
}
