/*
 * Sends the PendingIntent directly; Android's real method also collapses the quick-settings panel.
 */
package mynet.host;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

/**
 * Stands for the quick-settings host's part of TileService.startActivityAndCollapse(PendingIntent)
 * (API 34+), which Robolectric's ShadowTileService lacks (the real method calls the system UI's
 * IQSService, absent here): the host sends the PendingIntent, which starts its activity.
 */
@Implements(TileService.class)
public class ShadowTileServiceHost extends ShadowTileService {
    @Implementation(minSdk = 34)
    protected void startActivityAndCollapse(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
        pendingIntent.send();
    }
}
