package com.selsaren.platform.linux;

import com.sun.jna.Library;

/**
 * The functions of libnuma (numa.h, numaif.h) that {@link LinuxPlatform} calls. JNA binds each
 * method to the C function of the same name; pointers are passed as Java long.
 */
interface NumaLibrary extends Library {

    /** -1 when the system has no NUMA support; no other function may be called then. */
    int numa_available();

    int numa_num_configured_cpus();

    /** -1, with errno EINVAL, for a cpu that does not exist. */
    int numa_node_of_cpu(int cpu);

    int numa_max_node();

    int numa_distance(int node1, int node2);

    /** Runs the calling thread on the cpus of node; -1 lets it run on all nodes. */
    int numa_run_on_node(int node);

    void numa_set_preferred(int node);

    void numa_set_localalloc();

    long get_mempolicy(int[] mode, long[] nodemask, long maxnode, long addr, int flags);

    /** With MPOL_F_ADDR, get_mempolicy returns in mode the node of the page at addr. */
    int MPOL_F_NODE = 1;
    int MPOL_F_ADDR = 2;

    String LIBRARY_NAME = "numa";
}
