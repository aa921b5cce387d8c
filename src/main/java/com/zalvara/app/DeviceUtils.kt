/*
 * Identifies devices on the local network without logging into them, using four independent
 * lookups: mDNS service discovery, a NetBIOS name query, the HTML title of a web page on the
 * device, and a vendor lookup from a MAC address prefix. mdnsScan is the only stateful path: it
 * multicasts PTR queries built by buildQuery, feeds each reply to parse, and joins the records
 * into IP-to-name pairs with pretty. netbios, httpTitle and vendorOf each take one address and
 * return a name or null. Every lookup turns failures into null or an empty result instead of
 * throwing.
 */
package com.zalvara.app

import android.content.Context
import android.net.wifi.WifiManager
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.URL
import java.nio.charset.Charset
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/** 局域网设备的非侵入式识别工具（mDNS / NetBIOS / HTTP标题 / 厂商）。 */
object DeviceUtils {

    // -------- mDNS --------
    private val SERVICES = listOf(
        "_device-info._tcp.local", "_airplay._tcp.local", "_googlecast._tcp.local",
        "_http._tcp.local", "_smb._tcp.local", "_ssh._tcp.local", "_hap._tcp.local",
        "_ipp._tcp.local", "_printer._tcp.local", "_raop._tcp.local",
        "_companion-link._tcp.local", "_androidtvremote._tcp.local",
        "_services._dns-sd._udp.local"
    )

    /**
     * Returns a map from IPv4 address to display name, built only for service instances whose PTR,
     * SRV and A records all arrived within timeoutMs. The Wi-Fi multicast lock is held for the
     * whole scan, so multicast replies are delivered to this socket.
     */
    fun mdnsScan(context: Context, timeoutMs: Long = 4000): Map<String, String> {
        val hosts = HashMap<String, String>()
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val lock = wm.createMulticastLock("zalvara-mdns").apply {
            setReferenceCounted(true); acquire()
        }
        var socket: MulticastSocket? = null
        try {
            // The local address is used twice: to pick the interface for joining the group, and to
            // drop this device's own multicast packets in the receive loop.
            val localIp = siteLocalIp()
            val netIf = localIp?.let { NetworkInterface.getByInetAddress(InetAddress.getByName(it)) }

            // 优先绑定 mDNS 端口 5353，失败时改用任意端口
            val sock = try { MulticastSocket(5353) } catch (_: Exception) { MulticastSocket() }
            socket = sock
            sock.reuseAddress = true
            // mDNS uses a hop limit of 255, so packets with any other TTL may be ignored by
            // responders.
            sock.timeToLive = 255
            val group = InetAddress.getByName("224.0.0.251")
            try {
                // Joining through the interface that owns the site-local address keeps the join
                // off other interfaces, such as mobile data. A failed join is ignored, and the
                // scan still goes on to collect any replies that arrive.
                if (netIf != null) sock.joinGroup(InetSocketAddress(group, 5353), netIf)
                else sock.joinGroup(group)
            } catch (_: Exception) {}
            // Each receive blocks for at most 600 ms, so the loop checks the deadline at least
            // that often. The scan can therefore run up to about 600 ms past timeoutMs.
            sock.soTimeout = 600

            // 发查询
            for (stype in SERVICES) {
                val q = buildQuery(stype)
                try { sock.send(DatagramPacket(q, q.size, group, 5353)) } catch (_: Exception) {}
            }

            // The PTR map is keyed by the instance name that the record points to, not by the
            // record's own name. This lets the SRV and TXT maps, which are keyed by instance, be
            // joined to it directly.
            val ptr = HashMap<String, String>()   // instance -> service
            val srv = HashMap<String, String>()   // instance -> hostname
            val hostIp = HashMap<String, String>()    // hostname -> ip
            val txt = HashMap<String, MutableList<String>>()
            val end = System.currentTimeMillis() + timeoutMs

            while (System.currentTimeMillis() < end) {
                val buf = ByteArray(4096)
                val pkt = DatagramPacket(buf, buf.size)
                try { sock.receive(pkt) } catch (_: Exception) { continue }
                // Own queries come back through multicast loopback, so they are skipped by
                // comparing the sender with the local address.
                if (pkt.address.hostAddress == localIp) continue
                // A malformed packet makes parse throw part way through. Records already passed to
                // the callback are kept, and the rest of that packet is lost.
                try { parse(buf.copyOf(pkt.length)) { rtype, name, value ->
                    when (rtype) {
                        // value is non-null for these four record types, because parse fills it in
                        // for each of them.
                        1  -> hostIp[name.trimEnd('.')] = value!!                   // A
                        // PTR records from the service-type enumeration list service types rather
                        // than instances, so they are left out.
                        12 -> if (!name.startsWith("_services")) ptr[value!!] = name// PTR
                        33 -> srv[name] = value!!                                   // SRV target
                        // TXT strings arrive joined with U+0001 by parse and are split back into a
                        // list here. Repeated TXT records for one instance accumulate in the same
                        // list.
                        16 -> txt.getOrPut(name){mutableListOf()}.addAll(value!!.split("\u0001"))
                    }
                } } catch (_: Exception) {}
            }

            // 组装：实例名 -> 主机名 -> IP
            for ((inst, svc) in ptr) {
                // A name is needed first. An instance with no usable name is dropped even when its
                // host and IP are known.
                val nm = pretty(inst, svc, txt[inst]) ?: continue
                val hostname = srv[inst]?.trimEnd('.')
                val ip = hostname?.let { hostIp[it] }
                // When several instances resolve to the same IP, the one iterated last wins.
                if (ip != null) hosts[ip] = nm
            }
        } catch (_: Exception) {
        } finally {
            try { socket?.close() } catch (_: Exception) {}
            try { if (lock.isHeld) lock.release() } catch (_: Exception) {}
        }
        return hosts
    }

