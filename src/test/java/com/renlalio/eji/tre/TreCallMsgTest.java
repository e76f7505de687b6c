/*
 * Encodes values with TreCallMsgEncode and reads them back with TreCallMsgDecode. The decoder must
 * be read in the same order and with the same types the values were written in. A header is
 * encoded first and the message completed before its buffer is taken. The decoder is given that
 * buffer and its header decoded before any parameter is read. Type mismatches in either direction
 * raise MsgException with an error id.
 */
package com.renlalio.eji.tre;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TreCallMsgTest {

	static TreCallMsgDecode decoder(TreCallMsgEncode e) throws Exception {
		// Completes the message before its buffer is taken, and the header is read before any
		// parameter.
		e.encodeComplete();
		TreCallMsgDecode d = new TreCallMsgDecode(UTF_8);
		d.setBuffer(e.getBuffer());
		d.decodeHeader();
		return d;
	}

	@Test
	void everyTypeListAndMapReadsBack() throws Exception {
		Date date = Msg.stringToDate("01-02-2003 04:05:06");
		List list = Arrays.asList(1L, null, 3L);
		Map map = new HashMap();
		map.put("list", Arrays.asList(1L, "x", date));
		map.put("map", new HashMap(Map.of("d", 2.5)));
		TreCallMsgEncode e = new TreCallMsgEncode(UTF_8);
		e.encodeHeader();
		e.encodeIntegerParam(42);
		// 7000000000 is beyond int range; the test turns UseInteger on only around decodeLongParam
		// and off again.
		e.encodeIntegerVariable(7000000000L);
		e.encodeDoubleParam(0.25);
		e.encodeStringParam("h\u00e9llo");
		e.encodeDateParam(date);
		e.encodeBlobParam(new Blob(new byte[] {0, 1, 2}));
		// A null unknown is expected to read back as null, and a string as a string.
		e.encodeUnknownParam(null);
		e.encodeUnknownParam("u");
		e.encodeIntegerListParam(list);
		e.encodeUnknownMapParam(map);

		TreCallMsgDecode d = decoder(e);
		assertEquals(42, d.decodeIntegerParam());
		d.setUseInteger(true);
		assertEquals(7000000000L, d.decodeLongParam());
		d.setUseInteger(false);
		assertEquals(0.25, d.decodeDoubleParam());
		assertEquals("h\u00e9llo", d.decodeStringParam());
		assertEquals(date, d.decodeDateParam());
		assertEquals(new Blob(new byte[] {0, 1, 2}), d.decodeBlobParam());
		assertNull(d.decodeUnknownParam());
		assertEquals("u", d.decodeUnknownParam());
		assertEquals(list, d.decodeIntegerList(null));
		// The nested list and map come back equal, Date included.
		assertEquals(map, d.decodeUnknownMap(null));
		d.decodeComplete();
	}

	@Test
	void aWrongTypeGivesAMsgException() throws Exception {
		TreCallMsgEncode e = new TreCallMsgEncode(UTF_8);
		e.encodeHeader();
		e.encodeStringParam("text");
		e.encodeStringListParam(Arrays.asList("a"));
		TreCallMsgDecode d = decoder(e);
		// Reading an integer where a string was written fails with 12132. The test then skips the
		// string itself, so the failed decode is expected to leave the position at the string.
		assertEquals(12132, assertThrows(MsgException.class, () -> d.decodeIntegerParam()).getErrorId());
		d.skipString();
		assertEquals(12131, assertThrows(MsgException.class, () -> d.decodeIntegerList(null)).getErrorId());
		assertEquals(12133, assertThrows(MsgException.class,
				() -> e.encodeDoubleListParam(Arrays.asList("not a double"))).getErrorId());
		// A plain Object has no encodable type.
		assertEquals(12134, assertThrows(MsgException.class, () -> e.encodeUnknownParam(new Object())).getErrorId());
	}
}
