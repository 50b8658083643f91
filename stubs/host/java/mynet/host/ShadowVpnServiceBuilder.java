package mynet.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for the host's part of VpnService.Builder.establish(), which Robolectric leaves to a
 * system service it does not have: with VPN consent given (VpnService.prepare answers null, as
 * after ShadowVpnService.setPrepareResult(null)) the host hands back the descriptor of a new
 * interface, here the read end of a pipe, since no packets move; without consent, null.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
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
