package com.zalvara.app

import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress

/** Runs on the stand-in LAN (stubs/): .2 and .3 answer mDNS, .4 NetBIOS, .5 serves a web page. */
@RunWith(RobolectricTestRunner::class)
class DeviceUtilsTest {

    @Test fun mdnsScanNamesTheDevicesThatAnswer() {
        assertEquals(mapOf("10.77.0.2" to "客厅电视", "10.77.0.3" to "Lily MacBook Pro"),
            DeviceUtils.mdnsScan(RuntimeEnvironment.getApplication()))
    }

    @Test fun netbiosReadsThePcNameAndNothingWithoutNameService() {
        assertEquals("财务部-PC", DeviceUtils.netbios("10.77.0.4"))
        // .5 only serves a web page, so a NetBIOS request to it yields null.
        assertNull(DeviceUtils.netbios("10.77.0.5"))
    }

    @Test fun httpTitleReadsTheRouterPageAndNothingWithoutPage() {
        assertEquals("TL-WR841N 无线路由器", DeviceUtils.httpTitle("10.77.0.5"))
        // .4 only answers NetBIOS, so there is no title to read.
        assertNull(DeviceUtils.httpTitle("10.77.0.4"))
    }

    /** A generic title on port 80 is passed over; the page on 8080 spreads its title over lines, in GBK, naming no charset. */
    @Test fun httpTitleSkipsGenericTitlesJoinsLinesAndFallsBackToGbk() {
        val generic = page(80, "<title>Login</title>".toByteArray())
        // The title is encoded in GBK and split by newlines and indentation, and the server's
        // header names no charset.
        val named = page(8080, "<title>\n  办公室\n  打印机\n</title>".toByteArray(charset("GBK")))
        try {
            // The generic "Login" on port 80 is passed over for the 8080 page. Its line breaks and
            // indentation end up as the single space between the two words.
            assertEquals("办公室 打印机", DeviceUtils.httpTitle("127.0.0.1"))
        } finally { generic.stop(0); named.stop(0) }
    }

    /**
     * Serves one fixed body at every path on the given loopback port, with a bare text/html
     * content type. The caller must stop the returned server.
     */
    private fun page(port: Int, body: ByteArray) = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { x ->
            x.responseHeaders.set("Content-Type", "text/html")
            x.sendResponseHeaders(200, body.size.toLong()); x.responseBody.write(body); x.close()
        }
        start()
    }

    /**
     * The first three bytes decide the vendor, whether they are written with colons, dashes or no
     * separators, and in either case.
     */
    @Test fun vendorOfReadsTheOuiPrefix() {
        assertEquals("Apple", DeviceUtils.vendorOf("3c:22:fb:12:34:56"))
        assertEquals("Samsung", DeviceUtils.vendorOf("8C-79-F5-00-00-02"))
        assertEquals("TP-Link", DeviceUtils.vendorOf("50c7bf000005"))
        assertNull(DeviceUtils.vendorOf("12:34:56:00:00:00"))
        assertNull(DeviceUtils.vendorOf(""))
        // Only two bytes are given, too few for a prefix, so the result is null, as it is for an
        // empty string.
        assertNull(DeviceUtils.vendorOf("3C:22"))
    }
}
