/*
 * Tests the shared Messages singleton, loading catalogue texts from the index, from a directory
 * and through Xerces, and the error texts for a wrong parameter count or an unknown id. A group's
 * texts stay cached until purgeMessageGroup, so each switch of source is followed by a purge.
 * Because the singleton outlives the test, the finally block restores the index and drops the
 * cached group.
 */
package com.renlalio.eji.tre;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessagesTest {

	@Test
	void catalogueTextsLoadFromTheIndexFromADirectoryAndWithXerces(@TempDir Path dir) throws Exception {
		Messages m = Messages.getInstance();
		m.setMessageIndexFile("messages/index");
		assertEquals("<E12105> Wrong number of parameters for function f: 2 expected, 3 received.",
				new TreChainedException(12105, new Object[] {"f", "2", "3"}).getMessage());
		assertEquals("<E03616> Function x does not exist.", new TreChainedException(3616, new Object[] {"x"}).getMessage());

		String xml = new String(getClass().getResourceAsStream("/messages/12100-12199.xml").readAllBytes(), UTF_8);
		// The copy changes one text and puts a newline between adjacent tags.
		Files.writeString(dir.resolve("12100-12199.xml"), xml.replace("Not connected to the TRE.", "Offline.").replace("><", ">\n  <"));
		try {
			m.setMessageIndexFile(null);
			// The directory is given relative to the working directory here, and as an absolute
			// path further on.
			m.setMessageDirectory(Path.of("").toAbsolutePath().relativize(dir).toString());
			// Still the old text, since the EJI group stays cached until the purge below.
			assertEquals("<E12116> Not connected to the TRE.", m.getMessageText(12116, null));
			m.purgeMessageGroup("EJI");
			assertEquals("<E12116> Offline.", m.getMessageText(12116, null));

			Files.writeString(dir.resolve("12100-12199.xml"), xml.replace("Not connected to the TRE.", "Parsed by Xerces."));
			m.setMessageDirectory(dir.toAbsolutePath().toString());
			m.useOldXerces();
			m.purgeMessageGroup("EJI");
			assertEquals("<E12116> Parsed by Xerces.", m.getMessageText(12116, null));
		} finally {
			// Purged again so later tests reload from the restored index rather than from this
			// directory.
			m.purgeMessageGroup("EJI");
			m.setMessageIndexFile("messages/index");
		}
	}

	@Test
	void aWrongParameterCountGivesTheInvalidParametersText() {
		Messages.getInstance().setMessageIndexFile("messages/index");
		// 12105 takes three parameters, so one gives the fixed invalid-parameters text under id
		// 00000.
		assertEquals("<E00000> Invalid number of parameters passed for message id 12105",
				Messages.getInstance().getMessageText(12105, new Object[] {"f"}));
		assertEquals("<E00000> The message for Message ID 12110 does not exist.",
				Messages.getInstance().getMessageText(12110, null));
	}
}
