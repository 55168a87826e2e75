/*
 * Decouples event producers from event handling. Each handleEvent overload only enqueues the event
 * onto a bounded queue, and a single daemon worker thread takes events in queue order and forwards
 * each one to the delegate's matching overload. The unfinished counter is shared by both sides:
 * enqueue raises it before putting, and the worker lowers it after each take. This lets
 * handleEvent(FinalEvent) block until the queue has drained and then rethrow the first handler
 * exception recorded since the previous FinalEvent. Handler and filter registration bypass the
 * queue and go straight to the delegate.
 */
package com.welrania.mistam.events;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class ThreadedEventsDistributor implements EventsDistributor {

	/**
	 * Events reach the delegate only on the worker thread, but addEventHandler and addFilter call
	 * it on the caller's thread.
	 */
	private final EventsDistributor delegate;

	/**
	 * Holds events as plain Objects; the worker recovers the concrete type with instanceof checks.
	 */
	private final BlockingQueue<Object> eventsQueue;

	/** Events enqueued that the worker has not yet finished handling. */
	private final AtomicLong unfinished = new AtomicLong();

	/** The first exception a delegate handler threw since the last FinalEvent, which throws it. */
	private volatile RuntimeException failure;

	public ThreadedEventsDistributor(EventsDistributor delegate) {

		// Bounded at 1,000,000 entries, so once that many events are waiting, put blocks producers
		// until the worker catches up.
		this.eventsQueue = new ArrayBlockingQueue<>(1000000);
		this.delegate = delegate;

		final Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				// The worker runs until it is interrupted. An interrupt ends the loop for good, and
				// later events stay in the queue. A handler's exception is kept for the caller and
				// the worker goes on with the next event.
				while (true) {
					try {
						Object o = eventsQueue.take();

						// The first matching type wins. An object that matches none of these types
						// is taken and silently dropped, though it is still counted down by the
						// finally block.
						if (o instanceof FirstEvent) {
							// Each continue still runs the finally block, so every successfully
							// taken event decrements unfinished exactly once.
							delegate.handleEvent((FirstEvent) o);
							continue;
						}

						if (o instanceof FinalEvent) {
							delegate.handleEvent((FinalEvent) o);
							continue;
						}

						if (o instanceof ActivityStartEvent) {
							delegate.handleEvent((ActivityStartEvent) o);
							continue;
						}

						if (o instanceof ActivityEndEvent) {
							delegate.handleEvent((ActivityEndEvent) o);
							continue;
						}

						if (o instanceof AgentDepartureEvent) {
							delegate.handleEvent((AgentDepartureEvent) o);
							continue;
						}

						if (o instanceof AgentArrivalEvent) {
							delegate.handleEvent((AgentArrivalEvent) o);
							continue;
						}

						if (o instanceof LinkEnterEvent) {
							delegate.handleEvent((LinkEnterEvent) o);
							continue;
						}

						if (o instanceof LinkLeaveEvent) {
							delegate.handleEvent((LinkLeaveEvent) o);
							continue;
						}

						if (o instanceof VehicleDepartsAtFacilityEvent) {
							delegate.handleEvent((VehicleDepartsAtFacilityEvent) o);
							continue;
						}

						if (o instanceof VehicleArrivesAtFacilityEvent) {
							delegate.handleEvent((VehicleArrivesAtFacilityEvent) o);
							continue;
						}

						if (o instanceof AgentWaitingForPtEvent) {
							delegate.handleEvent((AgentWaitingForPtEvent) o);
							continue;
						}

						if (o instanceof PersonEntersVehicleEvent) {
							delegate.handleEvent((PersonEntersVehicleEvent) o);
							continue;
						}

						if (o instanceof PersonLeavesVehicleEvent) {
							delegate.handleEvent((PersonLeavesVehicleEvent) o);
							continue;
						}

						if (o instanceof AgentMoneyEvent) {
							delegate.handleEvent((AgentMoneyEvent) o);
							continue;
						}

						if (o instanceof AgentStuckEvent) {
							delegate.handleEvent((AgentStuckEvent) o);
							continue;
						}

						if (o instanceof TransitDriverStartsEvent) {
							delegate.handleEvent((TransitDriverStartsEvent) o);
							continue;
						}

						if (o instanceof VehicleEntersTrafficEvent) {
							delegate.handleEvent((VehicleEntersTrafficEvent) o);
							continue;
						}

						if (o instanceof VehicleLeavesTrafficEvent) {
							delegate.handleEvent((VehicleLeavesTrafficEvent) o);
							continue;
						}

						if (o instanceof ColdEmissionEvent) {
							delegate.handleEvent((ColdEmissionEvent) o);
							continue;
						}

						if (o instanceof WarmEmissionEvent) {
							delegate.handleEvent((WarmEmissionEvent) o);
							continue;
						}

					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					} catch (RuntimeException e) {
						// Only the first failure is kept; later exceptions are discarded until a
						// FinalEvent clears the field.
						if (failure == null) {
							failure = e;
						}
					} finally {
						unfinished.decrementAndGet();
					}
				}
			}
		});

		// Daemon status lets the JVM exit even though the worker loops forever waiting on take.
		worker.setDaemon(true);
		worker.start();
	}

	@Override
	public void addEventHandler(EventHandler handler) {
		delegate.addEventHandler(handler);
	}

	@Override
	public void addFilter(EventFilter filter) {
		delegate.addFilter(filter);
	}

	@Override
	public void handleEvent(FirstEvent event) {
		// Unlike FinalEvent, this returns as soon as the event is queued.
		enqueue(event);
	}

	@Override
	public void handleEvent(FinalEvent event) {
		// FinalEvent is queued and counted like any other event, so the delegate handles it on the
		// worker before the count can reach zero.
		enqueue(event);

		 // FinalEvent does not return until the worker has handled every queued event, checking
		 // every 100 ms. Interrupts during the sleep are printed and the wait goes on.
		 while (unfinished.get() > 0) {
			 try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		 }
		 // The field is copied to a local and cleared before throwing, so the next FinalEvent does
		 // not rethrow the same exception. For example, if the third event's handler fails, this
		 // FinalEvent throws that exception and the next run starts with no failure recorded.
		 RuntimeException e = failure;
		 if (e != null) {
			 failure = null;
			 throw e;
		 }
	}

	
	@Override
	public void handleEvent(ActivityStartEvent event) {
		enqueue(event);
	}
	
	@Override
	public void handleEvent(ActivityEndEvent event) {
		enqueue(event);
	}
	
	
	@Override
	public void handleEvent(AgentDepartureEvent event) {
		enqueue(event);
	}

	@Override
	public void handleEvent(AgentArrivalEvent event) {
		enqueue(event);
	}

	@Override
	public void handleEvent(LinkEnterEvent event) {
		enqueue(event);
	}

	@Override
	public void handleEvent(LinkLeaveEvent event) {
		enqueue(event);
	}

	@Override
	public void handleEvent(VehicleDepartsAtFacilityEvent event) {
		enqueue(event);
	}

	@Override
	public void handleEvent(VehicleArrivesAtFacilityEvent event) {
		enqueue(event);
	}

	@Override
	public void handleEvent(AgentWaitingForPtEvent event) {
		enqueue(event);
	}

	@Override
	public void handleEvent(PersonEntersVehicleEvent event) {
		enqueue(event);
	}

	@Override
	public void handleEvent(PersonLeavesVehicleEvent event) {
		enqueue(event);
	}

	@Override
	public void handleEvent(AgentMoneyEvent event) {
		enqueue(event);
	}

	@Override
	public void handleEvent(AgentStuckEvent event) {
		enqueue(event);
	}

	@Override
	public void handleEvent(TransitDriverStartsEvent event) {
		enqueue(event);
	}

	@Override
	public void handleEvent(VehicleEntersTrafficEvent event) {
		enqueue(event);
	}

	@Override
	public void handleEvent(VehicleLeavesTrafficEvent event) {
		enqueue(event);
	}

	@Override
	public void handleEvent(ColdEmissionEvent event) {
		enqueue(event);
	}

	@Override
	public void handleEvent(WarmEmissionEvent event) {
		enqueue(event);
	}

	private void enqueue(Object event) {
		try {
			// The count is raised before put so the worker can never decrement for this event
			// first. Otherwise the count could briefly read zero while an event is still queued,
			// letting FinalEvent's wait end early.
			unfinished.incrementAndGet();
			eventsQueue.put(event);
		} catch (InterruptedException e) {
			// An interrupted put did not queue the event, so the increment is undone and the event
			// is lost.
			unfinished.decrementAndGet();
			e.printStackTrace();
		}
	}
}
