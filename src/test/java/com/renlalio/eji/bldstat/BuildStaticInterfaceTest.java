/*
 * Checks BuildStaticInterface end to end by running it as a separate JVM in a temporary directory,
 * reading the Java source it writes, compiling that source with the system compiler and loading it
 * through a URLClassLoader. A generated class is then instantiated, connected and called
 * reflectively, so each test checks both the text of the signatures and how the methods behave.
 * The tests cover the default mode, -m 2 and -m 3, and the other options; the last run leaves out
 * -u and expects exit status 1.
 */
package com.renlalio.eji.bldstat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlalio.eji.tre.Blob;
import com.renlalio.eji.tre.Msg;
import com.renlalio.eji.tre.StandIn;
import com.renlalio.eji.tre.TreConnection;
import com.renlalio.eji.tre.TreVarBlob;
import com.renlalio.eji.tre.TreVarDate;
import com.renlalio.eji.tre.TreVarDouble;
import com.renlalio.eji.tre.TreVarLong;
import com.renlalio.eji.tre.TreVarString;
import com.renlalio.eji.tre.TreVarUnknown;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BuildStaticInterface run as a program against the test stand-in; its classes compiled and called. */
class BuildStaticInterfaceTest {

	/** Runs BuildStaticInterface in a new JVM working in dir, with the tests' EJIENVFILE; returns its exit status. */
	static int run(Path dir, String... args) throws Exception {
		// Called for its side effect: the first use of StandIn starts the server and writes
		// target/EJIENVFILE before the child JVM starts. The classpath adds target/ next to
		// target/classes.
		StandIn.props();
		List<String> command = new ArrayList<String>(Arrays.asList(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", Path.of("target", "classes").toAbsolutePath() + File.pathSeparator + Path.of("target").toAbsolutePath(),
				BuildStaticInterface.class.getName()));
		command.addAll(Arrays.asList(args));
		// Sets the working directory to dir, so the output file named in args lands there;
		// inheritIO sends the child's output to the test log, and waitFor returns its exit status.
		return new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start().waitFor();
	}

	/** Compiles generated classes against the library and connects an instance of the first. */
	static TreConnection compileAndConnect(Path dir, String... classNames) throws Exception {
		Path classes = dir.resolve("classes");
		List<String> args = new ArrayList<String>(Arrays.asList("-nowarn", "-d", classes.toString(),
				"-cp", Path.of("target", "classes").toAbsolutePath().toString()));
		for (String name : classNames) {
			args.add(dir.resolve(name + ".java").toString());
		}
		// A return of 0 means every file compiled; the null streams leave the compiler on the
		// process's standard streams.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
		// Uses the test's loader as parent, so the generated class extends the same TreConnection
		// class and the cast below succeeds.
		ClassLoader loader = new URLClassLoader(new URL[] {classes.toUri().toURL()}, BuildStaticInterfaceTest.class.getClassLoader());
		// Requires the first named class to have a public constructor taking Properties.
		TreConnection c = (TreConnection) loader.loadClass(classNames[0]).getConstructor(java.util.Properties.class)
				.newInstance(StandIn.props());
		c.treConnect("demo", "demo", "generated");
		return c;
	}

	static Object call(TreConnection c, String method, Object... args) throws Exception {
		Class[] types = new Class[args.length];
		for (int i = 0; i < args.length; i++) {
			// getMethod matches declared types exactly, so List and Map instances are looked up
			// under those interfaces rather than ArrayList or HashMap; every arg must be non-null.
			types[i] = args[i] instanceof List ? List.class : args[i] instanceof Map ? Map.class : args[i].getClass();
		}
		return c.getClass().getMethod(method, types).invoke(c, args);
	}

