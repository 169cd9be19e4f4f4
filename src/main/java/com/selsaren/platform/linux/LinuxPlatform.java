/*
 * Implements the platform interface on Linux by binding libnuma and the C library through JNA, in
 * a singleton built on first request. NUMA queries and thread placement go to libnuma while its
 * field is non-null; otherwise they answer as a single node 0. Processor ids, memory mapping,
 * advice and limits go to the C library. Failed native calls become exceptions through the errno
 * helper, with ENOMEM from mmap turned into OutOfMemoryError. Page sizes are read once at
 * construction and then served from a field.
 */
package com.selsaren.platform.linux;

import com.selsaren.platform.IPlatform;
import com.selsaren.platform.solaris.Errno;
import com.sun.jna.Native;
import com.sun.jna.Platform;

import java.io.File;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Linux, through libnuma and the C library. Without libnuma, or when the system has no NUMA
 * support, the machine is seen as one node.
 */
public class LinuxPlatform implements IPlatform {

    /**
     * Null when libnuma failed to load or reported no NUMA support; every NUMA method checks it
     * first.
     */
    protected final NumaLibrary numaLib;
    protected final CLibrary cLib;
    protected static Logger LOGGER = Logger.getLogger(LinuxPlatform.class.getName());
    protected static LinuxPlatform INSTANCE;

    /**
     * The same array is returned on each call, in ascending order.
     */
    protected final long[] pageSizes;

    protected LinuxPlatform() {
        NumaLibrary numaLib;
        try {
            numaLib = Native.load(NumaLibrary.LIBRARY_NAME, NumaLibrary.class);
            // Checked at once, because no other libnuma function may be used when this reports -1.
            if (numaLib.numa_available() == -1) {
                numaLib = null;
                LOGGER.warning("numa_available() is -1: this system has no NUMA support. Things will behave as if there was one node.");
            }
        } catch (final UnsatisfiedLinkError e) {
            numaLib = null;
            LOGGER.warning("We were unable to load libnuma. Things will behave as if there was one node. " +
                "Check that the libnuma1 package is installed.");
        }
        this.numaLib = numaLib;
        // Not guarded: if the C library cannot be loaded, the error leaves the constructor.
        this.cLib = Native.load(CLibrary.LIBRARY_NAME, CLibrary.class);
        // Must follow the assignment of cLib, since the page size scan calls getpagesize.
        this.pageSizes = doGetSupportedPageSizes();
    }

