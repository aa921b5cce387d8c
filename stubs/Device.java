// Stand-in for a LAN device, not a real one: stubs/lan/bin/java starts it in the device's network
// namespace as `java stubs/Device.java IP mdns TYPE INSTANCE KEY=VALUE...`, `... IP netbios NAME`
// or `... IP http TITLE`, and it answers, from these arguments, an mDNS query for its service type
// (RFC 6762), a NetBIOS node status request (RFC 1002 4.2.17-18) or a web page on port 80.
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Device {
    static final Charset GBK = Charset.forName("GBK");

    public static void main(String[] a) throws Exception {
        InetAddress me = InetAddress.getByName(a[0]);
        switch (a[1]) {
            case "mdns" -> mdns(me, a[2], a[3], Arrays.copyOfRange(a, 4, a.length));
            case "netbios" -> netbios(me, a[2]);
            case "http" -> http(me, a[2]);
            default -> throw new IllegalArgumentException(a[1]);
        }
    }

    static void mdns(InetAddress me, String type, String instance, String[] txt) throws IOException {
        InetAddress group = InetAddress.getByName("224.0.0.251");
        MulticastSocket s = new MulticastSocket(5353);
        s.joinGroup(new InetSocketAddress(group, 5353), NetworkInterface.getByInetAddress(me));
        String full = instance + "." + type, host = instance + ".local";
        byte[] question = name(type), buf = new byte[9000];
        System.out.println("ready");
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            s.receive(p);
            boolean query = (buf[2] & 0x80) == 0 && buf[4] == 0 && buf[5] > 0;
            // Only queries whose first question is exactly this service type get a reply. A real
            // mDNS responder also answers for its host name and other record names.
            if (!query || p.getLength() < 12 + question.length
                    || !Arrays.equals(buf, 12, 12 + question.length, question, 0, question.length)) continue;
            ByteArrayOutputStream srv = new ByteArrayOutputStream(), strings = new ByteArrayOutputStream();
            // The SRV record advertises port 0, where a real service advertises the port it
            // listens on.
            srv.write(new byte[6], 0, 6);               // priority, weight, port
            srv.writeBytes(name(host));
            for (String t : txt) {
                byte[] b = t.getBytes(StandardCharsets.UTF_8);
                strings.write(b.length);
                strings.writeBytes(b);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            for (int v : new int[] {0, 0x8400, 0, 1, 0, 3}) d.writeShort(v);  // id, flags, counts
            record(d, type, 12, name(full));
            record(d, full, 33, srv.toByteArray());
            record(d, full, 16, strings.toByteArray());
            record(d, host, 1, me.getAddress());
            s.send(new DatagramPacket(out.toByteArray(), out.size(), group, 5353));
        }
    }

    static byte[] name(String dotted) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (String label : dotted.split("\\.")) {
            byte[] b = label.getBytes(StandardCharsets.UTF_8);
            o.write(b.length);
            o.writeBytes(b);
        }
        o.write(0);
        return o.toByteArray();
    }

    static void record(DataOutputStream d, String owner, int type, byte[] data) throws IOException {
        d.write(name(owner));
        d.writeShort(type);
        d.writeShort(1);          // class IN
        d.writeInt(120);          // TTL
        d.writeShort(data.length);
        d.write(data);
    }

    static void netbios(InetAddress me, String nbName) throws IOException {
        DatagramSocket s = new DatagramSocket(137, me);
        byte[] buf = new byte[576];
        System.out.println("ready");
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            s.receive(p);
            // a request whose question, after its 34-byte encoded name, is of type NBSTAT
            if (p.getLength() < 50 || (buf[2] & 0x80) != 0 || buf[46] != 0 || buf[47] != 0x21) continue;
            ByteArrayOutputStream table = new ByteArrayOutputStream();
            table.write(3);
            entry(table, nbName, 0x20, 0x0400);
            entry(table, nbName, 0x00, 0x0400);
            entry(table, "WORKGROUP", 0x00, 0x8400);
            // All statistics bytes are zero. A real Windows host puts its MAC address in the first
            // six bytes (the unit ID).
            table.write(new byte[46], 0, 46);           // statistics
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(buf, 0, 2);                         // the request's transaction id
            for (int v : new int[] {0x8400, 0, 1, 0, 0}) d.writeShort(v);
            d.write(buf, 12, 34);                       // the name asked for
            d.writeShort(0x21);
            d.writeShort(1);
            d.writeInt(0);
            d.writeShort(table.size());
            table.writeTo(d);
            s.send(new DatagramPacket(out.toByteArray(), out.size(), p.getSocketAddress()));
        }
    }

    static void entry(ByteArrayOutputStream table, String nbName, int suffix, int flags) {
        byte[] padded = new byte[15];
        Arrays.fill(padded, (byte) ' ');
        byte[] b = nbName.getBytes(GBK);
        System.arraycopy(b, 0, padded, 0, Math.min(b.length, 15));
        table.writeBytes(padded);
        table.write(suffix);
        table.write(flags >> 8);
        table.write(flags);
    }

    static void http(InetAddress me, String title) throws IOException {
        byte[] page = ("<html><head><meta charset=\"gbk\"><title>" + title + "</title></head><body>"
                + title + "</body></html>").getBytes(GBK);
        HttpServer server = HttpServer.create(new InetSocketAddress(me, 80), 0);
        server.createContext("/", x -> {
            x.getResponseHeaders().set("Content-Type", "text/html");
            x.sendResponseHeaders(200, page.length);
            x.getResponseBody().write(page);
            x.close();
        });
        server.start();
        System.out.println("ready");
    }
}
