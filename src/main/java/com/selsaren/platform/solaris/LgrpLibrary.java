package com.selsaren.platform.solaris;

import com.sun.jna.Library;

/**
 * The functions of liblgrp (sys/lgrp_user.h) that {@link SolarisPlatform} calls. A cookie is
 * an lgrp_cookie_t (uintptr_t); lgroup, cpu, id type and id values are C ints. Errors return -1
 * (0 for lgrp_init) and set errno.
 */
interface LgrpLibrary extends Library {

    int lgrp_version(int version);

    long lgrp_init(lgrp_view view);

    int lgrp_nlgrps(long cookie);

    int lgrp_root(long cookie);

    /** Fills at most count children into lgrp_array and returns how many children there are. */
    int lgrp_children(long cookie, int parent, int[] lgrp_array, int count);

    /** Fills at most count cpu ids into cpuids and returns how many cpus there are. */
    int lgrp_cpus(long cookie, int lgrp, int[] cpuids, int count, lgrp_content content);

    int lgrp_home(int idtype, int id);

    int lgrp_affinity_set(int idtype, int id, int lgrp, lgrp_affinity affinity);

    int lgrp_latency(int from, int to);
}
