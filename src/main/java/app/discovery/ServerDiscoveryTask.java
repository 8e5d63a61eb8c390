/*
 * Finds servers on the local network over UDP. The background thread sends a
 * DISCOVER_PPSERVER_REQUEST probe to port 18888 at the broadcast and multicast addresses, each
 * known host and every host of each /24 IPv4 subnet on up, non-loopback interfaces, then reads
 * replies until the receive times out. Each valid reply is published as a PlaylistChange;
 * onProgressUpdate passes it to addServers, which de-duplicates by host into a static list that
 * onPreExecute clears and onPostExecute hands to the listener. Rounds repeat until a server is
 * found or the task is cancelled; a failed round publishes an empty update, which counts toward
 * emptyRounds.
 */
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

public class ServerDiscoveryTask extends AsyncTask {

	private static final String LOG_TAG = "ServerDiscoveryTask";

	/**
	 * Static, so every instance shares one list; it is cleared in onPreExecute and filled by
	 * addServers.
	 */
	private static ArrayList<PlaylistChange> discoveredServers = new ArrayList<>();
	/**
	 * Receive timeout; 300 ms without a reply ends the reply-reading loop of a round.
	 */
	private final int socketTimeoutMs = 300;
	private final int maxRetryDelayMs = 5000;
	/**
	 * Pause after a round while emptyRounds is 0; once an empty round has been counted the pause
	 * becomes maxRetryDelayMs, 5000 ms.
	 */
	private final int retryDelayMs = 300;
	private DiscoveryListener listener = null;
	private ArrayList<String> knownHosts = null;

	/**
	 * Volatile because addServers raises it on the UI thread while runDiscoveryLoop reads it on
	 * the background thread.
	 */
	private volatile int emptyRounds = 0;
	private final int minRetryCount = 1;
	/**
	 * Guarded by this; created in runDiscoveryLoop and closed by stopDiscovery or when the loop
	 * ends.
	 */
	private DatagramSocket socket = null;

	public ServerDiscoveryTask(DiscoveryListener listener,
			ArrayList<String> knownHosts) {
		this.listener = listener;
		this.knownHosts = knownHosts;
	}

