/*
 * Implements the platform interface on Windows by calling kernel32 through JNA. A lazily created
 * singleton loads the library once. Its constructor reads the host name, the logical-processor
 * relationship records and the supported page sizes into final fields, which the topology queries
 * then reuse. Processor, physical-core and NUMA-node counts come from filtering those records by
 * their relationship kind. Memory methods map to VirtualAlloc, VirtualFree and VirtualQuery:
 * either reserve and commit in one step, or reserve first and commit or decommit ranges later.
 */
package com.selsaren.platform.win;

import com.selsaren.platform.IPlatform;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class WindowsPlatform implements IPlatform
{
  /**
   * Set on the first successful getInstance call on Windows; on other systems it stays null.
   */
  private static WindowsPlatform INSTANCE;
  
  public static final WindowsPlatform getInstance()
  {
    if (INSTANCE == null)
    {
      synchronized (WindowsPlatform.class)
      {
        // The platform check inside the lock makes getInstance return null on other systems,
        // rather than an instance whose fields are all null.
        if (INSTANCE == null && Platform.isWindows())
          INSTANCE = new WindowsPlatform();
          
      }
    }
    
    return INSTANCE;
  }
  
  private static final Logger LOG = Logger.getLogger(WindowsPlatform.class.getName());

  protected final Kernel32 kernel32Lib;
  
  private final List<ProcessorInformationWrapper> processorRelationships;
  private final String hostname;
  
  /**
   * Holds the base page size first, then the large-page minimum when the system reports one;
   * getSupportedPageSizes returns this array itself.
   */
  protected final long[] pageSizes;
  /**
   * Arguments for the one-step allocation in mmapAnon: a null address lets the system choose
   * where, and commit plus reserve makes the pages usable at once.
   */
  protected static final WinDef.LPVOID MMAP_PTR_ARG = new WinDef.LPVOID(Pointer.NULL);
  protected static final WinDef.DWORD MMAP_MEM_ARG = new WinDef.DWORD(
      WinNT.MEM_COMMIT | WinNT.MEM_RESERVE);
  protected static final WinDef.DWORD MMAP_PROT_ARG = new WinDef.DWORD(WinNT.PAGE_READWRITE);

  /**
   * VirtualFree with MEM_RELEASE needs a size of zero and then releases the whole region reserved
   * at the given base address.
   */
  protected static final BaseTSD.SIZE_T MUNMAP_SIZE_ARG = new BaseTSD.SIZE_T(0);

  private WindowsPlatform()
  {
    // Only reachable if the constructor runs off Windows. With assertions on it fails here;
    // otherwise every field is null and any later call fails.
    if (!Platform.isWindows())
    {
      assert false;
      
      processorRelationships = null;
      hostname = null;
      kernel32Lib = null;
      pageSizes = null;
      
      LOG.warning("Tried to initialize a Windows library on a non Windows system.\n"
          + "  Any call to the library will fail.");
      return;
    }

    try
    {
      // UNICODE_OPTIONS map calls to their wide-character variants, which is why GetComputerName
      // fills a char array below.
      kernel32Lib = Native.loadLibrary(Kernel32.LIBRARY_NAME, Kernel32.class,
          W32APIOptions.UNICODE_OPTIONS);

      // hostname
      IntByReference length = new IntByReference();
      // With no buffer, this call only stores the required length; the second call then fills an
      // array of that length.
      kernel32Lib.GetComputerName(null, length);
      char[] name = new char[length.getValue()];
      kernel32Lib.GetComputerName(name, length);
      // trim drops trailing null characters left when the written name is shorter than the array,
      // since it removes any char at or below the space code.
      hostname = new String(name).trim();

      // processors
      WinDef.DWORDByReference size = new WinDef.DWORDByReference();

      // Size query: with a null buffer the call fails but stores the byte length needed, so its
      // result is not checked.
      kernel32Lib.GetLogicalProcessorInformation(null, size);

      List<ProcessorInformationWrapper> processorRelationships = new ArrayList<ProcessorInformationWrapper>();

      Memory buffer = new Memory(size.getValue().longValue());
      // On success, size is updated to the bytes actually written, and that value bounds the loop
      // below.
      boolean ok = kernel32Lib.GetLogicalProcessorInformation(buffer, size);
      if (!ok)
        throw new RuntimeException("Failed loading processor information.");

      // Records are fixed-size, so the loop reads one record every SIZE bytes. With 32-byte
      // records and 96 bytes returned, it reads at offsets 0, 32 and 64.
      for (int offset = 0; offset < size.getValue().longValue(); offset += ProcessorInformationWrapper.SIZE)
      {
        ProcessorInformationWrapper relationship = new ProcessorInformationWrapper(buffer, offset);
        processorRelationships.add(relationship);
      }

      // Wrapped as unmodifiable so the getter can hand out the list without callers changing the
      // shared topology.
      this.processorRelationships = Collections.unmodifiableList(processorRelationships);
      
      // pages
      WinBase.SYSTEM_INFO systemInfo = new WinBase.SYSTEM_INFO();
      kernel32Lib.GetSystemInfo(systemInfo);
      
      BaseTSD.SIZE_T largePageMinimum = kernel32Lib.GetLargePageMinimum();
      // A zero minimum means no large pages, so only the normal page size is listed.
      if (largePageMinimum.longValue() != 0)
        pageSizes = new long[] { systemInfo.dwPageSize.longValue(),
            largePageMinimum.longValue() };
      else
        pageSizes = new long[] { systemInfo.dwPageSize.longValue() };
      
    } catch (RuntimeException e)
    {
      // The exception is logged and rethrown. It reaches the getInstance caller, INSTANCE stays
      // null, and a later call tries again.
      LOG.log(Level.SEVERE, "Could not load native windows platform information.", e);
      throw e;
    }
  }

  public List<ProcessorInformationWrapper> getProcessorRelationships()
  {
    return processorRelationships;
  }

  public Set<Integer> getProcessors()
  {
    Set<Integer> allProcessors = new LinkedHashSet<Integer>();

    // Each core lists its logical processors, so the union holds every logical processor once.
    for (ProcessorInformationWrapper pr : processorRelationships)
      if (WinNT.LOGICAL_PROCESSOR_RELATIONSHIP.RelationProcessorCore == pr.relationship)
        allProcessors.addAll(pr.getProcessors());

    return allProcessors;
  }

  public Set<Integer> getNUMANodes()
  {
    // One entry per NUMA-node record. The set drops repeated node numbers and keeps record order.
    Set<Integer> nodes = new LinkedHashSet<Integer>();

    for (ProcessorInformationWrapper pr : processorRelationships)
      if (WinNT.LOGICAL_PROCESSOR_RELATIONSHIP.RelationNumaNode == pr.relationship)
        nodes.add(pr.numaNode);

    return nodes;
  }

  @Override
  public int getProcessorCount()
  {
    return getProcessors().size();
  }
  
  /**
   * Counts core records that add at least one new logical processor. Masks 0b0011 and 0b1100 give
   * 2; a repeated 0b0011 would not be counted again.
   */
  public int getPhysicalCoreCount()
  {
    int cores = 0;
    
    Set<Integer> allProcessors = new LinkedHashSet<Integer>();
    for (ProcessorInformationWrapper pr : processorRelationships)
      if (WinNT.LOGICAL_PROCESSOR_RELATIONSHIP.RelationProcessorCore == pr.relationship)
      {
        if (allProcessors.addAll(pr.getProcessors()))
          ++cores;
      }
    
    return cores;
  }

  @Override
  public int getNUMANodeCount()
  {
    return getNUMANodes().size();
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(getClass().getSimpleName());
    sb.append(", hostname=").append(hostname);
    sb.append(", processorCount=").append(getProcessorCount());
    sb.append(", processors=").append(getProcessors());
    sb.append(", physicalCores=").append(getPhysicalCoreCount());
    sb.append(", NUMANodeCount=").append(getNUMANodeCount());
    sb.append(", NUMANodes=").append(getNUMANodes());
    for (ProcessorInformationWrapper rel : processorRelationships)
      sb.append('\n').append(rel);

    return sb.toString();
  }

  /**
   * Java copy of one native logical-processor record. Every record decodes the core flags, the
   * NUMA node number and the cache descriptor, but only the part matching its relationship holds
   * meaningful data.
   */
  static class ProcessorInformationWrapper
  {
    /**
     * Byte size of one native record, used as the stride when walking the buffer.
     */
    static final int SIZE = new WinNT.SYSTEM_LOGICAL_PROCESSOR_INFORMATION().size();

    final long processorMask;
    final int relationship;

    final byte flags;
    final int numaNode;

    CacheDescriptorWrapper cache;

    ProcessorInformationWrapper(Pointer pointer, int base)
    {
      MY_SYSTEM_LOGICAL_PROCESSOR_INFORMATION struct = new MY_SYSTEM_LOGICAL_PROCESSOR_INFORMATION(
          pointer, base);

      processorMask = struct.processorMask.longValue();
      relationship = struct.relationship;

      // processor
      struct.payload.setType("processorCore");
      // payload is a union, so setType chooses which member read() decodes. Each of the three
      // reads here reinterprets the same bytes.
      struct.payload.read();
      flags = struct.payload.processorCore.flags.byteValue();

      // numaNode
      struct.payload.setType("numaNode");
      struct.payload.read();
      numaNode = struct.payload.numaNode.nodeNumber.intValue();

      // cache
      struct.payload.setType("cache");
      struct.payload.read();
      cache = new CacheDescriptorWrapper(struct.payload.cache);
    }

    public static class MY_SYSTEM_LOGICAL_PROCESSOR_INFORMATION extends
        WinNT.SYSTEM_LOGICAL_PROCESSOR_INFORMATION
    {
      public MY_SYSTEM_LOGICAL_PROCESSOR_INFORMATION(Pointer p, int offset)
      {
        super();
        // useMemory points the structure at the caller's buffer at this byte offset instead of its
        // own memory, and read() copies the native fields into Java fields.
        useMemory(p, offset);
        read();
      }
    }

    public String getRelationship()
    {
      return decodeRelationShip(relationship);
    }

    /**
     * Each set bit i names logical processor i; mask 0b1010 gives [1, 3]. All 64 bits of the long
     * mask are checked in ascending order.
     */
    public Collection<Integer> getProcessors()
    {
      Set<Integer> processors = new LinkedHashSet<Integer>(Long.bitCount(processorMask));

      for (int i = 0; i < 64; ++i)
      {
        long bit = 1L << i;
        if ((bit & processorMask) != 0)
          processors.add(i);
      }

      return processors;
    }

    /**
     * The code is cast to int, and any value other than the four known kinds gives the fallback
     * name.
     */
    public static String decodeRelationShip(long code)
    {
      switch ((int) code)
      {
      case WinNT.LOGICAL_PROCESSOR_RELATIONSHIP.RelationProcessorCore:
        return "RelationProcessorCore";
      case WinNT.LOGICAL_PROCESSOR_RELATIONSHIP.RelationNumaNode:
        return "RelationNumaNode";
      case WinNT.LOGICAL_PROCESSOR_RELATIONSHIP.RelationCache:
        return "RelationCache";
      case WinNT.LOGICAL_PROCESSOR_RELATIONSHIP.RelationProcessorPackage:
        return "RelationProcessorPackage";
      }
      return "RelationUnkown";
    }

    @Override
    public String toString()
    {
      StringBuilder builder = new StringBuilder();

      builder.append(getRelationship());
      builder.append(": processors=" + getProcessors());

      // Only core, NUMA-node and cache records add detail; package and unknown records print just
      // their processors.
      switch (relationship)
      {
      case WinNT.LOGICAL_PROCESSOR_RELATIONSHIP.RelationProcessorCore:
        // LTP_PC_SMT on a core record means its logical processors share that core.
        if (flags == WinNT.LTP_PC_SMT)
          builder.append(", hyperthreading enabled");
        break;
      case WinNT.LOGICAL_PROCESSOR_RELATIONSHIP.RelationNumaNode:
        builder.append(", NUMA node: " + numaNode);
        break;
      case WinNT.LOGICAL_PROCESSOR_RELATIONSHIP.RelationCache:
        builder.append(", cache: ").append(cache);
        break;
      }

      return builder.toString();
    }
  }

  /**
   * Copies one cache descriptor's fields and turns its level and type codes into names for
   * toString.
   */
  static class CacheDescriptorWrapper
  {
    static final int CACHE_LEVEL_L1 = 1;
    static final int CACHE_LEVEL_L2 = 2;
    static final int CACHE_LEVEL_L3 = 3;

    /**
     * Type codes follow the Windows cache-type enumeration, which starts with unified at zero.
     */
    static final int CACHE_TYPE_UNIFIED = 0;
    static final int CACHE_TYPE_INSTRUCTION = 1;
    static final int CACHE_TYPE_DATA = 2;
    static final int CACHE_TYPE_TRACE = 3;

    byte level;
    byte associativity;
    short lineSize;
    int size;
    int type;

    CacheDescriptorWrapper(WinNT.CACHE_DESCRIPTOR cache)
    {
      level = cache.level.byteValue();
      associativity = cache.associativity.byteValue();
      lineSize = cache.lineSize.shortValue();
      size = cache.size.intValue();
      type = cache.type;
    }

    public String getLevel()
    {
      return decodeCacheLevel(level);
    }

    public String getType()
    {
      return decodeCacheType(type);
    }

    public static String decodeCacheLevel(byte code)
    {
      switch (code)
      {
      case CACHE_LEVEL_L1:
        return "L1";
      case CACHE_LEVEL_L2:
        return "L2";
      case CACHE_LEVEL_L3:
        return "L3";
      }
      return "CacheLevelUnknown";
    }

    public static String decodeCacheType(int code)
    {
      switch (code)
      {
      case CACHE_TYPE_INSTRUCTION:
        return "CacheInstruction";
      case CACHE_TYPE_DATA:
        return "CacheData";
      case CACHE_TYPE_TRACE:
        return "CacheTrace";
      case CACHE_TYPE_UNIFIED:
        return "CacheUnified";
      }
      return "CacheTypeUnknown";
    }

    @Override
    public String toString()
    {
      StringBuilder builder = new StringBuilder();

      builder.append("level=" + getLevel());
      builder.append(", type=" + getType());
      builder.append(", lineSize=" + lineSize);
      builder.append(", cacheSize=" + size);

      return builder.toString();
    }
  }

  @Override
  public int getCurrentProcessorId()
  {
    // Returns the processor the calling thread is on at the moment of the call; the thread may
    // move right after.
    return kernel32Lib.GetCurrentProcessorNumber();
  }

  @Override
  public int getNumaNode(int processorId)
  {
    ByteByReference node = new ByteByReference();
    // Only the low eight bits of the id are passed, since the native parameter is a byte.
    kernel32Lib.GetNumaProcessorNode((byte)processorId, node);
    return node.getValue();
  }

  @Override
  public int getCurrentNumaNode()
  {
    return getNumaNode(getCurrentProcessorId());
  }

  @Override
  public void setNumaNode(int node)
  {
  }

  @Override
  public boolean isNumaAvailable()
  {
    return false;
  }

  @Override
  public int numaDistance(int node1, int node2)
  {
    // Any two node numbers below the node count get the same distance of 10. With 2 nodes, 0 and 1
    // pass and 2 throws.
    if (node1 < getNUMANodeCount() && node2 < getNUMANodeCount())
      return 10;
    
    throw new RuntimeException("At least one of the following node is not available on this system:"
        + " node " + node1 + " or node " + node2 + ".");
  }

  @Override
  public int getPointerNode(long pointer)
  {
    // The NUMA node of a pointer is not queried; node 0 is always reported.
    return 0;
  }

  /**
   * Reserves and commits size bytes in one call at a system-chosen address, so the memory is
   * usable at once; munmap releases it.
   */
  @Override
  public long mmapAnon(long size)
  {
    WinDef.LPVOID ptr = kernel32Lib.VirtualAlloc(MMAP_PTR_ARG, new BaseTSD.SIZE_T(size), MMAP_MEM_ARG,
        MMAP_PROT_ARG);

    // A null result means failure. The declared LastErrorException normally fires first, so this
    // throw only covers a null result with no error code set.
    long nativePtr = Pointer.nativeValue(ptr.getPointer());
    if (nativePtr != 0L)
      return nativePtr;
    
    throw new IllegalStateException("Allocation failed. "
        + "VirtualAlloc should have thrown a LastErrorException. ");
  }

  @Override
  public void munmap(long ptr, long size)
  {
    // Releases the whole region starting at ptr, and the size argument is not used. ptr must
    // therefore be the base address returned by mmapAnon or virtualAlloc.
    WinDef.BOOL success = kernel32Lib.VirtualFree(new WinDef.LPVOID(Pointer.createConstant(ptr)), MUNMAP_SIZE_ARG,
        Kernel32.DWORD_MEM_RELEASE);

    if (success.booleanValue())
      return;
      
    throw new IllegalStateException("De-allocation failed. "
        + "VirtualFree should have thrown a LastErrorException. ");
  }
  
  /**
   * Reserves address space only. No page in it may be touched until commit makes a range usable.
   */
  @Override
  public long virtualAlloc(long size, boolean useHugePage)
  {
    WinDef.LPVOID ptr = kernel32Lib.VirtualAlloc(MMAP_PTR_ARG, new BaseTSD.SIZE_T(size),
        new WinDef.DWORD(WinNT.MEM_RESERVE), MMAP_PROT_ARG);

    long nativePtr = Pointer.nativeValue(ptr.getPointer());
    if (nativePtr != 0L)
      return nativePtr;
    
    throw new IllegalStateException("Allocation failed. VirtualAlloc should have thrown a LastErrorException.");
  }

  @Override
  public void commit(long address, long size, boolean useHugePage)
  {
    // Commits a range inside a region reserved by virtualAlloc; the address and size must fall
    // within that reservation.
    WinDef.LPVOID ptr = kernel32Lib.VirtualAlloc(new WinDef.LPVOID(Pointer.createConstant(address)), new BaseTSD.SIZE_T(size),
        Kernel32.DWORD_MEM_COMMIT, MMAP_PROT_ARG);

    if (Pointer.nativeValue(ptr.getPointer()) == 0L)
      throw new IllegalStateException("Allocation failed. VirtualAlloc should have thrown a LastErrorException.");
  }
  
  @Override
  public void decommit(long ptr, long size)
  {
    // Removes the range's backing but keeps its addresses reserved, so commit can use them again;
    // munmap still releases the whole region.
    WinDef.BOOL success = kernel32Lib.VirtualFree(new WinDef.LPVOID(Pointer.createConstant(ptr)), new BaseTSD.SIZE_T(size), Kernel32.DWORD_MEM_DECOMMIT);
    
    if (!success.booleanValue())
      throw new IllegalStateException("De-allocation failed. VirtualFree should have thrown a LastErrorException.");
  }

  @Override
  public long getAvailableVirtualMemory()
  {
    final WinBase.MEMORYSTATUSEX memoryStatus = new WinBase.MEMORYSTATUSEX();
    
    // ullAvailVirtual is the process's virtual address space that is neither reserved nor
    // committed, not free physical memory.
    if (kernel32Lib.GlobalMemoryStatusEx(memoryStatus))
      return memoryStatus.ullAvailVirtual.longValue();
    
    throw new RuntimeException("Getting memory status failed. GlobalMemoryStatusEx should have thrown a LastErrorException.");
  }
  
  @Override
  public long[] getSupportedPageSizes()
  {
    return pageSizes;
  }

  /**
   * Returns the state VirtualQuery reports for the pages containing ptr: one of MEM_COMMIT,
   * MEM_RESERVE or MEM_FREE. A zero result means the query failed.
   */
  protected int getMemoryState(long ptr)
  {
    WinNT.MEMORY_BASIC_INFORMATION information = new WinNT.MEMORY_BASIC_INFORMATION();
    BaseTSD.SIZE_T result = kernel32Lib.VirtualQuery(new WinDef.LPVOID(Pointer.createConstant(ptr)), information, new BaseTSD.SIZE_T(information.size()));
    if (result.longValue() != 0)
      return information.state.intValue();

    throw new RuntimeException("Getting memory information failed. VirtualQuery should have thrown a LastErrorException.");
  }
  
  /**
   * The three states use distinct bits and a page has exactly one of them, so at most one of these
   * checks is true for an address.
   */
  public boolean isReservered(long ptr)
  {
    return (getMemoryState(ptr) & WinNT.MEM_RESERVE) != 0;
  }

  public boolean isCommitted(long ptr)
  {
    return (getMemoryState(ptr) & WinNT.MEM_COMMIT) != 0;
  }

  public boolean isFree(long ptr)
  {
    return (getMemoryState(ptr) & WinNT.MEM_FREE) != 0;
  }
  
  /**
   * Prints the detected topology and then the current processor and node. Off Windows, getInstance
   * returns null, so the first line prints null and the next one throws.
   */
  public static void main(String[] args)
  {
    System.out.println(WindowsPlatform.getInstance());
    System.out.println("Current processor: " + WindowsPlatform.getInstance().getCurrentProcessorId());
    System.out.println("Current NUMA node: " + WindowsPlatform.getInstance().getCurrentNumaNode());
  }
}