    /**
     * Builds a DNS query with ID 0, one question, no other records, and the question type PTR (12)
     * in class IN (1). For example, "_http._tcp.local" is written as 5 "_http", 4 "_tcp", 5
     * "local", then a 0 terminator.
     */
    private fun buildQuery(service: String): ByteArray {
        val body = ByteArrayOutputStream()
        body.write(byteArrayOf(0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        for (lab in service.trimEnd('.').split('.')) {
            val b = lab.toByteArray(Charsets.UTF_8)
            body.write(b.size); body.write(b)
        }
        body.write(0)
        body.write(byteArrayOf(0, 12, 0, 1))
        return body.toByteArray()
    }

    /** 解析 mDNS 报文，调用 emit(type, name, value) */
    private fun parse(d: ByteArray, emit: (Int, String, String?) -> Unit) {
        // Reads the four 16-bit section counts from the header. Answers, authority and additional
        // records are all walked as one run. Out-of-range indexes throw, and the caller handles
        // that.
        if (d.size < 12) return
        val qd = ((d[4].toInt() and 0xFF) shl 8) or (d[5].toInt() and 0xFF)
        val an = ((d[6].toInt() and 0xFF) shl 8) or (d[7].toInt() and 0xFF)
        var off = 12
        // Returns the dotted name and the offset just past it in the original position. After a
        // compression pointer (top two bits set), that offset is the byte after the 2-byte
        // pointer, not the end of the jumped-to name. The guard caps the loop at 129 steps so
        // pointer loops end.
        fun readName(start: Int): Pair<String, Int> {
            val labels = ArrayList<String>(); var o = start; var next = -1; var jumped = false
            var guard = 0
            while (guard++ <= 128) {
                val len = d[o].toInt() and 0xFF
                if (len == 0) { if (!jumped) next = o + 1; break }
                if ((len and 0xC0) == 0xC0) {
                    val ptr = ((len and 0x3F) shl 8) or (d[o + 1].toInt() and 0xFF)
                    if (!jumped) next = o + 2; o = ptr; jumped = true; continue
                }
                o += 1; labels.add(String(d, o, len, Charsets.UTF_8)); o += len
            }
            return labels.joinToString(".") to if (next < 0) start else next
        }
        repeat(qd) {
            val (_, after) = readName(off)
            // Each question is followed by 2 bytes of type and 2 bytes of class.
            off = after + 4
        }
        for (i in 0 until an + (
            ((d[8].toInt() and 0xFF) shl 8 or (d[9].toInt() and 0xFF)) +
            ((d[10].toInt() and 0xFF) shl 8 or (d[11].toInt() and 0xFF))
        )) {
            val (name, after) = readName(off); off = after
            val rtype = ((d[off].toInt() and 0xFF) shl 8) or (d[off + 1].toInt() and 0xFF)
            // The record header after the name is type (2), class (2), TTL (4) and data length
            // (2), so the data starts at off + 10.
            val rdlen = ((d[off + 8].toInt() and 0xFF) shl 8) or (d[off + 9].toInt() and 0xFF)
            val rdata = d.copyOfRange(off + 10, off + 10 + rdlen)
            var value: String? = null
            when (rtype) {
                1 -> value = rdata.joinToString(".") { (it.toInt() and 0xFF).toString() }
                // PTR data is a possibly compressed name. It is read from the full packet so that
                // pointers resolve.
                12 -> value = readName(off + 10).first
                // SRV data starts with priority, weight and port, 2 bytes each, so the target host
                // name begins 6 bytes in.
                33 -> value = readName(off + 10 + 6).first
                16 -> { // TXT
                    val parts = ArrayList<String>(); var p = 0
                    // TXT data is a run of length-prefixed strings. For example, bytes 3 "a=1" 2
                    // "b2" become "a=1", "b2".
                    while (p < rdata.size) {
                        val l = rdata[p].toInt() and 0xFF
                        parts.add(String(rdata, p + 1, l, Charsets.UTF_8)); p += 1 + l
                    }
                    value = parts.joinToString("\u0001")
                }
            }
            emit(rtype, name, value)
            // The next record is found through the declared data length, not through how much the
            // value parser read.
            off += 10 + rdlen
        }
    }

    /**
     * Removes ".local" and the service suffix from the instance name. For example, "Living
     * Room._airplay._tcp.local" with "_airplay._tcp.local" becomes "Living Room". A TXT fn= or
     * friendlyname= entry overrides this at once. model= is used only when the base name is empty.
     * Hyphens and underscores turn into spaces, and a blank result gives null.
     */
    private fun pretty(instance: String, service: String, txt: List<String>?): String? {
        var base = instance.removeSuffix(".local")
        val svc = service.removeSuffix(".local")
        if (base.endsWith(".$svc")) base = base.dropLast(svc.length + 1)
        var model: String? = null
        // 优先采用 TXT 里的 friendlyName= 等友好名
        if (txt != null) {
            for (t in txt) {
                val low = t.lowercase()
                if (low.startsWith("fn=") || low.startsWith("friendlyname=")) return t.substringAfter("=")
                if (low.startsWith("model=")) model = t.substringAfter("=")
            }
        }
        val name = if (base.isEmpty()) model ?: "" else base
        return name.replace("-", " ").replace("_", " ").trim().ifEmpty { null }
    }

    /**
     * Picks the first interface that is up, is not loopback and has a site-local address, and
     * returns that address. Any failure gives null.
     */
    fun siteLocalIp(): String? = try {
        NetworkInterface.getNetworkInterfaces().toList().firstOrNull { n ->
            n.isUp && !n.isLoopback && n.interfaceAddresses.any { a ->
                a.address?.isSiteLocalAddress == true
            }
        }?.interfaceAddresses?.firstOrNull { it.address?.isSiteLocalAddress == true }
            ?.address?.hostAddress
    } catch (_: Exception) { null }

    // -------- NetBIOS --------
    fun netbios(ip: String): String? = try {
        // The NetBIOS header carries one question and is followed by the length byte of the
        // 32-byte encoded name.
        val head = byteArrayOf(0x5A, 0x52, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0) + byteArrayOf(0x20)
        val name = "CKAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA".toByteArray(Charsets.UTF_8)
        // After the name's 0 terminator comes question type 0x21 (node status) and class 1.
        val req = head + name + byteArrayOf(0, 0, 0x21, 0, 1)
        DatagramSocket().use { s ->
            s.soTimeout = 300
            s.send(DatagramPacket(req, req.size, InetAddress.getByName(ip), 137))
            val resp = DatagramPacket(ByteArray(1024), 1024); s.receive(resp)
            // In the node status reply, the name list count sits at offset 56. That is the 12-byte
            // header, the 34-byte encoded name, then type, class, TTL and data length (2+2+4+2).
            val d = resp.data; var off = 56
            val cnt = d[off].toInt() and 0xFF; off += 1
            for (i in 0 until cnt) {
                val raw = String(d, off, 15, GBK_CS).trimEnd('\u0000').trim()
                // Each name entry is 15 name bytes, 1 suffix byte and 2 flag bytes, 18 in all. The
                // first non-empty name with suffix 0x00 is returned.
                val suffix = d[off + 15].toInt() and 0xFF; off += 18
                if (suffix == 0x00 && raw.isNotEmpty()) return@use raw
            }
            null
        }
    } catch (_: Exception) { null }

    // -------- HTTP标题 --------
    fun httpTitle(ip: String): String? {
        // The URLs are tried in order, and the first page with an acceptable title ends the
        // search. With the timeouts set below, each URL can take roughly 2 seconds before the next
        // one is tried.
        val cands = listOf("http://$ip/", "https://$ip/", "http://$ip:8080/",
            "http://$ip:8000/", "http://$ip:8888/", "http://$ip:81/", "https://$ip:8443/")
        val bad = setOf("index", "home", "login", "welcome", "untitled", "document", "it works!",
            "403 forbidden", "404 not found", "登录", "首页", "欢迎")
        for (u in cands) {
            var conn: HttpURLConnection? = null
            try {
                conn = openConn(u)
                conn.connectTimeout = 900; conn.readTimeout = 1200
                conn.instanceFollowRedirects = true; conn.setRequestProperty("User-Agent","Mozilla/5.0")
                conn.connect()
                val code = conn.responseCode
                // Error pages are read too, because a 401 or 404 page can still carry a
                // device-specific title.
                val stream = (if (code in 200..399) conn.inputStream else conn.errorStream) ?: continue
                val bytes = readAll(stream, 90_000); stream.close()
                if (bytes.isEmpty()) continue
                val html = String(bytes, detectCharset(conn.contentType, bytes))
                val m = Regex("(?is)<title[^>]*>(.*?)</title>").find(html) ?: continue
                // Runs of whitespace, including line breaks inside the title tag, collapse to
                // single spaces.
                val t = Regex("\\s+").replace(m.groupValues[1], " ").trim()
                if (t.isEmpty()) continue
                val lt = t.lowercase()
                // The lowercase check covers the English generic titles. The entries that
                // lowercasing leaves unchanged match through either check.
                if (lt in bad || t in bad) continue
                return t.take(60)
            } catch (_: Exception) {
            } finally { try { conn?.disconnect() } catch (_: Exception) {} }
        }
        return null
    }

    /**
     * Plain http URLs return the connection as opened. For https, the SSL context and hostname
     * verifier are set on this connection only, not on the process-wide defaults.
     */
    private fun openConn(u: String): HttpURLConnection {
        val c = URL(u).openConnection() as HttpURLConnection
        if (u.startsWith("https")) {
            // 局域网设备多为自签名证书，探测标题时不校验证书与主机名
            val tm = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            }
            val sc = SSLContext.getInstance("TLS")
            sc.init(null, arrayOf<TrustManager>(tm), SecureRandom())
            (c as HttpsURLConnection).sslSocketFactory = sc.socketFactory
            c.hostnameVerifier = HostnameVerifier { _, _ -> true }
        }
        return c
    }
    /**
     * The limit is checked after each chunk, so up to 8191 bytes beyond max can be returned. With
     * max 90,000 and 8192-byte reads, the total can reach 98,303.
     */
    private fun readAll(s: InputStream, max: Int): ByteArray {
        val bos = ByteArrayOutputStream(); val b = ByteArray(8192); var n = 0
        while (true) { val r = s.read(b); if (r == -1) break; bos.write(b, 0, r); n += r; if (n >= max) break }
        return bos.toByteArray()
    }
    /**
     * Looks in order at the Content-Type charset, then a charset declaration in the first 4000
     * bytes, then plain UTF-8 if decoding produces no replacement character, and otherwise GBK_CS.
     * The head is decoded as ISO-8859-1 so that each byte maps to one character whatever the real
     * encoding is.
     */
    private fun detectCharset(contentType: String?, bytes: ByteArray): Charset {
        contentType?.let { Regex("(?i)charset=([\\w-]+)").find(it)?.let { m -> return forName(m.groupValues[1]) } }
        val head = String(bytes, 0, minOf(bytes.size, 4000), Charsets.ISO_8859_1)
        Regex("(?i)charset=\\s*['\"]?([\\w-]+)").find(head)?.let { m -> return forName(m.groupValues[1]) }
        if (!String(bytes, Charsets.UTF_8).contains('\uFFFD')) return Charsets.UTF_8
        return GBK_CS
    }
    /**
     * The name is uppercased and "UTF8" becomes "UTF-8", so "utf8" resolves. Names that cannot be
     * resolved fall back to UTF-8.
     */
    private fun forName(name: String) = try { Charset.forName(name.uppercase().replace("UTF8","UTF-8")) } catch (_: Exception) { Charsets.UTF_8 }
    private val GBK_CS: Charset = try { Charset.forName("GBK") } catch (_: Exception) { Charsets.US_ASCII }

    // -------- 厂商识别 --------
    private val OUI = mapOf(
        // Apple
        "3C22FB" to "Apple", "000393" to "Apple", "000502" to "Apple", "000A27" to "Apple", "000A95" to "Apple",
        "000D93" to "Apple", "0010FA" to "Apple", "001124" to "Apple", "001451" to "Apple", "0016CB" to "Apple",
        "0017F2" to "Apple", "0019E3" to "Apple", "001B63" to "Apple", "001CB3" to "Apple", "001D4F" to "Apple",
        "001E52" to "Apple", "001EC2" to "Apple", "001F5B" to "Apple", "001FF3" to "Apple", "0021E9" to "Apple",
        "002241" to "Apple", "002312" to "Apple", "002332" to "Apple", "00236C" to "Apple", "0023DF" to "Apple",
        "002436" to "Apple", "002500" to "Apple", "00254B" to "Apple", "0025BC" to "Apple", "002608" to "Apple",
        "00264A" to "Apple", "0026B0" to "Apple", "0026BB" to "Apple", "003065" to "Apple",
        // Samsung
        "8C79F5" to "Samsung", "0000F0" to "Samsung", "0007AB" to "Samsung", "001247" to "Samsung",
        "0012FB" to "Samsung", "001377" to "Samsung", "001599" to "Samsung", "0015B9" to "Samsung",
        "001632" to "Samsung", "00166B" to "Samsung", "00166C" to "Samsung", "0016DB" to "Samsung",
        "0017C9" to "Samsung", "0017D5" to "Samsung",
        // Huawei / Xiaomi
        "001882" to "Huawei", "001E10" to "Huawei", "002568" to "Huawei", "00259E" to "Huawei",
        "002EC7" to "Huawei", "0034FE" to "Huawei", "00464B" to "Huawei", "004F1A" to "Huawei",
        "005A13" to "Huawei", "006151" to "Huawei", "00664B" to "Huawei", "006B6F" to "Huawei",
        "009EC8" to "Xiaomi", "00C30A" to "Xiaomi", "00EC0A" to "Xiaomi", "04106B" to "Xiaomi",
        "04B167" to "Xiaomi", "04C807" to "Xiaomi", "04D13A" to "Xiaomi", "04E598" to "Xiaomi",
        "081C6E" to "Xiaomi", "082525" to "Xiaomi", "0C1DAF" to "Xiaomi", "0C9838" to "Xiaomi",
        "0CC6FD" to "Xiaomi",
        // OPPO / vivo
        "084ACF" to "OPPO", "0C938F" to "OPPO", "14472D" to "OPPO", "145E69" to "OPPO",
        "149BF3" to "OPPO", "14C697" to "OPPO", "0823B2" to "vivo", "087F98" to "vivo",
        "08B3AF" to "vivo", "08FA79" to "vivo", "0C20D3" to "vivo", "0C6046" to "vivo", "10BC97" to "vivo",
        // Intel / Dell
        "0012F0" to "Intel", "001302" to "Intel", "001320" to "Intel", "0013CE" to "Intel", "0013E8" to "Intel",
        "001500" to "Intel", "001517" to "Intel", "00166F" to "Intel", "001676" to "Intel", "0016EA" to "Intel",
        "0016EB" to "Intel",
        "F8BC12" to "Dell", "00065B" to "Dell", "000874" to "Dell", "000BDB" to "Dell", "000D56" to "Dell",
        "000F1F" to "Dell", "001143" to "Dell", "00123F" to "Dell", "001372" to "Dell", "001422" to "Dell",
        "0015C5" to "Dell", "00188B" to "Dell",
        // Lenovo / HP
        "0012FE" to "Lenovo", "10C595" to "Lenovo", "1436C6" to "Lenovo", "149FE8" to "Lenovo", "207693" to "Lenovo",
        "48C35A" to "Lenovo", "503CC4" to "Lenovo", "60D9A0" to "Lenovo", "6C5F1C" to "Lenovo", "70720D" to "Lenovo",
        "809621" to "Lenovo", "80CF41" to "Lenovo", "88708C" to "Lenovo", "98FFD0" to "Lenovo", "A03299" to "Lenovo",
        "0001E6" to "HP", "0001E7" to "HP", "0002A5" to "HP", "0004EA" to "HP", "000802" to "HP",
        "000883" to "HP", "0008C7" to "HP", "000A57" to "HP", "000BCD" to "HP", "000D9D" to "HP",
        "000E7F" to "HP", "000EB3" to "HP", "000F20" to "HP", "000F61" to "HP", "001083" to "HP",
        "0010E3" to "HP",
        // TP-Link / 虚拟机
        "50C7BF" to "TP-Link", "000AEB" to "TP-Link", "001478" to "TP-Link", "0019E0" to "TP-Link",
        "001D0F" to "TP-Link", "002127" to "TP-Link", "0023CD" to "TP-Link", "002586" to "TP-Link",
        "002719" to "TP-Link", "081F71" to "TP-Link", "085700" to "TP-Link", "0C4B54" to "TP-Link",
        "000C29" to "VMware", "080027" to "VirtualBox", "00155D" to "Hyper-V"
    )
    /**
     * Strips colons and hyphens and matches the first six hex digits. For example,
     * "3c:22:fb:12:34:56" becomes "3C22FB123456", whose prefix "3C22FB" maps to Apple. Null, empty
     * or too-short input, or an unknown prefix, gives null.
     */
    fun vendorOf(mac: String?): String? {
        if (mac.isNullOrEmpty()) return null
        val h = mac.replace(":", "").replace("-", "").uppercase()
        if (h.length < 6) return null
        return OUI[h.substring(0, 6)]
    }
}
