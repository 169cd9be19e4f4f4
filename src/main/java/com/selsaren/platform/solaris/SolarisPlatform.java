/*
 * Implements the platform interface on Solaris by binding the lgrp library and the C library
 * through JNA. The constructor takes one snapshot of the lgroup hierarchy (the cookie), collects
 * its leaf lgroups and numbers them as NUMA nodes 0..n-1, so node i is leaves[i] and lgroupToNode
 * maps back. Every NUMA query translates between these two numberings. Memory methods reserve
 * address space with anonymous mmap, commit it with a huge-page advice through memcntl when asked,
 * and release it with madvise or munmap. When the lgrp library is missing or reports another
 * version, numaAvailable is false and the NUMA methods return fixed single-node answers.
 */
package com.selsaren.platform.solaris;

import com.selsaren.jna.impl.EnumTypeMapper;
import com.selsaren.platform.IPlatform;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Instances are obtained through getInstance, which shares one instance per class loader; the
 * constructor is protected.
 */
public class SolarisPlatform implements IPlatform {

    /**
     * Null when the lgrp library could not be loaded or failed the version check; the public NUMA
     * methods test numaAvailable before using it.
     */
    protected final LgrpLibrary lgrpLib;  
    /**
     * Also null in both fallback branches, in which case doMmap and munmap throw a
     * RuntimeException instead of calling into it.
     */
    protected final CLibrary cLib;
    protected static Logger LOGGER = Logger.getLogger(SolarisPlatform.class.getName());
    protected static SolarisPlatform INSTANCE;
    protected static final int LGRP_VERSION = 1;
    
    /**
     * Set true only after the cookie, leaves and lgroupToNode have been built; every public NUMA
     * method tests it first.
     */
    protected final boolean numaAvailable;
    /**
     * Handle of the lgroup snapshot from lgrp_init, which reports failure with 0; -1 in the
     * fallback branches. Passed to the root, children, CPU and group-count queries.
     */
    protected final long cookie;
    /**
     * Leaf lgroup IDs in depth-first discovery order; the index of a leaf is its NUMA node number.
     */
    protected final int[] leaves;
    /**
     * Indexed by lgroup ID over all lgrp_nlgrps groups; holds the node number for leaves and -1
     * for every other group.
     */
    protected final int[] lgroupToNode;
    /**
     * Built lazily by getOrCreateNumaMatrix; volatile so a thread that sees it non-null also sees
     * the filled rows.
     */
    protected volatile int[][] numaMatrix;
    /**
     * Page sizes from getpagesizes, sorted ascending and read once at construction.
     */
    protected final long[] pageSizes;
    /**
     * memcntl argument for commit, built once here and reused by every commit call.
     */
    protected final CLibrary.memcntl_mha adviseHugePageArg;
    
