/*
 * String addresses go through the JVM's parser, and establish returns a pipe end rather than a tun
 * interface.
 */
package mynet.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands for the host's part of VpnService.Builder that Robolectric lacks:
 * - establish(), which goes to a system service: with VPN consent given (VpnService.prepare
 *   answers null, as after ShadowVpnService.setPrepareResult(null)) the host hands back the
 *   descriptor of a new interface, here the read end of a pipe, since no packets move; without
 *   consent, null.
 * - the String forms of addAddress/addRoute/addDnsServer, whose numeric-address parser
 *   (InetAddress.parseNumericAddress) exists only in Android's libcore: the literal is parsed by
 *   the JVM and handed to the InetAddress form.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws UnknownHostException {
        // Unlike Android, which accepts only numeric literals, getByName here also resolves host
        // names through DNS.
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws UnknownHostException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        return pipe[0];
    }
}
