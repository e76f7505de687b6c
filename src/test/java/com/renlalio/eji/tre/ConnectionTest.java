package com.renlalio.eji.tre;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlalio.eji.thp.ThpTreHandler;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class ConnectionTest {

	static int errorOf(org.junit.jupiter.api.function.Executable call) {
		return assertThrows(TreChainedException.class, call).getErrorId();
	}

	@Test
	void constructionFromEjienvfileAndFromANamedHandlerClass() throws Exception {
		StandIn.props();
		TreConnection fromFile = new TreConnection();
		fromFile.treConnect("demo", "demo", "from-file");
		assertEquals("file", fromFile.treEcho("file"));
		fromFile.treDisconnect();

		Properties p = StandIn.props();
		p.setProperty("HandlerType", "com.renlalio.eji.thp.ThpTreHandler");
		TreConnection named = new TreConnection(p);
		named.treConnect("demo", "demo", "named");
		assertEquals("named", named.treEcho("named"));
		named.treDisconnect();
	}

	@Test
	void anUnknownHandlerOrAMissingHostOrPortIsRefused() {
		Properties unknown = StandIn.props();
		unknown.setProperty("HandlerType", "no.such.Handler");
		assertEquals(12102, errorOf(() -> new TreConnection(unknown)));
		Properties noHost = StandIn.props();
		noHost.remove("ThpHost");
		assertEquals(12137, errorOf(() -> new TreConnection(noHost)));
		Properties noPort = StandIn.props();
		noPort.remove("ThpPort");
		assertEquals(12138, errorOf(() -> new TreConnection(noPort)));
	}

	@Test
	void connectUsesTheCharsetPropertyOrElseTheOperatorsCharset() throws Exception {
		TreConnection latin = new TreConnection(StandIn.props());
		latin.treConnect("latin", "latin", "latin");
		assertEquals("ISO-8859-1", TreConnection.getCharset().name());
		latin.treDisconnect();

		TreConnection ascii = StandIn.connect("ascii", "Charset", "US-ASCII");
		assertEquals("US-ASCII", TreConnection.getCharset().name());
		ascii.treDisconnect();
	}

	@Test
	void connectRefusesAWrongPasswordAndASecondConnect() throws Exception {
		TreConnection c = new TreConnection(StandIn.props());
		TreHandlerException wrong = assertThrows(TreHandlerException.class, () -> c.treConnect("demo", "nope", "x"));
		assertEquals("<E12118> TRE error 1: Invalid user name or password", wrong.getMessage());

		c.treConnectExternal("demo", new Blob("demo"), "external");
		assertTrue(c.treTimeConnected() >= 0);
		assertEquals(12117, errorOf(() -> c.treConnect("demo", "demo", "again")));
		c.treDisconnect();
		assertEquals(12116, errorOf(() -> c.treEcho("gone")));
	}

	@Test
	void echo() throws Exception {
		TreConnection c = StandIn.connect("echo");
		assertEquals("ping \u0001 pong", c.treEcho("ping \u0001 pong"));
		c.treDisconnect();
	}

	@Test
	void operatorIdComesFromTheSessionAndCanBeSet() throws Exception {
		TreConnection c = StandIn.connect("operator");
		assertEquals(5, c.treOperatorGetId());
		c.treOperatorSetId(6);
		assertEquals(6, c.treOperatorGetId());
		Object[] charset = {0L, "", 0L, ""};
		c.treVariantCall("biFunctionFetchOperator&", new Date(), charset);
		assertEquals("ISO8859-1", charset[3]);
		c.treDisconnect();
	}

	@Test
	void aFailedWriteReleasesTheCallWaitingBehindIt() throws Exception {
		CountDownLatch writing = new CountDownLatch(1);
		CountDownLatch fail = new CountDownLatch(1);
		ThpTreHandler handler = new ThpTreHandler(StandIn.props()) {
			{
				thpConnection = new Socket();
			}

			protected void writeChannel(ByteBuffer[] buffers) throws IOException {
				writing.countDown();
				try {
					fail.await();
				} catch (InterruptedException e) {
				}
				throw new IOException("write failed");
			}
		};
		List<Integer> errors = new CopyOnWriteArrayList<Integer>();
		Thread[] callers = new Thread[2];
		for (int i = 0; i < 2; i++) {
			callers[i] = new Thread(() -> errors.add(errorOf(() -> handler.doEcho("x"))));
			callers[i].setDaemon(true);
			callers[i].start();
			writing.await();
		}
		while (callers[1].getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		fail.countDown();
		callers[0].join(5000);
		callers[1].join(5000);
		assertEquals(Arrays.asList(12142, 12142), errors);
	}
}
