/*
 * Picks one of two lookups that need no Context by kind: 0 gives the hardware PoP key, any other
 * value the OEM ROM map, as OemRomInfoCall's kind 1 uses.
 */
package unnamed

import com.lorneto.client.security.HardwareKeyManager
import com.lorneto.client.system.OemRomHelper

/** Context-free bodies: kind 0 the hardware PoP key info, kind 1 the OEM ROM info map. */
class ContextFreeTask(private val kind: Int) {
    fun invoke(): Any = if (kind == 0) HardwareKeyManager.ensureHardwarePoPKey() else OemRomHelper.detect().toMap()
}
