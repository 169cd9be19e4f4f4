/*
 * Stand-in for the calls of Solaris' C library that SolarisPlatform makes, so that it runs on
 * Linux; it is not the Solaris library. Each function takes Solaris' values and does the work
 * with Linux' system calls (called directly, since this library's own names are those of libc).
 */
#define _GNU_SOURCE
#include <dirent.h>
#include <errno.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <sys/mman.h>
#include <sys/syscall.h>
#include <unistd.h>

#define SOL_MAP_FIXED 0x10
#define SOL_MAP_NORESERVE 0x40
#define SOL_MAP_ANON 0x100
#define SOL_MAP_ALIGN 0x200
#define SOL_MADV_FREE 5
#define SOL_MC_HAT_ADVISE 7
#define SOL_MHA_MAPSIZE_VA 0x1
#define SOL_MEMINFO_VLGRP 0x20000
#define MPOL_F_NODE 1
#define MPOL_F_ADDR 2

struct memcntl_mha {
    unsigned int mha_cmd;
    unsigned int mha_flags;
    size_t mha_pagesize;
};

void *mmap(void *addr, size_t len, int prot, int flags, int fd, off_t off)
{
    int linux_flags = flags & (MAP_SHARED | MAP_PRIVATE);
    linux_flags |= flags & SOL_MAP_FIXED ? MAP_FIXED : 0;
    linux_flags |= flags & SOL_MAP_NORESERVE ? MAP_NORESERVE : 0;
    linux_flags |= flags & SOL_MAP_ANON ? MAP_ANONYMOUS : 0;
    /* With MAP_ALIGN, addr is the alignment: 0, the only one asked here, lets the system choose. */
    if ((flags & SOL_MAP_ALIGN) && addr != NULL) {
        errno = EINVAL;
        return MAP_FAILED;
    }
    return (void *) syscall(SYS_mmap, addr, len, prot, linux_flags, fd, off);
}

int munmap(void *addr, size_t len)
{
    return syscall(SYS_munmap, addr, len);
}

/* Solaris' advice 0 to 4 are Linux' too; MADV_FREE is 5 there and 8 here. */
int madvise(void *addr, size_t len, int advice)
{
    if (advice < 0 || advice > SOL_MADV_FREE) {
        errno = EINVAL;
        return -1;
    }
    return syscall(SYS_madvise, addr, len, advice == SOL_MADV_FREE ? MADV_FREE : advice);
}

/* MC_HAT_ADVISE with MHA_MAPSIZE_VA and no page size: transparent huge pages over the range. */
int memcntl(void *addr, size_t len, int cmd, struct memcntl_mha *arg, int attr, int mask)
{
    if (cmd != SOL_MC_HAT_ADVISE || arg == NULL || arg->mha_cmd != SOL_MHA_MAPSIZE_VA
            || arg->mha_pagesize != 0 || attr != 0 || mask != 0) {
        errno = EINVAL;
        return -1;
    }
    return syscall(SYS_madvise, addr, len, MADV_HUGEPAGE);
}

/*
 * For each address, validity bit 0 tells that it is mapped and bit j + 1 that outdata holds
 * info_req[j]; MEMINFO_VLGRP is the leaf lgroup of the page's node.
 */
int meminfo(const uint64_t inaddr[], int addr_count, const unsigned int info_req[], int info_count,
            uint64_t outdata[], unsigned int validity[])
{
    if (addr_count < 0 || info_count < 1 || info_count > 31) {
        errno = EINVAL;
        return -1;
    }
    for (int i = 0; i < addr_count; i++) {
        int node;
        validity[i] = 0;
        if (syscall(SYS_get_mempolicy, &node, NULL, 0, (void *) (uintptr_t) inaddr[i], MPOL_F_NODE | MPOL_F_ADDR) != 0) {
            continue;
        }
        validity[i] = 1;
        for (int j = 0; j < info_count; j++) {
            if (info_req[j] == SOL_MEMINFO_VLGRP) {
                outdata[i * info_count + j] = node + 1;
                validity[i] |= 1u << (j + 1);
            }
        }
    }
    return 0;
}

/* The base page size, then one size per folder hugepages-<size>kB of the kernel. */
int getpagesizes(size_t pagesize[], int nelem)
{
    DIR *dir;
    struct dirent *entry;
    size_t kb;
    int n = 0;
    if (nelem < 0 || (pagesize == NULL && nelem != 0)) {
        errno = EINVAL;
        return -1;
    }
    if (n < nelem) {
        pagesize[n] = sysconf(_SC_PAGESIZE);
    }
    n++;
    if ((dir = opendir("/sys/kernel/mm/hugepages")) != NULL) {
        while ((entry = readdir(dir)) != NULL) {
            if (sscanf(entry->d_name, "hugepages-%zukB", &kb) == 1) {
                if (n < nelem) {
                    pagesize[n] = kb * 1024;
                }
                n++;
            }
        }
        closedir(dir);
    }
    return pagesize == NULL || n < nelem ? n : nelem;
}
