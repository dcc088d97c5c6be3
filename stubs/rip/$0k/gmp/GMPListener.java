/*
 * Stand-in for rip.$0k.gmp.GMPListener, the maker's GMP relay library, which can't be had.
 * The relay within this process: a registered listener receives every message later sent to exactly
 * its address, on a thread of its own, in the order sent.
 */
package rip.$0k.gmp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public abstract class GMPListener {
	static final List<GMPListener> registered = new CopyOnWriteArrayList<>();

	final String address;
	ExecutorService thread;

	public GMPListener(String address) {
		this.address = address;
	}

	public abstract void onReceiveMessage(GMPMessage message);

	public abstract void onRegister();

	public abstract void onUnregister();

	public void register() {
		thread = Executors.newSingleThreadExecutor(task -> {
			Thread daemon = new Thread(task, "GMPListener " + address);
			daemon.setDaemon(true);
			return daemon;
		});
		registered.add(this);
		onRegister();
	}

	public void unregister() {
		registered.remove(this);
		thread.shutdown();
		onUnregister();
	}

	static void deliver(GMPMessage message) {
		for (GMPListener listener : registered) {
			if (!listener.address.equals(message.address))
				continue;
			try {
				listener.thread.execute(() -> listener.onReceiveMessage(message));
			} catch (RejectedExecutionException unregistered) {
			}
		}
	}
}
