// Stand-in for the Android VPN tunnel device: a Robolectric shadow of VpnService.Builder whose establish() returns a working pipe.
package app.brareto.vpn.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {

    /** Returns the read end of a fresh pipe; the write end is kept referenced so it stays open. */
    @Implementation
    fun establish(): ParcelFileDescriptor? {
        val (tun, peer) = ParcelFileDescriptor.createPipe()
        synchronized(peers) { peers += peer }
        return tun
    }

    private companion object {
        val peers = mutableListOf<ParcelFileDescriptor>()
    }
}
