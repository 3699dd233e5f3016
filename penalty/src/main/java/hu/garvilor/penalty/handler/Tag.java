package hu.garvilor.penalty.handler;

import java.util.ArrayList;
import java.util.List;

public class Tag
{
    /* subtag info */
    private Tag()
    {
    }
    /**
     * The part of the tag line before the colon.
     */
    public String name;
    
    public String value;
    
    public List<Tag> subTags;
    
    /* line details */
    
    public int depth;
    
    public String link;
    
    /**
     * Creates a new Tag with the specified name.
     * @param name
     */
    public Tag(String name)
    {
        this.value = null;
        this.subTags = null;
        this.depth = 0;
        this.link = null;
        this.name = name;
    }
    
    /**
     * This method is used for taking apart a full line of text and parsing it into a tag.
     * @param line tag string description
     * @return null if it did not find anything to use as a tag.
     */
    public static Tag fromLine(final String line)
    {
        int index;
        final Tag tag = new Tag();
        tag.depth = Tag.countSpaces(line);
        // Only the first colon splits name from value, so "a: b:c" gives name "a" and value "b:c".
        if((index = line.indexOf(":")) > -1)
        {    
            tag.name = line.substring(0, index).trim();
            // A colon as the last character leaves value null rather than an empty string.
            if(index < line.length() - 1)
            {
                tag.value = line.substring(index + 1, line.length()).trim();
                // A value of only whitespace is also stored as null, so toLine never prints "name:
                // ".
                if(tag.value.length() == 0)
                {
                    tag.value = null;
                }
            }
        }
        else 
        {
            tag.name = line.trim();
        }
        // A blank or all-space line gives an empty name and null value and is rejected; ":x" is
        // kept with an empty name.
        return (tag.name.length() <= 0 && tag.value == null) ? null : tag;
    }
    
    /**
     * Counts only leading ' ' characters; a tab ends the count, so tab indentation gives depth 0.
     */
    protected static int countSpaces(String line)
    {
        int num = 0;
        for(int i = 0; i < line.length() && line.charAt(i) == ' '; i++)
            num++;
        return num;
    }
    
    /**
     * Emits this tag and its whole subtree in depth-first order with no indentation.
     */
    public List<String> convertToLines_withoutDepth()
    {
    	List<String> lines = new ArrayList<String>();
    	lines.add(toLine());
    	if(this.subTags != null)
    	{
	    	for(Tag tag : this.subTags)
	    	{
	    		lines.addAll(tag.convertToLines_withoutDepth());
	    	}
	    	return lines;
    	}
    	else
    	{
    		return lines;
    	}
    }
    
    /**
     * Converts the Tag structure to String lines.
     * @param relativeDepth 
     * 	- If true, this Tag will be the "root" Tag and its sub-Tags are indented relative to its depth.
     * <br>	- If false, the Tag depth will be used to place spaces in front of the String lines.
     */
    public List<String> convertToLines_withDepth(boolean relativeDepth)
    {
    	List<String> lines = new ArrayList<String>();
    	String line = toLine();
    	// Absolute mode prefixes each line with as many spaces as its stored depth, e.g. depth 4
    	// gives four spaces.
    	if(!relativeDepth)
    	{
	    	for(int i = 0; i < this.depth; i++)
	    	{
	    		line = " " + line;
	    	}
	    	lines.add(line);
	    	if(this.subTags != null)
	    	{
	    		for(Tag tag : this.subTags)
	    		{
	    			lines.addAll(tag.convertToLines_withDepth(relativeDepth));
	    		}
	    		return lines;
	    	}
	    	else
	    	{
	    		return lines;
	    	}
    	}
    	else // relative depth
    	{
    		// The root line here comes from toString, so it is wrapped in braces and may carry a
    		// subtag count, unlike the other lines.
    		lines.add(this.toString());
    		if(this.subTags != null)
    		{
    			for(Tag tag : this.subTags)
    			{
    				lines.addAll(tag.convertToLines_withRelativeDepth(this.depth));
    			}
    		}
    		return lines;
    	}
    }
    
    /**
     * Indents by depth minus the root's depth; e.g. root depth 2 and child depth 6 gives four
     * spaces. A negative difference adds no spaces.
     */
    protected List<String> convertToLines_withRelativeDepth(int rootDepth)
    {
    	List<String> lines = new ArrayList<String>();
    	String line = toLine();
    	int diff = this.depth - rootDepth;
    	for(int i = 0; i < diff; i++)
    	{
    		line = " " + line;
    	}
    	lines.add(line);
    	if(this.subTags != null)
    	{
    		for(Tag tag : this.subTags)
    		{
    			// rootDepth is passed through unchanged, so every level is measured against the
    			// same root.
    			lines.addAll(tag.convertToLines_withRelativeDepth(rootDepth));
    		}
    		return lines;
    	}
    	else
    	{
    		return lines;
    	}
    }
    
    
    /**
     * Converts the Tag to its' name-value line.
     * @return the contents as a String.
     */
    public String toLine()
    {
        return (this.value != null) ? (this.name + ": " + this.value) : this.name;
    }
    
    /**
     * {A}{B}<br>
     * <br>where {A} is the complete name-value line,
     * <br>and {B} is the count of its' sub-Tags. (omitted if there is no sub-Tag list)
     */
    @Override
    public String toString()
    {
        return (subTags != null) ? ("{" + this.toLine() + "}{" + this.subTags.size() + "}") : ("{" + this.toLine() + "}");
    }
}
