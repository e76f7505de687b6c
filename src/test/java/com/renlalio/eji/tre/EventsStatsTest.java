/*
 * Exercises events, client notifications and statistics over connections to the server that
 * StandIn starts. Events go to subscribers whose pattern matches the name. They are delivered when
 * treEventCheck is polled, or with no polling when AsyncEvents is set. The statistics tests check
 * call counts, threshold bands, reset and off, and the report LogStats stores when a monitor event
 * arrives. The last test runs EjiExample itself.
 */
package com.renlalio.eji.tre;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlalio.eji.example.EjiExample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Events, client notifications, statistics and their logging. */
class EventsStatsTest {

	/** A handler that keeps each event as its name followed by its parameters. */
	static class Received implements TreEventHandler {
		/**
		 * Handlers append here while the test reads the list, so it uses a copy-on-write list.
		 */
		final List<List> events = new CopyOnWriteArrayList<List>();

		public void handleEvent(String eventName, List eventData) {
			// Copies first, so the event name can be put in front without changing the list the
			// caller passed in.
			List event = new ArrayList(eventData);
			event.add(0, eventName);
			events.add(event);
		}
	}

	/** treEventCheck until the expected number of events has come, as they arrive after the post returns. */
	static long check(TreConnection c, long expected) throws Exception {
		// Each treEventCheck returns the count it dispatched, so the counts are added up. The loop
		// polls every 25 ms for up to 200 rounds, about 5 s, and stops once the total reaches
		// expected. For example, with expected 2 and checks returning 0, 1 and 1, it returns 2
		// after two sleeps.
		long n = c.treEventCheck();
		for (int i = 0; i < 200 && n < expected; i++) {
			Thread.sleep(25);
			n += c.treEventCheck();
		}
		return n;
	}

	@Test
	void postedEventsReachTheSubscribersHandler() throws Exception {
		TreConnection a = StandIn.connect("alpha");
		TreConnection b = StandIn.connect("beta");
		Received got = new Received();
		a.treEventSetHandler(got);
		// The pattern is a regular expression, so it matches demo.one and demo.two but not
		// "other".
		long handle = a.treEventSubscribe("demo\\..*");
		// The parameter slots are kept in order, nulls included, as the expected event list below
		// shows.
		b.treEventPost("demo.one", 7L, "msg", "p1", null, null, null, "p5");
		assertEquals(1, check(a, 1));
		b.treEventPostx("demo.two", Arrays.asList(1.5, "x"));
		b.treEventPostx("other", Arrays.asList("not subscribed"));
		// Only demo.two counts; "other" matches no subscription of a.
		assertEquals(1, check(a, 1));
		assertEquals(Arrays.asList(Arrays.asList("demo.one", 7L, "msg", "p1", null, null, null, "p5"),
				Arrays.asList("demo.two", 1.5, "x")), got.events);

		// The wait variants return the number of receivers: 1 here with only a subscribed, 2 once
		// b also matches with "demo.*", and 1 again after a unsubscribes.
		assertEquals(1, b.treEventPostWait("demo.three", Integer.valueOf(3), "m", null, null, null, null, null));
		b.treEventSubscribe("demo.*");
		assertEquals(2, b.treEventPostWaitx("demo.four", new ArrayList()));
		assertEquals(2, check(a, 2));
		a.treEventUnsubscribe(handle);
		assertEquals(1, b.treEventPostWaitx("demo.five", new ArrayList()));
		// The handle is already gone, so a second unsubscribe is refused.
		assertThrows(TreHandlerException.class, () -> a.treEventUnsubscribe(handle));

		a.treEventRemoveHandler(got);
		a.treEventSubscribe("demo.six");
		b.treEventPostx("demo.six", new ArrayList());
		// With its handler removed, a still counts the event in treEventCheck, but got keeps only
		// demo.one to demo.four.
		assertEquals(1, check(a, 1));
		assertEquals(4, got.events.size());
		a.treDisconnect();
		b.treDisconnect();
	}

	@Test
	void asyncEventsReachTheHandlerWithoutACheck() throws Exception {
		// With AsyncEvents the handler runs with no treEventCheck call, and the connection
		// receives its own post; poll waits up to 5 s.
		TreConnection c = StandIn.connect("async", "AsyncEvents", "true");
		BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		c.treEventSetHandler((name, data) -> got.add(name + data));
		c.treEventSubscribe("async\\..*");
		c.treEventPostx("async.self", Arrays.asList(1L));
		assertEquals("async.self[1]", got.poll(5, TimeUnit.SECONDS));
		c.treDisconnect();
	}

	@Test
	void clientNotificationsReachTheNamedClient() throws Exception {
		TreConnection a = StandIn.connect("notified");
		TreConnection b = StandIn.connect("notifier");
		Received got = new Received();
		a.treEventSetHandler(got);
		// A notification reaches the client named "notified" with no subscription; the handler
		// sees "wake" as the name.
		b.treClientNotify("notified", "wake", Arrays.asList("up", 1L));
		assertEquals(1, check(a, 1));
		b.treClientNotifyWait("notified", "again", new ArrayList());
		assertEquals(1, check(a, 1));
		assertEquals(Arrays.asList(Arrays.asList("wake", "up", 1L), Arrays.asList("again")), got.events);
		// The sender gets nothing back.
		assertEquals(0, b.treEventCheck());
		a.treDisconnect();
		b.treDisconnect();
	}

