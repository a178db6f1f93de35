// Stand-in for the service's host lookup (SLB): plain TCP, answers the XMPP host name in one write.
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

	Slb() throws IOException {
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
					c.getOutputStream().write(b.toByteArray());
					c.getOutputStream().flush();
				}
			} catch (IOException e) {
			}
		}
	}
}
