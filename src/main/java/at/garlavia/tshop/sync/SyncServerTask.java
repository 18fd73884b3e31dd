package at.garlavia.tshop.sync;

import at.garlavia.tshop.log.CrashLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import javax.net.ServerSocketFactory;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * The receiving side of the device sync: an HTTP server on all interfaces that answers the
 * commands of SyncClientTask and the ping of PingTask. It is no Thread, so stop() is its own.
 */
public class SyncServerTask {

	private final int port;

	private HttpServer server;

	private volatile Thread listener;

	public SyncServerTask(int port) {
		this.port = port;
	}

	/**
	 * Binds the port and returns; requests are served on the server's own threads. A failed bind
	 * is logged and leaves the task stopped.
	 */
	public synchronized void start() {
		if (server != null)
			return;
		try {
			// Suffix patterns, so a base URL with a path or a trailing slash ("//invoice") matches too.
			server = ServerBootstrap.bootstrap()
					.setLocalAddress(InetAddress.getByName("0.0.0.0"))
					.setListenerPort(port)
					.setServerSocketFactory(new ListenerSocketFactory())
					.setSocketConfig(SocketConfig.custom().setSoTimeout(30000).build())
					.registerHandler("*/home", new HttpRequestHandler() {
						public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
							response.setEntity(new StringEntity("true", ContentType.TEXT_PLAIN));
						}
					})
					.registerHandler("*/invoice", new InvoiceCommandHandler())
					.registerHandler("*/stock", new StockCommandHandler())
					.registerHandler("*/tax", new TaxCommandHandler())
					.registerHandler("*/discount", new DiscountCommandHandler())
					.create();
			server.start();
		} catch (IOException e) {
			server = null;
			CrashLog.getInstance().logException(e);
		}
	}

	/**
	 * Sets SO_REUSEADDR before the bind (HttpServer applies SocketConfig's flag only after it), so
	 * a restart on the same port does not fail on a lingering socket, and notes the thread that
	 * accepts on the socket.
	 */
	private class ListenerSocketFactory extends ServerSocketFactory {

		@Override
		public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
			ServerSocket socket = new ServerSocket() {
				@Override
				public Socket accept() throws IOException {
					listener = Thread.currentThread();
					return super.accept();
				}
			};
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(address, port), backlog);
			return socket;
		}

		@Override
		public ServerSocket createServerSocket(int port, int backlog) throws IOException {
			return createServerSocket(port, backlog, null);
		}

		@Override
		public ServerSocket createServerSocket(int port) throws IOException {
			return createServerSocket(port, 0, null);
		}
	}

	/**
	 * Closes the listening socket and the open connections; the port is free on return.
	 */
	public synchronized void stop() {
		if (server != null) {
			server.shutdown(0, TimeUnit.SECONDS);
			try {
				// A socket closed while a thread is blocked on it is released only once that thread
				// has left it: wait for the connection threads (a request being handled ends its
				// work) and the accepting thread.
				server.awaitTermination(1, TimeUnit.SECONDS);
				if (listener != null)
					listener.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			server = null;
			listener = null;
		}
	}
}
