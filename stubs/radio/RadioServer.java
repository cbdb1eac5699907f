// Stand-in for the radio's stream server: serves an ADTS file over and over as an ICY stream.
// Run: java stubs/radio/RadioServer.java PORT FILE TITLE...
package radio;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Accepts connections on a daemon thread and serves each client on its own thread, repeating the
 * audio bytes endlessly. When a request carries Icy-MetaData: 1, every METAINT bytes it inserts a
 * metadata block: the next title once per pass, empty blocks otherwise.
 */
public class RadioServer extends Thread implements Closeable {
	static final int METAINT = 1024;
	private final ServerSocket server;
	private final byte[] audio;
	private final String[] titles;

	public RadioServer(int port, byte[] audio, String... titles) throws IOException {
		this.server = new ServerSocket(port);
		this.audio = audio;
		this.titles = titles;
		setDaemon(true);
		start();
	}

	public void run() {
		try {
			while (true) {
				final Socket socket = server.accept();
				Thread client = new Thread() {
					public void run() {
						serve(socket);
					}
				};
				client.setDaemon(true);
				client.start();
			}
		} catch (IOException e) {
			// fechado
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			boolean icy = false;
			for (String line; (line = request.readLine()) != null && !line.isEmpty();) {
				icy |= line.toLowerCase().replace(" ", "").equals("icy-metadata:1");
			}
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/aac\r\n" + (icy ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			int left = METAINT;
			for (int pass = 0;; pass++) {
				byte[] meta = new byte[0];
				if (titles.length > 0) {
					meta = ("StreamTitle='" + titles[pass % titles.length] + "';").getBytes(StandardCharsets.UTF_8);
				}
				for (int i = 0; i < audio.length; i++) {
					if (icy && left-- == 0) {
						out.write((meta.length + 15) / 16);
						out.write(Arrays.copyOf(meta, (meta.length + 15) / 16 * 16));
						meta = new byte[0];
						left = METAINT - 1;
					}
					out.write(audio[i]);
				}
			}
		} catch (IOException e) {
			// o cliente desconectou
		}
	}

	public void close() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws Exception {
		new RadioServer(Integer.parseInt(args[0]), Files.readAllBytes(Paths.get(args[1])), Arrays.copyOfRange(args, 2, args.length)).join();
	}
}
