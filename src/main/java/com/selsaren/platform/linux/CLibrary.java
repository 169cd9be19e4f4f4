package com.selsaren.platform.linux;

import com.sun.jna.Library;

/**
 * The functions of the GNU C library that {@link LinuxPlatform} calls, with their Linux
 * values. Java long is 64-bit, so size_t and pointer parameters assume a 64-bit process.
 */
interface CLibrary extends Library {

    int sched_getcpu();

    long mmap(long addr, long length, int prot, int flags, int fd, long offset);

    int munmap(long addr, long length);

    int madvise(long addr, long length, int advice);

    int getpagesize();

    /** rlim holds rlim_cur then rlim_max. */
    int getrlimit(int resource, long[] rlim);

    int PROT_READ = 1;
    int PROT_WRITE = 2;

    int MAP_PRIVATE = 0x2;
    int MAP_ANONYMOUS = 0x20;
    int MAP_NORESERVE = 0x4000;

    /** mmap returns this, (void *) -1, on failure. */
    long MAP_FAILED = -1;

    int MADV_DONTNEED = 4;
    int MADV_HUGEPAGE = 14;

    int RLIMIT_AS = 9;
    /** RLIM_INFINITY is the largest unsigned long, -1 as a Java long. */
    long RLIM_INFINITY = -1;

    int ENOMEM = 12;

    String LIBRARY_NAME = "c";
}
