package app.discovery;

import android.os.AsyncTask;
import android.util.Log;

import source.PlaylistChange;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Lifecycle: onPreExecute clears the list, the background loop probes until a server replies or
 * the task is cancelled, then onPostExecute hands the list to the listener.
 */
public class ServerDiscoveryTask extends AsyncTask {

	private static final String LOG_TAG = "ServerDiscoveryTask";

	/**
	 * Static, so every instance shares it and the listener gets this list itself.
	 */
	private static ArrayList<PlaylistChange> discoveredServers = new ArrayList<>();
	private final int socketTimeoutMs = 300;
	private final int maxRetryDelayMs = 5000;
	private final int retryDelayMs = 300;
	private DiscoveryListener listener = null;
	private ArrayList<String> knownHosts = null;

	private volatile int emptyRounds = 0;
	private final int minRetryCount = 1;
	private DatagramSocket socket = null;

	public ServerDiscoveryTask(DiscoveryListener listener,
			ArrayList<String> knownHosts) {
		this.listener = listener;
		this.knownHosts = knownHosts;
	}

	private void runDiscoveryLoop() {
		int serversFound = 0;
		Log.d(LOG_TAG, ">>> DISCOVERY STARTED!");
		// Even a round with replies ends in a receive timeout. The catch path then sleeps, and
		// this check stops the loop.
		while (!isCancelled() && serversFound == 0) {
			try {
				// Locked with stopDiscovery so the socket is not replaced while being closed.
				synchronized (this) {
					final DatagramSocket datagramSocket = this.socket;
					if (datagramSocket == null || datagramSocket.isClosed ()) {
						this.socket = new DatagramSocket ();
						// A 300 ms silence makes receive throw, which ends the round.
						this.socket.setSoTimeout (socketTimeoutMs);
                        // Needed to send to 255.255.255.255.
                        this.socket.setBroadcast (true);
					}
				}
				Log.d(LOG_TAG, ">>> Sending discovery packets...");
				sendProbe(this.socket, InetAddress.getByName("255.255.255.255"));
				sendProbe(this.socket, InetAddress.getByName("224.0.0.1"));
				if (this.knownHosts != null) {
					Iterator ipAddr = this.knownHosts.iterator();
					while (ipAddr.hasNext()) {
						String str = (String) ipAddr.next();
						// An unresolvable known host is skipped without ending the round.
						try {
							sendProbe(this.socket, InetAddress.getByName(str));
						} catch (UnknownHostException e) {
						}
					}
				}
				Enumeration e = NetworkInterface.getNetworkInterfaces();
				while (e.hasMoreElements() && !isCancelled()) {
					NetworkInterface networkInterface = (NetworkInterface) e
							.nextElement();
					if (!networkInterface.isLoopback()
							&& networkInterface.isUp()) {
						Iterator it = networkInterface.getInterfaceAddresses()
								.iterator();
						while (it.hasNext()) {
							InterfaceAddress interfaceAddress = (InterfaceAddress) it.next();
							byte[] ba = interfaceAddress.getAddress().getAddress();
							// Probe every host of each /24 IPv4 subnet
							if (interfaceAddress.getNetworkPrefixLength() == (short) 24
									&& ba.length == 4) {
								for (int octet = 1; octet <= 254; octet++) {
									ba[3] = (byte) octet;
									InetAddress hostAddr = InetAddress.getByAddress(ba);
									sendProbe(this.socket, hostAddr);
								}
							}
						}
					}
				}
				Log.d(LOG_TAG,">>> Done looping over all network interfaces. Now waiting for a reply!");
				byte[] buffer = new byte[128];
				// Ends by receive timeout (IOException) or cancellation
				while (!isCancelled()) {
					// Zeroing keeps bytes of a longer earlier reply out of this one. trim then
					// strips the zero padding.
					Arrays.fill(buffer, (byte) 0); 
					DatagramPacket datagramPacket = new DatagramPacket(buffer,
							buffer.length);
					this.socket.receive(datagramPacket);
					Log.d(LOG_TAG,
							">>> Response from: "
									+ datagramPacket.getAddress()
											.getHostAddress());
					// Replies longer than 128 bytes are cut off.
					String code = new String(datagramPacket.getData(), "UTF-8")
							.trim();
					String str2;
					if (code.startsWith("DISCOVER_PPSERVER_RESPONSE")) {
						str2 = extractField(code, "NAME");
						String str3 = extractField(code, "UUID");
						String verString = extractField(code, "VER");
						// A missing or non-numeric VER becomes 0.
						int ver = 0;
						if (verString != null) {
							try {
								ver = Integer.parseInt(verString);
							} catch (NumberFormatException e7) {
							}
						}
						// Replies without both NAME and UUID are ignored.
						if (str2 != null && str3 != null) {
							publishProgress(new PlaylistChange[] { new PlaylistChange(datagramPacket.getAddress().getHostAddress(),
									str2, str3, ver) });
							serversFound++;
						}
					}
				}
				continue;
			} catch (IOException e4) {
				// An empty update tells addServers the round failed; a round that found servers
				// also ends here, by the receive timeout, and is not one.
				if (serversFound == 0) publishProgress(new PlaylistChange[0]);
				Log.d(LOG_TAG, e4.toString());

				try {
					long j;
					// The first retry waits 300 ms. Once an empty round is counted, it waits 5000
					// ms.
					if (this.emptyRounds < 1) {
						j = (long) this.retryDelayMs;
					} else {
						j = (long) this.maxRetryDelayMs;
					}
					Thread.sleep(j);
					continue;
				} catch (InterruptedException e5) {
					// cancel(true) interrupts the sleep, and the loop condition then sees the
					// cancellation.
					continue;
				}
			}
		}
		synchronized (this) {
			if (this.socket != null) {
				this.socket.close();
				this.socket = null;
			}
		}
		Log.d(LOG_TAG, ">>> DISCOVERY FINISHED!");

	}

