/*
 * Receives UDP datagrams on a port on a background thread, without joining a group, and passes
 * each trimmed payload to a Callback. The loop ends in one of three ways: the callback has
 * accepted count messages, stop() has cleared isRunning, or a receive times out or fails. The
 * socket is then closed and onFinish is called on that thread.
 */
package com.elralio.smarthome.support.socket;

import com.elralio.smarthome.support.log.WLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.MulticastSocket;

public class UDPMessageReceiver {

    public interface Callback{
        boolean received(String message);
        void onFinish();
    }

    private static final String TAG = "UDPMessageReceiver";

    private int socketTimeout = 10000;
    private int port = 8080;
    private int mReceiveCount = 1;

    private DatagramSocket datagramSocket;
    /**
     * volatile makes the write in stop(), done on the caller's thread, visible to the receive
     * loop.
     */
    private volatile boolean isRunning = true;

    private Thread receiveThread;

    public UDPMessageReceiver(int port) {
        this.port = port;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public void receive(final Callback callback, int count) {
        mReceiveCount = count;
        receiveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The socket is bound to the port but joins no group, so it gets datagrams
                    // addressed to this port, such as device broadcasts.
                    datagramSocket = new MulticastSocket(port);
                    datagramSocket.setSoTimeout(socketTimeout);
                    byte[] buf = new byte[1024];
                    while (isRunning) {
                        // 接收设备广播的数据
                        DatagramPacket datagramPacket = new DatagramPacket(buf, buf.length);
                        datagramSocket.receive(datagramPacket);
                        byte[] data = new byte[datagramPacket.getLength()];
                        System.arraycopy(buf, 0, data, 0, datagramPacket.getLength());
                        String message = new String(data).trim();
                        WLog.i(TAG, datagramPacket.getAddress().toString() + ":" + message);
                        if (callback.received(message)) {
                            mReceiveCount--;
                        }
                        // count is checked after each packet, so a count of 0 or less stops after
                        // the first packet.
                        if (mReceiveCount <= 0) {
                            break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (datagramSocket != null && !datagramSocket.isClosed()) {
                        datagramSocket.close();
                    }
                    WLog.i(TAG, "结束监听");
                    callback.onFinish();
                }
            }
        });
        receiveThread.start();
    }

    /**
     * isRunning is read only between packets, and interrupt does not wake a DatagramSocket blocked
     * in receive. A pending wait therefore ends at the next packet or at the socket timeout.
     */
    public void stop() {
        isRunning = false;
        if (receiveThread != null && receiveThread.isAlive()) {
            try {
                receiveThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
