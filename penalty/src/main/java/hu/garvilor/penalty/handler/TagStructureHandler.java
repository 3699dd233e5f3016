/*
 * Builds a list of root Tag trees from text lines, using each line's count of leading spaces as
 * its depth and attaching it under the nearest earlier tag of lower depth. The way list holds the
 * chain from the current root to the last placed tag. A tag with no shallower tag on that chain
 * starts a new root. Each placed tag gets a link of the names along the chain, joined by dots.
 */
package hu.garvilor.penalty.handler;

import java.util.ArrayList;
import java.util.List;

public class TagStructureHandler
{
	public static List<Tag> loadTags(final ArrayList<String> lines)
	{
        Tag tag, trail_tag;
        int i;
        final List<Tag> roots = new ArrayList<Tag>();
        final List<Tag> way = new ArrayList<Tag>();
        String link;
        for(final String line : lines)
        {
            if((tag = Tag.fromLine(line)) != null)
            {
                if(roots.size() > 0)
                {
                    /* the nearest tag on the way with a lower depth becomes the parent of this tag */
                    for(i = way.size() - 1; i >= 0; i--)
                    {
                        // Equal or deeper tags are passed over; with chain depths 0,2,4 a depth-2
                        // line attaches to the depth-0 tag.
                        if((trail_tag = way.get(i)).depth >= tag.depth)
                        {
                            continue;
                        }
                        if(trail_tag.subTags == null)
                        {
                            trail_tag.subTags = new ArrayList<Tag>();
                        }
                        trail_tag.subTags.add(tag);
                        // Cuts the chain back to the parent so that later siblings find the same
                        // parent.
                        way.removeAll(way.subList(i + 1, way.size()));
                        way.add(tag);
                        break;
                    }
                    // The chain's last tag is not this one only when no parent was found.
                    if(!way.get(way.size() - 1).equals(tag))
                    {
                        roots.add(tag);
                        way.clear();
                        way.add(tag);
                    }
                    /* Make the link - marks where this tag falls into the category. (stylized-root-names.(subTag-names...))*/
                    link = "§3link: ";
                    for(final Tag wayTag : way)
                    {
                        link += wayTag.name + ".";
                    }
                    link = link.substring(0, link.length() - 1);
                    tag.link = link;
                }
                else
                {
                    roots.add(tag);
                    way.add(tag);
                    tag.link = "§3link: " + tag.name;
                }
            }
        }
        return roots;
	}
}
