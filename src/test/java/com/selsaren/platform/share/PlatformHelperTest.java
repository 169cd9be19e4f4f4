/*
 * Checks that the current platform on Linux is the Linux singleton, that node range lists parse
 * and expand, and that a virtual platform keeps only the chosen real nodes. It also checks that
 * the fallback platform acts as one node with zeroed malloc memory.
 */
package com.selsaren.platform.share;

import com.selsaren.platform.IPlatform;
import com.selsaren.platform.linux.LinuxPlatform;
import com.sun.jna.Pointer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs on Linux without qfs.pool.nodes: the platform is the real one.
 */
class PlatformHelperTest
{
	@Test
	void detectsTheLinuxPlatform()
	{
		assertSame(LinuxPlatform.getInstance(), PlatformHelper.CURRENT_PLATFORM);
	}

	@Test
	void parsesNodeListsAndRefusesTwoSeparators()
	{
		// A reversed range, 3-1, comes back as {1, 3}; 5-5 is a range of one.
		int[][] ranges = PlatformHelper.parseRangeDefinition("0,3-1,5-5", ",", "-");
		assertArrayEquals(new int[][] { { 0, 0 }, { 1, 3 }, { 5, 5 } }, ranges);
		assertArrayEquals(new int[] { 0, 1, 2, 3, 5 }, PlatformHelper.expandRange(ranges));
		// A second separator inside one item is refused.
		assertThrows(IllegalArgumentException.class, () -> PlatformHelper.parseRangeDefinition("1-2-3", ",", "-"));
	}

	@Test
	void virtualPlatformRenumbersTheRealNodesAndRefusesMissingOnes()
	{
		IPlatform real = PlatformHelper.CURRENT_PLATFORM;
		int last = real.getNUMANodeCount() - 1;
		// Only the last real node is kept, renumbered as node 0.
		VirtualPlatform virtual = new VirtualPlatform(real, new int[] { last });

		assertEquals(1, virtual.getNUMANodeCount());
		assertEquals(real.numaDistance(last, last), virtual.numaDistance(0, 0));
		for (int cpu = 0; cpu < real.getProcessorCount(); cpu++)
			assertEquals(real.getNumaNode(cpu) == last ? 0 : -1, virtual.getNumaNode(cpu));
		assertThrows(IllegalArgumentException.class, () -> new VirtualPlatform(real, new int[] { last + 1 }));
	}

	@Test
	void sharePlatformIsOneNodeWithMallocMemory()
	{
		IPlatform share = SharePlatform.getInstance();
		assertEquals(Runtime.getRuntime().availableProcessors(), share.getProcessorCount());
		assertEquals(1, share.getNUMANodeCount());
		assertFalse(share.isNumaAvailable());
		assertEquals(10, share.numaDistance(0, 0));
		assertThrows(IllegalArgumentException.class, () -> share.numaDistance(0, 1));

		long ptr = share.mmapAnon(64);
		// Offset 56 is the last long of the 64 bytes; mmapAnon has zeroed it.
		assertEquals(0, new Pointer(ptr).getLong(56));
		new Pointer(ptr).setLong(56, 42);
		assertEquals(42, new Pointer(ptr).getLong(56));
		share.munmap(ptr, 64);
	}
}