    /**
     * Returns null on a platform other than Linux. Construction happens at most once, under the
     * class lock.
     */
    public final static LinuxPlatform getInstance() {
        //Double-checked locking
        if (INSTANCE == null) {
            synchronized (LinuxPlatform.class) {
                // Off Linux the field stays null, so each call takes the lock and returns null.
                if (INSTANCE == null && Platform.isLinux()) {
                    INSTANCE = new LinuxPlatform();
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public int getProcessorCount() {
        // Without libnuma, only the processors the JVM reports are counted.
        return numaLib == null ? Runtime.getRuntime().availableProcessors() : numaLib.numa_num_configured_cpus();
    }

    @Override
    public int getCurrentProcessorId() {
        return cLib.sched_getcpu();
    }

    @Override
    public int getNumaNode(int processorId) {
        if (numaLib == null) {
            return 0;
        }
        final int node = numaLib.numa_node_of_cpu(processorId);
        // libnuma gives -1 for an unknown cpu; it becomes IllegalArgumentException, so -1 never
        // reaches callers.
        if (node == -1) {
            throw new IllegalArgumentException(processorId + " is not a processor id.");
        }
        return node;
    }

    @Override
    public int getCurrentNumaNode() {
        return getNumaNode(getCurrentProcessorId());
    }

    @Override
    public void setNumaNode(int node) {
        if (numaLib == null) {
            return;
        }
        // Node -1 lets the thread run on all nodes and allocate locally again.
        if (numaLib.numa_run_on_node(node) != 0) {
            // Throwing here leaves the allocation policy as it was when the move fails.
            Errno.throwLastError("numa_run_on_node", node);
        }
        if (node == -1) {
            numaLib.numa_set_localalloc();
        } else {
            numaLib.numa_set_preferred(node);
        }
    }

    @Override
    public int getNUMANodeCount() {
        // numa_max_node is the highest node index, so a maximum of 1 means 2 nodes.
        return numaLib == null ? 1 : numaLib.numa_max_node() + 1;
    }

    @Override
    public boolean isNumaAvailable() {
        return numaLib != null;
    }

    @Override
    public int numaDistance(int node1, int node2) {
        final int nodes = getNUMANodeCount();
        // Nodes are checked against the count before either path, so without libnuma only 0, 0
        // passes and yields 10.
        if (node1 < 0 || node1 >= nodes || node2 < 0 || node2 >= nodes) {
            throw new IllegalArgumentException("At least one of the following node is not available on this system:"
                    + " node " + node1 + " or node " + node2 + ".");
        }
        return numaLib == null ? 10 : numaLib.numa_distance(node1, node2);
    }

    @Override
    public int getPointerNode(long pointer) {
        if (numaLib == null) {
            return 0;
        }
        // Starts at -1; get_mempolicy overwrites it with the node of the page holding the address.
        final int[] node = new int[]{-1};
        if (numaLib.get_mempolicy(node, null, 0, pointer, NumaLibrary.MPOL_F_NODE | NumaLibrary.MPOL_F_ADDR) != 0) {
            Errno.throwLastError("get_mempolicy", pointer);
        }
        return node[0];
    }

    @Override
    public long mmapAnon(long size) {
        return doMmap(size, CLibrary.MAP_PRIVATE | CLibrary.MAP_ANONYMOUS);
    }

    protected long doMmap(long size, int flags) {
        final int prot = CLibrary.PROT_READ | CLibrary.PROT_WRITE;
        // Address 0 lets the kernel pick the place; fd -1 and offset 0 go with an anonymous
        // mapping.
        final long ptr = cLib.mmap(0, size, prot, flags, -1, 0);
        if (ptr == CLibrary.MAP_FAILED) {
            // ENOMEM becomes OutOfMemoryError; any other errno becomes IllegalStateException
            // through the helper below.
            if (Native.getLastError() == CLibrary.ENOMEM) {
                throw new OutOfMemoryError("No memory is available, or the process's RLIMIT_AS was exceeded. (" + size + ")");
            }
            Errno.throwLastError("mmap", 0, size, prot, flags, -1, 0);
        }
        return ptr;
    }

    @Override
    public void munmap(long ptr, long size) {
        if (cLib.munmap(ptr, size) != 0) {
            Errno.throwLastError("munmap", ptr, size);
        }
    }

    @Override
    public long virtualAlloc(long size, boolean useHugePage) {
        // No swap is reserved, so the range only costs memory once its pages are touched.
        return doMmap(size, CLibrary.MAP_PRIVATE | CLibrary.MAP_ANONYMOUS | CLibrary.MAP_NORESERVE);
    }

    @Override
    public void commit(long ptr, long size, boolean useHugePages) {
        // Without huge pages nothing is called: the mapping is already readable and writable, and
        // pages arrive on first touch.
        if (useHugePages) {
            madvise(ptr, size, CLibrary.MADV_HUGEPAGE);
        }
    }

    @Override
    public void decommit(long ptr, long size) {
        // On private anonymous memory, pages dropped this way read as zero when touched again.
        madvise(ptr, size, CLibrary.MADV_DONTNEED);
    }

    protected void madvise(long ptr, long size, int advice) {
        if (cLib.madvise(ptr, size, advice) != 0) {
            Errno.throwLastError("madvise", ptr, size, advice);
        }
    }

    @Override
    public long getAvailableVirtualMemory() {
        // The first element receives the soft limit and the second the hard one; only the soft
        // limit is returned.
        final long[] rlimit = new long[2];
        if (cLib.getrlimit(CLibrary.RLIMIT_AS, rlimit) != 0) {
            Errno.throwLastError("getrlimit", CLibrary.RLIMIT_AS);
        }
        // Without a limit, the 128 TiB of the user address space.
        return rlimit[0] != CLibrary.RLIM_INFINITY ? rlimit[0] : 128L*1024*1024*1024*1024;
    }

    @Override
    public long[] getSupportedPageSizes() {
        return this.pageSizes;
    }

    /**
     * The base page size, then one size per folder hugepages-<size>kB of the kernel, ascending.
     */
    protected long[] doGetSupportedPageSizes() {
        // listFiles gives null when the folder is missing, which leaves just the base page.
        final File[] hugePages = new File("/sys/kernel/mm/hugepages").listFiles();
        final int nbrHugePages = hugePages == null ? 0 : hugePages.length;
        final long[] pageSizes = new long[1 + nbrHugePages];
        pageSizes[0] = cLib.getpagesize();
        for (int i = 0; i < nbrHugePages; i++) {
            final String name = hugePages[i].getName();
            // A folder named hugepages-2048kB gives the text between '-' and the last two
            // characters, 2048, times 1024: 2097152 bytes.
            pageSizes[i + 1] = 1024 * Long.parseLong(name.substring(name.indexOf('-') + 1, name.length() - 2));
        }
        // Sorted because the folder listing order is not specified; the base page, being the
        // smallest, comes first.
        Arrays.sort(pageSizes);
        return pageSizes;
    }
}
