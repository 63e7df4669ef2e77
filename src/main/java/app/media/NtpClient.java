/*
 * run() blocks on UDP port 5001 and reads the command code at byte 1 of each 48-byte packet. It
 * answers time queries itself and passes play, position and pause commands to the DisplayActivity.
 * Times in a packet are milliseconds stored in NTP form, as 32-bit seconds since 1900 followed by
 * a 32-bit fraction. A peer's time becomes local time through getNetworkTime, which does one
 * query-and-reply exchange with the peer, stores the result in offsetMs and syncElapsed, and then
 * extrapolates from the monotonic clock. The static send methods each open a short-lived socket,
 * send one command to the peer's port 5001 and read no reply.
 */
package app.media;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import se.meltafen.vrtv.DisplayActivity;

/**
 * Clock sync with a peer over UDP port 5001 using NTP-style packets;
 * also receives play, sync and pause commands for the display.
 */
public final class NtpClient implements Runnable{

    /**
     * Packet layout used here: byte 1 holds the command, and 8-byte timestamps sit at offsets 16
     * (command argument), 24 (echoed send time), 32 (receive time) and 40 (transmit time).
     */
    private final static int NTP_PACKET_SIZE = 48;
    private final static int NTP_PORT = 5001;

    private final static byte NTP_READY_AV = 1;
    private final static byte NTP_READY = 2;
    private final static byte NTP_PLAY_REQUEST = 3;
    private final static byte NTP_PAUSE_REQUEST = 4;

    /**
     * 70 years of 365 days plus 17 leap days, in seconds: 25567 × 86400 = 2208988800.
     */
    private final static long OFFSET_1900_TO_1970 = ((365L * 70) + 17) * 24 * 60 * 60;

    /**
     * While null, commands are read but not acted on; time queries are still answered.
     */
    public DisplayActivity display;
    /**
     * The peer's clock, in ms, as estimated at the moment syncElapsed was taken.
     */
    public long offsetMs;
    public long syncElapsed;
    /**
     * Only getNetworkTime sets this; while it is true, no new exchange is made.
     */
    public boolean synced = false;
    /** The listening socket while run() is at work: closing it ends run() and frees the port. */
    public volatile DatagramSocket socket;

    public void run() {
        DatagramSocket socket = null;
        try {
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            final DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);

            this.socket = socket = new DatagramSocket(NTP_PORT);
            // The receive wakes up at least once a second, so the loop notices a thread interrupt
            // within about a second.
            socket.setSoTimeout(1000);

            while(!Thread.currentThread().isInterrupted()) {
                try {
                    socket.receive(datagramPacket);
                } catch (SocketTimeoutException e) {
                    continue;
                }

                buffer = datagramPacket.getData();
                // Extract request code and sender info
                byte cmd = buffer[1];

                // The sender's transmit time. Only time queries use it, echoing it back as the
                // originate time.
                final long sentTimeOfServer = readNtpTimestamp(40, buffer);

                // Replies to the sender's own address and port, which is the short-lived socket
                // that getNetworkTime is waiting on. Offsets 32 and 40 both get this device's
                // current time.
                if (cmd == NTP_READY_AV) {
                    writeNtpTimestamp(buffer, 24, sentTimeOfServer);
                    writeNtpTimestamp(buffer, 32, System.currentTimeMillis());
                    writeNtpTimestamp(buffer, 40, System.currentTimeMillis());
                    try {
                        socket.send(new DatagramPacket(buffer, buffer.length, datagramPacket.getAddress(), datagramPacket.getPort()));
                    } catch (IOException e) {
                        // unanswered, the peer asks again later; the next commands are still taken
                        e.printStackTrace();
                    }
                } else if (cmd == NTP_PLAY_REQUEST) {
                    // The argument is a start time on the sender's clock, mapped onto the local
                    // clock. For example, with a local time of 10000 and a peer time of 10500, a
                    // start of 12500 becomes 10000 − 10500 + 12500 = 12000 locally.
                    final long startOffset = readNtpTimestamp(16, buffer);
                    final long networkTime = getNetworkTime(datagramPacket.getAddress());
                    final long n = System.currentTimeMillis() - networkTime + startOffset;

                    if(display != null) display.scheduleAt(n);
                } else if (cmd == NTP_READY) {
                    // The start time at offset 16 is mapped to local time the same way as a play
                    // request. A negative result from syncAudioVideo sends the sender a pause for
                    // its absolute value; for example, −300 asks it to pause for 300 ms.
                    final long videoOffsetMs = readNtpTimestamp(16, buffer);
                    final long timeMs = readNtpTimestamp(24, buffer);
                    final long networkTime = getNetworkTime(datagramPacket.getAddress());
                    final long startVideoMs = System.currentTimeMillis() - networkTime + videoOffsetMs;

                    long diff = 0;
                    if(display != null) diff = display.syncAudioVideo(startVideoMs, timeMs);
                    if (diff < 0) sendPauseRequest(datagramPacket.getAddress(), Math.abs(diff));
                } else if (cmd == NTP_PAUSE_REQUEST) {
                    // The delay is clamped at 0 because java.util.Timer rejects a negative delay
                    // with IllegalArgumentException.
                    final long delay = Math.max(0L, readNtpTimestamp(16, buffer));
                    if(display != null) {
                        display.pauseTime = SystemClock.elapsedRealtime();
                        PlayerControl player = display.renderer.player;
                        if(player != null)player.pause();
                        display.playTimer.schedule(new ActivityTimerTask(display, delay), delay);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception other than a receive timeout or a failed reply send ends the loop;
            // run() must be started again before the port listens.
            e.printStackTrace();
        } finally {
            if(socket != null) socket.close();
        }
    }

    /**
     * Sends one command and does not wait; every failure is swallowed. `time` is on this device's
     * clock. The receiver converts it through getNetworkTime against this device's port 5001, so
     * run() must also be running here; otherwise the receiver uses its own clock unchanged.
     */
    public static void sendPlayRequest(InetAddress address, long time) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(1000);
            final byte[] buffer = new byte[NTP_PACKET_SIZE];
            final DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

            // command byte
            buffer[1] = NTP_PLAY_REQUEST;

            writeNtpTimestamp(buffer, 16, time);
            writeNtpTimestamp(buffer, 40, System.currentTimeMillis());

            socket.send(datagramPacket);
        } catch (final Exception e) {
        } finally {
            if (socket != null)
                socket.close();
        }
    }

