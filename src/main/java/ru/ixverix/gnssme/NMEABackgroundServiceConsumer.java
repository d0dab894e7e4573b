/*
 * Forwards each object it accepts, cast to Message, through the service with code 0 and stamps the
 * service's lastActivity with the current time.
 */
package ru.ixverix.gnssme;

import java.util.function.Consumer;

import ru.ixverix.gnssme.nmea.Message;

public final class NMEABackgroundServiceConsumer implements Consumer {
	@Override
	public final void accept(Object message) {
		this.service.sendMessage(0, ((Message) message));
		this.service.lastActivity.set(System.currentTimeMillis());

	}

	public NMEABackgroundServiceConsumer(final NMEABackgroundService service) {
		this.service = service;
	}

	private final NMEABackgroundService service;
}
