/*
 * Printer stand-in (not the real device): a printer or cash drawer for the library's tests and its
 * example. It keeps a device's state (cover, paper, drawer, ETB counter, print-end counter and
 * Bluetooth settings), set from its options and changed by what it is sent, prints what it is sent
 * to print, and answers what the library's own parsing code reads: discovery on UDP 22222, data on
 * TCP 9100, status on TCP 9101 and, with --wireless, the wireless drawer's UDP 9100. Its command
 * handling works on a byte stream (receive), so the Robolectric glue attaches the same logic to a
 * Bluetooth socket and to USB transfers.
 *
 * Start it by itself: java stubs/PrinterStandIn.java [--address 127.0.0.1] [--model NAME]
 *   [--version 2.0] [--escpos] [--portable] [--wireless] [--cover-open] [--paper-empty]
 *   [--paper-present] [--drawer-open] [--dip1 N] [--dip2 N]
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public class PrinterStandIn implements Closeable {
    private static final byte[] MAC = {0x00, 0x11, 0x62, 0x0a, 0x0b, 0x0c};
    private static final String OK = "\r\nOK\r\n";

    public String address = "127.0.0.1";
    public String model = "StandIn Printer";
    public String version = "2.0";
    public boolean escPos;
    public boolean portable;
    public boolean wireless;
    public volatile boolean coverOpen;
    public volatile boolean paperEmpty;
    public volatile boolean paperPresent;
    public volatile boolean drawerOpen;
    public volatile int dip1 = 0x41;
    public volatile int dip2 = 0x82;
    public volatile int etbCounter;
    public volatile int printEndCounter;

    /** Desktop Bluetooth settings by AT tag, and portable ones by ESC FS & setting number. */
    public final Map<String, String> atSettings = new HashMap<>();
    public final Map<Byte, byte[]> portableSettings = new HashMap<>();

    private final StringBuilder printed = new StringBuilder();
    private final ByteArrayOutputStream unparsed = new ByteArrayOutputStream();
    private final List<Closeable> listeners = new ArrayList<>();
    private final List<Thread> listening = new ArrayList<>();
    private boolean automaticStatus;
    private boolean atMode;

    public PrinterStandIn(String... options) {
        for (int i = 0; i < options.length; i++) {
            switch (options[i]) {
                case "--address": address = options[++i]; break;
                case "--model": model = options[++i]; break;
                case "--version": version = options[++i]; break;
                case "--escpos": escPos = true; break;
                case "--portable": portable = true; escPos = true; break;
                case "--wireless": wireless = true; break;
                case "--cover-open": coverOpen = true; break;
                case "--paper-empty": paperEmpty = true; break;
                case "--paper-present": paperPresent = true; break;
                case "--drawer-open": drawerOpen = true; break;
                case "--dip1": dip1 = Integer.decode(options[++i]); break;
                case "--dip2": dip2 = Integer.decode(options[++i]); break;
                default: throw new IllegalArgumentException("unknown option " + options[i]);
            }
        }
        atSettings.put("AGLN", "\"StandIn\"");
        atSettings.put("ADIPS", "\"StandIn\",0");
        atSettings.put("ADDCP", "255");
        atSettings.put("ADNRP", "0");
        atSettings.put("AGSM", "4");
        atSettings.put("AGPM", "2");
        portableSettings.put((byte) '1', "1234".getBytes(StandardCharsets.US_ASCII));
        portableSettings.put((byte) '2', "StandIn".getBytes(StandardCharsets.US_ASCII));
        portableSettings.put((byte) '3', new byte[]{0x31});
        portableSettings.put((byte) '4', "StandIn".getBytes(StandardCharsets.US_ASCII));
        portableSettings.put((byte) '5', new byte[]{0x31});
        portableSettings.put((byte) '6', "StandIn".getBytes(StandardCharsets.US_ASCII));
        portableSettings.put((byte) '9', new byte[]{0x30});
    }

    public static void main(String[] args) throws Exception {
        PrinterStandIn printer = new PrinterStandIn(args);
        printer.start();
        System.out.println("printer stand-in " + printer.model + " listening on " + printer.address);
        Thread.currentThread().join();
    }

    /** Opens the device's network side on its address. */
    public PrinterStandIn start() throws IOException {
        InetAddress host = InetAddress.getByName(address);
        answerDatagrams(new DatagramSocket(new InetSocketAddress(host, 22222)), (request, requester) -> discoveryAnswer(host));
        serve(new ServerSocket(9100, 50, host), false);
        serve(new ServerSocket(9101, 50, host), true);
        if (wireless) {
            answerDatagrams(new DatagramSocket(new InetSocketAddress(host, 9100)), this::wirelessAnswer);
        }
        return this;
    }

    /** Closes the listeners and waits until their ports are free again. */
    @Override
    public void close() throws IOException {
        for (Closeable listener : listeners) {
            listener.close();
        }
        for (Thread thread : listening) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public synchronized String printed() {
        return printed.toString();
    }

    /** Takes bytes sent to the device and returns its answers, written whole. */
    public synchronized byte[] receive(byte[] data, int offset, int length) {
        unparsed.write(data, offset, length);
        byte[] input = unparsed.toByteArray();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        int position = 0;
        int used;
        while (position < input.length && (used = command(input, position, input.length - position, answer)) > 0) {
            position += used;
        }
        unparsed.reset();
        unparsed.write(input, position, input.length - position);
        return answer.toByteArray();
    }

    /** What a USB IN transfer gets when nothing else waits: the status, once automatic status is on. */
    public synchronized byte[] idle() {
        return automaticStatus ? status() : new byte[0];
    }

    /** The automatic status: 9 bytes, then the 2 length bytes of an empty extension. */
    public synchronized byte[] status() {
        int counter = etbCounter & 0x1f;
        return new byte[]{0x23, (byte) 0x80, (byte) ((coverOpen ? 0x20 : 0) | (offline() ? 0x08 : 0) | (drawerOpen ? 0x04 : 0)),
                0, 0, (byte) (paperEmpty ? 0x08 : 0), (byte) (paperPresent ? 0x02 : 0),
                (byte) (((counter & 0x18) << 2) | ((counter & 0x07) << 1)), 0, 0, 0};
    }

    private boolean offline() {
        return coverOpen || paperEmpty;
    }

    /** Handles one command at the start of in[p..]; returns the bytes it took, 0 while it is incomplete. */
    private int command(byte[] in, int p, int left, ByteArrayOutputStream answer) {
        byte b = in[p];
        if (atMode) {
            for (int i = p; i < p + left; i++) {
                if (in[i] == '\r') {
                    write(answer, atCommand(new String(in, p, i - p, StandardCharsets.US_ASCII).trim()).getBytes(StandardCharsets.US_ASCII));
                    return i - p + 1;
                }
            }
            return 0;
        }
        switch (b) {
            case 0x00: // NUL
                return 1;
            case 0x1d: // GS a n: automatic status for ESC/POS
                return need(left, 3);
            case 0x07: // BEL opens the drawer
                drawerOpen = true;
                return 1;
            case 0x17: // ETB
                etbCounter++;
                return 1;
            case 0x10: // DLE EOT n
                if (left < 3) {
                    return 0;
                }
                answer.write(realTimeStatus(in[p + 2]));
                return 3;
            case '/':
                if (left < 3) {
                    return (left == 1 || in[p + 1] == '/') ? 0 : print(b);
                }
                if (in[p + 1] == '/' && in[p + 2] == '/') {
                    atMode = true;
                    return 3;
                }
                return print(b);
            case 0x1b:
                return (left < 4) ? 0 : escape(in, p, left, answer);
            default:
                return print(b);
        }
    }

    private static int need(int left, int length) {
        return (left < length) ? 0 : length;
    }

    private int print(byte b) {
        if (b == '\n') {
            System.out.println("[" + model + "] " + printed.substring(printed.lastIndexOf("\n") + 1));
        }
        if (b >= 0x20 || b == '\n') {
            printed.append((char) (b & 0xff));
        }
        return 1;
    }

    private int escape(byte[] in, int p, int left, ByteArrayOutputStream answer) {
        byte[] reply;
        switch (in[p + 1]) {
            case 0x1e: // ESC RS a n: automatic status; ESC RS E n: clear the ETB counter
                if (in[p + 2] == 'a') {
                    automaticStatus = true;
                    write(answer, status());
                } else if (in[p + 2] == 'E') {
                    etbCounter = 0;
                }
                return 4;
            case 0x1d: // ESC GS 03 m 00 00: the print-end counter
                if (left < 6) {
                    return 0;
                }
                if (in[p + 3] == 2) {
                    printEndCounter = 0;
                } else if (in[p + 3] == 1 || in[p + 3] == 0) {
                    printEndCounter += in[p + 3];
                    write(answer, new byte[]{0x1b, 0x1d, 0x03, 0, 0, 0, (byte) printEndCounter, 0});
                }
                return 6;
            case '#':
                if (in[p + 2] == '*') { // ESC # * LF NUL: model and version
                    if (left < 5) {
                        return 0;
                    }
                    write(answer, frame(new byte[]{0x1b, '#', '*', ','}, (model + " Ver" + version).getBytes(StandardCharsets.US_ASCII)));
                    return 5;
                }
                if (left < 6) { // ESC # , n LF NUL: a DIP switch byte, not on 1.x firmware
                    return 0;
                }
                if (!version.startsWith("1.")) {
                    write(answer, frame(new byte[]{0x1b, '#', ',', in[p + 3]}, new byte[]{(byte) dipSwitch(in[p + 3])}));
                }
                return 6;
            case '?': // ESC ? ! n: a DIP switch byte on 1.x firmware
                if (version.startsWith("1.")) {
                    write(answer, frame(new byte[]{0x1b, '?', '!', in[p + 3]}, new byte[]{(byte) dipSwitch(in[p + 3])}));
                }
                return 4;
            case 0x1c: // ESC FS & R n, ESC FS & S n lo hi data, ESC FS & W: portable settings
                if (in[p + 3] == 'W') {
                    write(answer, new byte[]{0x1b, 0x1c, '&', '0'});
                    return 4;
                }
                if (left < 5) {
                    return 0;
                }
                if (in[p + 3] == 'R') {
                    byte[] value = portableSettings.getOrDefault(in[p + 4], new byte[]{0});
                    reply = new byte[5 + value.length + 1];
                    System.arraycopy(in, p, reply, 0, 5);
                    System.arraycopy(value, 0, reply, 5, value.length);
                    write(answer, reply);
                    return 5;
                }
                int length = (left < 7) ? Integer.MAX_VALUE : (in[p + 5] & 0xff) + ((in[p + 6] & 0xff) << 8);
                if (left < 7 + length) {
                    return 0;
                }
                byte[] value = new byte[length];
                System.arraycopy(in, p + 7, value, 0, length);
                portableSettings.put(in[p + 4], value);
                write(answer, new byte[]{0x1b, 0x1c, '&', '0'});
                return 7 + length;
            default: // ESC * r B and other four-byte sequences
                return 4;
        }
    }

    private int dipSwitch(byte number) {
        return (number == '1') ? dip1 : dip2;
    }

    private static byte[] frame(byte[] head, byte[] body) {
        byte[] framed = new byte[head.length + body.length + 2];
        System.arraycopy(head, 0, framed, 0, head.length);
        System.arraycopy(body, 0, framed, head.length, body.length);
        framed[framed.length - 2] = 0x0a;
        return framed;
    }

    /** DLE EOT n: the byte of status n, or for a portable printer its one simple status byte. */
    private int realTimeStatus(byte n) {
        if (portable) {
            return (paperEmpty ? 0x01 : 0) | (coverOpen ? 0x02 : 0);
        }
        switch (n) {
            case 1: return 0x12 | (offline() ? 0x08 : 0) | (drawerOpen ? 0x04 : 0);
            case 2: return 0x12 | (coverOpen ? 0x04 : 0);
            case 4: return 0x12 | (paperEmpty ? 0x60 : 0);
            default: return 0x12;
        }
    }

    /** The four bytes that answer 0x33 on the ESC/POS status port. */
    private synchronized byte[] basicStatus() {
        return new byte[]{(byte) (0x10 | (coverOpen ? 0x20 : 0) | (offline() ? 0x08 : 0) | (drawerOpen ? 0x04 : 0)),
                0, (byte) (paperEmpty ? 0x0c : 0), 0};
    }

    /** One desktop Bluetooth settings line: AT*TAG? reads, AT*TAG=value,1 writes, AT*ADDM ends. */
    private String atCommand(String line) {
        String body = line.substring(line.indexOf('*') + 1);
        if (body.endsWith("?")) {
            String tag = body.substring(0, body.length() - 1);
            String value = tag.equals("AILBA") ? String.format("%02X%02X%02X%02X%02X%02X", MAC[0], MAC[1], MAC[2], MAC[3], MAC[4], MAC[5]) : atSettings.get(tag);
            return (value == null) ? "\r\nERROR\r\n" : "\r\n*" + tag + ":" + value + "\r\n" + OK;
        }
        int equals = body.indexOf('=');
        if (equals > 0) {
            String value = body.substring(equals + 1);
            atSettings.put(body.substring(0, equals), value.endsWith(",1") ? value.substring(0, value.length() - 2) : value);
        } else if (body.equals("ADDM")) {
            atMode = false;
        }
        return OK;
    }

    private byte[] discoveryAnswer(InetAddress host) {
        byte[] answer = new byte[268];
        byte[] name = model.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy("STR_BCAST".getBytes(StandardCharsets.US_ASCII), 0, answer, 0, 9);
        System.arraycopy(name, 0, answer, 36, Math.min(name.length, 15));
        answer[52] = 'V';
        byte[] versionBytes = version.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(versionBytes, 0, answer, 53, Math.min(versionBytes.length, 24));
        System.arraycopy(MAC, 0, answer, 78, 6);
        System.arraycopy(host.getAddress(), 0, answer, 88, 4);
        System.arraycopy(name, 0, answer, 204, Math.min(name.length, 63));
        return answer;
    }

    /** UDP 9100: a reservation names the requester at bytes 8..11; a status request gets the status. */
    private byte[] wirelessAnswer(byte[] request, InetAddress requester) {
        byte[] answer = new byte[24];
        System.arraycopy(new byte[]{0, 0, 0x31, 0, 0x23, (byte) 0x8c, 0}, 0, answer, 0, 7);
        if (request[8] == 0x31) {
            System.arraycopy(requester.getAddress(), 0, answer, 8, 4);
        } else {
            System.arraycopy(status(), 0, answer, 14, 9);
        }
        return answer;
    }

    private void answerDatagrams(DatagramSocket socket, BiFunction<byte[], InetAddress, byte[]> answer) {
        listeners.add(socket);
        listen(() -> {
            byte[] buffer = new byte[512];
            while (true) {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                byte[] reply = answer.apply(buffer, request.getAddress());
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            }
        });
    }

    private void serve(ServerSocket server, boolean statusPort) {
        listeners.add(server);
        listen(() -> {
            while (true) {
                Socket connection = server.accept();
                daemon(() -> {
                    try (Socket socket = connection) {
                        InputStream in = socket.getInputStream();
                        OutputStream out = socket.getOutputStream();
                        byte[] buffer = new byte[4096];
                        int length;
                        while ((length = in.read(buffer)) > 0) {
                            byte[] answer = !statusPort ? receive(buffer, 0, length)
                                    : (buffer[0] == 0x32) ? status() : (buffer[0] == 0x33) ? basicStatus() : new byte[0];
                            out.write(answer);
                            out.flush();
                        }
                    }
                });
            }
        });
    }

    private static void write(ByteArrayOutputStream answer, byte[] bytes) {
        answer.write(bytes, 0, bytes.length);
    }

    private interface Task {
        void run() throws IOException;
    }

    private void listen(Task task) {
        listening.add(daemon(task));
    }

    private static Thread daemon(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (IOException e) {
                // the listener or connection was closed
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
