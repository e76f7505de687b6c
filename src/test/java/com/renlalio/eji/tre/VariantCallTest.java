/*
 * Tests variant calls, function definitions, units of work, queued and asynchronous calls, error
 * reporting and tracing over one TreConnection. All tests share the static connection, which is
 * opened once before them and closed once after them. The helper notes counts rows in the notes
 * table through that same connection, so it sees rows that have not been committed yet.
 */
package com.renlalio.eji.tre;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VariantCallTest {
	static TreConnection c;

	@BeforeAll
	static void connect() throws Exception {
		c = StandIn.connect("calls");
	}

	@AfterAll
	static void disconnect() throws Exception {
		c.treDisconnect();
	}

	/**
	 * Returns the first column of the first row, which is the row count for the given text.
	 */
	static long notes(String text) throws Exception {
		return (Long) ((List) StandIn.rows(c, "SELECT COUNT(*) FROM notes WHERE text = :t", "t", text).get(0)).get(0);
	}

	@Test
	void everyScalarTypeGoesOutAndItsOutputVariableComesBack() throws Exception {
		Date t = Msg.stringToDate("01-02-2003 04:05:06");
		Object[] p = {21, 1.25, "abc", t, new Blob("xyz"), null};
		// The service returns the length of "abc" (3), doubles n (21 to 42) and x (1.25 to 2.5),
		// uppercases s, moves t forward by 86400000 ms (one day) and reverses the Blob bytes.
		assertEquals(3L, c.treVariantCall("demoScalars&", new Date(), p));
		assertEquals(Arrays.asList(42L, 2.5, "ABC", Msg.stringToDate("02-02-2003 04:05:06"), new Blob("zyx"), null),
				Arrays.asList(p));
		// The sixth slot is not written by the service, so a non-null value placed there should
		// come back unchanged.
		p[5] = 7.5;
		c.treVariantCall("demoScalars&", new Date(), p);
		assertEquals(7.5, p[5]);
	}

	@Test
	void listAndMapParametersAndReturnValuesThroughAListAndAMap() throws Exception {
		assertEquals(Arrays.asList("a", "b", "c"), c.treVariantCall("Text.split$[]", new Date(), new ArrayList(Arrays.asList("a,b,c", ","))));

		// The "stale" entry must be replaced, not appended to: the service sets keys to a new
		// sorted list of the keys of pairs.
		List keys = new ArrayList(Arrays.asList("stale"));
		Map args = new HashMap();
		args.put("pairs", new HashMap(Map.of("x", "1", "y", "2")));
		args.put("keys", keys);
		assertEquals(Map.of("1", "x", "2", "y"), c.treVariantCall("Text::invert${}", new Date(), args));
		assertEquals(Arrays.asList("x", "y"), keys);

		// The words a, b, a give a=2 and b=1, so the map size 2 is returned. The old "stale" entry
		// is gone because a fresh map is written back.
		Map counts = new HashMap(Map.of("stale", 9L));
		assertEquals(2L, c.treVariantCall("Text.count&", new Date(), new Object[] {Arrays.asList("a", "b", "a"), counts}));
		assertEquals(Map.of("a", 2L, "b", 1L), counts);
	}

	@Test
	void theInterfaceIsChosenByTheValuesGiven() throws Exception {
		// A Long key returns "#" plus the key. A String key returns its length, so "hello" gives
		// 5.
		assertEquals("#7", c.treVariantCall("demoPick?", new Date(), new Object[] {7L}));
		assertEquals(5L, c.treVariantCall("demoPick?", new Date(), new Object[] {"hello"}));
	}

	@Test
	void parameterErrors() {
		assertEquals("<E12105> Wrong number of parameters for function demoPick?: 1 expected, 2 received.",
				assertThrows(TreChainedException.class, () -> c.treVariantCall("demoPick?", new Date(), new Object[] {1L, 2L})).getMessage());
		assertEquals(12106, ConnectionTest.errorOf(() -> c.treVariantCall("Text.split&[]", new Date(), new Object[] {"a", ","})));
		Map unread = new HashMap(Map.of("text", "a", "separator", ","));
		assertEquals(12108, ConnectionTest.errorOf(() -> c.treVariantCall("Text.split$[]", new Date(), unread)));
		// 1.5 is neither a Long nor a String, so no interface accepts it and the message names the
		// expected type.
		assertEquals("<E12115> Parameter 0 of function demoPick? must be of type String.",
				assertThrows(TreChainedException.class, () -> c.treVariantCall("demoPick?", new Date(), new Object[] {1.5})).getMessage());
		assertEquals(12115, ConnectionTest.errorOf(() -> c.treVariantCall("Text.count&", new Date(), new Object[] {"a b", null})));
	}

	@Test
	void aServerSideErrorCarriesTheServersErrorId() {
		// The misspelled SELECT forces a server-side syntax error. Its id must be positive and
		// repeated in the message.
		TreException e = assertThrows(TreException.class, () -> StandIn.rows(c, "SELEC 1"));
		assertTrue(e.getErrorId() > 0);
		assertTrue(e.getMessage().startsWith("<E12118> TRE error " + e.getErrorId() + ": Syntax error"), e.getMessage());
	}

	@Test
	void useIntegerGivesIntegersInsteadOfLongs() throws Exception {
		TreConnection i = StandIn.connect("integers", "UseInteger", "true");
		assertEquals(Arrays.asList(Arrays.asList(7, "x")), StandIn.rows(i, "SELECT 7, 'x'"));
		i.treDisconnect();
		Object[] words = {Arrays.asList("a", "b"), null};
		// The flag is switched on the shared connection, so the finally block restores Longs for
		// the other tests.
		c.treUseInteger(true);
		try {
			assertEquals(Integer.valueOf(2), c.treVariantCall("Text.count&", new Date(), words));
			assertEquals(Map.of("a", 1, "b", 1), words[1]);
		} finally {
			c.treUseInteger(false);
		}
		// words[1] still holds the Integer map from the call above, but the service replaces it,
		// so the return value is a Long again.
		assertEquals(Long.valueOf(2), c.treVariantCall("Text.count&", new Date(), words));
	}

	@Test
	void functionDefinitionsAndReturnTypes() throws Exception {
		TreFuncDef pick = c.getFunctionDef("demoPick?", new Date());
		assertEquals("demoPick", pick.getFunctionName());
		assertEquals("demoPickNumber", pick.getAliasName());
		assertEquals(16, pick.getType());
		assertEquals(1, pick.getParms()[0].getType());
		// With false, both interfaces come back in interface order, and the second one's first
		// parameter is named key.
		Vector all = c.getFunctionDefVector("demoPick?", new Date(), false);
		assertEquals(2, all.size());
		assertEquals("key", ((TreFuncDef) all.get(1)).getParms()[0].getName());
		TreFuncDef queued = c.getFunctionDef("noteAddQueued&", new Date());
		assertEquals(2, queued.getFlags());
		assertEquals("notes", queued.getQueuespaceName());
		assertEquals("<E03616> Function noSuchFunction& does not exist.",
				assertThrows(TreChainedException.class, () -> c.getFunctionDef("noSuchFunction&", new Date())).getMessage());

		// 65 and 132 carry the list bit 64 and the map bit 128 that the server's encode tests,
		// with the element type in the low five bits.
		assertEquals(65, c.getFunctionReturnType("list&[]"));
		assertEquals(132, c.getFunctionReturnType("map${}"));
		assertEquals(16, c.getFunctionReturnType("any?"));
		assertEquals(2, c.getFunctionReturnType("plain"));
	}

	@Test
	void rollbackDropsAndCommitKeepsAUnitOfWork() throws Exception {
		c.treBegin(30);
		c.treVariantCall("noteAdd&", new Date(), new Object[] {"rolled back"});
		// The uncommitted row is visible here because notes reads through the same connection.
		assertEquals(1, notes("rolled back"));
		c.treRollback();
		c.treBegin(30);
		c.treVariantCall("noteAdd&", new Date(), new Object[] {"committed"});
		c.treCommit();
		assertEquals(0, notes("rolled back"));
		assertEquals(1, notes("committed"));
		// With no unit of work open, the server answers a commit with a failure.
		assertThrows(TreHandlerException.class, () -> c.treCommit());
	}

	@Test
	void asynchronousAndQueuedCallsTakeEffect() throws Exception {
		assertNull(c.treVariantCall("noteAddAsync&", new Date(), new Object[] {"async"}));
		assertEquals(1, notes("async"));

		// The queue time lies 3 s ahead, so the queued insert must not be visible yet. The loop
		// then polls for at most 100 × 100 ms.
		c.treQueueTimeSet(new Date(System.currentTimeMillis() + 3000));
		assertNull(c.treVariantCall("noteAddQueued&", new Date(), new Object[] {"queued"}));
		assertEquals(0, notes("queued"));
		for (int i = 0; i < 100 && notes("queued") == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, notes("queued"));
	}

	@Test
	void traceRecordsAnOperationWithItsValues(@TempDir Path dir) throws Exception {
		String file = dir.resolve("trace.txt").toString();
		c.treTraceOn(file);
		// Starting a trace while one is running fails. Stopping one that is already off fails too.
		assertEquals(12111, ConnectionTest.errorOf(() -> c.treTraceOn(file)));
		c.treVariantCall("Text::invert${}", new Date(), new Object[] {new HashMap(Map.of("k", "v")), null});
		c.treTraceOff();
		assertEquals(12112, ConnectionTest.errorOf(() -> c.treTraceOff()));
		String trace = Files.readString(Path.of(file));
		assertTrue(trace.contains("treVariantCall at "), trace);
		assertTrue(trace.contains("    FunctionName Text::invert${}\n    EffectiveDate "), trace);
		// Each parameter is traced with its value, followed by the return value and the output
		// variables after "->".
		assertTrue(trace.contains("    pairs { \"k\" \"v\" }\n    keys null\n -> ReturnValue { \"v\" \"k\" }\n -> keys [ 0 \"k\" ]\n"), trace);
	}
}
