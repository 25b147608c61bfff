/*
 * DongleStandIn - a stand-in for the TI CC2540 BLE dongle with two BLE multimeters behind it.
 * It is NOT a real device: it plays the dongle's HCI side (commands and events as the design
 * notes fix them) on one end of a socat pty pair, so the program can run without hardware.
 *   meter A: series 35, records without dates, address CC:35:00:00:00:01
 *   meter B: series 55, records with dates,    address CC:55:00:00:00:02
 *
 * Run (Java 17, single-file source launch, no dependencies):
 *   socat pty,raw,echo=0,link=/tmp/ttyBLE pty,raw,echo=0,link=/tmp/ttyDONGLE &
 *   java stubs/DongleStandIn.java /tmp/ttyDONGLE
 * and let the program open /tmp/ttyBLE (-Dgnu.io.rxtx.SerialPorts=/tmp/ttyBLE).
 *
 * Standard input, one command a line (unknown lines are ignored, stdin EOF is not an exit):
 *   records  each linked meter in turn pushes its stored records as notifications on 0x2E
 *   records ADDRESS  only the linked meter of that address does
 *   drop     ends every link with GAP_TerminateLink (reason 08), as if the meters were switched off
 * Stderr: every received command as "RX 01 00 FE 26 ...", keys as "KEY <NAME> <long|once> <address>",
 * and one line per action of a stdin command. Runs until killed or until the tty fails (socat gone).
 */
import java.io.*;
import java.time.LocalDateTime;
import java.util.*;
import java.util.concurrent.*;

public class DongleStandIn {
    // function table for SELECT: {func, rate, dp}: DC V, AC V, DC mA, kOhm, Hz
    static final int[][] FUNCS = {{0, 4, 3}, {1, 4, 2}, {2, 3, 2}, {4, 5, 2}, {6, 4, 1}};
    static final String[] KEYS = {"UNKNOWN", "SELECT", "RANGE", "HOLD", "REL", "HZ", "MAX", "ALL"};
    static final byte[] DONGLE_ADDR = b(0x0D, 0x00, 0x00, 0x00, 0x40, 0xC2);
    static final Meter[] METERS = {
        // A: DC V 1.234 -0.567 2.000 | kOhm OL | AC V 12.34
        new Meter("CC:35:00:00:00:01", 35, false, 0xF023, 1234, 0x8000 | 567, 2000, 0xF12F, 0, 0xF062, 1234),
        // B: DC V 1.500 0.250 | DC V negative 3.000 (-3.0) | kOhm OL
        new Meter("CC:55:00:00:00:02", 55, true, 0xF023, 1500, 250, 0xF423, 3000, 0xF12F, 0)};
    static final Map<Integer, Link> links = new LinkedHashMap<>();
    static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    static volatile boolean discovering;
    static int nextHandle;
    static FileOutputStream out;

    static class Meter {
        final String name; final byte[] addr; final int series; final boolean dates; final int[] records;
        int func, flags, count, value;
        volatile boolean paused;

        Meter(String name, int series, boolean dates, int... records) {
            this.name = name; this.series = series; this.dates = dates; this.records = records;
            addr = new byte[6];
            String[] parts = name.split(":");
            for (int i = 0; i < 6; i++) addr[i] = (byte) Integer.parseInt(parts[5 - i], 16);
        }

        synchronized byte[] reading() {
            int[] f = FUNCS[func];
            if ((flags & 1) == 0) { // not held: next value; DC V changes sign every 3 readings
                count++;
                value = (series * 10 + count * 111 % 5000) | (f[0] == 0 && count / 3 % 2 == 1 ? 0x8000 : 0);
            }
            return words(f[2] | f[1] << 3 | f[0] << 6, flags, value);
        }

        synchronized void key(int id, int press) {
            System.err.println("KEY " + KEYS[id >= 1 && id <= 7 ? id : 0] + " " + (press == 0 ? "long" : "once") + " " + name);
            if (id == 1) func = (func + 1) % FUNCS.length;
            else if (id == 3) flags ^= 1;
            else if (id == 4) flags ^= 2;
        }
    }

