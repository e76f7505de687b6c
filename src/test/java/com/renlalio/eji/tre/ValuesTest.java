/*
 * Tests value helpers: Blob as a java.sql.Blob with zero-based positions, DoubleFormat formatting
 * and parsing, the TRE date format in Msg, and TreParmDef parsing of parameter definitions. Each
 * assertion pins one boundary or input form.
 */
package com.renlalio.eji.tre;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.InvalidParameterException;
import java.text.ParseException;
import java.text.ParsePosition;

import org.junit.jupiter.api.Test;

/** Blob, DoubleFormat, Msg dates and TreParmDef. */
class ValuesTest {

	@Test
	void blobWorksAsASqlBlobWithZeroBasedPositions() throws Exception {
		java.sql.Blob b = new Blob("hello world");
		// Positions start at 0, so offset 6 of "hello world" starts "world".
		assertArrayEquals("world".getBytes(), b.getBinaryStream(6, 5).readAllBytes());
		// 8 plus 5 runs past the 11 bytes.
		assertThrows(IllegalArgumentException.class, () -> b.getBinaryStream(8, 5));
		assertEquals(6, b.position("world".getBytes(), 0));
		// The search starts at 1, so "hello" at 0 is not found.
		assertEquals(-1, b.position("hello".getBytes(), 1));
		assertEquals(4, b.position(new Blob("o"), 0));
		// Overwrites "ld" at 9 and 10 and appends "!", so the length grows to 12.
		assertEquals(3, b.setBytes(9, "LD!".getBytes()));
		assertEquals("hello worLD!", new String(b.getBytes(0, 12)));
		// A length beyond the current one leaves the blob unchanged.
		b.truncate(50);
		assertEquals(12, b.length());
		b.truncate(5);
		assertEquals("hello", new String(b.getBytes(0, 5)));
		b.free();
		assertEquals(0, b.length());
	}

	@Test
	void doubleFormatWritesExponentsAndReadsExponentAndCommaInput() throws Exception {
		// Plain notation for 845.45; 1.5e8 and 0.0001 come out in exponent form, as the next two
		// lines expect.
		assertEquals("845.45", new DoubleFormat().format(845.45));
		assertEquals("1.5E8", new DoubleFormat().format(1.5e8));
		assertEquals("1.0E-4", new DoubleFormat().format(0.0001));
		assertEquals(1.5e8, new DoubleFormat().parse("1.5e+8", new ParsePosition(0)).doubleValue());
		DoubleFormat df = new DoubleFormat();
		// A comma is taken as the decimal point when parsing, yet format on the same instance
		// still writes a dot.
		assertEquals(3.25, df.parse("3,25", new ParsePosition(0)).doubleValue());
		assertEquals("845.45", df.format(845.45));
		assertThrows(ParseException.class, () -> df.parse("abc"));
		assertEquals(Double.NEGATIVE_INFINITY, new DoubleFormat().parse("-inf", new ParsePosition(0)).doubleValue());
	}

	@Test
	void datesUseTheTreFormatAndABadDateGives12119() throws Exception {
		// The format is day-month-year with a 24-hour time; the ISO form is refused with 12119.
		assertEquals("31-12-2020 23:59:58", Msg.dateToString(Msg.stringToDate("31-12-2020 23:59:58")));
		MsgException e = assertThrows(MsgException.class, () -> Msg.stringToDate("2020-12-31"));
		assertEquals(12119, e.getErrorId());
		assertTrue(e.getMessage().startsWith("<E12119> Invalid date: "), e.getMessage());
	}

	@Test
	void parmDefParsesVarTypeAndWarts() {
		TreParmDef p = new TreParmDef();
		// Returns 11, the index just past "var name$[]", stopping at the comma.
		assertEquals(11, p.parse("var name$[], x", 0));
		assertEquals("name", p.getName());
		assertEquals(4, p.getType());
		assertTrue(p.isVar() && p.isArray());

		TreParmDef q = new TreParmDef();
		// With no marks the whole word is read, so the result is its length, 5.
		assertEquals(5, q.parse("count", 0));
		assertEquals(2, q.getType());

		TreParmDef h = new TreParmDef();
		// Starting at offset 3 skips "a, " and reads "map&{}", whose braces make it a hash.
		h.parse("a, map&{}", 3);
		assertTrue(h.isHash() && !h.isVar());
		assertEquals(1, h.getType());

		// A name starting with a digit, and "var" with no name after it, are both refused.
		assertThrows(InvalidParameterException.class, () -> new TreParmDef().parse("9abc", 0));
		assertThrows(InvalidParameterException.class, () -> new TreParmDef().parse("var   ", 0));
	}
}