    protected SolarisPlatform() {
        // If reached off Solaris, the assert fails when assertions are enabled; otherwise every
        // field is left null, false or -1 and the constructor returns early.
        if (!Platform.isSolaris()) {
            assert false;
            this.lgrpLib = null;
            this.cLib = null;
            this.cookie = -1;
            this.leaves = null;
            this.lgroupToNode = null;
            this.numaAvailable = false;
            this.pageSizes = null;
            this.adviseHugePageArg = null;
            LOGGER.warning("Tried to initialize a Solaris native library on a non-solaris system.");
            return;
        }
        final Map<String, Object> options = new HashMap<String, Object>();
        // The enum type mapper is registered only for the lgrp binding, whose methods take the
        // lgrp_view, lgrp_affinity and lgrp_content enums; the C library is loaded without it.
        options.put(Library.OPTION_TYPE_MAPPER, new EnumTypeMapper());

        LgrpLibrary lgrpLib;
        try {
            lgrpLib = Native.loadLibrary("lgrp", LgrpLibrary.class, options);
        } catch (final UnsatisfiedLinkError e) {
            lgrpLib = null;
            LOGGER.severe("We were unable to load the native NUMA library. Things will behave as if NUMA was not available. " +
                "Check that the numactl package is installed.");
        }

        CLibrary cLib;
        try {
            cLib = Native.loadLibrary(CLibrary.LIBRARY_NAME, CLibrary.class);
        } catch (final UnsatisfiedLinkError e) {
            cLib = null;
            e.printStackTrace();
            LOGGER.warning("We were unable to load the C library.");
        }

        // lgrp_version returns the requested version only when the library supports it. Any other
        // answer, like a missing library, disables NUMA, and in that branch cLib is dropped as
        // well even if it loaded.
        if (lgrpLib == null || lgrpLib.lgrp_version(LGRP_VERSION) != LGRP_VERSION) {
            LOGGER.warning("The current lgrp version is not supported. NUMA won't be availble in your system.");
            this.lgrpLib = null;
            this.cLib = null;
            this.cookie = -1;
            this.leaves = null;
            this.lgroupToNode = null;
            this.numaAvailable = false;
            this.pageSizes = null;
            this.adviseHugePageArg = null;
            return;
        }
        this.lgrpLib = lgrpLib;
        this.cLib = cLib;
        // All later cookie-based queries read from this one snapshot of the hierarchy as the OS
        // sees it.
        this.cookie = lgrpLib.lgrp_init(lgrp_view.OS);
        if (cookie == 0) {
            // The last errno selects the exception; the messages describe an invalid view or a
            // failed snapshot allocation.
            final int errno = Native.getLastError();
            if (errno == 22) {
                throw new IllegalArgumentException("Unable to initialize the lgrp library: The view is not valid.");
            } else if (errno == 12) {
                throw new OutOfMemoryError("Unable to initialize the lgrp library: There was not enough memory to allocate the snapshot of the lgroup hierarchy..");
            } else {
                throw new IllegalStateException("Unable to initialize the lgrp library: An unknown error occured " + errno);
            }
        }
        // Must follow the cookie assignment, because getLeaves queries the root and the children
        // through it.
        this.leaves = getLeaves();

        // Example: three lgroups with root 0 and leaves [1, 2] give lgroupToNode = [-1, 0, 1], so
        // lgroup 2 is node 1.
        final int[] lgroupToNode = new int[lgrpLib.lgrp_nlgrps(cookie)];
        for (int i = 0; i < lgroupToNode.length; i++) {
            lgroupToNode[i] = -1;
        }
        for (int i = 0; i < leaves.length; i++) {
            lgroupToNode[leaves[i]] = i;
        }
        this.lgroupToNode = lgroupToNode;

        this.numaAvailable = true;
        
        this.pageSizes = doGetSupportedPageSizes();
        
        this.adviseHugePageArg = new CLibrary.memcntl_mha();
        this.adviseHugePageArg.mha_flags = 0;
        this.adviseHugePageArg.mha_pagesize = 0; //HAT should account the page size
        this.adviseHugePageArg.mha_cmd = CLibrary.MHA_MAPSIZE_VA; //set the preferred page size for the applied address range
        
        LOGGER.info("leaves: " + Arrays.toString(this.leaves));
        LOGGER.info("lgroupToNode: " + Arrays.toString(this.lgroupToNode));
    }