	@Test
	void replacingModeNamesMethodsWithUnderscoresAndTheirCallsWork(@TempDir Path dir) throws Exception {
		// No -m option is given here; the assertion below lists the signatures this run is
		// expected to produce.
		assertEquals(0, run(dir, "Tre.java", "-u", "demo/demo"));
		String source = Files.readString(dir.resolve("Tre.java"));
		assertTrue(source.contains("public Map Text__invert(Map pairs,") && source.contains("public Long Text_count(List words,")
				&& source.contains("public Object demoPickObject(Long key)") && source.contains("public void noteAddQueued(String text)"), source);
		TreConnection tre = compileAndConnect(dir, "Tre");
		TreVarLong n = new TreVarLong(21);
		TreVarDouble x = new TreVarDouble(1.5);
		TreVarString s = new TreVarString("abc");
		TreVarDate t = new TreVarDate(Msg.stringToDate("01-02-2003 04:05:06"));
		TreVarBlob b = new TreVarBlob("xyz");
		TreVarUnknown u = new TreVarUnknown("u");
		// Passing TreVarLong finds the method only because this run declares n with that type.
		// Besides returning 3, the call is expected to replace each holder's value: 21 becomes 42,
		// 1.5 becomes 3.0, "abc" becomes "ABC", the date moves one day on, the blob is reversed
		// and u stays the same.
		assertEquals(3L, call(tre, "demoScalars", n, x, s, t, b, u));
		assertEquals(Arrays.asList(42L, 3.0, "ABC", Msg.stringToDate("02-02-2003 04:05:06"), new Blob("zyx"), "u"),
				Arrays.asList(n.getValue(), x.getValue(), s.getValue(), t.getValue(), b.getValue(), u.getValue()));
		assertEquals("#7", call(tre, "demoPickObject", 7L));
		tre.treDisconnect();
	}

	@Test
	void generatingModeMovesPrefixedFunctionsIntoAClassOfTheirOwn(@TempDir Path dir) throws Exception {
		// The -w clause limits generation to functions whose names start with demo or Text; with
		// -m 2 the Text ones go to Text.java.
		assertEquals(0, run(dir, "Tre.java", "-u", "demo/demo", "-m", "2", "-w",
				"function_defn_name LIKE 'demo%' OR function_defn_name LIKE 'Text%'"));
		assertFalse(Files.readString(dir.resolve("Tre.java")).contains("Text."));
		String text = Files.readString(dir.resolve("Text.java"));
		assertTrue(text.contains("public class Text extends TreConnection") && text.contains("public List split(String text,")
				&& text.contains("public Map invert(Map pairs,") && !text.contains("demoScalars"), text);
		// Text comes first, so it is the class that is instantiated; Tre is compiled alongside it.
		TreConnection c = compileAndConnect(dir, "Text", "Tre");
		Map counts = new HashMap();
		// Expected to fill counts with a→2 and b→1 and return 2, the number of distinct words.
		assertEquals(2L, call(c, "count", Arrays.asList("a", "b", "a"), counts));
		assertEquals(Map.of("a", 2L, "b", 1L), counts);
		c.treDisconnect();
	}

	@Test
	void ignoringModeDropsThePrefix(@TempDir Path dir) throws Exception {
		assertEquals(0, run(dir, "Tre.java", "-u", "demo/demo", "-m", "3"));
		TreConnection c = compileAndConnect(dir, "Tre");
		List keys = new ArrayList();
		// invert gets a mutable copy, and the caller's keys list is expected to come back holding
		// "x".
		assertEquals(Map.of("1", "x"), call(c, "invert", new HashMap(Map.of("x", "1")), keys));
		assertEquals(Arrays.asList("x"), keys);
		assertEquals(Arrays.asList("a", "b"), call(c, "split", "a-b", "-"));
		c.treDisconnect();
	}

	@Test
	void optionsShowInTheSourceAndAMissingUserGivesTheUsage(@TempDir Path dir) throws Exception {
		// Besides naming the package, class, superclass, effective date and where clause, -i makes
		// demoScalars take TreVarInteger, where the default run above took TreVarLong.
		assertEquals(0, run(dir, "Out.java", "-u", "demo/demo", "-w", "function_defn_name LIKE 'demo%'", "-p", "gen.pkg",
				"-c", "Custom", "-x", "com.renlalio.eji.tre.TreConnection", "-d", "01-01-2020 00:00:00", "-i"));
		String source = Files.readString(dir.resolve("Out.java"));
		assertTrue(source.startsWith("package gen.pkg;"), source);
		assertTrue(source.contains("public class Custom extends com.renlalio.eji.tre.TreConnection {")
				&& source.contains(" * Where Clause: function_defn_name LIKE 'demo%'")
				&& source.contains(" * Effective Date: " + Msg.stringToDate("01-01-2020 00:00:00"))
				&& source.contains("public Integer demoScalars(TreVarInteger n,") && !source.contains("noteAdd"), source);
		// javac needs the public class Custom to be in Custom.java.
		Files.move(dir.resolve("Out.java"), dir.resolve("Custom.java"));
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-d", dir.toString(),
				"-cp", Path.of("target", "classes").toAbsolutePath().toString(), dir.resolve("Custom.java").toString()));

		// Without -u the program is expected to exit with status 1.
		assertEquals(1, run(dir, "Tre.java"));
	}
}
