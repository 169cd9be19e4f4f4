/*
 * Prints the processor and NUMA topology of the current platform, including every node-to-node
 * distance. It then pins the thread to node 0 and releases it with -1. Finally it exercises both
 * native memory paths over the same size. The first is an anonymous mapping that is written,
 * located by node and unmapped. The second is a reserve, commit, write, decommit and unmap
 * sequence.
 */
import com.selsaren.platform.IPlatform;
import com.selsaren.platform.share.PlatformHelper;
import com.sun.jna.Pointer;

import java.util.Arrays;

/**
 * Prints what the library sees of this machine, places the thread on node 0 and uses native
 * memory. Run it as the README says.
 */
public class PlatformInfo
{
	public static void main(String[] args)
	{
		IPlatform platform = PlatformHelper.CURRENT_PLATFORM;
		System.out.println("Platform: " + platform.getClass().getSimpleName());
		System.out.println("Processors: " + platform.getProcessorCount());
		System.out.println("NUMA nodes: " + platform.getNUMANodeCount());
		System.out.println("NUMA available: " + platform.isNumaAvailable());
		System.out.println("Current processor: " + platform.getCurrentProcessorId()
				+ ", current node: " + platform.getCurrentNumaNode());
		for (int cpu = 0; cpu < platform.getProcessorCount(); cpu++)
			System.out.println("Processor " + cpu + " is on node " + platform.getNumaNode(cpu));
		for (int n1 = 0; n1 < platform.getNUMANodeCount(); n1++)
			for (int n2 = 0; n2 < platform.getNUMANodeCount(); n2++)
				System.out.println("Distance from node " + n1 + " to node " + n2 + ": " + platform.numaDistance(n1, n2));
		System.out.println("Page sizes: " + Arrays.toString(platform.getSupportedPageSizes()));
		System.out.println("Available virtual memory: " + platform.getAvailableVirtualMemory());

		platform.setNumaNode(0);
		System.out.println("On node 0, current node: " + platform.getCurrentNumaNode());
		// -1 undoes the placement so the thread may run on every node again.
		platform.setNumaNode(-1);

		// Four pages of the first listed size, for example 4 * 4096 = 16384 bytes.
		long size = platform.getSupportedPageSizes()[0] * 4;
		long ptr = platform.mmapAnon(size);
		// The write touches the first page so it has memory behind it before its node is asked.
		new Pointer(ptr).setLong(0, 42);
		System.out.println("Mapped memory is on node " + platform.getPointerNode(ptr));
		platform.munmap(ptr, size);

		ptr = platform.virtualAlloc(size, false);
		platform.commit(ptr, size, true);
		new Pointer(ptr).setLong(0, 42);
		platform.decommit(ptr, size);
		// Decommit leaves the range reserved; munmap is what releases it.
		platform.munmap(ptr, size);
		System.out.println("Reserved, committed, written, decommitted and unmapped " + size + " bytes");
	}
}
