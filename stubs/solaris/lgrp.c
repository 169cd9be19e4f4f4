/*
 * Stand-in for Solaris' liblgrp, so that SolarisPlatform runs on Linux; it is not the Solaris
 * library. It answers the nine lgrp functions that SolarisPlatform calls from a node description
 * in Linux' sysfs format: the folder $LGRP_NODE_DIR (default /sys/devices/system/node), whose
 * node0, node1, ... each hold a cpulist and a distance file. Node N is leaf lgroup N + 1 under
 * the root lgroup 0. Errors return -1 (0 for lgrp_init) and set errno, as the man pages say.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <sched.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define LGRP_VER_NONE 0
#define LGRP_VER_CURRENT 1
#define LGRP_VIEW_CALLER 0
#define LGRP_VIEW_OS 1
#define LGRP_CONTENT_ALL 0
#define LGRP_CONTENT_DIRECT 1
#define LGRP_AFF_NONE 0
#define LGRP_AFF_STRONG 0x100
#define P_PID 0
#define P_LWPID 8
#define P_MYID (-1)
#define MAX_NODES 64

static int nnodes = -1;
static cpu_set_t node_cpus[MAX_NODES];
static int distances[MAX_NODES][MAX_NODES];

/* Reads a file of the description into line; 0 when it is missing. */
static int read_node_file(int node, const char *name, char *line, int size)
{
    const char *dir = getenv("LGRP_NODE_DIR");
    char path[4096];
    FILE *f;
    snprintf(path, sizeof path, "%s/node%d/%s", dir != NULL ? dir : "/sys/devices/system/node", node, name);
    if ((f = fopen(path, "r")) == NULL) {
        return 0;
    }
    line[0] = '\0';
    fgets(line, size, f);
    fclose(f);
    return 1;
}

/* Reads the description once: a cpulist such as "0-3,8" and a distance line such as "10 20". */
static int load(void)
{
    char line[4096];
    if (nnodes >= 0) {
        return 0;
    }
    for (nnodes = 0; nnodes < MAX_NODES && read_node_file(nnodes, "cpulist", line, sizeof line); nnodes++) {
        char *p = line;
        CPU_ZERO(&node_cpus[nnodes]);
        while (*p >= '0' && *p <= '9') {
            int first = strtol(p, &p, 10);
            int last = *p == '-' ? strtol(p + 1, &p, 10) : first;
            for (int cpu = first; cpu <= last; cpu++) {
                CPU_SET(cpu, &node_cpus[nnodes]);
            }
            p += *p == ',';
        }
        if (!read_node_file(nnodes, "distance", line, sizeof line)) {
            break;
        }
        p = line;
        for (int to = 0; to < MAX_NODES && *p != '\0' && *p != '\n'; to++) {
            distances[nnodes][to] = strtol(p, &p, 10);
        }
    }
    if (nnodes == 0) {
        nnodes = -1;
        errno = ENOENT;
        return -1;
    }
    return 0;
}

static int fail(int error)
{
    errno = error;
    return -1;
}

/* The cookie is the address of the description, which lives as long as the library. */
static int bad_cookie(uintptr_t cookie)
{
    return cookie != (uintptr_t) &nnodes || load() != 0;
}

/* The cpus of an lgroup: the root holds none directly, and all of them with its leaves. */
static int lgrp_cpuset(int lgrp, int content, cpu_set_t *cpus)
{
    CPU_ZERO(cpus);
    if (lgrp < 0 || lgrp > nnodes) {
        return fail(ESRCH);
    }
    if (content != LGRP_CONTENT_ALL && content != LGRP_CONTENT_DIRECT) {
        return fail(EINVAL);
    }
    for (int node = 0; node < nnodes; node++) {
        if (lgrp == node + 1 || (lgrp == 0 && content == LGRP_CONTENT_ALL)) {
            CPU_OR(cpus, cpus, &node_cpus[node]);
        }
    }
    return 0;
}

/* Only the calling thread can be named: P_MYID as a thread or a process id. */
static int check_self(int idtype, int id)
{
    if (idtype != P_LWPID && idtype != P_PID) {
        return fail(EINVAL);
    }
    if (id != P_MYID) {
        return fail(ESRCH);
    }
    return load();
}

int lgrp_version(int version)
{
    return version == LGRP_VER_NONE || version == LGRP_VER_CURRENT ? LGRP_VER_CURRENT : LGRP_VER_NONE;
}

uintptr_t lgrp_init(int view)
{
    if (view != LGRP_VIEW_CALLER && view != LGRP_VIEW_OS) {
        errno = EINVAL;
        return 0;
    }
    return load() == 0 ? (uintptr_t) &nnodes : 0;
}

int lgrp_nlgrps(uintptr_t cookie)
{
    return bad_cookie(cookie) ? fail(EINVAL) : nnodes + 1;
}

int lgrp_root(uintptr_t cookie)
{
    return bad_cookie(cookie) ? fail(EINVAL) : 0;
}

int lgrp_children(uintptr_t cookie, int parent, int lgrp_array[], int count)
{
    if (bad_cookie(cookie)) {
        return fail(EINVAL);
    }
    if (parent < 0 || parent > nnodes) {
        return fail(ESRCH);
    }
    if (parent != 0) {
        return 0;
    }
    for (int i = 0; i < count && i < nnodes; i++) {
        lgrp_array[i] = i + 1;
    }
    return nnodes;
}

int lgrp_cpus(uintptr_t cookie, int lgrp, int cpuids[], int count, int content)
{
    cpu_set_t cpus;
    int n = 0;
    if (bad_cookie(cookie)) {
        return fail(EINVAL);
    }
    if (lgrp_cpuset(lgrp, content, &cpus) != 0) {
        return -1;
    }
    for (int cpu = 0; cpu < CPU_SETSIZE; cpu++) {
        if (CPU_ISSET(cpu, &cpus)) {
            if (n < count) {
                cpuids[n] = cpu;
            }
            n++;
        }
    }
    return n;
}

/* The home of the thread is the leaf that holds the cpu it runs on. */
int lgrp_home(int idtype, int id)
{
    int cpu;
    if (check_self(idtype, id) != 0 || (cpu = sched_getcpu()) < 0) {
        return -1;
    }
    for (int node = 0; node < nnodes; node++) {
        if (CPU_ISSET(cpu, &node_cpus[node])) {
            return node + 1;
        }
    }
    return fail(ESRCH);
}

/* A strong affinity runs the thread on the cpus of the lgroup; none gives it all cpus back. */
int lgrp_affinity_set(int idtype, int id, int lgrp, int affinity)
{
    cpu_set_t cpus;
    if (check_self(idtype, id) != 0 || lgrp_cpuset(lgrp, LGRP_CONTENT_ALL, &cpus) != 0) {
        return -1;
    }
    if (affinity == LGRP_AFF_NONE) {
        memset(&cpus, 0xff, sizeof cpus);
    } else if (affinity != LGRP_AFF_STRONG) {
        return fail(EINVAL);
    }
    return sched_setaffinity(0, sizeof cpus, &cpus);
}

/* The latency between two leaves is the distance between their nodes. */
int lgrp_latency(int from, int to)
{
    if (load() != 0) {
        return -1;
    }
    if (from < 1 || from > nnodes || to < 1 || to > nnodes) {
        return fail(ESRCH);
    }
    return distances[from - 1][to - 1];
}
