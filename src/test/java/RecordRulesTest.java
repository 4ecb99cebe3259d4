/*
 * Checks the filters and the comparator that pick and sort list records, feeding them bytes in the
 * same writeUTF format the stores hold.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;

import org.junit.Test;

// Правила, по которым список выбирает и сортирует записи вида "папка|имя|значение"
public class RecordRulesTest
{
	static byte[] utf(String s) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// writeUTF puts a two-byte length before the text, just as the MIDlet's records are
		// written.
		new DataOutputStream(baos).writeUTF(s);
		return baos.toByteArray();
	}

	@Test
	public void prefixFilterMatchesTheWholeParentIdBeforeThePipe() throws IOException
	{
		// Id 12 must match the whole text before the first pipe, so "1|" and "123|" are rejected;
		// an empty record yields false rather than an exception.
		RecordPrefixFilter filter = new RecordPrefixFilter(12);
		assertTrue(filter.matches(utf("12|name|1|2")));
		assertFalse(filter.matches(utf("1|name")));
		assertFalse(filter.matches(utf("123|name")));
		assertFalse(filter.matches(new byte[0]));
	}

	@Test
	public void substringFilterIgnoresCase() throws IOException
	{
		RecordSubstringFilter filter = new RecordSubstringFilter("MaIl");
		assertTrue(filter.matches(utf("0|GMAIL|x")));
		assertFalse(filter.matches(utf("0|bank|x")));
		assertFalse(filter.matches(new byte[0]));
	}

	@Test
	public void nameComparatorOrdersLexicographically() throws IOException
	{
		RecordNameComparator comparator = new RecordNameComparator();
		assertEquals(RecordComparator.PRECEDES, comparator.compare(utf("0|a"), utf("0|b")));
		assertEquals(RecordComparator.FOLLOWS, comparator.compare(utf("0|b"), utf("0|a")));
		assertEquals(RecordComparator.EQUIVALENT, comparator.compare(utf("0|a"), utf("0|a")));
		// A record that cannot be read compares as EQUIVALENT instead of throwing.
		assertEquals(RecordComparator.EQUIVALENT, comparator.compare(new byte[0], utf("0|a")));
	}
}
