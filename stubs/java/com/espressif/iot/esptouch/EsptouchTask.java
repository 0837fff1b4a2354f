/*
 * Replacement for Espressif's ESPTouch library (com.espressif.iot.esptouch.EsptouchTask), which is
 * not served: the members the app calls, doing what the library does. The network's SSID, BSSID and
 * password and the phone's IP address are sent the ESPTouch way, spread over the lengths of UDP
 * packets (guide code 515..512, then the datum code, each byte with its CRC8 and index) to port
 * 7001 of the target, while the task listens on port 18266 for the device that joined the network:
 * its answer is one byte (SSID length + password length + 9), its BSSID (6 bytes) and its IP
 * address (4 bytes). The target is the setting "esptouch.target" (a system property), by default
 * the broadcast address.
 */
package com.espressif.iot.esptouch;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EsptouchTask {

    private static final String TARGET_SETTING = "esptouch.target";
    private static final String DEFAULT_TARGET = "255.255.255.255";
    private static final int TARGET_PORT = 7001;
    private static final int LISTENING_PORT = 18266;

    private static final int EXTRA_LEN = 40;
    private static final int EXTRA_HEAD_LEN = 5;
    private static final int ONE_DATA_LEN = 3;
    private static final int RESULT_LEN = 1 + 6 + 4;

    private static final long INTERVAL_MILLIS = 8;
    private static final long GUIDE_CODE_MILLIS = 2000;
    private static final long TOTAL_CODE_MILLIS = 2000 + 4000;
    private static final long WAIT_SENDING_MILLIS = 45000;
    private static final long WAIT_TOTAL_MILLIS = 60000;

    private final byte[] apSsid;
    private final byte[] apBssid;
    private final byte[] apPassword;
    private final Context context;

    private volatile boolean interrupted = false;
    private volatile EsptouchResult result;
    private DatagramSocket sendSocket;
    private DatagramSocket listenSocket;

    public EsptouchTask(byte[] apSsid, byte[] apBssid, byte[] apPassword, Context context) {
        this.apSsid = apSsid == null ? new byte[0] : apSsid;
        this.apBssid = apBssid == null ? new byte[6] : apBssid;
        this.apPassword = apPassword == null ? new byte[0] : apPassword;
        this.context = context.getApplicationContext();
    }

    /**
     * Stops sending and listening; executeForResult then returns a cancelled result.
     */
    public synchronized void interrupt() {
        interrupted = true;
        if (sendSocket != null) {
            sendSocket.close();
        }
        if (listenSocket != null) {
            listenSocket.close();
        }
    }

    public boolean isCancelled() {
        return interrupted;
    }

    /**
     * Sends until a device answers, the task is interrupted or the time is up (45 s of sending,
     * 60 s in all). Blocks: call it off the main thread.
     */
    public IEsptouchResult executeForResult() {
        result = null;
        final byte[][] guideCode = toPackets(new int[]{515, 514, 513, 512});
        final byte[][] datumCode = toPackets(datumCodeU16s(localAddress()));
        Thread listener = new Thread(new Runnable() {
            @Override
            public void run() {
                listen();
            }
        }, "EsptouchListener");
        try {
            synchronized (this) {
                if (interrupted) {
                    return new EsptouchResult(false, null, null, true);
                }
                sendSocket = new DatagramSocket();
                sendSocket.setBroadcast(true);
                listenSocket = new DatagramSocket(null);
                listenSocket.setReuseAddress(true);
                listenSocket.bind(new InetSocketAddress(LISTENING_PORT));
                listenSocket.setSoTimeout((int) WAIT_TOTAL_MILLIS);
            }
            listener.start();
            InetAddress target = InetAddress.getByName(System.getProperty(TARGET_SETTING, DEFAULT_TARGET));
            long startTime = System.currentTimeMillis();
            long lastGuideTime = startTime - TOTAL_CODE_MILLIS;
            int index = 0;
            while (!interrupted && result == null && System.currentTimeMillis() - startTime < WAIT_SENDING_MILLIS) {
                if (System.currentTimeMillis() - lastGuideTime >= TOTAL_CODE_MILLIS) {
                    long guideStart = System.currentTimeMillis();
                    while (!interrupted && result == null && System.currentTimeMillis() - guideStart < GUIDE_CODE_MILLIS) {
                        send(guideCode, 0, guideCode.length, target);
                    }
                    lastGuideTime = System.currentTimeMillis();
                } else {
                    send(datumCode, index, ONE_DATA_LEN, target);
                    index = (index + ONE_DATA_LEN) % datumCode.length;
                }
            }
            listener.join(Math.max(1, WAIT_TOTAL_MILLIS - (System.currentTimeMillis() - startTime)));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            interrupted = true;
        } finally {
            closeSockets();
        }
        EsptouchResult found = result;
        if (found != null) {
            return found;
        }
        return new EsptouchResult(false, null, null, interrupted);
    }

    private synchronized void closeSockets() {
        if (sendSocket != null) {
            sendSocket.close();
            sendSocket = null;
        }
        if (listenSocket != null) {
            listenSocket.close();
            listenSocket = null;
        }
    }

    private void send(byte[][] packets, int offset, int count, InetAddress target) throws IOException {
        for (int i = offset; !interrupted && i < offset + count && i < packets.length; i++) {
            DatagramSocket socket = sendSocket;
            if (socket == null || socket.isClosed()) {
                return;
            }
            socket.send(new DatagramPacket(packets[i], packets[i].length, target, TARGET_PORT));
            try {
                Thread.sleep(INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                interrupted = true;
                return;
            }
        }
    }

    /**
     * Waits for the 11-byte answer whose first byte is SSID length + password length + 9.
     */
    private void listen() {
        byte expectOneByte = (byte) (apSsid.length + apPassword.length + 9);
        byte[] buffer = new byte[64];
        while (!interrupted && result == null) {
            DatagramSocket socket = listenSocket;
            if (socket == null || socket.isClosed()) {
                return;
            }
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                return;
            } catch (IOException e) {
                return;
            }
            if (packet.getLength() < RESULT_LEN || buffer[0] != expectOneByte) {
                continue;
            }
            StringBuilder bssid = new StringBuilder();
            for (int i = 1; i < 7; i++) {
                bssid.append(String.format("%02x", buffer[i] & 0xff));
            }
            try {
                InetAddress address = InetAddress.getByAddress(Arrays.copyOfRange(buffer, 7, 11));
                result = new EsptouchResult(true, bssid.toString(), address, false);
            } catch (IOException e) {
                // four bytes always make an address
            }
        }
    }

    /**
     * The phone's address on the Wi-Fi network (WifiInfo keeps it with the first byte lowest).
     */
    private byte[] localAddress() {
        byte[] address = new byte[4];
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                int ip = info.getIpAddress();
                for (int i = 0; i < 4; i++) {
                    address[i] = (byte) ((ip >> (8 * i)) & 0xff);
                }
            }
        }
        return address;
    }

    /**
     * The datum code: total length, password length, CRC8 of the SSID and the BSSID, the XOR of
     * them all, then the IP address and the password (the SSID only goes into the CRC and the XOR),
     * with the BSSID bytes put in every fourth place; each value is sent as three packet lengths.
     */
    private int[] datumCodeU16s(byte[] ipBytes) {
        int apPwdLen = apPassword.length;
        int apSsidCrc = crc8(apSsid);
        int apBssidCrc = crc8(apBssid);
        int totalLen = EXTRA_HEAD_LEN + ipBytes.length + apPwdLen;

        List<int[]> dataCodes = new ArrayList<>();
        int totalXor = 0;
        dataCodes.add(dataCode(totalLen, 0));
        totalXor ^= totalLen;
        dataCodes.add(dataCode(apPwdLen, 1));
        totalXor ^= apPwdLen;
        dataCodes.add(dataCode(apSsidCrc, 2));
        totalXor ^= apSsidCrc;
        dataCodes.add(dataCode(apBssidCrc, 3));
        totalXor ^= apBssidCrc;
        for (int i = 0; i < ipBytes.length; i++) {
            int c = ipBytes[i] & 0xff;
            totalXor ^= c;
            dataCodes.add(dataCode(c, i + EXTRA_HEAD_LEN));
        }
        for (int i = 0; i < apPassword.length; i++) {
            int c = apPassword[i] & 0xff;
            totalXor ^= c;
            dataCodes.add(dataCode(c, i + EXTRA_HEAD_LEN + ipBytes.length));
        }
        for (byte b : apSsid) {
            totalXor ^= b & 0xff;
        }
        dataCodes.add(4, dataCode(totalXor, 4));

        int bssidInsertIndex = EXTRA_HEAD_LEN;
        for (int i = 0; i < apBssid.length; i++) {
            int[] code = dataCode(apBssid[i] & 0xff, totalLen + i);
            if (bssidInsertIndex >= dataCodes.size()) {
                dataCodes.add(code);
            } else {
                dataCodes.add(bssidInsertIndex, code);
            }
            bssidInsertIndex += 4;
        }

        int[] u16s = new int[dataCodes.size() * 3];
        int n = 0;
        for (int[] code : dataCodes) {
            for (int value : code) {
                u16s[n++] = value + EXTRA_LEN;
            }
        }
        return u16s;
    }

    /**
     * One byte of data at an index: (crc high nibble, data high nibble), (1, index),
     * (crc low nibble, data low nibble), each as a 16-bit value.
     */
    private static int[] dataCode(int u8, int index) {
        int crc = crc8(new byte[]{(byte) u8, (byte) index});
        int first = ((crc >> 4) & 0x0f) << 4 | ((u8 >> 4) & 0x0f);
        int second = (0x01 << 8) | (index & 0xff);
        int third = (crc & 0x0f) << 4 | (u8 & 0x0f);
        return new int[]{first, second, third};
    }

    private static final short[] CRC_TABLE = new short[256];

    static {
        for (int dividend = 0; dividend < 256; dividend++) {
            int remainder = dividend;
            for (int bit = 0; bit < 8; bit++) {
                if ((remainder & 0x01) != 0) {
                    remainder = (remainder >>> 1) ^ 0x8c;
                } else {
                    remainder >>>= 1;
                }
            }
            CRC_TABLE[dividend] = (short) remainder;
        }
    }

    private static int crc8(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            int data = b ^ value;
            value = (short) (CRC_TABLE[data & 0xff] ^ (value << 8));
        }
        return value & 0xff;
    }

    /**
     * Each value becomes a packet of that many bytes.
     */
    private static byte[][] toPackets(int[] lengths) {
        byte[][] packets = new byte[lengths.length][];
        for (int i = 0; i < lengths.length; i++) {
            packets[i] = new byte[lengths[i]];
            Arrays.fill(packets[i], (byte) '1');
        }
        return packets;
    }

    private static class EsptouchResult implements IEsptouchResult {
        private final boolean suc;
        private final String bssid;
        private final InetAddress inetAddress;
        private final boolean cancelled;

        EsptouchResult(boolean suc, String bssid, InetAddress inetAddress, boolean cancelled) {
            this.suc = suc;
            this.bssid = bssid;
            this.inetAddress = inetAddress;
            this.cancelled = cancelled;
        }

        @Override
        public boolean isSuc() {
            return suc;
        }

        @Override
        public String getBssid() {
            return bssid;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public InetAddress getInetAddress() {
            return inetAddress;
        }
    }
}
