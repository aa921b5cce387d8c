/*
 * On a background thread, reads the kernel ARP table for IP-to-MAC pairs and collects mDNS names,
 * then builds one line per IP. Each name comes from mDNS, else NetBIOS, else the HTTP page title.
 * The vendor is appended from the MAC, and the lines are shown on the UI thread.
 */
package com.zalvara.app

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import java.io.File

/** 启动页：列出局域网内的设备（IP、名称、厂商）。 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tv = TextView(this)
        setContentView(tv)
        Thread {
            // 邻居表 /proc/net/arp：IP -> MAC
            val arp = try {
                // drop(1) skips the header row, and column 3 is the hardware address. Unresolved
                // entries carry an all-zero address and are dropped.
                File("/proc/net/arp").readLines().drop(1).map { it.trim().split(Regex("\\s+")) }
                    .filter { it.size > 3 && it[3] != "00:00:00:00:00:00" }.associate { it[0] to it[3] }
            } catch (_: Exception) { emptyMap() }
            val mdns = DeviceUtils.mdnsScan(this)
            // Adding the two key sets makes a set union, so an IP found by both ARP and mDNS gives
            // one line.
            val lines = (arp.keys + mdns.keys).map { ip ->
                val name = mdns[ip] ?: DeviceUtils.netbios(ip) ?: DeviceUtils.httpTitle(ip)
                listOfNotNull(ip, name, DeviceUtils.vendorOf(arp[ip])).joinToString("  ")
            }
            runOnUiThread { tv.text = lines.joinToString("\n") }
        }.start()
    }
}
