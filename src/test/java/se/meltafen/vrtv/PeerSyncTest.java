package se.meltafen.vrtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.media.MediaItem;
import app.media.NtpClient;
import app.media.PlayerControl;

/** The peer is this host's loopback address; the player under test listens on port 5001. */
@RunWith(RobolectricTestRunner.class)
public class PeerSyncTest {
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	/** Players that other tests left running still hold port 5001: their sync threads end here. */
	@Before
	public void freePort() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("NtpClient")) {
				thread.interrupt();
				thread.join(3000);
			}
		}
	}

	private static DisplayActivity play() {
		String uri = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sync.mp4").toURI().toString();
		return Robolectric.buildActivity(DisplayActivity.class,
				new Intent().putExtra("dataSourceMD", new MediaItem(uri, "clip", 1, false, null)).putExtra("lastPos", 5000L))
				.setup().get();
	}

	/** Waits (at most 5 s) until the player plays or not, and returns the time then. */
	private static long waitFor(PlayerControl player, boolean playing) throws InterruptedException {
		for (int i = 0; i < 500 && player.isPlaying() != playing; i++)
			Thread.sleep(10);
		assertEquals(playing, player.isPlaying());
		return System.currentTimeMillis();
	}

	@Test
	public void aPlayRequestStartsPlaybackAtTheRequestedTime() throws Exception {
		DisplayActivity activity = play();
		PlayerControl player = activity.mediaPlayer.playerControl;
		activity.mediaPlayer.pause();
		long at = System.currentTimeMillis() + 1000;
		NtpClient.sendPlayRequest(LOOPBACK, at);
		long started = waitFor(player, true);
		assertTrue(started >= at - 1 && started < at + 500);
	}

	@Test
	public void thePlayerOpenedAgainAtOnceStillAnswersATimeExchange() throws Exception {
		String uri = new File(RuntimeEnvironment.getApplication().getFilesDir(), "again.mp4").toURI().toString();
		ActivityController<DisplayActivity> controller = Robolectric.buildActivity(DisplayActivity.class,
				new Intent().putExtra("dataSourceMD", new MediaItem(uri, "clip", 1, false, null))).setup();
		for (int i = 0; i < 500 && controller.get().ntpClient.socket == null; i++)
			Thread.sleep(10);
		Thread left = controller.get().syncThread;
		controller.pause().resume();
		left.join(3000);
		NtpClient peer = new NtpClient();
		for (int i = 0; i < 25 && !peer.synced; i++)
			peer.getNetworkTime(LOOPBACK);
		assertTrue(peer.synced);
	}

	@Test
	public void positionReportsPauseTheDeviceThatIsAheadForItsLead() throws Exception {
		DisplayActivity activity = play();
		PlayerControl player = activity.mediaPlayer.playerControl;
		// the peer was 3 s behind 2 s ago, so it is a second behind now: this device waits a second
		NtpClient.sendPositionReport(LOOPBACK, System.currentTimeMillis() - 2000, player.getCurrentPosition() - 3000);
		long paused = waitFor(player, false);
		long waited = waitFor(player, true) - paused;
		assertTrue(waited > 800 && waited < 1500);
		assertEquals(0, activity.pauseTime);
		// a second ahead now: the peer is sent a pause request of a second, which on loopback comes
		// back to this device
		NtpClient.sendPositionReport(LOOPBACK, System.currentTimeMillis() - 2000, player.getCurrentPosition() - 1000);
		paused = waitFor(player, false);
		waited = waitFor(player, true) - paused;
		assertTrue(waited > 800 && waited < 1500);
		assertTrue(activity.pauseTime > 0);
	}

	@Test
	public void withAPeerTheStartIsAgreedAndThePositionReported() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_IP", "127.0.0.1").commit();
		// the peer holds port 5001 here, so the player's own NtpClient can't listen
		try (DatagramSocket peer = new DatagramSocket(new InetSocketAddress(LOOPBACK, 5001))) {
			peer.setSoTimeout(5000);
			long before = System.currentTimeMillis();
			PlayerControl player = play().mediaPlayer.playerControl;
			assertFalse(player.isPlaying());
			byte[] buffer = new byte[48];
			peer.receive(new DatagramPacket(buffer, 48));
			assertEquals(3, buffer[1]);
			long at = NtpClient.readNtpTimestamp(16, buffer);
			assertTrue(at >= before + 2000 - 1 && at <= System.currentTimeMillis() + 2000);

			peer.receive(new DatagramPacket(buffer, 48));
			assertEquals(2, buffer[1]);
			long sent = NtpClient.readNtpTimestamp(16, buffer);
			assertTrue(sent >= at - 100 && sent <= System.currentTimeMillis());
			assertEquals(5000, NtpClient.readNtpTimestamp(24, buffer), 100);
			assertTrue(waitFor(player, true) >= at - 1);
		}
	}
}