    static class Link {
        final int handle; final Meter meter; volatile boolean notify;
        Link(int handle, Meter meter) { this.handle = handle; this.meter = meter; }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) { System.err.println("usage: java stubs/DongleStandIn.java /tmp/ttyDONGLE"); System.exit(2); }
        DataInputStream in = new DataInputStream(new FileInputStream(args[0]));
        out = new FileOutputStream(args[0]);
        System.err.println("DongleStandIn (CC2540 + meters " + METERS[0].name + ", " + METERS[1].name + ") on " + args[0]);
        Thread stdin = new Thread(DongleStandIn::readStdin, "stdin");
        stdin.setDaemon(true);
        stdin.start();
        timer.scheduleAtFixedRate(() -> {
            for (Link l : snapshot()) if (l.notify && !l.meter.paused) notifyValue(l.handle, l.meter.reading());
        }, 500, 500, TimeUnit.MILLISECONDS);
        try {
            while (true) {
                int t = in.read();
                if (t < 0) throw new EOFException("end of stream");
                if (t != 0x01) { System.err.printf("RX junk %02X%n", t); continue; }
                byte[] h = new byte[3];
                in.readFully(h);
                byte[] p = new byte[h[2] & 0xFF];
                in.readFully(p);
                StringBuilder sb = new StringBuilder("RX 01");
                for (byte x : h) sb.append(String.format(" %02X", x));
                for (byte x : p) sb.append(String.format(" %02X", x));
                System.err.println(sb);
                command((h[0] & 0xFF) | (h[1] & 0xFF) << 8, p);
            }
        } catch (IOException e) {
            System.err.println("tty closed (" + e.getMessage() + "), exiting");
            System.exit(1);
        }
    }

    static void command(int op, byte[] p) {
        int status = op == 0xFE04 && discovering ? 0x11 : 0;
        send(0x067F, b(status, op & 0xFF, op >> 8, 0));
        if (status != 0) return;
        switch (op) {
            case 0xFE00 -> send(0x0600, cat(b(0), DONGLE_ADDR, b(0x1B, 0x00, 0x04), new byte[32]));
            case 0xFE04 -> {
                discovering = true;
                timer.schedule(() -> {
                    for (Meter m : METERS)
                        send(0x060D, cat(b(0, 0, 0), m.addr, b(0xC5, 8, 2, 1, 6, 4, 9, 'M', '0' + m.series / 10, '0' + m.series % 10)));
                }, 300, TimeUnit.MILLISECONDS);
                timer.schedule(() -> {
                    send(0x0601, cat(b(0, 2, 0, 0), METERS[0].addr, b(0, 0), METERS[1].addr));
                    discovering = false;
                }, 1500, TimeUnit.MILLISECONDS);
            }
            case 0xFE09 -> {
                byte[] addr = Arrays.copyOfRange(p, 3, 9);
                Meter m = null;
                for (Meter x : METERS) if (Arrays.equals(x.addr, addr)) m = x;
                if (m == null) { send(0x0605, cat(b(0x3E, 0), addr, b(0xFE, 0xFF, 8, 0, 0, 0, 0, 0, 0, 0))); return; }
                int h;
                synchronized (links) { h = nextHandle++; links.put(h, new Link(h, m)); }
                send(0x0605, cat(b(0, 0), addr, b(h & 0xFF, h >> 8, 8, 0x50, 0, 0, 0, 0xD0, 0x07, 0)));
            }
            case 0xFE0A -> {
                synchronized (links) { links.remove(u16(p, 0)); }
                send(0x0606, b(0, p[0], p[1], 0x16));
            }
            case 0xFD8A -> {
                Link l = link(u16(p, 0));
                if (l != null && u16(p, 2) == 0x28) send(0x050B, b(0, p[0], p[1], 2, l.meter.series, l.meter.dates ? 1 : 0));
                else send(0x050B, b(1, p[0], p[1], 0));
            }
            case 0xFD92 -> {
                Link l = link(u16(p, 0));
                byte[] v = Arrays.copyOfRange(p, 4, p.length);
                if (l != null && u16(p, 2) == 0x2F) l.notify = v.length > 0 && (v[0] & 1) != 0;
                if (l != null && u16(p, 2) == 0x2B && v.length > 0) l.meter.key(v[0] & 0xFF, v.length > 1 ? v[1] : 1);
                send(0x0513, b(l == null ? 1 : 0, p[0], p[1], 0));
            }
            default -> { } // only the command status
        }
    }

    static void readStdin() {
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
            for (String s; (s = r.readLine()) != null; ) {
                s = s.trim();
                if (s.startsWith("records")) records(s.substring(7).trim());
                else if (s.equals("drop")) drop();
            }
        } catch (Exception e) {
            System.err.println("stdin: " + e);
        }
        System.err.println("stdin closed, still serving the tty");
    }

    static void records(String only) throws InterruptedException {
        List<Link> all = snapshot();
        all.removeIf(l -> !only.isEmpty() && !l.meter.name.equalsIgnoreCase(only));
        if (all.isEmpty()) System.err.println("records: no linked meter");
        for (Link l : all) {
            Meter m = l.meter;
            ByteArrayOutputStream rec = new ByteArrayOutputStream();
            for (int i = 0; i < 20; i++) rec.write(0xFF);
            if (m.dates) {
                LocalDateTime t = LocalDateTime.now();
                rec.writeBytes(b(t.getYear() / 100, t.getYear() % 100, t.getMonthValue(), t.getDayOfMonth(),
                        t.getHour(), t.getMinute(), t.getSecond(), 0, 5, 0, 0, 0)); // interval 5 s
            }
            int len = m.records.length * 2;
            rec.writeBytes(b(len, len >> 8, len >> 16, len >> 24));
            rec.writeBytes(words(m.records));
            for (int i = 0; i < 20; i++) rec.write(0xFF);
            byte[] data = rec.toByteArray();
            int n = 0;
            m.paused = true;
            try {
                for (int i = 0; i < data.length && link(l.handle) != null; i += 20, n++) {
                    notifyValue(l.handle, Arrays.copyOfRange(data, i, Math.min(i + 20, data.length)));
                    Thread.sleep(20);
                }
            } finally {
                m.paused = false;
            }
            System.err.printf("records: %s connHandle 0x%04X sent %d bytes in %d notifications%n", m.name, l.handle, data.length, n);
        }
    }

    static void drop() {
        List<Link> all = snapshot();
        synchronized (links) { links.clear(); }
        if (all.isEmpty()) System.err.println("drop: no linked meter");
        for (Link l : all) {
            send(0x0606, b(0, l.handle & 0xFF, l.handle >> 8, 0x08));
            System.err.printf("drop: GAP_TerminateLink connHandle 0x%04X %s reason 08%n", l.handle, l.meter.name);
        }
    }

    static void notifyValue(int handle, byte[] value) {
        send(0x051B, cat(b(0, handle & 0xFF, handle >> 8, 2 + value.length, 0x2E, 0x00), value));
    }

    /** One event, written whole in a single write(): 04 FF len eventLo eventHi params. */
    static void send(int event, byte[] params) {
        byte[] pkt = cat(b(0x04, 0xFF, 2 + params.length, event & 0xFF, event >> 8), params);
        synchronized (DongleStandIn.class) {
            try {
                out.write(pkt);
                out.flush();
            } catch (IOException e) {
                System.err.println("tty write failed (" + e.getMessage() + "), exiting");
                System.exit(1);
            }
        }
    }

    static Link link(int handle) { synchronized (links) { return links.get(handle); } }
    static List<Link> snapshot() { synchronized (links) { return new ArrayList<>(links.values()); } }
    static int u16(byte[] p, int i) { return (p[i] & 0xFF) | (p[i + 1] & 0xFF) << 8; }

    static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    static byte[] words(int... w) {
        byte[] r = new byte[w.length * 2];
        for (int i = 0; i < w.length; i++) { r[2 * i] = (byte) w[i]; r[2 * i + 1] = (byte) (w[i] >> 8); }
        return r;
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        for (byte[] x : parts) r.writeBytes(x);
        return r.toByteArray();
    }
}