	/** Returns the quoted value of KEY="value" in the response, or null. */
	private String extractField(String str, String str2) {
		String str3 = str2 + "=\"";
		int indexStart = str.indexOf(str3);
		// The search starts after the opening quote, so NAME="Den" gives "Den". An empty value or
		// missing key gives null.
		int indexEnd = str.indexOf("\"", str3.length() + indexStart);
		int i;
		if (indexStart < 0 || indexEnd <= str3.length() + indexStart) {
			i = 0;
		} else {
			i = 1;
		}
		if (i != 0) {
			return str.substring(indexStart + str3.length(), indexEnd);
		}
		return null;
	}

	private void sendProbe(DatagramSocket socket, InetAddress iNetAddr) {
		try {
			if (socket.isClosed()) {
				return;
			}
			byte[] bytes = "DISCOVER_PPSERVER_REQUEST".getBytes("UTF-8");
			// Send errors are only logged, so one unreachable address does not stop the sweep.
			socket.send(new DatagramPacket(bytes, bytes.length, iNetAddr, 18888));
		} catch (Exception e) {
			Log.d(LOG_TAG, e.toString());
		}

	}

	protected Void discoverInBackground(Void... voids) {
		runDiscoveryLoop();
		return null;
	}

	protected void notifyFinished(Void voidR) {
		if (this.listener != null) {
			this.listener.onServersFound(discoveredServers);
		}

	}

	@Override
	protected Object doInBackground(
			Object[] objArr) {
		return discoverInBackground();
	}


	protected void addServers(PlaylistChange... msgs) {
		Log.d(LOG_TAG, "onProgressUpdate: servers.size=" + msgs.length);
		if (msgs.length > 0) {
			// Duplicates are matched by host, and the first reply from a host is kept.
			for (PlaylistChange msg : msgs) {
				boolean foundMatchingServer = false;
				Iterator servers = discoveredServers.iterator();
				while (servers.hasNext()) {
					if (((PlaylistChange) servers.next()).host
							.equals(msg.host)) {
						foundMatchingServer = true;
						break;
					}
				}
				if (!foundMatchingServer) {
					Log.d(LOG_TAG, "Server discovered: " + msg.name + " : "
							+ msg.host);
					discoveredServers.add(msg);
				}
			}
			return;
		}
		// An empty update marks a failed discovery round
		this.emptyRounds++;
		// The listener hears only the first empty round until resetEmptyRounds.
		if (this.emptyRounds == 1 && this.listener != null) {
			this.listener.onEmptyRound();
		}
	}

	public void resetEmptyRounds() {
		this.emptyRounds = 0;
	}

	public synchronized void stopDiscovery() {
		cancel(true);
		// Closing makes a blocked receive throw at once instead of waiting out the timeout.
		if (this.socket != null) {
			this.socket.close();
		}

	}

	@Override
	protected void onCancelled() {
	}

	@Override
	protected void onPostExecute(Object obj) {
		notifyFinished((Void) obj);
	}

	@Override
	protected void onPreExecute() {
		discoveredServers.clear();
	}

	@Override
	protected void onProgressUpdate(Object[] objArr) {
		addServers((PlaylistChange[]) objArr);
	}


	public interface DiscoveryListener {
		void onEmptyRound();

		void onServersFound(ArrayList<PlaylistChange> arrayList);
	}
}
