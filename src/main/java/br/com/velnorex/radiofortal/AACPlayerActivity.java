/*
 * Runs the radio's main screen as a four-tab activity: a player tab, plus Facebook, Twitter and
 * info pages shown in WebViews. Playback goes through a PlayerService. When a network is up,
 * onCreate starts and binds that service. The connection callback then swaps in the bound instance
 * and calls initStreaming, which starts the player and shows the song panel and notification. The
 * play button, volume keys and seek bar all share the mPlayService field and the STREAM_MUSIC
 * volume. The back key only sends the task to the background, while the Exit menu item stops the
 * service and finishes.
 */
package br.com.velnorex.radiofortal;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TabHost;
import android.widget.TextView;

import com.spoledge.aacplayer.AACFileChunkPlayer;
import com.spoledge.aacplayer.AACPlayer;
import com.spoledge.aacplayer.ArrayDecoder;

/**
 * Tela principal da rádio: player, abas de Facebook, Twitter e Info.
 */
public class AACPlayerActivity extends TabActivity implements SeekBar.OnSeekBarChangeListener,SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener {

		Display display;
		WindowManager windowManager;
		/**
		 * Static, and read once in onCreate to set the seek bar's range and starting position.
		 */
		static int maxVolume = 0;
		static int currentVolume = 0;
		static final int visibility = View.VISIBLE;
		static final int invisibility = View.INVISIBLE; 
		static final int NOTIFICATION_ID = 1;
		NotificationManager notificationManager;
		ImageButton playButton;
		TextView viewTitle;
		TextView viewAutor;
		SeekBar volumeSeekBar;
		AudioManager audioManager;
		String[] musica;
		String nowPlaying = "";
		String previousPlaying = "";
		SharedPreferences preferences;
		LinearLayout tblMusica;
		boolean inCall = false;
		boolean wasPlaying = false;
		boolean inBackground = false;
		TelephonyManager telephonyManager;
		ProgressDialog carregando;
		final Handler handler = new Handler();
		WebView facebookWebView;
		WebView twitterWebView;
		public static final String RADIO_ANDROID_LOG_TAG="radiofortal";
		TabHost tabHost;
		boolean voltar = true; 
		Resources res;

	    ImageView imageView;
	    WebView infoWebView;

	    private AACPlayer aacPlayer;
	    private AACFileChunkPlayer aacFileChunkPlayer;
	    private int dfeatures;
	    private Handler uiHandler;

		private final String TAG = "Radio Android";
		 
	    /**
	     * Starts as a plain instance so the click handler has an object to call before binding.
	     * onServiceConnected replaces it with the bound service, and onServiceDisconnected sets it
	     * to null.
	     */
	    PlayerService mPlayService = new PlayerService();
	    
	 Boolean isPlaying = true;
	 Boolean mIsBound = false;
	 /**
	  * This activity, passed to the service when streaming starts.
	  */
	 public Context ctx = this;

	    int control = 1;
	    /**
	     * Guards initStreaming's single retry, and is true only while the nested call runs.
	     */
	    boolean retrying = false;

