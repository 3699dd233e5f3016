/*
 * Checks how loadTags turns indented lines into a tree of tags, and how a single line becomes a
 * tag.
 */
package hu.garvilor.penalty.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TagStructureHandlerTest
{
	@Test
	public void indentationNestsTagsUnderTheNearestShallowerOne()
	{
		List<Tag> roots = TagStructureHandler.loadTags(new ArrayList<String>(Arrays.asList(
				"penalty: warn", "  level 1:", "    run: /say a: b", "", "  level 2:", " aliases: w", "punish-delay: 5")));
		assertEquals(2, roots.size());
		Tag warn = roots.get(0);
		assertEquals("warn", warn.value);
		assertEquals(3, warn.subTags.size());
		assertEquals("level 1", warn.subTags.get(0).name);
		assertNull(warn.subTags.get(0).value);
		// Only the first colon splits name from value, so the value keeps a: b.
		assertEquals("/say a: b", warn.subTags.get(0).subTags.get(0).value);
		assertEquals("aliases", warn.subTags.get(2).name);
		assertEquals("5", roots.get(1).value);
		// Indentation is dropped, and a tag without a value is written as its bare name with no
		// colon.
		assertEquals(Arrays.asList("penalty: warn", "level 1", "run: /say a: b", "level 2", "aliases: w"), warn.convertToLines_withoutDepth());
	}
	
	@Test
	public void blankLinesAreNoTags()
	{
		assertNull(Tag.fromLine("   "));
		// depth counts the leading spaces.
		assertEquals(4, Tag.fromLine("    run:").depth);
	}
}
