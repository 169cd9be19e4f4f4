package com.selsaren.platform.share;

import com.selsaren.platform.IPlatform;

import java.util.Arrays;
import java.util.logging.Logger;

/**
 * The Virtual Platform brings an abstraction layer on the current operating system.
 * It allows to hide a subset of the available NUMA nodes.
 *
 * The virtualized NUMA nodes are renumbered:
 * <ul>
 * <li>Virtual NUMA nodes start from 0 to getNUMANodeCount.</li>
 * <li>The virtual id of a node is its index in the array of available nodes.</li>
 * </ul>
 *
 * This means that the 'virtual NUMA nodes' are 'compressed'.
 *
 * Examples
 * <ul>
 * <li>Only node# 3 - Node #3 is only node available (getNumaNode() will return 0)</li>
 * <li>Node #3 and node #7</li>
 * <ol>
 * <li>undefined</li>
 * <li>undefined</li>
 * <li>undefined</li>
 * <li>0  *** Node #3</li>
 * <li>undefined</li>
 * <li>undefined</li>
 * <li>undefined</li>
 * <li>1  *** Node #7</li>
 * </ol>
 * </ul>
 *
 */

public class VirtualPlatform implements IPlatform
{
	/** Underlying platform handler */
	protected final IPlatform underlying;

	/** Node available in this platform */
	protected final int[] availableNodes;

	/**
	 * Maps a real node to a virtual id if any.
	 * The index is a real node id, the value is the virtual id or -1 if the node is hidden
	 */
	protected final int[] reverseMapping;

	/** Logger */
	private final static Logger LOGGER = Logger.getLogger(VirtualPlatform.class.getName());

	/**
	 * Default constructor
	 * @param underlying - underlying platform instance, not null
	 * @param availableNodes - an array of available nodes. All values must
	 * be a node number from the underlying platform
	 */
	public VirtualPlatform(IPlatform underlying, int[] availableNodes)
	{
		this.underlying = underlying;
		this.availableNodes = availableNodes;

		// Sized by the underlying node count and filled with -1 first, so every real node not
		// listed stays hidden.
		reverseMapping = new int[underlying.getNUMANodeCount()];

		for(int i = 0 ; i < reverseMapping.length ; ++i)
			reverseMapping[i] = -1;

		for(int i = 0 ; i < availableNodes.length ; ++i)
		{
			int node = availableNodes[i];
			// Only the upper bound is checked; a negative node fails at the store below with
			// ArrayIndexOutOfBoundsException. A duplicate node keeps its last index, leaving the
			// earlier virtual id without a reverse entry.
			if (node >= reverseMapping.length)
			{
				throw new IllegalArgumentException("The node " + node + " is not available in the current system.");
			}

			// Example: nodes [3,7] give reverseMapping[3]=0 and reverseMapping[7]=1.
			reverseMapping[node] = i;
		}
	}

	@Override
	public int getProcessorCount()
	{
		// Assumes every node holds the same number of processors. Example: 24 processors on 4
		// nodes give 6 per node, so 2 allowed nodes report 12; with 10 on 4 the division truncates
		// to 2 per node.
		if(underlying.getProcessorCount() % underlying.getNUMANodeCount() != 0)
		{
			LOGGER.severe("The number of processors available on your platform ("+underlying.getProcessorCount() +") " +
					"is not divisible by the number of NUMA nodes ("+underlying.getNUMANodeCount()+"). " +
					"The virtualization will not work properly.");
		}

		int procPerNode = underlying.getProcessorCount() / underlying.getNUMANodeCount();

		return availableNodes.length * procPerNode;
	}

	@Override
	public int getCurrentProcessorId()
	{
		return underlying.getCurrentProcessorId();
	}

	@Override
	public int getNumaNode(int processorId)
	{
		// Returns -1 when the processor sits on a hidden node.
		return reverseMapping[underlying.getNumaNode(processorId)];
	}

	@Override
	public int getCurrentNumaNode()
	{
		return reverseMapping[underlying.getCurrentNumaNode()];
	}

	/**
	 * Virtual ids are translated to real ones; any value other than -1 must lie in
	 * 0..getNUMANodeCount()-1 or indexing throws.
	 */
	@Override
	public void setNumaNode(int node)
	{
		// Bypass -1 because -1 means "undefined"
		underlying.setNumaNode(node == -1 ? node : availableNodes[node]);
	}

	@Override
	public int getNUMANodeCount()
	{
		return availableNodes.length;
	}

	@Override
	public boolean isNumaAvailable()
	{
		return underlying.isNumaAvailable();
	}

	@Override
	public int numaDistance(int node1, int node2)
	{
		// Both arguments are virtual ids and are translated to real ones.
		return underlying.numaDistance(availableNodes[node1], availableNodes[node2]);
	}

	@Override
	public int getPointerNode(long pointer)
	{
		// Returns -1 when the memory lies on a hidden node.
		return reverseMapping[underlying.getPointerNode(pointer)];
	}


	/**
	 * The memory methods below apply no node mapping and pass their arguments through unchanged.
	 */
	@Override
	public long mmapAnon(long size)
	{
		return underlying.mmapAnon(size);
	}

	@Override
	public void munmap(long ptr, long size)
	{
		underlying.munmap(ptr, size);
	}

	@Override
	public long virtualAlloc(long size, boolean useHugePage)
	{
		return underlying.virtualAlloc(size, useHugePage);
	}

	@Override
	public void commit(long ptr, long size, boolean useHugePage)
	{
		underlying.commit(ptr, size, useHugePage);
	}

	@Override
	public void decommit(long ptr, long size)
	{
		underlying.decommit(ptr, size);
	}

	@Override
	public long getAvailableVirtualMemory()
	{
		return underlying.getAvailableVirtualMemory();
	}

	@Override
	public long[] getSupportedPageSizes()
	{
		return underlying.getSupportedPageSizes();
	}

	@Override
	public String toString()
	{
		return "VirtualPlatform["
				+ " Underlying platform: " +  underlying +
				"," + System.lineSeparator() + " Allowed nodes: " + Arrays.toString(availableNodes) + "]";
	}

	public IPlatform getUnderlying()
	{
		return underlying;
	}
}