	private void runDiscoveryLoop() {
		int serversFound = 0;
		Log.d(LOG_TAG, ">>> DISCOVERY STARTED!");
		while (!isCancelled() && serversFound == 0) {
			try {
				// The lock keeps socket creation from interleaving with the close in
				// stopDiscovery.
				synchronized (this) {
					final DatagramSocket datagramSocket = this.socket;
					if (datagramSocket == null || datagramSocket.isClosed ()) {
						this.socket = new DatagramSocket ();
						this.socket.setSoTimeout (socketTimeoutMs);
                        this.socket.setBroadcast (true);
					}
				}
				Log.d(LOG_TAG, ">>> Sending discovery packets...");
				sendProbe(this.socket, InetAddress.getByName("255.255.255.255"));
				sendProbe(this.socket, InetAddress.getByName("224.0.0.1"));
				if (this.knownHosts != null) {
					Iterator hosts = this.knownHosts.iterator();
					while (hosts.hasNext()) {
						String host = (String) hosts.next();
						// An unresolvable known host is skipped so the remaining hosts are still
						// probed.
						try {
							sendProbe(this.socket, InetAddress.getByName(host));
						} catch (UnknownHostException e) {
						}
					}
				}
				Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
				while (interfaces.hasMoreElements() && !isCancelled()) {
					NetworkInterface networkInterface = (NetworkInterface) interfaces
							.nextElement();
					if (!networkInterface.isLoopback()
							&& networkInterface.isUp()) {
						Iterator it = networkInterface.getInterfaceAddresses()
								.iterator();
						while (it.hasNext()) {
							InterfaceAddress interfaceAddress = (InterfaceAddress) it.next();
							byte[] address = interfaceAddress.getAddress().getAddress();
							// Probe every host of each /24 IPv4 subnet
							if (interfaceAddress.getNetworkPrefixLength() == 24
									&& address.length == 4) {
								for (int octet = 1; octet <= 254; octet++) {
									address[3] = (byte) octet;
									InetAddress hostAddr = InetAddress.getByAddress(address);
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
					// The whole buffer is decoded and trimmed below, so zeroing keeps bytes of a
					// longer earlier reply out of this one.
					Arrays.fill(buffer, (byte) 0); 
					DatagramPacket datagramPacket = new DatagramPacket(buffer,
							buffer.length);
					this.socket.receive(datagramPacket);
					Log.d(LOG_TAG,
							">>> Response from: "
									+ datagramPacket.getAddress()
											.getHostAddress());
					String reply = new String(datagramPacket.getData(), "UTF-8")
							.trim();
					String name;
					if (reply.startsWith("DISCOVER_PPSERVER_RESPONSE")) {
						name = extractField(reply, "NAME");
						String uuid = extractField(reply, "UUID");
						String verString = extractField(reply, "VER");
						// ver stays 0 when VER is missing or not an integer.
						int ver = 0;
						if (verString != null) {
							try {
								ver = Integer.parseInt(verString);
							} catch (NumberFormatException ignored) {
							}
						}
						// A reply lacking NAME or UUID is dropped and does not count as found.
						if (name != null && uuid != null) {
							publishProgress(new PlaylistChange[] { new PlaylistChange(datagramPacket.getAddress().getHostAddress(),
									name, uuid, ver) });
							serversFound++;
						}
					}
				}
				// Reached only when cancellation ends the read loop; the outer condition then
				// stops discovery.
				continue;
			} catch (IOException e) {
				// An empty update tells addServers the round failed; a round that found servers
				// also ends here, by the receive timeout, and is not one.
				if (serversFound == 0) publishProgress(new PlaylistChange[0]);
				Log.d(LOG_TAG, e.toString());

				// A round that found servers also pauses here before the outer condition ends the
				// loop.
				try {
					long delayMs;
					if (this.emptyRounds < 1) {
						delayMs = this.retryDelayMs;
					} else {
						delayMs = this.maxRetryDelayMs;
					}
					Thread.sleep(delayMs);
					continue;
				} catch (InterruptedException ignored) {
					// An interrupted pause, as from cancel(true), just skips the wait; the loop
					// condition then checks cancellation.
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
	private String extractField(String reply, String key) {
		String prefix = key + "=\"";
		int indexStart = reply.indexOf(prefix);
		// The closing quote is searched for after the opening one. Example: NAME="Den" at index 5
		// gives a 6-character prefix, value start 11, closing quote at 14, result Den; an empty
		// value makes indexEnd equal 11 and yields null.
		int indexEnd = reply.indexOf("\"", prefix.length() + indexStart);
		int found;
		if (indexStart < 0 || indexEnd <= prefix.length() + indexStart) {
			found = 0;
		} else {
			found = 1;
		}
		if (found != 0) {
			return reply.substring(indexStart + prefix.length(), indexEnd);
		}
		return null;
	}

	/**
	 * Sends one probe; a closed socket is skipped and a send error is only logged, so one bad
	 * address never aborts the round.
	 */
	private void sendProbe(DatagramSocket socket, InetAddress iNetAddr) {
		try {
			if (socket.isClosed()) {
				return;
			}
			byte[] bytes = "DISCOVER_PPSERVER_REQUEST".getBytes("UTF-8");
			socket.send(new DatagramPacket(bytes, bytes.length, iNetAddr, 18888));
		} catch (Exception e) {
			Log.d(LOG_TAG, e.toString());
		}

	}

	protected Void discoverInBackground(Void... voids) {
		runDiscoveryLoop();
		return null;
	}

	protected void notifyFinished(Void result) {
		if (this.listener != null) {
			this.listener.onServersFound(discoveredServers);
		}

	}

	@Override
	protected Object doInBackground(
			Object[] params) {
		// Hands off to runDiscoveryLoop through discoverInBackground.
		return discoverInBackground();
	}


	protected void addServers(PlaylistChange... newServers) {
		Log.d(LOG_TAG, "onProgressUpdate: servers.size=" + newServers.length);
		if (newServers.length > 0) {
			for (PlaylistChange server : newServers) {
				// Matching is by host address only, so a later reply from the same host, even with
				// another name, is ignored.
				boolean foundMatchingServer = false;
				Iterator servers = discoveredServers.iterator();
				while (servers.hasNext()) {
					if (((PlaylistChange) servers.next()).host
							.equals(server.host)) {
						foundMatchingServer = true;
						break;
					}
				}
				if (!foundMatchingServer) {
					Log.d(LOG_TAG, "Server discovered: " + server.name + " : "
							+ server.host);
					discoveredServers.add(server);
				}
			}
			return;
		}
		// An empty update marks a failed discovery round
		this.emptyRounds++;
		// onEmptyRound fires only for the first empty round after a start or resetEmptyRounds;
		// later ones only raise the count.
		if (this.emptyRounds == 1 && this.listener != null) {
			this.listener.onEmptyRound();
		}
	}

	public void resetEmptyRounds() {
		this.emptyRounds = 0;
	}

	/**
	 * Cancels with interruption and closes the socket, so a blocked receive fails with an
	 * IOException and the loop can observe the cancellation.
	 */
	public synchronized void stopDiscovery() {
		cancel(true);
		if (this.socket != null) {
			this.socket.close();
		}

	}

	@Override
	protected void onCancelled() {
	}

	/**
	 * AsyncTask skips this for a cancelled task and calls the empty onCancelled instead, so the
	 * listener then gets no list.
	 */
	@Override
	protected void onPostExecute(Object result) {
		notifyFinished((Void) result);
	}

	@Override
	protected void onPreExecute() {
		discoveredServers.clear();
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		addServers((PlaylistChange[]) values);
	}


	/**
	 * onEmptyRound reports the first failed round; onServersFound receives the shared list when
	 * the task finishes normally.
	 */
	public interface DiscoveryListener {
		void onEmptyRound();

		void onServersFound(ArrayList<PlaylistChange> servers);
	}
}
