package com.elralio.smarthome.testing;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A plain stand-in for a Wi-Fi device in ESPTouch pairing mode, on 127.0.0.1 (tests set the app's
 * setting esptouch.target to it). It listens on UDP port 7001, reads the data the phone spreads over
 * the lengths of its packets (each byte as three lengths: CRC and data high nibbles, 0x100 | index,
 * CRC and data low nibbles, all + 40; guide packets of 512..515 bytes between), and once it has the
 * password, the phone's address and the BSSID it joins the network: it runs onJoined (the device
 * reaches the cloud) and answers the phone on port 18266 with SSID length + password length + 9,
 * its BSSID and its address.
 */
public class EspTouchDevice implements Closeable {
    private final DatagramSocket socket;
    private final String ssid;
    private final Runnable onJoined;
    /** The password the phone sent, once the device joined. */
    public volatile String password;

    /** A device that hears the network ssid. */
    public EspTouchDevice(String ssid, Runnable onJoined) throws IOException {
        this.ssid = ssid;
        this.onJoined = onJoined;
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress("127.0.0.1", 7001));
        Thread thread = new Thread(this::listen, "EspTouchDevice");
        thread.setDaemon(true);
        thread.start();
    }

    private void listen() {
        Map<Integer, Integer> data = new HashMap<>();
        int[] code = new int[3];
        int n = 0;
        byte[] buffer = new byte[1600];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                int length = packet.getLength();
                if (length >= 512 && length <= 515) {
                    n = 0;
                    continue;
                }
                code[n++] = length - 40;
                if (n < 3) {
                    continue;
                }
                n = 0;
                data.put(code[1] & 0xff, (code[0] & 0x0f) << 4 | (code[2] & 0x0f));
                if (data.containsKey(0) && data.containsKey(1) && data.size() >= data.get(0) + 6) {
                    join(data, packet.getAddress());
                    return;
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** Data: 0 total length, 1 password length, 5..8 the phone's address, 9.. the password, then the BSSID. */
    private void join(Map<Integer, Integer> data, InetAddress sender) throws IOException {
        int total = data.get(0);
        int passwordLength = data.get(1);
        byte[] pwd = new byte[passwordLength];
        for (int i = 0; i < passwordLength; i++) {
            pwd[i] = (byte) (int) data.get(9 + i);
        }
        password = new String(pwd, StandardCharsets.UTF_8);
        byte[] phone = {(byte) (int) data.get(5), (byte) (int) data.get(6), (byte) (int) data.get(7), (byte) (int) data.get(8)};
        onJoined.run();
        byte[] answer = new byte[11];
        answer[0] = (byte) (ssid.getBytes(StandardCharsets.UTF_8).length + passwordLength + 9);
        for (int i = 0; i < 6; i++) {
            answer[1 + i] = (byte) (int) data.get(total + i);
        }
        System.arraycopy(InetAddress.getLoopbackAddress().getAddress(), 0, answer, 7, 4);
        InetAddress to = phone[0] == 0 ? sender : InetAddress.getByAddress(phone);
        socket.send(new DatagramPacket(answer, answer.length, to, 18266));
    }

    @Override
    public void close() {
        socket.close();
    }
}
