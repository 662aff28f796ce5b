package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote servers the app's track lists name (a file host and a SHOUTcast v1
 * live-stream server), which can't be had here. It serves the files under its root over HTTP on
 * 127.0.0.1 (remote tracks under /files/, remote playlists under /playlists/), streams those
 * tracks in turn at /stream, and answers the stream's stats page /7.html from its own state:
 * listener counts come from the real /stream connections.
 * Run alone: java stub.StubServer [port] [root]   (defaults 8868 and stubs/files)
 */
public final class StubServer
{
	public static final int PORT = 8868;
	private static final int MAX_LISTENERS = 32;
	private static final int BITRATE_KBPS = 24;
	/** A listener connection ends after this long, so every request loop stops by itself. */
	private static final long STREAM_MILLIS = 60000;

	private final HttpServer server;
	private final File root;
	private final Set<String> uniqueListeners = new HashSet<>();
	private int currentListeners;
	private int peakListeners;
	private volatile String songTitle = "";

	public StubServer(int port, File root) throws IOException
	{
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/7.html", this::stats);
		server.createContext("/stream", this::stream);
		server.createContext("/", this::file);
	}

	public StubServer start()
	{
		server.start();
		return this;
	}

	public void stop()
	{
		server.stop(0);
	}

	private void file(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		File file = new File(root, path);
		if(path.contains("..") || !file.isFile())
		{
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
	}

	private void stats(HttpExchange exchange) throws IOException
	{
		String body;
		synchronized(this)
		{
			// The status field is always 1 here, while a SHOUTcast v1 server reports 0 when no
			// source is connected; the maximum and bitrate are fixed values too.
			body = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
					+ uniqueListeners.size() + "," + BITRATE_KBPS + "," + songTitle;
		}
		send(exchange, 200, "text/html", ("<html><body>" + body + "</body></html>")
				.getBytes(StandardCharsets.UTF_8));
	}

	/** Sends the tracks under /files in turn for as long as the listener stays, at most a minute. */
	private void stream(HttpExchange exchange) throws IOException
	{
		synchronized(this)
		{
			++currentListeners;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
			exchange.sendResponseHeaders(200, 0);
			File[] tracks = new File(root, "files").listFiles((dir, name) -> name.endsWith(".ogg"));
			if(tracks == null || tracks.length == 0) return;
			Arrays.sort(tracks);
			long end = System.currentTimeMillis() + STREAM_MILLIS;
			OutputStream out = exchange.getResponseBody();
			for(int i = 0; System.currentTimeMillis() < end; i = (i + 1) % tracks.length)
			{
				songTitle = tracks[i].getName().replaceFirst("\\.ogg$", "");
				out.write(Files.readAllBytes(tracks[i].toPath()));
				out.flush();
				Thread.sleep(1000);
			}
		}
		catch(IOException | InterruptedException e)
		{
			// The listener went away
		}
		finally
		{
			synchronized(this)
			{
				--currentListeners;
			}
			exchange.close();
		}
	}

	private static String contentType(String name)
	{
		if(name.endsWith(".ogg")) return "audio/ogg";
		if(name.endsWith(".m3u")) return "audio/x-mpegurl";
		return "application/octet-stream";
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try(OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		File root = new File(args.length > 1 ? args[1] : "stubs/files");
		new StubServer(port, root).start();
		System.out.println("Stand-in server on http://127.0.0.1:" + port + "/ serving " + root);
	}
}
