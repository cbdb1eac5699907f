/*
 * Robolectric tests drive AACPlayerActivity and PlayerService against a local RadioServer that
 * loops stubs/tone.aac under the title "Artista - Música". setUp builds one PlayerService and
 * registers its binder with the shadow application, so the activity's bindService gets that same
 * instance and the tests can call and inspect it directly. Bytes written to a shadowed AudioTrack
 * are summed in pcmBytes, which is the proof that the stream was really decoded. Playback runs on
 * its own thread, so await sleeps and idles the main looper until the service's posted runnables
 * have taken effect.
 */
package br.com.velnorex.radiofortal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TabHost;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowViewGroup;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AACPlayerActivityTest.Tabs.class, AACPlayerActivityTest.Host.class, AACPlayerActivityTest.Spec.class})
public class AACPlayerActivityTest {
	// Robolectric's own shadows hide the layout's tabs: these let the framework's code run.
	@Implements(TabActivity.class)
	public static class Tabs extends ShadowActivityGroup {}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {}

	Application app;
	PlayerService service;
	RadioServer radio;
	// The listener adds to this from the player's thread while the test thread reads and resets
	// it, hence volatile.
	volatile int pcmBytes;
	final ShadowAudioTrack.OnAudioDataWrittenListener pcm = (track, data, format) -> pcmBytes += data.length;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A fresh server is made for each test. Tests that need the stream to fail close it before
		// launching.
		radio = new RadioServer(8765, Files.readAllBytes(Paths.get("stubs/tone.aac")), "Artista - Música");
		service = Robolectric.buildService(PlayerService.class).create().get();
		// This makes the activity's bindService to PlayerService receive this service's binder
		// rather than a new instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(null));
		// The listener is registered through a static method, so tearDown removes it to keep one
		// test's counts out of the next.
		ShadowAudioTrack.addAudioDataListener(pcm);
	}

	@After
	public void tearDown() throws Exception {
		// This ends the player this test started before the server goes away.
		service.stop();
		radio.close();
		ShadowAudioTrack.removeAudioDataListener(pcm);
	}

	AACPlayerActivity launch() {
		return Robolectric.buildActivity(AACPlayerActivity.class).setup().get();
	}

	// It makes at most 200 tries of 50 ms, about ten seconds, and idles the main looper each time
	// so that posted UI updates run. The final assert fails the test if the condition never held.
	void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	int buttonImage(AACPlayerActivity a) {
		// This compares drawables by the resource id they were inflated from, such as
		// R.drawable.button_play.
		return shadowOf(a.findViewById(R.id.action_button).getBackground()).getCreatedFromResId();
	}

	Notification notification() {
		// This returns null when no notification is posted under NOTIFICATION_ID, or after it was
		// cancelled.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(AACPlayerActivity.NOTIFICATION_ID);
	}

	boolean notified() {
		return notification() != null;
	}

	@Test
	public void mainScreenShowsFourTabsAndPages() throws Exception {
		AACPlayerActivity a = launch();
		String[] labels = {"Rádio", "Facebook", "Twitter", "Info"};
		for (int i = 0; i < 4; i++) {
			TextView label = a.getTabHost().getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
			assertEquals(labels[i], label.getText().toString());
		}
		assertEquals(a.getString(R.string.radio_facebook), shadowOf(a.facebookWebView).getLastLoadedUrl());
		assertEquals(a.getString(R.string.radio_twitter), shadowOf(a.twitterWebView).getLastLoadedUrl());
		assertEquals("file:///android_asset/about.html", shadowOf(a.infoWebView).getLastLoadedUrl());
		// Opening the asset throws IOException if about.html is missing from the assets.
		a.getAssets().open("about.html").close();
	}

	@Test
	public void playsAtLaunchAndShowsNowPlaying() throws Exception {
		AACPlayerActivity a = launch();
		// Both conditions are awaited: audio bytes prove decoding, and the split title proves
		// metadata arrived and its posted runnable ran.
		await(() -> pcmBytes > 0 && "Música".equals(a.viewTitle.getText().toString()));
		assertEquals("Artista", a.viewAutor.getText().toString());
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, a.tblMusica.getVisibility());
		// The notification text is the whole unsplit title, so the activity must have turned the
		// notification on.
		assertEquals("Artista - Música", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.button_pause, buttonImage(a));
	}

	@Test
	public void titleWithoutSeparatorIsAllSong() throws Exception {
		// With no server, the metadata is injected by hand, and idle runs the runnable it posts.
		// "Vinheta" has no separator, so the whole string becomes the title.
		radio.close();
		AACPlayerActivity a = launch();
		service.playerMetadata("StreamTitle", "Vinheta");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Vinheta", a.viewTitle.getText().toString());
		assertEquals("", a.viewAutor.getText().toString());
	}

	@Test
	public void playButtonStopsAndPlaysAgain() throws Exception {
		ActivityController<AACPlayerActivity> c = Robolectric.buildActivity(AACPlayerActivity.class).setup();
		await(() -> pcmBytes > 0);
		// The recreated activity must still control the stream the service is already playing.
		AACPlayerActivity a = c.recreate().get();
		a.playButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(service.isPlaying());
		pcmBytes = 0;
		// The wait gives any leftover writes time to show up. A count of zero means the player
		// thread really stopped.
		Thread.sleep(300);
		assertEquals(0, pcmBytes);
		assertFalse(notified());
		assertEquals(R.drawable.button_play, buttonImage(a));
		assertEquals(View.INVISIBLE, a.tblMusica.getVisibility());
		a.playButton.performClick();
		// The counter is reset so that the await below only counts audio from the restarted
		// stream.
		pcmBytes = 0;
		await(() -> pcmBytes > 0);
		assertTrue(service.isPlaying() && notified());
		assertEquals(R.drawable.button_pause, buttonImage(a));
	}

	@Test
	public void offlineLaunchAlertsAndOkFinishes() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// With both network types unset, the activity sees no connection and shows the alert.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		AACPlayerActivity a = launch();
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Erro de conexão", shadowOf(alert).getTitle().toString());
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		AACPlayerActivity b = launch();
		// Unbinding now throws IllegalArgumentException. The exit menu of the second activity must
		// still finish it.
		shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
		assertTrue(shadowOf((Activity) b).clickMenuItem(R.id.ExitMenuItem));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(b.isFinishing());
	}

	@Test
	public void unreachableStreamEndsPlayback() throws Exception {
		radio.close();
		AACPlayerActivity a = launch();
		// The refused connection must end playback and restore the play image without closing the
		// activity.
		await(() -> !service.isPlaying() && buttonImage(a) == R.drawable.button_play);
		assertFalse(a.isFinishing());
		a.mPlayService = null;
		// initStreaming with no bound service leaves the play image in place.
		a.initStreaming();
		assertEquals(R.drawable.button_play, buttonImage(a));
	}

	@Test
	public void volumeFollowsSeekBarAndKeys() {
		AACPlayerActivity a = launch();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		assertEquals(max, a.volumeSeekBar.getMax());
		a.volumeSeekBar.setProgress(max - 1);
		assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
		// From max - 1, the first press reaches max and the second stays clamped at max.
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		a.volumeSeekBar.setProgress(2);
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
		// Two down presses from 2 are expected to leave 1, not 0.
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void backReloadsPageOrMovesTaskToBack() {
		AACPlayerActivity a = launch();
		a.tabHost.setCurrentTab(1);
		a.facebookWebView.loadUrl("https://m.facebook.com/outra");
		// Tab 1 is Facebook. Away from its home page, Back reloads radio_facebook instead of
		// leaving.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(a.getString(R.string.radio_facebook), a.facebookWebView.getUrl());
		assertFalse(shadowOf((Activity) a).isTaskMovedToBack());
		// Once back on the home page, a second press sends the task to the back.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(shadowOf((Activity) a).isTaskMovedToBack());
		service.stop();
		AACPlayerActivity b = launch();
		// A fresh activity moves its task to the back on the first press.
		b.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(shadowOf((Activity) b).isTaskMovedToBack());
	}

	@Test
	public void exitMenuStopsAndUnbindsService() throws Exception {
		ActivityController<AACPlayerActivity> c = Robolectric.buildActivity(AACPlayerActivity.class).setup();
		AACPlayerActivity a = c.get();
		await(() -> pcmBytes > 0);
		assertTrue(shadowOf((Activity) a).clickMenuItem(R.id.ExitMenuItem));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(service.isPlaying() || notified());
		// The exit menu must stop the service, unbind exactly once, and finish.
		assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertTrue(a.isFinishing());
		// The fixed pid lets wasKilled confirm that destroying the activity kills its own process.
		ShadowProcess.setPid(4321);
		c.destroy();
		assertTrue(ShadowProcess.wasKilled(4321));
	}

	@Test
	public void linksAreRoutedByKind() {
		AACPlayerActivity a = launch();
		WebView view = a.infoWebView;
		WebViewClient client = shadowOf(view).getWebViewClient();
		client.shouldOverrideUrlLoading(view, "tel:+5585000000000");
		assertEquals(Intent.ACTION_DIAL, shadowOf((Activity) a).getNextStartedActivity().getAction());
		client.shouldOverrideUrlLoading(view, "mailto:contato@example.com");
		// A mailto link opens a chooser whose wrapped intent carries the address in EXTRA_EMAIL.
		Intent send = shadowOf((Activity) a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"contato@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		client.shouldOverrideUrlLoading(view, "https://mobile.twitter.com/x");
		// Mobile Twitter links stay inside the WebView, while other web links go to an outside
		// ACTION_VIEW activity.
		assertEquals("https://mobile.twitter.com/x", shadowOf(view).getLastLoadedUrl());
		client.shouldOverrideUrlLoading(view, "https://example.com/");
		assertEquals(Intent.ACTION_VIEW, shadowOf((Activity) a).getNextStartedActivity().getAction());
		// After this, starting an activity that nothing resolves throws ActivityNotFoundException.
		// The call below must return without that exception escaping.
		shadowOf(app).checkActivities(true);
		client.shouldOverrideUrlLoading(view, "https://example.com/");
	}

	@Test
	public void drawerTurnsHandleArrow() {
		AACPlayerActivity a = launch();
		SlidingDrawer drawer = a.findViewById(R.id.drawer);
		ImageView handle = (ImageView) drawer.getHandle();
		Drawable closed = handle.getDrawable();
		drawer.open();
		Drawable opened = handle.getDrawable();
		// Opening and then closing the drawer must each swap the handle's drawable.
		assertNotSame(closed, opened);
		drawer.close();
		assertNotSame(opened, handle.getDrawable());
	}
}
