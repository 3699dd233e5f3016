/*
 * Checks how LevelInterval parses, prints, matches and compares intervals. parseInterval accepts
 * an exact level, a..b, ..b, a.. and *, and gives null for other text. A reversed range is stored
 * in ascending order, so 7..3 prints as 3..7 and equals 3..7.
 */
package hu.garvilor.penalty.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hu.garvilor.penalty.PluginTestBase;

import org.junit.Test;

public class LevelIntervalTest extends PluginTestBase
{
	@Test
	public void parsesEachFormAndWritesItBack()
	{
		for (String form : new String[] {"4", "2..5", "..3", "7..", "*"})
		{
			assertEquals(form, LevelInterval.parseInterval(form).toString());
		}
		assertEquals("3..7", LevelInterval.parseInterval("7..3").toString());
	}
	
	@Test
	public void textThatIsNoIntervalParsesToNull()
	{
		// A bad bound on either side makes the whole text invalid.
		for (String bad : new String[] {"abc", "..x", "x..", "1..x"})
		{
			assertNull(bad, LevelInterval.parseInterval(bad));
		}
	}
	
	@Test
	public void containsItsBoundsOnly()
	{
		LevelInterval one = LevelInterval.parseInterval("4"), until = LevelInterval.parseInterval("..3");
		LevelInterval between = LevelInterval.parseInterval("2..5"), from = LevelInterval.parseInterval("7..");
		// Bounds are inclusive, so 2..5 holds 2 and 5 but not 1 or 6.
		assertTrue(one.contains(4) && !one.contains(3) && !one.contains(5));
		assertTrue(until.contains(1) && until.contains(3) && !until.contains(4));
		assertTrue(between.contains(2) && between.contains(5) && !between.contains(1) && !between.contains(6));
		assertTrue(from.contains(7) && from.contains(1000) && !from.contains(6));
		assertTrue(LevelInterval.allLevels().contains(1) && LevelInterval.allLevels().contains(500));
		// The interval from getNotSet does not hold even level 1.
		assertFalse(LevelInterval.getNotSet().contains(1));
	}
	
	@Test
	public void equalIntervalsHaveTheSameModeAndBounds()
	{
		assertEquals(LevelInterval.parseInterval("200"), LevelInterval.parseInterval("200"));
		assertEquals(LevelInterval.parseInterval("300..150"), LevelInterval.parseInterval("150..300"));
		// The same bound in different forms does not make equal intervals: 3 is not ..3.
		assertNotEquals(LevelInterval.parseInterval("3"), LevelInterval.parseInterval("..3"));
		assertNotEquals(LevelInterval.parseInterval("3.."), LevelInterval.parseInterval("4.."));
	}
}
