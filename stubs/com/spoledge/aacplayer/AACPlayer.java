// Stand-in for the com.spoledge.aacplayer library, which no registry serves:
// plays an ADTS AAC stream over HTTP (with ICY metadata) through JAAD and AudioTrack.
package com.spoledge.aacplayer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import net.sourceforge.jaad.aac.Decoder;
import net.sourceforge.jaad.aac.SampleBuffer;
import net.sourceforge.jaad.adts.ADTSDemultiplexer;

/**
 * Plays a stream on its own thread, where play requests ICY metadata and strips the metadata block
 * after every icy-metaint audio bytes, sending each StreamTitle to the callback. It then decodes
 * ADTS frames with JAAD into an AudioTrack built from the first frame's format. When play ends, it
 * reports decode time as a percentage of the decoded audio time.
 */
public class AACPlayer {
	private final PlayerCallback callback;
	private volatile boolean stopped;
	private Thread thread;

	public AACPlayer(PlayerCallback callback) {
		this.callback = callback;
	}

	/** Toca o stream numa thread própria. */
	public void playAsync(final String url) {
		thread = new Thread() {
			public void run() {
				play(url);
			}
		};
		thread.start();
	}

	/** Para a reprodução e espera o fim da thread. */
	public void stop() {
		stopped = true;
		try {
			thread.join();
		} catch (InterruptedException e) {
		}
	}

	private void play(String url) {
		long decodeNanos = 0;
		double seconds = 0;
		AudioTrack track = null;
		try {
			URLConnection conn = new URL(url).openConnection();
			conn.setRequestProperty("Icy-MetaData", "1");
			final int metaint = conn.getHeaderFieldInt("icy-metaint", 0);
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(conn.getInputStream()))) {
				// tira do áudio os blocos de metadados ICY, que vêm a cada metaint bytes
				ADTSDemultiplexer adts = new ADTSDemultiplexer(new InputStream() {
					int left = metaint;

					public int read() throws IOException {
						if (metaint > 0 && left-- == 0) {
							byte[] meta = new byte[in.readUnsignedByte() * 16];
							in.readFully(meta);
							metadata(new String(meta, StandardCharsets.UTF_8));
							left = metaint - 1;
						}
						return in.read();
					}
				});
				Decoder decoder = new Decoder(adts.getDecoderSpecificInfo());
				SampleBuffer buf = new SampleBuffer();
				buf.setBigEndian(false);
				while (!stopped) {
					byte[] frame = adts.readNextFrame();
					long start = System.nanoTime();
					decoder.decodeFrame(frame, buf);
					decodeNanos += System.nanoTime() - start;
					seconds += buf.getLength();
					if (track == null) {
						int channels = buf.getChannels() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
						track = new AudioTrack(AudioManager.STREAM_MUSIC, buf.getSampleRate(), channels, AudioFormat.ENCODING_PCM_16BIT,
								AudioTrack.getMinBufferSize(buf.getSampleRate(), channels, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
						track.play();
					}
					track.write(buf.getData(), 0, buf.getData().length);
				}
			}
		} catch (Exception e) {
			callback.playerException(e);
		} finally {
			if (track != null) {
				track.release();
			}
			callback.playerStopped(seconds > 0 ? (int) (decodeNanos / (seconds * 1e7)) : 0);
		}
	}

	/** Repassa o StreamTitle de um bloco "StreamTitle='...';". */
	private void metadata(String meta) {
		int start = meta.indexOf("StreamTitle='");
		int end = meta.indexOf("';", start);
		if (start >= 0 && end > start) {
			callback.playerMetadata("StreamTitle", meta.substring(start + 13, end));
		}
	}
}