	/**
	 * Returns the row whose Function entry matches, or null when there is none, as after
	 * treStatsReset.
	 */
	static Map stats(TreConnection c, String function) throws Exception {
		for (Object m : c.treStats()) {
			if (function.equals(((Map) m).get("Function"))) {
				return (Map) m;
			}
		}
		return null;
	}

	@Test
	void statisticsCountCallsInThresholdBands() throws Exception {
		TreConnection c = StandIn.connect("stats");
		Object[] split = {"a b", " "};
		Object[] count = {Arrays.asList("a"), null};
		// These two calls come before treStatsOn, so they are not counted: Text.split shows 2
		// calls below, not 3.
		c.treVariantCall("Text.split$[]", new Date(), split);
		c.treVariantCall("Text.count&", new Date(), count);
		c.treStatsOn();
		assertNotNull(c.treStatsDate());
		// The negative value is dropped and the rest sorted: [3.0, -1.0, 0.5, 2.0] gives [0.5,
		// 2.0, 3.0].
		c.treStatsThresholdsSet(new ArrayList(Arrays.asList(3.0, -1.0, 0.5, 2.0)));
		assertEquals(Arrays.asList(0.5, 2.0, 3.0), c.treStatsThresholdsGet());
		// The assertions expect these sorted to 4.0 through 9.0 in T0 to T5, with 100.0 dropped,
		// so T6 is null.
		c.treStatsThresholdsSet("Text.count", 1, new ArrayList(Arrays.asList(9.0, 8.0, 7.0, 6.0, 5.0, 4.0, 100.0)));
		c.treVariantCall("Text.split$[]", new Date(), split);
		c.treVariantCall("Text.split$[]", new Date(), split);
		c.treVariantCall("Text.count&", new Date(), count);

		Map s = stats(c, "Text.split");
		assertEquals(2L, s.get("Calls"));
		assertEquals(2L, s.get("T0Count"));
		assertEquals(Arrays.asList(0.5, 2.0, 3.0), Arrays.asList(s.get("T0"), s.get("T1"), s.get("T2")));
		assertTrue((Double) s.get("DataTX") > 0 && (Double) s.get("DataRX") > 0, s.toString());
		assertTrue((Double) s.get("ElapsedMin") <= (Double) s.get("ElapsedMax"), s.toString());
		Map n = stats(c, "Text.count");
		assertEquals(1L, n.get("Calls"));
		assertEquals(Arrays.asList(4.0, 9.0, null), Arrays.asList(n.get("T0"), n.get("T5"), n.get("T6")));

		c.treStatsReset();
		assertNull(stats(c, "Text.split"));
		// An empty list leaves the thresholds as they were; only treStatsOff clears them, along
		// with the date.
		c.treStatsThresholdsSet(new ArrayList());
		assertEquals(Arrays.asList(0.5, 2.0, 3.0), c.treStatsThresholdsGet());
		c.treStatsOff();
		assertNull(c.treStatsDate());
		assertEquals(new ArrayList(), c.treStatsThresholdsGet());

		Map jvm = c.treJVMStats();
		assertTrue((Double) jvm.get("FreeMemory") > 0 && (Double) jvm.get("TotalMemory") > 0, jvm.toString());
		assertTrue(c.treTimeConnected() >= 0);
		c.treDisconnect();
	}

	@Test
	void logStatsStoresTheReportWhenTheServerMonitorAsks() throws Exception {
		// The monitor's "EJI" event with "biTREServerMonitor" makes logged store its report once
		// it checks events. The row is read back from monitor_log through the monitor connection.
		TreConnection logged = StandIn.connect("logged", "LogStats", "true", "UseInteger", "true");
		TreConnection monitor = StandIn.connect("monitor");
		logged.treStatsOn();
		monitor.treEventPostx("EJI", Arrays.asList("biTREServerMonitor"));
		assertEquals(1, check(logged, 1));
		List rows = StandIn.rows(monitor, "SELECT client, operator_id, report FROM monitor_log");
		assertEquals(1, rows.size());
		List row = (List) rows.get(0);
		assertEquals(Arrays.asList("eji_client", 5L), row.subList(0, 2));
		String report = (String) row.get(2);
		assertTrue(report.contains("OperatorName=demo") && report.contains("ClientName=logged")
				&& report.contains("Thresholds=[]") && report.contains("FreeMemory="), report);
		logged.treDisconnect();
		monitor.treDisconnect();
	}

	@Test
	void theExampleRunsAgainstTheStandIn() throws Exception {
		StandIn.props();
		// props() runs first so the server is up and the file is written before main connects
		// through the no-argument constructor.
		EjiExample.main(new String[0]);
	}
}
