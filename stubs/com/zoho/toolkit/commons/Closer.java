/*
 * Stand-in for the Closer of the commons library, which no registry serves: only the members this
 * library calls, written from its callers.
 */
package com.zoho.toolkit.commons;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Closes its resources once: first the close hooks in the order they were added, then the
 * registered resources in the order they were registered.
 */
public final class Closer {

	private final AtomicBoolean closed = new AtomicBoolean();
	private final List<Runnable> closeHooks = new CopyOnWriteArrayList<>();
	private final List<AutoCloseable> resources = new CopyOnWriteArrayList<>();

	private Closer() {
	}

	public static Closer newInstance() {
		return new Closer();
	}

	public <T extends AutoCloseable> T register(T resource) {
		resources.add(resource);
		return resource;
	}

	public void register(AutoCloseable... resources) {
		this.resources.addAll(List.of(resources));
	}

	public void onClose(Runnable closeHook) {
		closeHooks.add(closeHook);
	}

	public boolean isClosed() {
		return closed.get();
	}

	public void checkClosed() {
		if (isClosed()) {
			throw new IllegalStateException("Already closed");
		}
	}

	public void close() {
		if (!closed.compareAndSet(false, true)) {
			return;
		}
		closeHooks.forEach(Runnable::run);
		close(resources);
	}

	public static void close(Collection<? extends AutoCloseable> closeables) {
		for (AutoCloseable closeable : closeables) {
			try {
				closeable.close();
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * A resource whose lifetime is its closer's.
	 */
	public interface CloseableResource extends AutoCloseable {

		Closer closer();

		default void checkNotClosed() {
			closer().checkClosed();
		}

		@Override
		default void close() {
			closer().close();
		}

	}

}