    public static void sendPauseRequest(final InetAddress address, final long time) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // The timeout setting has no effect on the result, since this method never calls
            // receive.
            socket.setSoTimeout(200);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            final DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

            // command byte
            buffer[1] = NTP_PAUSE_REQUEST;

            writeNtpTimestamp(buffer, 16, time);
            writeNtpTimestamp(buffer, 40, System.currentTimeMillis());

            // send the message
            socket.send(datagramPacket);
        } catch (final Exception e) {
        } finally {
            if (socket != null)
                socket.close();
        }
}

    /**
     * The receiver reads `time` as a start time on this device's clock and maps it to local time;
     * it passes `startTime` to syncAudioVideo as it is.
     */
    public static void sendPositionReport(final InetAddress address, final long time, final long startTime) {

        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(1000);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            final DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

            // command byte
            buffer[1] = NTP_READY;

            // time at offset 16, start time at offset 24
            writeNtpTimestamp(buffer, 16, time);
            writeNtpTimestamp(buffer, 24, startTime);

            writeNtpTimestamp(buffer, 40, System.currentTimeMillis());

            // send the message
            socket.send(datagramPacket);
        } catch (final Exception e) {
        } finally {
            if (socket != null)
                socket.close();
        }
    }

    /**
     * Reads four bytes big-endian as an unsigned value from 0 to 2^32 − 1.
     */
    public static long readUnsignedInt(final int startIndex, final byte[] array) {
        // convert from signed byte to unsigned integer (Java does not have any unsigned
        // data types, except for char. But normal char is 16-bit, and we need just 8.)

        final int b1 = array[startIndex];
        final int b2 = array[startIndex + 1];
        final int b3 = array[startIndex + 2];
        final int b4 = array[startIndex + 3];

        // Maps a signed byte to 0–255: −1 (0xFF) becomes 127 + 128 = 255, while 0 to 127 stay as
        // they are.
        final long l1 = (b1 & 0x80) == 0x80 ? (b1 & 0x7F) + 0x80 : b1;
        final long l2 = (b2 & 0x80) == 0x80 ? (b2 & 0x7F) + 0x80 : b2;
        final long l3 = (b3 & 0x80) == 0x80 ? (b3 & 0x7F) + 0x80 : b3;
        final long l4 = (b4 & 0x80) == 0x80 ? (b4 & 0x7F) + 0x80 : b4;

        return (l1 << 24) + (l2 << 16) + (l3 << 8) + l4;
    }

    /**
     * Writes milliseconds as NTP seconds plus fraction. For example, 1500 ms gives 1 s +
     * 2208988800 in the first four bytes and a fraction of 500 × 2^32 / 1000 = 0x80000000, so the
     * fraction bytes are 0x80, 0, 0. The last byte is random, not taken from the fraction.
     */
    public static void writeNtpTimestamp(final byte[] output, int startIndex, final long value) {
        final long seconds = value / 1000L;
        // The byte casts keep only the low 32 bits of the seconds.
        output[startIndex] = (byte) ((seconds + OFFSET_1900_TO_1970) >> 24);
        output[startIndex + 1] = (byte) ((seconds + OFFSET_1900_TO_1970) >> 16);
        output[startIndex + 2] = (byte) ((seconds + OFFSET_1900_TO_1970) >> 8);
        output[startIndex + 3] = (byte) (seconds + OFFSET_1900_TO_1970);

        final long fraction = (value - seconds * 1000) * 0x100000000L / 1000L;
        output[startIndex + 4] = (byte) (fraction >> 24);
        output[startIndex + 5] = (byte) (fraction >> 16);
        output[startIndex + 6] = (byte) (fraction >> 8);
        output[startIndex + 7] = (byte) (Math.random() * 255.0);
    }

    /**
     * The inverse of writeNtpTimestamp: a fraction of 0x800000xx gives 500 ms whatever the random
     * low byte is, because the division rounds down.
     */
    public static long readNtpTimestamp(final int startIndex, final byte[] array) {
        final long seconds = readUnsignedInt(startIndex, array);
        final long fraction = readUnsignedInt(startIndex + 4, array);

        return ((seconds - OFFSET_1900_TO_1970) * 1000)
                + ((fraction * 1000L) / 0x100000000L);
    }

    /**
     * Get network time using an NTP-style exchange with the peer.
     *
     * @param ntpServerAddress the peer to sync with
     * @return current time in ms or system time if the peer is not in reach
     */
    public long getNetworkTime(final InetAddress ntpServerAddress) {
        // Only the first successful exchange measures anything. Later calls just add the elapsed
        // monotonic time to offsetMs.
        boolean success = true;
        if (!this.synced) {
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                socket.setSoTimeout(200);
                final DatagramPacket datagramPacket = new DatagramPacket(new byte[NTP_PACKET_SIZE],
                        NTP_PACKET_SIZE, ntpServerAddress, NTP_PORT);

                final byte[] buffer = datagramPacket.getData();

                // LI 0, version 3, mode 3 (client)
                buffer[0] = 27;

                buffer[1] = NTP_READY_AV;

                long currentTime = System.currentTimeMillis();
                // The round trip is timed with elapsedRealtime, so a change to the wall clock
                // during the exchange does not distort it.
                long elapsed = SystemClock.elapsedRealtime();

                writeNtpTimestamp(buffer, 40, currentTime);
                socket.send(datagramPacket);

                socket.receive(new DatagramPacket(buffer, buffer.length));
                long elapsedNow = SystemClock.elapsedRealtime();

                // The wall-clock time at reply arrival, derived from the send time plus the
                // monotonic round trip.
                long responseTime = (elapsedNow - elapsed) + currentTime;

                long originateTime = readNtpTimestamp(24, buffer);
                long receiveTime = readNtpTimestamp(32, buffer);
                long transmitTime = readNtpTimestamp(40, buffer);

                // The standard offset formula. For example, send at 1000, peer 500 ahead, 20 ms
                // each way: the peer stamps 1520 twice and the reply arrives at 1040, giving
                // ((1520 − 1000) + (1520 − 1040)) / 2 = 500, so offsetMs is 1540.
                long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

                offsetMs = responseTime + clockOffset;
                syncElapsed = elapsedNow;
            } catch (final Exception e) {
                success = false;
            } finally {
                if (socket != null)
                    socket.close();
            }
            // A failed or timed-out exchange (200 ms) leaves synced false, so the next call tries
            // again; meanwhile the local clock is returned.
            this.synced = success;
        }

        if(!synced) return System.currentTimeMillis();
        return offsetMs + (SystemClock.elapsedRealtime() - syncElapsed);
    }

}
