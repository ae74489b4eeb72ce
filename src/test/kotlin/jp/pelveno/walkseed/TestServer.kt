package jp.pelveno.walkseed

import java.net.InetSocketAddress
import java.net.Proxy
import org.osmdroid.config.Configuration
import osrm.OsrmStub

/** Points OSRM at the stand-in on 127.0.0.1 and the map's tile downloads at a closed port. */
object TestServer {
    private val stub: OsrmStub by lazy { OsrmStub.start(0) }

    fun start() {
        System.setProperty(OsrmClient.BASE_URL_PROPERTY, stub.baseUrl())
        Configuration.getInstance().httpProxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 9))
    }
}
