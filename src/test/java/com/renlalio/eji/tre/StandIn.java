package com.renlalio.eji.tre;

import com.renlalio.eji.standin.TreStandIn;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/** Starts one TRE stand-in for the test run, with the EJIENVFILE (in target/) that points at it. */
public final class StandIn {
	static final TreStandIn SERVER;

	static {
		try {
			SERVER = TreStandIn.start();
			try (OutputStream out = new FileOutputStream("target/EJIENVFILE")) {
				props().store(out, "written by the tests for their TRE stand-in");
			}
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static Properties props() {
		Properties p = new Properties();
		p.setProperty("ThpHost", "localhost");
		p.setProperty("ThpPort", Integer.toString(SERVER.getPort()));
		p.setProperty("MessageIndexFile", "messages/index");
		return p;
	}

	/** A UTF-8 connection of operator demo under a client name, with more properties as name, value pairs. */
	public static TreConnection connect(String client, String... settings) throws Exception {
		Properties p = props();
		p.setProperty("Charset", "UTF-8");
		for (int i = 0; i < settings.length; i += 2) {
			p.setProperty(settings[i], settings[i + 1]);
		}
		TreConnection c = new TreConnection(p);
		c.treConnect("demo", "demo", client);
		return c;
	}

	/** The rows of a query run through biSQLQueryx&, with its binds as name, value pairs. */
	public static List rows(TreConnection c, String sql, Object... binds) throws Exception {
		List names = new ArrayList();
		List values = new ArrayList();
		for (int i = 0; i < binds.length; i += 2) {
			names.add(binds[i]);
			values.add(binds[i + 1]);
		}
		List rows = new ArrayList();
		c.treVariantCall("biSQLQueryx&", new Date(), new Object[] {sql, names, values, 1, 0, rows});
		return rows;
	}
}