	    /** Called when the activity is first created. */
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {		
	        super.onCreate(savedInstanceState);
			windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			display = windowManager.getDefaultDisplay();
			display.getOrientation();

			res = getResources();

	        setContentView(R.layout.main);
		
	        dfeatures = ArrayDecoder.getFeatures();
	        uiHandler = new Handler();

			tblMusica = (LinearLayout) findViewById(R.id.tblMusica);

			// Twitter WebView Config
			twitterWebView = (WebView) findViewById(R.id.twitterWebview);
		    // Each WebView gets a RadioWebViewClient, so link clicks go through
		    // shouldOverrideUrlLoading.
		    twitterWebView.setWebViewClient(new RadioWebViewClient());
		    twitterWebView.loadUrl(getResources().getString(R.string.radio_twitter));
		    twitterWebView.getSettings().setJavaScriptEnabled(true);		    
		    twitterWebView.getSettings().setPluginsEnabled(true);
		    twitterWebView.getSettings().setDomStorageEnabled(true);
			
			// facebook WebView Config
			facebookWebView = (WebView) findViewById(R.id.facebookWebview);
		    facebookWebView.setWebViewClient(new RadioWebViewClient());
		    facebookWebView.loadUrl(getResources().getString(R.string.radio_facebook));
		    facebookWebView.getSettings().setJavaScriptEnabled(true);		    
		    facebookWebView.getSettings().setPluginsEnabled(true);

		    infoWebView = (WebView)findViewById(R.id.infoWebView);
		    infoWebView.setWebViewClient(new RadioWebViewClient());
		    infoWebView.loadUrl("file:///android_asset/about.html");

			tabHost = getTabHost();
			// Tab order fixes the indices that onKeyDown's back handling switches on: 0 radio, 1
			// Facebook, 2 Twitter, 3 Info.
			tabHost.addTab(tabHost.newTabSpec("radio_tab").setIndicator("Rádio", res.getDrawable(R.drawable.radio)).setContent(R.id.RelativeLayout));
			tabHost.addTab(tabHost.newTabSpec("facebook_tab").setIndicator("Facebook", res.getDrawable(R.drawable.facebook)).setContent(R.id.facebookWebview));
			tabHost.addTab(tabHost.newTabSpec("twitter_tab").setIndicator("Twitter", res.getDrawable(R.drawable.twitter)).setContent(R.id.twitterWebview));
			tabHost.addTab(tabHost.newTabSpec("info_tab").setIndicator("Info", res.getDrawable(R.drawable.info)).setContent(R.id.infoWebView));
			tabHost.setCurrentTab(0);
			
			playButton = (ImageButton) findViewById(R.id.action_button);
			viewTitle = (TextView) findViewById(R.id.textViewMusica);
			viewAutor = (TextView) findViewById(R.id.textViewArtista);
			volumeSeekBar = (SeekBar) findViewById(R.id.seekbar_volume);
			SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.drawer);
			imageView = (ImageView) drawer.getHandle();
			drawer.setOnDrawerOpenListener(this);
			drawer.setOnDrawerCloseListener(this);
			
			playButton.setBackgroundResource(R.drawable.button_play);

			playButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					try {
						// Acts as a toggle. While the service reports playing, it stops, passes
						// false to updateNotification, shows the play image and hides the song
						// panel. Otherwise it starts streaming only if a network is up.
						if (mPlayService.isPlaying()) {
							mPlayService.stop();
							mPlayService.updateNotification(false);
							playButton.setBackgroundResource(R.drawable.button_play);
							tblMusica.setVisibility(invisibility);
						} else {
							if (isOnline()) { // checa conexão
								initStreaming();
							} else {
								alertbox("Erro de conexão", "Favor ativar conexão com internet.");
							}
						}
					} catch (Exception e) {
					}

				}
			});
			
			// At launch the button already shows pause, and streaming begins from
			// onServiceConnected, not here. When offline, the alert's OK button finishes the
			// activity.
			if (isOnline()) {
				//inicia player			
				playButton.setBackgroundResource(R.drawable.button_pause);
				playButton.setEnabled(true);
				doBindService(); // ao conectar ao serviço chama initStreaming()
			} else {
				alertbox("Erro de conexão", "Favor ativar conexão com internet.");
			}
			
			
			// The seek bar uses the music stream's own steps, so progress equals the volume index.
			// For example, a maximum of 15 gives positions 0 to 15.
			maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			volumeSeekBar.setMax(maxVolume);
			volumeSeekBar.setProgress(currentVolume);
			volumeSeekBar.setOnSeekBarChangeListener(this); 

			preferences = PreferenceManager.getDefaultSharedPreferences(this);
	    }
	    
	    
		/**
		 * Inicia o streaming pelo serviço; em caso de erro tenta novamente uma vez.
		 */
		void initStreaming() {
			try {

				// Pause is shown first; if the start throws twice, the else branch in the catch
				// puts the play image back.
				playButton.setBackgroundResource(R.drawable.button_pause);
				
				mPlayService.startAACPLayer(ctx, viewTitle, viewAutor, playButton);
				
				// Reached only when startAACPLayer returns without throwing.
				displayMusicNow();
				
			} catch (Exception e) {
				// A first failure retries once; a second one gives up and shows the play button.
				if (!retrying) {
					retrying = true;
					initStreaming();
					retrying = false;
				} else {
					playButton.setBackgroundResource(R.drawable.button_play);
				}
			}
		}

		/**
		 * Shows the song panel and asks the service to mark the notification as playing; any
		 * exception from either step is discarded.
		 */
		public void displayMusicNow(){
			try{			
				tblMusica.setVisibility(visibility);				
				updateNotification();
			}catch(Exception e){
			}
		}
		 
	    

	    /**
	     * Captura as teclas de volume e a tecla voltar
	     */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean b = true;
			// Volume keys move the seek bar one step from the current stream volume, and
			// onProgressChanged then applies the new value. For example, at 7 of 15 the up key
			// sets progress to 8. Returning true consumes the key.
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				 if(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)){
					 volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)+1); 
				 }
				 
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				// The down key stops at 1: at volume 2 it sets 1, and at 1 it does nothing. Only
				// the seek bar can reach 0.
				if(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 1){
					volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)-1);
				}
				
			} else if(keyCode == KeyEvent.KEYCODE_BACK){
				// On the Facebook or Twitter tab, back first returns the WebView to its start
				// page. Only when the page already shows that URL does the task move to the
				// background. The radio and Info tabs always go to the background.
				switch (tabHost.getCurrentTab()) {
				
				case 1: //Facebook
					// This is an exact string match with getUrl(), so a URL differing in any
					// character is treated as elsewhere and reloaded.
					if (getResources().getString(R.string.radio_facebook).equals(facebookWebView.getUrl())) {
						moveTaskToBack(true);
					} else {
						facebookWebView.loadUrl(getResources().getString(R.string.radio_facebook));
					}
					break;
				case 2: //Twitter
					if (getResources().getString(R.string.radio_twitter).equals(twitterWebView.getUrl())) {
						moveTaskToBack(true);
					} else {
						twitterWebView.loadUrl(getResources().getString(R.string.radio_twitter));
					}
					break;
				default:
					moveTaskToBack(true);
					break;
				}
				
			}else {
				// All other keys keep their default handling.
				b = super.onKeyDown(keyCode, event);
			}
			return b;
		}

		/**
		 * Menu Options
		 */
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			MenuInflater inflater = getMenuInflater();		
			inflater.inflate(R.menu.main_menu, menu);
			return true;
		}
		/**
		 * Eventos dos botões do menu
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean b = true;
			switch (item.getItemId()) {
			// Exit is the one path in this class that stops the service and finishes the activity.
			case R.id.ExitMenuItem:
				 doUnbindService();

				b = true;
				break;
			default:
				b = super.onOptionsItemSelected(item);
			}
			return b;
		}

	    
	    /**
	     * Inicia o serviço do player e conecta a ele
	     */
	    void doBindService() {
	    	startService(new Intent(this, PlayerService.class));		
	    	// Calling startService first keeps the service running after unbinding, until
	    	// stopService in doUnbindService.
	    	mIsBound = bindService(new Intent(this, PlayerService.class),
					mPlayerConnection, Context.BIND_AUTO_CREATE);
	    }

	    /**
	     * checa se há conexão com internet (móvel ou wifi)
	     */
		public boolean isOnline() {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// Any network type other than mobile and Wi-Fi counts as offline.
			NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// A network that is still connecting already counts as online.
			return (mobileInfo != null && mobileInfo.isConnectedOrConnecting())
					|| (wifiInfo != null && wifiInfo.isConnectedOrConnecting());
		}

		private ServiceConnection mPlayerConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				// Replaces the placeholder instance with the object returned by the binder, so
				// later calls reach the running service.
				mPlayService = ((PlayerService.PlayerBinder) service)
						.getService();
				
				playButton.setEnabled(true);
				
				initStreaming();
			}

			public void onServiceDisconnected(ComponentName className) {
				// After this, calls through mPlayService throw, and the try blocks around them
				// absorb the exception.
				mPlayService = null;
			}
		};

				/**
		 * finalizar app
		 */
		void doUnbindService() {
			// The service is stopped before stopService. mIsBound is cleared after unbinding so
			// that onDestroy does not unbind a second time.
			mPlayService.stop(); 
			mPlayService.onDestroy();
			mPlayService.playerStopped(0); 
			stopService(new Intent(this, PlayerService.class));
			if (mIsBound) {
				unbindService(mPlayerConnection);
			}
			mIsBound = false;
			// Because the activity is finishing, onDestroy goes on to kill the process.
			finish();

		}

	    @Override
	    protected void onPause() {
	        super.onPause();
	    }

	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	        // Unbinds only if bindService reported success and doUnbindService has not already
	        // unbound.
	        if (mIsBound) {
	        	unbindService(mPlayerConnection);
	        }
	        // Only a finishing activity ends the process; a recreated one keeps the service playing.
	        if (isFinishing()) {
	        	android.os.Process.killProcess(android.os.Process.myPid());
	        }
	    }


		/**
		 * atualizar Notification
		 */
		public void updateNotification() {
			try{
				// Exceptions here are discarded, including the one raised when mPlayService is
				// null.
				mPlayService.updateNotification(true);
			}catch(Exception e){
				
			}
			
		}			
		

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			try{ 
				// Every progress change is applied whether or not the user made it, including
				// those set by onKeyDown. FLAG_SHOW_UI shows the system volume panel each time.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_SHOW_UI);
			} catch(Exception e){
			}
			
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
		
		 /**
		  * Decodes the resource again on each call and returns a new bitmap rotated by the given
		  * degrees, filtered because the last argument is true.
		  */
		 private Bitmap rotateImage(int resId, float degree) {
		        Bitmap bm = BitmapFactory.decodeResource(getResources(), resId);
		        Matrix mat = new Matrix();
		        mat.postRotate(degree);
		        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mat, true);
		    }

		@Override
		public void onDrawerClosed() {
	        // The closed drawer shows the handle icon turned 180 degrees; the open drawer shows it
	        // unrotated.
	        this.imageView.setImageBitmap(rotateImage(android.R.drawable.ic_menu_more, 180f));
		}

		@Override
		public void onDrawerOpened() {
	        this.imageView.setImageBitmap(rotateImage(android.R.drawable.ic_menu_more, 0));
		}
		
		
		//Função usada para ABRIR mensagem na tela
	   protected void alertbox(String title, String mymessage) {
		      // The dialog is cancelable, so dismissing it with back leaves the activity open;
		      // only OK finishes it.
		      new AlertDialog.Builder(this).setMessage(mymessage).setTitle(title)
		      
		      .setCancelable(true)
		      
		      .setNeutralButton("OK",new DialogInterface.OnClickListener() {
		      
		       public void onClick(DialogInterface dialog, int whichButton) {
		              finish();
		      }
	      }).show();
	   }
		
		/**
		 * Trata os links abertos nos WebViews
		 */
			private class RadioWebViewClient extends WebViewClient {
				@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {        

		            	//Controla o comportamento dos links no Webview de acordo com tipo de URL.
						if (url.contains("tel:")) {
							Uri uri = Uri.parse(url);
							Intent it = new Intent(Intent.ACTION_DIAL, uri);
							try {
								startActivity(it);
							} catch (ActivityNotFoundException e) {
								// nenhum app trata o link
							}
						} else if (url.contains("mailto:")){
						
							Intent i = new Intent(Intent.ACTION_SEND);
					        i.setType("message/rfc822");
					        i.putExtra(Intent.EXTRA_EMAIL, new String[] { url.split(":")[1].split("\\?")[0].trim() } );
					        i.putExtra(Intent.EXTRA_SUBJECT, "");
					        i.putExtra(Intent.EXTRA_TEXT, "");
					        // A chooser lets the user pick which app sends the message.
					        startActivity(Intent.createChooser(i,"Escolha sua aplicação de email."));
						} else if (url.toLowerCase().contains("facebook") || url.toLowerCase().contains("twitter")){
							// Facebook and Twitter links stay inside the same WebView; other URLs
							// go to an external app through ACTION_VIEW.
							view.loadUrl(url);
						} else {
							Intent viewIntent =new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
							try {
								startActivity(viewIntent);
							} catch (ActivityNotFoundException e) {
								// nenhum app trata o link
							}
						}
						// Returning true tells the WebView the URL is handled, so it never loads a
						// link itself; only the explicit loadUrl above does.
						return true;
		            }
		        }
		
	}
