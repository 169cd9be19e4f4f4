package com.selsaren.platform.share;

import com.selsaren.platform.IPlatform;
import com.selsaren.platform.linux.LinuxPlatform;
import com.selsaren.platform.solaris.SolarisPlatform;
import com.selsaren.platform.win.WindowsPlatform;
import com.sun.jna.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides helpful methods for {@link IPlatform} instance handling.
 * The current platform is cached in {@link PlatformHelper#CURRENT_PLATFORM} and internally
 * created from the operating system
 */
public final class PlatformHelper
{
	/**
	 * Property key to specify which nodes should be allowed to be used (you can virtually remove NUMA nodes).
	 * This property takes a list of integer like 0,1,2 or 0-2.
	 */
	public static final String ALLOWED_NODES_PROPERTY = "qfs.pool.nodes";

	/** Current platform associated to the JVM's OS.
	 * This field is initialized when the <code>PlatformHelper</code> class is loaded */
	public static IPlatform CURRENT_PLATFORM;

	/** Logger */
	protected static final Logger LOGGER = Logger.getLogger(PlatformHelper.class.getName());

	/**
	 * Runs once at class load. Windows, Linux and Solaris are checked in that order; any other
	 * system falls back to SharePlatform.
	 */
	static
	{
		try
		{
			// Build a platform for the current operating system.
			IPlatform platform = Platform.isWindows() ? WindowsPlatform.getInstance()
					: Platform.isLinux() ? LinuxPlatform.getInstance()
					: Platform.isSolaris() ? SolarisPlatform.getInstance()
					: SharePlatform.getInstance();

			String allowedNodesProperty = System.getProperty(ALLOWED_NODES_PROPERTY);

			if (allowedNodesProperty == null)
			{
				CURRENT_PLATFORM = platform;
			}
			else
			{
				// Example: "0,2-3" parses to {0,0},{2,3} and expands to [0,2,3], so virtual nodes
				// 0, 1 and 2 stand for real nodes 0, 2 and 3.
				CURRENT_PLATFORM = new VirtualPlatform(platform,
						expandRange(
								parseRangeDefinition(allowedNodesProperty, ",", "-")));

			}

			if(LOGGER.isLoggable(Level.FINE))
				LOGGER.fine("Created platform " + CURRENT_PLATFORM);
		}
		catch(Throwable t)
		{
			// A throw from a static initializer reaches the first caller as
			// ExceptionInInitializerError and later ones as NoClassDefFoundError, so the stack
			// trace is printed here first.
			t.printStackTrace();
			throw t;
		}
	}


	/**
	 * Extract a range definition from string.
	 *
	 * The string contains an array of strings, possibly representing a unique
	 * integer (i.e. {@code 1}) or a range (i.e. {@code 1-5})
	 * @param rangeString - the source string, not null
	 * @param individualSeparator - fail if null
	 * @param rangeSeparator - fail if null
	 * @return an int[2] array representing min/max bounds for all the ranges
	 */
	public static int[][] parseRangeDefinition(String rangeString, String individualSeparator, String rangeSeparator)
	{
		String[] allowedNodesStr = rangeString.split(individualSeparator);

		List<int[]> allowedNodes = new ArrayList<>();

		for (int i = 0; i < allowedNodesStr.length; ++i)
		{
			// split takes a regular expression, so separators with regex metacharacters must be
			// escaped. Trailing empty parts are dropped, so "3-" gives one part.
			String[] range = allowedNodesStr[i].split(rangeSeparator);

			int min, max;

			if (range.length <= 1)
			{
				// Parses the whole token, so "3-" or " 3" throws NumberFormatException.
				min = max = Integer.parseInt(allowedNodesStr[i]);
			}
			else
			{
				// Rejects "1-2-3". A leading separator, as in "-1", yields an empty first part, so
				// negative numbers fail in parseInt.
				if(range.length > 2){
					throw new IllegalArgumentException("The argument "+allowedNodesStr[i]+" is invalid. Please use only one separator ("+rangeSeparator+")");
				}
				// we get the bounds
				int limit0 = Integer.parseInt(range[0]);
				int limit1 = Integer.parseInt(range[1]);
				// if the bounds are not properly ordered, we swap them. Note: the range is still valid
				min = Math.min(limit0, limit1);
				max = Math.max(limit0, limit1);
			}

			allowedNodes.add(new int[] { min, max });
		}

		// One pair per token, in input order; overlapping ranges are not merged.
		return allowedNodes.toArray(new int[0][]);
	}

	/**
	 * Compute the union of an array of integer ranges.
	 * @param rangeUnion - not null
	 * @return the set of integers found in the range, not null.
	 */
	protected static int[] expandRange(int[][] rangeUnion)
	{
		// Each value is kept once, in first-seen order: {0,2},{1,3} gives [0,1,2,3].
		List<Integer> allowedNodes = new ArrayList<>();
		for(int[] range : rangeUnion){
			for(int value = range[0] ; value <= range[1] ; ++value){
				if(!allowedNodes.contains(value))
					allowedNodes.add(value);
			}
		}
		return toIntArray(allowedNodes);
	}

	/**
	 * Copy an Integer {@link List} into an int[].
	 * @param list - not null
	 * @return a int[] of the same size (possibly 0).
	 */
	protected static int[] toIntArray(List<Integer> list)
	{
		// An empty list gives an empty array; a null element throws NullPointerException on
		// unboxing.
		int[] res = new int[list.size()];
		int i = 0;
		for(Integer integer : list)
		{
			res[i] = integer;
			i++;
		}
		return res;
	}

}
