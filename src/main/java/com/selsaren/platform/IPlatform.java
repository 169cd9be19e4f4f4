package com.selsaren.platform;

/**
 * One view of the machine: processors, NUMA nodes, thread placement and native memory.
 * Nodes are numbered from 0; pointers and sizes are raw native addresses and byte counts.
 */
public interface IPlatform
{
	int getProcessorCount();

	int getCurrentProcessorId();

	int getNumaNode(int processorId);

	int getCurrentNumaNode();

	/** Places the current thread on the given node; -1 lets it run anywhere again. */
	void setNumaNode(int node);

	int getNUMANodeCount();

	boolean isNumaAvailable();

	int numaDistance(int node1, int node2);

	int getPointerNode(long pointer);

	long mmapAnon(long size);

	void munmap(long ptr, long size);

	/** Reserves address space; {@link #commit} makes it usable. */
	long virtualAlloc(long size, boolean useHugePage);

	void commit(long ptr, long size, boolean useHugePage);

	/** Gives the pages back; the range stays reserved. */
	void decommit(long ptr, long size);

	long getAvailableVirtualMemory();

	long[] getSupportedPageSizes();
}