    /**
     * Creates the instance on the first call on Solaris; on other systems nothing is created and
     * null is returned.
     */
    public final static SolarisPlatform getInstance() {
        //Double-checked locking
        if (INSTANCE == null) {
            synchronized (SolarisPlatform.class) {
                if (INSTANCE == null && Platform.isSolaris()) {
                    INSTANCE = new SolarisPlatform();
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public int getProcessorCount() {
        if (!numaAvailable) {
            // Without NUMA, the count comes from the JVM.
            return Runtime.getRuntime().availableProcessors();
        }
        // Counts all CPUs under the root, including indirect ones.
        return getLgrpCpus(getLgrpRoot(), lgrp_content.ALL, null);
    }

    @Override
    public int getCurrentProcessorId() {
        if (!numaAvailable) {
            return 0;
        } else {
            // One-slot buffer: lgrp_cpus copies at most one direct CPU of the calling thread's
            // home lgroup, and that first listed CPU is returned.
            final int[] cpus = new int[1];
            getLgrpCpus(this.nodeToLGroup(this.getCurrentNumaNode()), lgrp_content.DIRECT, cpus);
            return cpus[0];
        }
    }

    @Override
    public int getNumaNode(int processorId) {
        if (!numaAvailable) {
            return 0;
        } else {
            // Scans the leaves in node order and fetches each one's direct CPUs; binarySearch
            // needs each list in ascending order. An ID found under no leaf falls through to the
            // exception.
            for (final int lgroup : this.leaves) {
                if (Arrays.binarySearch(getLgrpCpus(lgroup, lgrp_content.DIRECT), processorId) >= 0) {
                    return lGroupToNode(lgroup);
                }
            }
        }
        throw new IllegalArgumentException(processorId + " is not a processor id.");
    }

    @Override
    public int getCurrentNumaNode() {
        if (!numaAvailable) {
            return 0;
        } else {
            // ID type 8, ID -1: the calling thread
            final int lgrp = lgrpLib.lgrp_home(8, -1);

            // -1 signals failure, and errno picks the message.
            if (lgrp == -1) {
                final int errno = Native.getLastError();
                switch (errno) {
                case 1:
                    throw new IllegalStateException(" The effective user of the calling process does not have appropriate privileges, " +
                    		"and its real or effective user ID does not match the real or effective user ID of one of the threads. " );
                case 3:
                    throw new IllegalStateException("The specified process or thread was not found. (was -1).");
                case 22:
                    throw new IllegalArgumentException("The specified ID type is not valid (was "+ 8 + ").");
                default:
                    throw new IllegalStateException("Unable to retrieve the current lgroup: An unknown error occured " + errno);
                }
            }
            // The home lgroup must be a leaf; otherwise lGroupToNode throws.
            return lGroupToNode(lgrp);
        }
    }

    @Override
    public void setNumaNode(int node) {
        if (!numaAvailable) {
            return;
        } else {
            final lgrp_affinity affinity;
            final int lgroup;
            // Node -1 clears affinity by setting NONE on the thread's current home lgroup only.
            if (node == -1) {
                affinity = lgrp_affinity.NONE;
                lgroup = nodeToLGroup(this.getCurrentNumaNode());
            } else {
                affinity = lgrp_affinity.STRONG;
                lgroup = nodeToLGroup(node);
                // Before the target gets strong affinity, every lgroup ID from 0 to the group
                // count minus one is reset to NONE, so no earlier strong affinity remains; this
                // costs one native call per lgroup.
                for (int i = 0; i < lgroupToNode.length; i++) {
                    setLgrpAffinity(i, lgrp_affinity.NONE);
                }
            }
            // Applied last, so the reset loop cannot undo it.
            setLgrpAffinity(lgroup, affinity);
        }
    }

    @Override
    public int getNUMANodeCount() {
        if (!numaAvailable) {
            return 0;
        } else {
            return leaves.length;
        }
    }

    @Override
    public boolean isNumaAvailable() {
        return this.numaAvailable;
    }

    @Override
    public int numaDistance(int node1, int node2) {
        if (!this.numaAvailable) {
            // 10 is what a node's distance to itself becomes on the scale built by
            // getOrCreateNumaMatrix, so without NUMA every pair looks local.
            return 10;
        } else {
            // Node numbers are not range-checked here; out-of-range values raise
            // ArrayIndexOutOfBoundsException.
            return getOrCreateNumaMatrix()[node1][node2];
        }
    }

    @Override
    public int getPointerNode(long pointer) {
        if (!numaAvailable) {
            return 0;
        }
        // Prefilled with -1 so the logged values show whether meminfo wrote anything.
        final long[] outdata = new long[]{-1};
        final int[] validity = new int[]{-1};
        // Queries one address for one info type; outdata receives the lgroup holding the page and
        // validity receives the flags for that answer.
        final int status = this.cLib.meminfo(new long[]{pointer}, 1, new int[]{CLibrary.MEMINFO_VLGRP}, 1, outdata, validity);
        // A nonzero status or any validity other than 3 is logged and then reported through
        // Errno.throwLastError with the call's arguments.
        if (status != 0 || validity[0] != 3) {
            LOGGER.warning("Validity flag is " + validity[0] + ", Pointer is on lgroup " + outdata[0] + ", Status is " + status);
            Errno.throwLastError("meminfo", Arrays.toString(new long[]{pointer}), 1, Arrays.toString(new int[]{CLibrary.MEMINFO_VLGRP}),
                                    1, Arrays.toString(new long[]{-1}), Arrays.toString(new int[]{-1}));
        }
        // The lgroup arrives as a long and is narrowed to int before it is mapped to a node.
        return lGroupToNode((int) outdata[0]);
    }

    protected void setLgrpAffinity(int lgroup, lgrp_affinity affinity) {
        // Targets the calling thread (ID type 8, ID -1, as in getCurrentNumaNode); a -1 status
        // becomes an exception chosen by errno.
        final int status = lgrpLib.lgrp_affinity_set(8, -1, lgroup, affinity);
        if (status == -1) {
            final int errno = Native.getLastError();

            switch (errno) {
            case 1:
                throw new IllegalStateException(" The effective user of the calling process does not have appropriate privileges, " +
                        "and its real or effective user ID does not match the real or effective user ID of one of the threads. " );
            case 3:
                throw new IllegalStateException("The specified process or thread was not found. (was -1).");
            case 22:
                throw new IllegalArgumentException("The specified lgroup (was " +lgroup + "), affinity (was " + affinity +
                        ") or ID type is not valid (was "+ 8 + ").");
            default:
                throw new IllegalStateException("Unable to retrieve the current lgroup: An unknown error occured " + errno);
            }
        }
    }

    protected int[][] getOrCreateNumaMatrix() {
        // Double-checked under this instance's lock, so the native latency queries run only once.
        if (this.numaMatrix == null) {
            synchronized (this) {
                if (this.numaMatrix == null) {
                    // Calls lgrp_latency for every ordered pair of nodes, n*n calls in total, and
                    // tracks the smallest latency seen.
                    final int nbrNodes = this.getNUMANodeCount();
                    final int[][] numaMatrix = new int[nbrNodes][];
                    double minLatency = Double.MAX_VALUE;
                    for (int n1 = 0; n1 < nbrNodes; n1++) {
                        numaMatrix[n1] = new int[nbrNodes];
                        for (int n2 = 0; n2 < nbrNodes; n2++) {
                            final int lg1 = nodeToLGroup(n1);
                            final int lg2 = nodeToLGroup(n2);
                            final int latency = lgrpLib.lgrp_latency(lg1, lg2);
                            // Any failing pair aborts the build and leaves numaMatrix null, so a
                            // later call tries again.
                            if (latency == -1) {
                                final int errno = Native.getLastError();
                                switch (errno) {
                                case 3:
                                    throw new IllegalStateException("The specified lgroup ID was not found, the from lgroup (was " + lg1 + ") does " +
                                    		"not contain any CPUs, or the to lgroup does not have any memory. (was " + lg2 + ").");
                                case 22:
                                    throw new IllegalArgumentException("One of the specified lgroup ID is not valid (were " + lg1 + " and " + lg2 + ").");
                                default:
                                    throw new IllegalStateException("Unable to retrieve the cpus: An unknown error occured " + errno);
                                }
                            }
                            numaMatrix[n1][n2] = latency;
                            if (latency < minLatency) {
                                minLatency = latency;
                            }
                        }
                    }
                    final int offset;
                    // When the smallest latency is 0, numerator and denominator are both shifted
                    // by 1 so the division never divides by zero.
                    if (minLatency == 0) {
                        offset = 1;
                    } else {
                        offset = 0;
                    }
                    for (int n1 = 0; n1 < nbrNodes; n1++) {
                        for (int n2 = 0; n2 < nbrNodes; n2++) {
                            // Scales so the smallest latency becomes 10. Example: raw 40 and 80
                            // give 10*40/40 = 10 and 10*80/40 = 20; raw 0 and 5 with offset 1 give
                            // 10*1/1 = 10 and 10*6/1 = 60.
                            numaMatrix[n1][n2] = (int) Math.round(10*((double) numaMatrix[n1][n2] + offset)/(minLatency+ offset));
                        }
                    }
                    // Assigned only after every row is scaled, so readers never see a partial
                    // matrix.
                    this.numaMatrix = numaMatrix;
                }
            }
        }
        return this.numaMatrix;
    }

    protected int nodeToLGroup(final int node) {
        // Out-of-range node numbers raise ArrayIndexOutOfBoundsException.
        return this.leaves[node];
    }

    protected int lGroupToNode(final int lgroup) {
        // Non-leaf lgroups hold -1 in the map and are rejected.
        if (this.lgroupToNode[lgroup] == -1) {
            throw new IllegalArgumentException("The group " + lgroup + " is not a leaf.");
        }
        return this.lgroupToNode[lgroup];
    }

    protected int[] getLgrpCpus(int lgrp, lgrp_content content) {
        // Two passes: the first, with no buffer, learns the count; the second fills an array of
        // exactly that size.
        final int nbrCpus = getLgrpCpus(lgrp, content, null);
        final int[] cpus = new int[nbrCpus];
        getLgrpCpus(lgrp, content, cpus);
        return cpus;
    }

    /**
     * Return the cpu belonging to this lgroup
     * @param lgrp
     *            the group for which we want to get the cpus.
     * @param content
     *            the type of CPUs to get (direct or indirect).
     * @param cpus
     *            the list of cpus to fill: can be null, in which case only
     *            the number of cpus is computed and returned.
     * @return the number of cpus.
     */
    protected int getLgrpCpus(final int lgrp, lgrp_content content, final int[] cpus) {
        // A null buffer goes to lgrp_cpus with length 0, so only the count comes back; a given
        // buffer is prefilled with -1.
        final int lgth = cpus != null ? cpus.length : 0;
        for(int i = 0; i < lgth; i++) {
            cpus[i] = -1;
        }
        final int nbrCpus = lgrpLib.lgrp_cpus(cookie, lgrp, cpus, lgth, content);

        if (nbrCpus == -1) {
            final int errno = Native.getLastError();

            switch (errno) {
            case 3:
                throw new IllegalStateException("The specified lgroup ID was not found (was " + lgrp + ").");
            case 22:
                throw new IllegalArgumentException("The specified lgroup ID is not valid (was " + lgrp + ") or the cookie is NULL (was " +
                		cookie + "), or one of the flag is not valid (was " + content + ").");
            default:
                throw new IllegalStateException("Unable to retrieve the cpus: An unknown error occured " + errno);
            }
        }
        return nbrCpus;
    }

    /**
     * Get the id of the root group in the given cookie.
     * 
     * @return the root lgroup, if the cookie is valid.
     */
    protected int getLgrpRoot() {
        final int res = lgrpLib.lgrp_root(cookie);
        // -1 from lgrp_root is read as an invalid cookie.
        if (res == -1) {
            throw new IllegalArgumentException("The cookie is NULL (was " + cookie + ")");
        }
        return res;
    }

    /**
     * Return all the descendants of the given lgroups.
     * 
     * @param lgrp
     *            the group for which to get the descendants.
     * @param max
     *            the maximum number of child allowed.
     * @return the indexes of the descendants.
     */
    protected int[] getAllLgrpDescendants(final int lgrp, final int max) {
        // Depth-first: the first block holds the direct children, followed by the full subtree of
        // each non-leaf child in child order. Testing each child with isLeaf costs one more native
        // call per child.
        final int[] directChildren = getLgrpChildren(lgrp, max);
        final List<int[]> descendants = new ArrayList<int[]>();
        descendants.add(directChildren);
        int nbrDescendants = directChildren.length;
        for (final int child : directChildren) {
            if (!isLeaf(child)) {
                final int[] c = getAllLgrpDescendants(child, max);
                nbrDescendants += c.length;
                descendants.add(c);
            }
        }

        // Concatenates the blocks into one array sized by the running total.
        final int[] allChildren = new int[nbrDescendants];
        int i = 0;
        for (final int[] d : descendants) {
            System.arraycopy(d, 0, allChildren, i, d.length);
            i += d.length;
        }
        return allChildren;
    }

    /**
     * Return the child of the given lgroup.
     * @param lgrp the group for which to retrieve the children.
     * @param max the maximum number of allowed child.
     * @return the list of children.
     */
    protected int[] getLgrpChildren(final int lgrp, final int max) {
        // max bounds how many IDs lgrp_children may write; slots it leaves untouched stay -1 and
        // are filtered out below.
        final int[] groups = new int[max];
        for (int i = 0; i < max; i++) {
            groups[i] = -1;
        }
        final int status = lgrpLib.lgrp_children(cookie, lgrp, groups, max);

        if (status == -1) {
            final int errno = Native.getLastError();
            switch (errno) {
            case 3:
                throw new IllegalStateException("The specified lgroup ID was not found (was " + lgrp + ").");
            case 22:
                throw new IllegalArgumentException("The specified lgroup ID is not valid (was " + lgrp + ") or the cookie is NULL (was "
                                                   + cookie + ")");
            default:
                throw new IllegalStateException("Unable to retrieve the children: An unknown error occured " + errno);
            }

        }
        // Counts the slots that were written, that is, those not still -1.
        int nbrChildren = 0;
        for (int l : groups) {
            if (l != -1) {
                nbrChildren++;
            }
        }
        final int[] actualLgrps = new int[nbrChildren];
        int j = 0;
        for (int i = 0; i < nbrChildren; i++) {
            if (groups[i] != -1) {
                actualLgrps[j] = groups[i];
                j++;
            }
        }
        return actualLgrps;
    }

    /**
     * @return a filtered list containing all the leaves.
     */
    protected int[] getLeaves() {
        // The group count minus one (everything but the root) is the most descendants any group
        // can have, so it serves as the buffer size for every children query.
        final int nbr = lgrpLib.lgrp_nlgrps(cookie) - 1;
        final int rootGroup = getLgrpRoot();
        
        // A root without children means a single-node hierarchy: the root itself is the only leaf.
        if(isLeaf(rootGroup)) {
            return new int[] {rootGroup};
        }
        
        final int[] allGroups = getAllLgrpDescendants(rootGroup, nbr);
        int leavesCnt = 0;
        for (int i = 0; i < nbr; i++) {
            if (allGroups[i] != -1) {
                // Inner groups are blanked to -1 in place while leaves are counted, so the second
                // pass copies the leaves in their depth-first order.
                if (!isLeaf(allGroups[i])) {
                    allGroups[i] = -1;
                } else {
                    leavesCnt++;
                }
            }
        }

        final int[] leaves = new int[leavesCnt];
        int l = 0;
        for (int i = 0; i < nbr; i++) {
            if (allGroups[i] != -1) {
                leaves[l++] = allGroups[i];
            }
        }
        return leaves;
    }

    protected boolean isLeaf(int lgroup) {
        // Asking for at most one child is enough: getting no child at all means a leaf.
        return getLgrpChildren(lgroup, 1).length == 0;
    }

    
    @Override
    public long mmapAnon(long size)
    {
        // Address 0 lets the system choose where to map.
        return doMmap(0, size);
    }
    
    protected long doMmap(long addr, long size, int... additionalFlags) {
        if(cLib == null) {
            throw new RuntimeException("C Library could not be loaded on your system. Calls to mmap are not available.");
        }
        // Private anonymous mapping with read and write access; flags passed by callers are ORed
        // on top.
        int flags = CLibrary.MAP_PRIVATE | CLibrary.MAP_ANON;
        if(additionalFlags != null) {
            for(int i = 0; i < additionalFlags.length; i++) {
                flags |= additionalFlags[i];
            }
        }
        // fd -1 and offset 0, as used for anonymous mappings.
        long ptr = cLib.mmap(addr, size, CLibrary.PROT_READ | CLibrary.PROT_WRITE, flags, -1, 0);
        // Errno 12 is reported as OutOfMemoryError with the requested size; any other errno goes
        // through Errno.throwLastError with the call's arguments.
        if(ptr == CLibrary.MAP_FAILED) {
            int errno = Native.getLastError();
            switch (errno) {
            case 12:
                throw new OutOfMemoryError("No memory is available, or the process's RLIMIT_VMEM was exceeded. (" + size + ")");
            default:
              Errno.throwLastError("mmap", addr, size, CLibrary.PROT_READ | CLibrary.PROT_WRITE, flags, -1, 0);
            }
        }
        return ptr;
    }
    
    @Override
    public void munmap(long ptr, long size) {
        if(cLib == null) {
            throw new RuntimeException("C Library could not be loaded on your system. Calls to munmap are not available.");
        } else {
            int result = cLib.munmap(ptr, size);
            // A nonzero result is reported together with the pointer and the size.
            if(result != 0) {
                Errno.throwLastError("munmap", ptr, size);
            }
        }
    }

    @Override
    public long virtualAlloc(final long size, boolean useHugePage) {
        // Reserves the range by adding MAP_NORESERVE and MAP_ALIGN to the private anonymous flags,
        // at an address chosen by the system.
        return doMmap(0, size, CLibrary.MAP_NORESERVE | CLibrary.MAP_ALIGN);
    }

    @Override
    public void commit(final long ptr, final long size, boolean useHugePages) {
        // Only the huge-page case does work here: the range is mapped again in place with
        // MAP_FIXED, then memcntl applies the shared page-size advice to it, and a -1 result is
        // reported through Errno.
        if(useHugePages) {
            doMmap(ptr, size, CLibrary.MAP_FIXED);
            int result = cLib.memcntl(ptr, size, CLibrary.MC_HAT_ADVISE, this.adviseHugePageArg, 0, 0);
            if(result == -1) {
                Errno.throwLastError("memcntl");
            }
        }
    }
    
    @Override
    public void decommit(long ptr, long size) {
        // MADV_FREE lets the kernel discard the pages' contents while the range stays mapped.
        cLib.madvise(ptr, size, CLibrary.MADV_FREE);
    }

    @Override
    public long getAvailableVirtualMemory() {
        // Fixed at 128 * 1024^4 bytes, that is 128 TiB, rather than queried from the system.
        return 128L*1024*1024*1024*1024;
    }
    
    @Override
    public long[] getSupportedPageSizes() {
        // Null when NUMA setup was skipped, since the sizes are read only on the NUMA path of the
        // constructor.
        return this.pageSizes;
    }

    protected long[] doGetSupportedPageSizes() {
        // The first call, with a null buffer, returns how many sizes exist; the second fills an
        // array of that length.
        int nelem = cLib.getpagesizes(null, 0);
        long[] pageSizes = new long[nelem];
        if(cLib.getpagesizes(pageSizes, nelem) == -1) {
            Errno.throwLastError("getSupportedPageSizes");
        }
        // Sorted so callers find the smallest size first.
        Arrays.sort(pageSizes);
        return pageSizes;
    }

}
