/*
 * Listens for UDP datagrams sent to a multicast group on a background thread. Each payload is
 * handed to a Callback as trimmed text. receive starts the thread, which joins the group and loops
 * until the callback has accepted count messages. A receive that waits longer than socketTimeout
 * (10000 ms by default) ends the loop through an exception. The socket is closed afterwards, and
 * onFinish runs in every case.
 */
package com.elralio.smarthome.support.socket;

import com.elralio.smarthome.support.log.WLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class UDPGroupMessageReceiver {

    public interface Callback{
        boolean received(String message);
        void onFinish();
    }

    private static final String TAG = "UDPGroupMessageReceiver";

    private int socketTimeout = 10000;

    private String ip = "224.0.0.1";
    private int port = 8080;
    private int mReceiveCount = 1;

    private MulticastSocket multicastSocket;

    public UDPGroupMessageReceiver(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    /**
     * This takes effect only if it is set before the worker thread opens the socket.
     */
    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    /**
     * count is how many messages the callback must accept by returning true. The do-while tests it
     * only after a receive, so a count of 0 or less still waits for one packet.
     */
    public void receive(final Callback callback, int count) {
        mReceiveCount = count;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    multicastSocket = new MulticastSocket(port);
                    multicastSocket.setSoTimeout(socketTimeout);
                    InetAddress address = InetAddress.getByName(ip);
                    multicastSocket.joinGroup(address);
                    // The one 1024-byte buffer is reused for every packet, so longer datagrams are
                    // cut to 1024 bytes. The copy keeps only the bytes actually received.
                    byte[] buf = new byte[1024];
                    do {
                        // 接收设备广播的数据
                        DatagramPacket datagramPacket = new DatagramPacket(buf, buf.length);
                        multicastSocket.receive(datagramPacket);
                        byte[] data = new byte[datagramPacket.getLength()];
                        System.arraycopy(buf, 0, data, 0, datagramPacket.getLength());
                        String message = new String(data).trim();
                        WLog.i(TAG, datagramPacket.getAddress().toString() + ":" + message);
                        if (callback.received(message)) {
                            mReceiveCount--;
                        }
                    } while (mReceiveCount > 0);
                } catch (IOException e) {
                    // A receive timeout arrives here as SocketTimeoutException, so a group that
                    // stays silent ends the listening.
                    e.printStackTrace();
                } finally {
                    if (multicastSocket != null && !multicastSocket.isClosed()) {
                        multicastSocket.close();
                    }
                    WLog.i(TAG, "结束监听");
                    // onFinish runs on the receiver thread, not on the thread that called receive.
                    callback.onFinish();
                }
            }
        });
        thread.start();
    }
}
