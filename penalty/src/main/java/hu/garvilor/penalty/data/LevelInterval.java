package hu.garvilor.penalty.data;

import hu.garvilor.penalty.PenaltyShell;

import java.util.Objects;

/**
 * A range of penalty levels used to decide which PenaltyLevel entries fire for a reached level.
 */
public class LevelInterval {
	private Integer from = null;
	private Integer to = null;
	/**
	 * Specifies the interval type that which numbers are contained.
	 * <li>1: Contained only a single number.
	 * <li>2: Every number up to and including the upper bound.
	 * <li>3: Closed interval. (Both bounds are included) 
	 * <li>4: Every number from the lower bound onwards. (Bound included)
	 * <li>5: All numbers.
	 */
	private byte mode;
	
	/**
	 * Only the factory methods create instances, so mode is always set to 1 to 5, except for the
	 * shared "not set" instance.
	 */
	private LevelInterval() { }
	
	public static LevelInterval allLevels()
	{
		LevelInterval li = new LevelInterval();
		li.mode = 5;
		return li;
	}
	
	public static LevelInterval oneLevel(int level)
	{
		LevelInterval li = new LevelInterval();
		// A single level is stored in to, which is the field contains() compares for mode 1.
		li.to = level;
		li.mode = 1;
		return li;
	}
	
	public static LevelInterval intervalTo(int toContained)
	{
		LevelInterval li = new LevelInterval();
		li.to = toContained;
		li.mode = 2;
		return li;
	}
	
	public static final LevelInterval intervalBetween(int fromContained, int toContained)
	{
		LevelInterval li = new LevelInterval();
		// Swapping the bounds makes (7, 3) the same range as (3, 7).
		if (fromContained > toContained) { int buffer = fromContained; fromContained = toContained; toContained = buffer; }
		
		li.from = fromContained;
		li.to = toContained;
		li.mode = 3;
		return li;
	}
	
	public static final LevelInterval intervalFrom(int fromContained)
	{
		LevelInterval li = new LevelInterval();
		li.from = fromContained;
		li.mode = 4;
		return li;
	}
	
	public boolean contains(int level)
	{
		switch (mode)
		{
		case 1:
			// Unboxes to, which only mode 1, 2 and 3 factories set; from is set only by modes 3
			// and 4.
			if (level == to) { return true; }
			
			break;
		case 2:
			if (level <= to) { return true; }
			break;
		case 3:
			if (level >= from && level <= to) { return true; }
			break;
		case 4:
			if (level >= from) { return true; }
			break;
		case 5:
			return true;
		}
		
		return false;
	}
	
	@Override
	public String toString()
	{
		switch (mode)
		{
		case 1:
			return String.valueOf(to);
		case 2:
			return ".." + to;
		case 3:
			return from + ".." + to;
		case 4:
			return from + "..";
		case 5:
			return "*";
		}
		return "not set";
	}
	
	/**
	 * Shared "not set" instance with mode 0: it contains no level and clone() yields null.
	 */
	private static LevelInterval _empty = new LevelInterval() {
		@Override
		public boolean contains(int level)
		{
			return false;
		}
		
		@Override
		protected Object clone() throws CloneNotSupportedException
		{
			return null;
		}
		
		@Override
		public String toString()
		{
			return "Interval not set";
		}
	};
	
	public static LevelInterval getNotSet()
	{
		return _empty;
	}

	/**
	 * Parses an interval (between penalty levels) from the given String argument.<p>
	 * <b>Valid patterns</b>:
	 * <li>Single numeric value (ex. 3) Only that level.
	 * <li>Followed dots (ex. 7..) From that level all the remaining levels will be contained.
	 * <li>Leading dots (ex. ..5) Until that level all the levels will be contained.
	 * <li>Dots between two numbers (ex. 3..7) From 3. level until the 7. are contained.
	 * <li>A single asterix (*): All levels
	 * @return If the pattern is not a valid, this method returns NULL.
	 * @param arg The pattern to parse
	 */
	public static LevelInterval parseInterval(String arg)
	{
		// Null input throws NullPointerException here; empty input throws, while every other
		// malformed input returns null.
		if (arg.length() == 0) { throw new IllegalArgumentException("Cannot parse interval from string with 0 length."); }
		boolean ok = true;
		int num = 0;
		if (arg.startsWith("."))
		{
			// Strips every dot, so "..5" and ".5" both give up to 5, and "..3..5" parses as 35.
			arg = arg.replace(".", "");
			try { num = Integer.parseInt(arg); }
			catch (NumberFormatException nfe) 
			{ 
				PenaltyShell.getShell().getLogger().logError("§4Invalid level interval: \"" + arg + "\"");
				ok = false;
			}
			if (ok) { return LevelInterval.intervalTo(num); }
		}
		else if (arg.endsWith("."))
		{
			// A trailing dot means from that level up; "7.." and "7." both give 7 and above.
			arg = arg.replace(".", "");
			try { num = Integer.parseInt(arg); }
			catch (NumberFormatException nfe) 
			{ 
				PenaltyShell.getShell().getLogger().logError("§4Invalid level interval: \"" + arg + "\"");
				ok = false;
			}
			if (ok) { return LevelInterval.intervalFrom(num); }
		}
		else if (arg.contains("."))
		{
			int num2 = 0;
			try
			{
				// Uses the text before the first dot and after the last dot, so "3...7" gives 3 to
				// 7 and "3.x.7" also parses.
				num = Integer.parseInt(arg.substring(0, arg.indexOf(".")));
				num2 = Integer.parseInt(arg.substring((arg.lastIndexOf(".")+1)));
			}
			catch (NumberFormatException nfe) 
			{ 
				PenaltyShell.getShell().getLogger().logError("§4Invalid level interval: \"" + arg + "\"");
				ok=false;
			}
			
			if (ok) { return LevelInterval.intervalBetween(num, num2); } 
		}
		else if (arg.equals("*")) { return LevelInterval.allLevels(); }
		else
		{
			try { num = Integer.parseInt(arg); }
			catch (NumberFormatException nfe) 
			{ 
				// Non-numeric text with no dots also lands here, and this message is logged for
				// it.
				PenaltyShell.getShell().getLogger().logError("§4  Penalty level head must end with ':' mark"); ok=false; 
			}
			if (ok){ return LevelInterval.oneLevel(num); }
		}
		return null;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// A null argument fails the instanceof test anyway.
		if (obj == null || !(obj instanceof LevelInterval)) { return false; }
		if (((LevelInterval)obj).mode != this.mode) { return false; }
		// Bounds are compared by value; a bound the mode does not use is null on both sides.
		return Objects.equals(((LevelInterval)obj).from, this.from) && 
				Objects.equals(((LevelInterval)obj).to, this.to);
	}
}
