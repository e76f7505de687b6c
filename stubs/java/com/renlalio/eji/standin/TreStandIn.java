/*
 * Stand-in for the TRE server, for tests and tries only: it is not the real server. It listens on
 * loopback and speaks THP the way thp/ThpTreHandler writes and reads it: a 12-byte header (result
 * digit, 3-digit type, 8-digit length including the header), NUL-terminated ASCII arguments before
 * the data (after it for type 23), each request answered with its own type and result 1, or result
 * 0 and a "code NUL text NUL" body. Its data lives in an embedded H2 database made from
 * standin.sql, and the catalogue's functions are served by the small services in Session.serve.
 * Start it with: TreStandIn <port>
 */
package com.renlalio.eji.standin;

import com.renlalio.eji.thp.ThpMsg;
import com.renlalio.eji.tre.Blob;
import com.renlalio.eji.tre.Msg;
import com.renlalio.eji.tre.TreCallMsgDecode;
import com.renlalio.eji.tre.TreCallMsgEncode;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public class TreStandIn implements Runnable {

	static final Charset CHARSET = StandardCharsets.UTF_8;
	/** Number of arguments before the data, by message type; type 23 has one after it. */
	static final int[] ARGS = {0, 0, 4, 0, 2, 2, 1, 0, 0, 1, 1, 0, 0, 1, 2, 3, 1, 1, 1, 1, 0, 0, 0, 0, 1};
	/** A function name's type suffix: the type character and an optional [] or {}. */
	static final String TYPE_SUFFIX = ".(\\[\\]|\\{\\})?$";

	final ServerSocket server;
	final String dbUrl;
	final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	/** Session numbers and subscription handles. */
	final AtomicLong counter = new AtomicLong();
	final ScheduledExecutorService queues = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "TreStandInQueue");
		t.setDaemon(true);
		return t;
	});

	public TreStandIn(int port) throws Exception {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		dbUrl = "jdbc:h2:mem:tre" + server.getLocalPort() + ";DB_CLOSE_DELAY=-1";
		try (Connection db = DriverManager.getConnection(dbUrl)) {
			db.createStatement().execute("RUNSCRIPT FROM 'classpath:/standin.sql'");
		}
	}

	public static void main(String[] args) throws Exception {
		TreStandIn standIn = new TreStandIn(Integer.parseInt(args[0]));
		System.out.println("TRE stand-in listening on localhost:" + standIn.getPort());
		standIn.run();
	}

	/** Starts a stand-in on a free port in background threads. */
	public static TreStandIn start() throws Exception {
		TreStandIn standIn = new TreStandIn(0);
		daemon(standIn, "TreStandIn");
		return standIn;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void run() {
		try {
			while (true) {
				daemon(new Session(server.accept()), "TreStandInSession");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	/** Sends an event message to every session that passes the test; returns how many got it. */
	int push(byte[] data, Predicate<Session> to) throws IOException {
		int n = 0;
		for (Session s : sessions) {
			if (to.test(s)) {
				s.send(ThpMsg.MSG_OK, ThpMsg.MSG_EVENT, data);
				n++;
			}
		}
		return n;
	}

	/**
	 * Runs SQL with its arguments (dates as timestamps, Blobs as bytes); returns the update count
	 * of a statement without rows, else the rows as lists of TRE values.
	 */
	static Object execute(Connection db, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				Object v = args[i];
				ps.setObject(i + 1, v instanceof Date ? new Timestamp(((Date) v).getTime())
						: v instanceof Blob ? ((Blob) v).getBytes() : v);
			}
			if (!ps.execute()) {
				return (long) ps.getUpdateCount();
			}
			List rows = new ArrayList();
			ResultSet rs = ps.getResultSet();
			while (rs.next()) {
				List row = new ArrayList();
				for (int k = 1; k <= rs.getMetaData().getColumnCount(); k++) {
					row.add(treValue(rs.getObject(k)));
				}
				rows.add(row);
			}
			return rows;
		}
	}

	static Object first(Connection db, String sql, Object... args) throws SQLException {
		List rows = (List) execute(db, sql, args);
		return rows.isEmpty() ? null : ((List) rows.get(0)).get(0);
	}

	/** Integral numbers as Long, other numbers as Double, binary as Blob, the rest as is or as text. */
	static Object treValue(Object v) {
		if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
			return ((Number) v).longValue();
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue();
		}
		if (v instanceof byte[]) {
			return new Blob((byte[]) v);
		}
		return v == null || v instanceof String || v instanceof Date ? v : v.toString();
	}

	static TreCallMsgDecode decoder(byte[] data) throws Exception {
		TreCallMsgDecode m = new TreCallMsgDecode(CHARSET);
		m.setBuffer(ByteBuffer.wrap(data));
		m.decodeHeader();
		return m;
	}

	/** Encodes a value as the given type code: a list, a map, or a scalar of its own type. */
	static void encode(TreCallMsgEncode out, int type, Object v) throws Exception {
		if ((type & 64) != 0) {
			out.encodeListParam((List) v, type & 31, false);
		} else if ((type & 128) != 0) {
			out.encodeMapParam((Map) v, type & 31, false);
		} else {
			out.encodeUnknownParam(v);
		}
	}

	/** The error id a failure is answered with: an SQL error's code, else 1. */
	static int errorId(Exception e) {
		return e instanceof SQLException ? ((SQLException) e).getErrorCode() : 1;
	}

	static byte[] ascii(Object o) {
		return o.toString().getBytes(StandardCharsets.US_ASCII);
	}

	/** The parameters of one call, by position or by the names of the definition called. */
	static class Call {
		final Connection db;
		final List names;
		final int[] types;
		final Object[] values;

		Call(Connection db, String names, int n) {
			this.db = db;
			this.names = Arrays.asList(names.split(","));
			types = new int[n];
			values = new Object[n];
		}

		Object get(String name) {
			return values[names.indexOf(name)];
		}

		void set(String name, Object v) {
			values[names.indexOf(name)] = v;
		}
	}

	class Session implements Runnable {
		final Socket socket;
		final Map<Long, Pattern> subscriptions = new ConcurrentHashMap<Long, Pattern>();
		Connection db;
		long key;
		long operatorId;
		long connected;
		String user;
		String client;
		Date queueTime;

		Session(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try (Socket s = socket) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] header = new byte[ThpMsg.HEADER_SIZE];
				for (int type = 0; type != ThpMsg.MSG_DISCONNECT;) {
					in.readFully(header);
					String h = new String(header, StandardCharsets.US_ASCII);
					type = Integer.parseInt(h.substring(1, 4));
					byte[] body = new byte[Integer.parseInt(h.substring(4)) - ThpMsg.HEADER_SIZE];
					in.readFully(body);
					try {
						send(ThpMsg.MSG_OK, type, handle(type, body));
					} catch (Exception e) {
						send(ThpMsg.MSG_FAIL, type, ascii(errorId(e) + "\0" + e.getMessage() + "\0"));
						if (type == ThpMsg.MSG_CONNECT || type == ThpMsg.MSG_CONNECTEXTERNAL) {
							break;
						}
					}
				}
			} catch (IOException e) {
				// the client has gone
			} finally {
				sessions.remove(this);
				try {
					if (db != null) {
						db.close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		synchronized void send(int result, int type, byte[] body) throws IOException {
			OutputStream out = socket.getOutputStream();
			int length = ThpMsg.HEADER_SIZE + (body == null ? 0 : body.length);
			out.write(ascii(String.format("%d%03d%08d", result, type, length)));
			if (body != null) {
				out.write(body);
			}
			out.flush();
		}

		boolean subscribed(String event) {
			for (Pattern p : subscriptions.values()) {
				if (p.matcher(event).matches()) {
					return true;
				}
			}
			return false;
		}

		/** Handles one request; returns the reply body, or null for none. */
		byte[] handle(int type, byte[] body) throws Exception {
			int dataEnd = type == ThpMsg.MSG_CONNECTEXTERNAL ? Integer.parseInt(new String(body, 0, 8, StandardCharsets.US_ASCII)) : 0;
			String[] a = new String[type == ThpMsg.MSG_CONNECTEXTERNAL ? 1 : ARGS[type]];
			int p = dataEnd;
			for (int i = 0; i < a.length; i++) {
				int end = p;
				while (body[end] != 0) {
					end++;
				}
				a[i] = new String(body, p, end - p, StandardCharsets.US_ASCII);
				p = end + 1;
			}
			byte[] data = type == ThpMsg.MSG_CONNECTEXTERNAL ? Arrays.copyOf(body, dataEnd) : Arrays.copyOfRange(body, p, body.length);
			switch (type) {
				case ThpMsg.MSG_CONNECT:
					login(a[0], a[1], a[2]);
					return null;
				case ThpMsg.MSG_CONNECTEXTERNAL:
					TreCallMsgDecode m = decoder(data);
					login(m.decodeString(), new String(m.decodeBlob().getBytes(), CHARSET), m.decodeString());
					return null;
				case ThpMsg.MSG_DISCONNECT:
					return null;
				case ThpMsg.MSG_CALL:
					return call(a[0], data, db);
				case ThpMsg.MSG_SUBSCRIBE:
					long handle = counter.incrementAndGet();
					subscriptions.put(handle, Pattern.compile(a[0]));
					return ascii(handle);
				case ThpMsg.MSG_UNSUBSCRIBE:
					if (subscriptions.remove(Long.valueOf(a[0])) == null) {
						throw new Exception("Unknown subscription handle " + a[0]);
					}
					return null;
				case ThpMsg.MSG_POST:
				case ThpMsg.MSG_POSTWAIT:
					int reached = push(data, s -> s.subscribed(a[0]));
					return type == ThpMsg.MSG_POSTWAIT ? ascii(reached) : null;
				case ThpMsg.MSG_NOTIFY:
				case ThpMsg.MSG_NOTIFYWAIT:
					push(data, s -> a[0].equals(s.client));
					return null;
				case ThpMsg.MSG_BEGIN:
					db.setAutoCommit(false);
					return null;
				case ThpMsg.MSG_COMMIT:
				case ThpMsg.MSG_ROLLBACK:
					if (db.getAutoCommit()) {
						throw new Exception("No unit of work is open");
					}
					if (type == ThpMsg.MSG_COMMIT) {
						db.commit();
					} else {
						db.rollback();
					}
					db.setAutoCommit(true);
					return null;
				case ThpMsg.MSG_QTIMESET:
					queueTime = Msg.stringToDate(a[0]);
					return null;
				case ThpMsg.MSG_ASYNCCALL:
					call(a[0], data, db);
					return null;
				case ThpMsg.MSG_QUEUECALL:
					long delay = queueTime == null ? 0 : queueTime.getTime() - System.currentTimeMillis();
					queues.schedule(() -> {
						try (Connection c = DriverManager.getConnection(dbUrl)) {
							call(a[1], data, c);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}, delay, TimeUnit.MILLISECONDS);
					return null;
				case ThpMsg.MSG_ECHO:
					return ascii(a[0]);
				case ThpMsg.MSG_SESSIONKEY:
					return ascii(key);
				case ThpMsg.MSG_SETOPERATOR:
					operatorId = Long.parseLong(a[0]);
					return null;
				default:
					throw new Exception("Message type " + type + " is not served");
			}
		}

		void login(String name, String password, String clientName) throws Exception {
			db = DriverManager.getConnection(dbUrl);
			Object id = first(db, "SELECT id FROM operators WHERE name = ? AND password = ?", name, password);
			if (id == null) {
				throw new Exception("Invalid user name or password");
			}
			operatorId = (Long) id;
			key = (counter.getAndIncrement() + 1) << 32 | operatorId;
			user = name;
			client = clientName;
			connected = System.currentTimeMillis();
			sessions.add(this);
		}

		/**
		 * Runs one TRE call message through its service. The reply carries the return value and
		 * the output variables, or the service's error id and message.
		 */
		byte[] call(String service, byte[] data, Connection db) throws Exception {
			TreCallMsgDecode in = decoder(data);
			String alias = in.decodeString();
			for (int i = 0; i < 5; i++) {
				in.skipInteger(); // same-variant flag, counts, effective date, session cookie
			}
			List def = (List) execute(db,
					"SELECT return_type_code, param_names FROM function_defn_history WHERE alias_name = ?", alias);
			Call c = new Call(db, def.isEmpty() ? "" : (String) ((List) def.get(0)).get(1), in.decodeInteger());
			int vars = 0;
			for (int i = 0; i < c.values.length; i++) {
				c.values[i] = in.decodeScalarObject(c.types[i] = in.decodeInteger());
				vars += (c.types[i] & 32) / 32;
			}
			Object ret = null;
			Integer errorId = null;
			String errorText = null;
			try {
				ret = serve(service, c);
			} catch (Exception e) {
				errorId = errorId(e);
				errorText = String.valueOf(e.getMessage());
			}
			TreCallMsgEncode out = new TreCallMsgEncode(CHARSET);
			out.encodeHeader();
			out.encodeString(alias);
			out.encodeInteger(0); // function id
			out.encodeInteger(c.values.length - vars);
			out.encodeInteger(vars);
			out.encodeInteger(errorId);
			out.encodeString(errorText);
			if (errorId == null) {
				encode(out, def.isEmpty() ? 1 : ((Long) ((List) def.get(0)).get(0)).intValue(), ret);
				out.encodeInteger(vars);
				for (int i = 0; i < c.values.length; i++) {
					if ((c.types[i] & 32) != 0) {
						encode(out, c.types[i], c.values[i]);
					}
				}
			}
			out.encodeComplete();
			byte[] reply = new byte[out.getBuffer().remaining()];
			out.getBuffer().get(reply);
			return reply;
		}

		/** The services, each writing its output variables into the call and returning its value. */
		Object serve(String service, Call c) throws Exception {
			switch (service) {
				case "biFnFetchByName":
					return fetchByName(c);
				case "biFnFetchOperator":
					c.set("charset_name", first(c.db, "SELECT charset_name FROM operators WHERE id = ?", operatorId));
					return 1L;
				case "biSQLQueryx":
					return query(c);
				case "biStatusClient":
					for (int k = 0; k < 5; k++) {
						c.values[k] = new ArrayList();
					}
					for (Session s : sessions) {
						((List) c.values[0]).add(s.client);
						((List) c.values[1]).add(s.user);
						((List) c.values[2]).add(s.socket.getInetAddress().getHostAddress());
						((List) c.values[3]).add((System.currentTimeMillis() - s.connected) / 1000);
						((List) c.values[4]).add(s.operatorId);
					}
					return (long) sessions.size();
				case "biMonitorLog":
					return execute(c.db, "INSERT INTO monitor_log (log_date, client, version, operator_id, log_level, report)"
							+ " VALUES (?, ?, ?, ?, ?, ?)", c.get("log_date"), c.get("client"), c.get("version"),
							c.get("operator_id"), c.get("log_level"), String.valueOf(c.get("report")));
				case "demoScalars":
					String s = (String) c.get("s");
					byte[] b = ((Blob) c.get("b")).getBytes();
					c.set("n", ((Number) c.get("n")).longValue() * 2);
					c.set("x", (Double) c.get("x") * 2);
					c.set("s", s.toUpperCase());
					c.set("t", new Date(((Date) c.get("t")).getTime() + 86400000L));
					c.set("b", new Blob(new StringBuilder(new String(b, StandardCharsets.ISO_8859_1)).reverse().toString()
							.getBytes(StandardCharsets.ISO_8859_1)));
					return (long) s.length();
				case "demoPick":
					Object key = c.get("key");
					return key instanceof String ? (Object) (long) ((String) key).length() : "#" + key;
				case "textSplit":
					return new ArrayList(Arrays.asList(((String) c.get("text")).split(Pattern.quote((String) c.get("sep")))));
				case "textInvert":
					Map pairs = (Map) c.get("pairs");
					Map inverted = new HashMap();
					List keys = new ArrayList(new TreeSet(pairs.keySet()));
					for (Object k : keys) {
						inverted.put(pairs.get(k), k);
					}
					c.set("keys", keys);
					return inverted;
				case "textCount":
					Map counts = new HashMap();
					for (Object w : (List) c.get("words")) {
						counts.merge(w, 1L, (x, y) -> (Long) x + (Long) y);
					}
					c.set("counts", counts);
					return (long) counts.size();
				case "noteAdd":
					return execute(c.db, "INSERT INTO notes (text) VALUES (?)", c.get("text"));
				default:
					throw new Exception("Unknown service " + service);
			}
		}

		/**
		 * The definitions of a function valid at a date, from an interface number on (all for
		 * null), in interface order, as the eleven lists TreConnection.readFunctionDef reads.
		 */
		Object fetchByName(Call c) throws Exception {
			List rows = (List) execute(c.db, "SELECT interface_nr, function_defn_name, effective_start_date,"
					+ " effective_end_date, alias_name, remote_service_name, load_flags, queuespace_name,"
					+ " return_type_code, param_names, param_type_codes FROM function_defn_history"
					+ " WHERE REGEXP_REPLACE(function_defn_name, '" + TYPE_SUFFIX + "', '') = ?"
					+ " AND ? BETWEEN effective_start_date AND effective_end_date AND interface_nr >= ?"
					+ " ORDER BY interface_nr", ((String) c.values[0]).replaceAll(TYPE_SUFFIX, ""), c.values[1],
					c.values[2] == null ? 1L : c.values[2]);
			for (int k = 0; k < 11; k++) {
				List column = new ArrayList();
				for (Object row : rows) {
					Object v = ((List) row).get(k);
					if (k >= 9) {
						List parts = new ArrayList();
						for (String part : ((String) v).split(",")) {
							parts.add(k == 9 ? part : (Object) Long.valueOf(part));
						}
						v = parts;
					}
					column.add(v);
				}
				c.values[3 + k] = column;
			}
			return (long) rows.size();
		}

		/**
		 * biSQLQueryx: binds each :name outside a quoted string to the value of that name, runs
		 * the SQL and returns the row count (the update count without rows), the rows in "rows".
		 */
		Object query(Call c) throws Exception {
			String sql = (String) c.get("sql");
			List names = (List) c.get("bind_names");
			List values = (List) c.get("bind_values");
			List binds = new ArrayList();
			StringBuilder text = new StringBuilder();
			boolean quoted = false;
			for (int i = 0; i < sql.length(); i++) {
				char ch = sql.charAt(i);
				int j = i + 1;
				while (ch == ':' && !quoted && j < sql.length() && Character.isJavaIdentifierPart(sql.charAt(j))) {
					j++;
				}
				if (j > i + 1) {
					binds.add(values.get(names.indexOf(sql.substring(i + 1, j))));
					text.append('?');
					i = j - 1;
				} else {
					quoted ^= ch == '\'';
					text.append(ch);
				}
			}
			Object result = execute(c.db, text.toString(), binds.toArray());
			if (result instanceof List) {
				c.set("rows", result);
				return (long) ((List) result).size();
			}
			return result;
		}
	}
}
