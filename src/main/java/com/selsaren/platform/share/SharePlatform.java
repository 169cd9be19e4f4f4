package com.selsaren.platform.share;

import com.selsaren.platform.IPlatform;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.lang.reflect.Field;

/**
 * The platform of any other operating system: no native NUMA support, so the machine is one
 * node (0), and memory comes from JNA's portable malloc and free.
 */
public class SharePlatform implements IPlatform
{
	private static SharePlatform INSTANCE;

	/** Page size, as the JVM knows it */
	protected final long[] pageSizes;

	protected SharePlatform()
	{
		try
		{
			Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			pageSizes = new long[] { ((sun.misc.Unsafe) field.get(null)).pageSize() };
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("Unable to read the page size of the JVM.", e);
		}
	}

	/**
	 * Created on any operating system, since it is the fallback. Construction happens at most
	 * once, under the class lock.
	 */
	public static SharePlatform getInstance()
	{
		if (INSTANCE == null)
		{
			synchronized (SharePlatform.class)
			{
				if (INSTANCE == null)
					INSTANCE = new SharePlatform();
			}
		}
		return INSTANCE;
	}

	@Override
	public int getProcessorCount()
	{
		return Runtime.getRuntime().availableProcessors();
	}

	@Override
	public int getCurrentProcessorId()
	{
		return 0;
	}

	@Override
	public int getNumaNode(int processorId)
	{
		return 0;
	}

	@Override
	public int getCurrentNumaNode()
	{
		return 0;
	}

	@Override
	public void setNumaNode(int node)
	{
	}

	@Override
	public int getNUMANodeCount()
	{
		return 1;
	}

	@Override
	public boolean isNumaAvailable()
	{
		return false;
	}

	@Override
	public int numaDistance(int node1, int node2)
	{
		if (node1 == 0 && node2 == 0)
			return 10;

		throw new IllegalArgumentException("At least one of the following node is not available on this system:"
				+ " node " + node1 + " or node " + node2 + ".");
	}

	@Override
	public int getPointerNode(long pointer)
	{
		return 0;
	}

	@Override
	public long mmapAnon(long size)
	{
		long ptr = virtualAlloc(size, false);
		new Pointer(ptr).setMemory(0, size, (byte) 0);
		return ptr;
	}

	@Override
	public void munmap(long ptr, long size)
	{
		Native.free(ptr);
	}

	/**
	 * malloc has no reservation: the memory is usable at once, and commit and decommit have
	 * nothing to do.
	 */
	@Override
	public long virtualAlloc(long size, boolean useHugePage)
	{
		long ptr = Native.malloc(size);
		if (ptr == 0)
			throw new OutOfMemoryError("Unable to allocate " + size + " bytes of native memory.");
		return ptr;
	}

	@Override
	public void commit(long ptr, long size, boolean useHugePage)
	{
	}

	@Override
	public void decommit(long ptr, long size)
	{
	}

	@Override
	public long getAvailableVirtualMemory()
	{
		// The 128 TiB of a 64-bit user address space.
		return 128L * 1024 * 1024 * 1024 * 1024;
	}

	@Override
	public long[] getSupportedPageSizes()
	{
		return pageSizes;
	}
}
