/*
 * Plays the radio stream in a bound service and writes what the stream reports into the activity's
 * views and into an ongoing notification. The activity gets this instance through PlayerBinder and
 * passes its context and views to startAACPLayer. AACPlayer then reports through the
 * PlayerCallback methods, and the ones that touch views are posted to the main looper by handler.
 * updateNotification needs ctx, so it must not run before startAACPLayer.
 */
package br.com.velnorex.radiofortal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;

import com.spoledge.aacplayer.AACPlayer;
import com.spoledge.aacplayer.PlayerCallback;

/**
 * Serviço que toca o stream da rádio e mostra a música atual e a notificação.
 */
public class PlayerService extends Service implements PlayerCallback {

	private final IBinder binder = new PlayerBinder();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AACPlayer aacPlayer;
	private Context ctx;
	private TextView viewTitle;
	private TextView viewAutor;
	private ImageButton playButton;
	private volatile boolean playing = false;
	private boolean notificationShown = false;
	private String nowPlaying = "";

	public class PlayerBinder extends Binder {
		public PlayerService getService() {
			return PlayerService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Toca o stream da rádio (radio_stream), pelo contexto da activity.
	 */
	public void startAACPLayer(Context ctx, TextView title, TextView autor, ImageButton button) {
		stop(); // a activity recriada liga de novo: o stream anterior para antes
		this.ctx = ctx;
		viewTitle = title;
		viewAutor = autor;
		playButton = button;
		// This is set before the new player starts. If the previous player's stop runnable runs on
		// the main looper after this point, it sees true and leaves the button alone.
		playing = true;
		aacPlayer = new AACPlayer(this);
		aacPlayer.playAsync(ctx.getString(R.string.radio_stream));
	}

	public boolean isPlaying() {
		return playing;
	}

	/**
	 * This does not clear playing, which only playerStopped does. Before the first startAACPLayer
	 * it does nothing.
	 */
	public void stop() {
		if (aacPlayer != null) {
			aacPlayer.stop();
		}
	}

	/**
	 * Mostra (true) ou cancela (false) a notificação da música atual.
	 */
	public void updateNotification(boolean show) {
		notificationShown = show;
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (!show) {
			nm.cancel(AACPlayerActivity.NOTIFICATION_ID);
			return;
		}
		// Tapping the notification reopens AACPlayerActivity. Posting again under the same
		// NOTIFICATION_ID replaces the shown notification, which is how a new title updates it.
		PendingIntent intent = PendingIntent.getActivity(ctx, 0, new Intent(ctx, AACPlayerActivity.class), 0);
		nm.notify(AACPlayerActivity.NOTIFICATION_ID, new Notification.Builder(ctx).setSmallIcon(R.drawable.radio)
				.setContentTitle(ctx.getString(R.string.app_name)).setContentText(nowPlaying)
				.setContentIntent(intent).setOngoing(true).build());
	}

	@Override
	public void playerMetadata(String key, final String value) {
		if ("StreamTitle".equals(key)) {
			handler.post(new Runnable() {
				public void run() {
					// "Artista - Música"; sem " - ", tudo é a música
					int i = value.indexOf(" - ");
					viewAutor.setText(i < 0 ? "" : value.substring(0, i));
					viewTitle.setText(value.substring(i < 0 ? 0 : i + 3));
					nowPlaying = value;
					if (notificationShown) {
						updateNotification(true);
					}
				}
			});
		}
	}

	@Override
	public void playerException(Throwable t) {
		// This only logs; resetting the button and the notification is left to playerStopped.
		Log.e(AACPlayerActivity.RADIO_ANDROID_LOG_TAG, "Erro no stream", t);
	}

	@Override
	public void playerStopped(int perf) {
		playing = false;
		if (playButton == null) {
			return; // nunca tocou: não há tela nem notificação
		}
		handler.post(new Runnable() {
			public void run() {
				if (playing) {
					return; // já tocando de novo
				}
				playButton.setBackgroundResource(R.drawable.button_play);
				updateNotification(false);
			}
		});
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}
}
