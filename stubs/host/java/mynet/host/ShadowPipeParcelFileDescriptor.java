/*
 * Replaces ParcelFileDescriptor.createPipe, which on Android makes an anonymous kernel pipe, with
 * a named FIFO made by running mkfifo; if that command fails or is interrupted, createPipe throws
 * IOException.
 */
package mynet.host;

import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Stands for the kernel pipe behind ParcelFileDescriptor.createPipe(). Robolectric's own pipe is a
 * plain file, so a reader that starts before the writer sees an empty stream at once; here both
 * ends share a named FIFO, so reads block until data arrives or the write end is closed.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowPipeParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected static ParcelFileDescriptor[] createPipe() throws IOException {
        File fifo = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("pipes").toFile(), UUID.randomUUID().toString());
        try {
            if (new ProcessBuilder("mkfifo", fifo.getAbsolutePath()).start().waitFor() != 0) {
                throw new IOException("mkfifo failed: " + fifo);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        // Opening the write end read-write first does not block, and lets the read end open at once.
        ParcelFileDescriptor write = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
        ParcelFileDescriptor read = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
        fifo.delete();
        return new ParcelFileDescriptor[] {read, write};
    }
}
