// Stand-in for the service's host lookup (SLB): plain TCP, answers the XMPP host name in one write, or in pieces as a slow network delivers it.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

class Slb implements Runnable {
	static final String HOST = "chat1.chatplace.example";
	static final byte[] REQUEST = { 0, 1, '2', 0, 8, 'g', 'e', 't', '_', 'h', 'o', 's', 't' };
	final ServerSocket ss;
	final StubServers s;

	Slb(StubServers s) throws IOException {
		this.s = s;
		ss = new ServerSocket(443, 50, InetAddress.getByName("lookup.host.example"));
		StubServers.daemon(this, "slb");
	}

	public void run() {
		while (!ss.isClosed()) {
			try (Socket c = ss.accept()) {
				c.setSoTimeout(10000);
				if (Arrays.equals(c.getInputStream().readNBytes(REQUEST.length), REQUEST)) {
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					DataOutputStream d = new DataOutputStream(b);
					d.writeShort(2);
					d.writeBytes("ok");
					d.writeShort(HOST.length());
					d.writeBytes(HOST);
					// In pieces: the first field's length and part of it, then up to part of the host, then the rest.
					int[] cuts = s.slbInPieces ? new int[] { 0, 3, 15, b.size() } : new int[] { 0, b.size() };
					for (int i = 1; i < cuts.length; i++) {
						Thread.sleep(i > 1 ? 200 : 0);
						c.getOutputStream().write(b.toByteArray(), cuts[i - 1], cuts[i] - cuts[i - 1]);
						c.getOutputStream().flush();
					}
				}
			} catch (IOException | InterruptedException e) {
			}
		}
	}
}
