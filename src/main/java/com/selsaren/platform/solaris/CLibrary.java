package com.selsaren.platform.solaris;

import com.sun.jna.Library;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA binds each method to the C function of the same name in LIBRARY_NAME, so names and parameter
 * order must match the C symbols. Java long is 64-bit, so size_t, off_t and pointer parameters
 * assume a 64-bit process.
 */
interface CLibrary extends Library
{
	/**
	 * Arrays are passed as raw pointers with no bounds check: inaddr and validities need
	 * addr_count entries, info_req needs info_count, and outdata needs addr_count * info_count.
	 */
	int meminfo(long[] inaddr, int addr_count, int[] info_req, int info_count, long[] outdata, int[] validities);

	long mmap(long start, long length,
			  int prot, int flags, int fd, long off);

	int munmap(long __addr, long __len);

    int madvise(long __addr, long length, int advice);

    /**
     * Writes at most nelem sizes into pagesize and returns how many were written, or -1 on
     * failure.
     */
    int getpagesizes(
    		long[] pagesize ,
            int nelem
    );

	/**
	 * JNA passes the Structure by reference and writes its fields to native memory before the
	 * call.
	 */
	int memcntl(long __addr, long __len, int cmd, memcntl_mha arg, int attr, int mask);

	/**
	 * The rlimit is filled by the call and read back into its fields afterwards.
	 */
	int getrlimit(int resource, rlimit ptr);
	
	/**
	 *  These constants specify the type of information to be returned for each
	 * virtual address. Each virtual address requires its own bit mask. They are
	 * defined in sys/mman.h.
	 */

	/**
	 * Return the physical address. A return value of 0 indicates that the page
	 * has not been accessed yet.
	 */
	int MEMINFO_VPHYSICAL = 0x10000;

	/**
	 * Return the locality group handle, a lgrp_id_t, for the page.
	 */
	int MEMINFO_VLGRP = 0x20000;

	/**
	 * Return the page size in bytes.
	 */
	int MEMINFO_VPAGESIZE = 0x30000;

	/**
	 * Return the replication count. The replication count is the number of
	 * replicas of the page, where 1 is the original page. A value of zero
	 * indicates that replication is disabled, either because memory is not
	 * replicable because of its type (as with I/O memory), the information has
	 * not been determined yet, or replication has been disabled using
	 * MHA_MAPSIZE_VA. If the information has not been determined yet, return 0
	 */
	int MEMINFO_VREPLCNT = 0x40000;

	/**
	 * Return the virtual address of the page's first replica in the specified
	 * lgrp. For example, if there are three replicas of the page, the valid
	 * return values are locations of the third replica in the root Locality
	 * group, the second replica in the leaf Locality group of the process, and
	 * the original page in all other Locality group. An address will be
	 * allocated in each leaf Locality group that references the page, even if
	 * it is the home leaf Locality group.
	 */
	int MEMINFO_VREPL = 0x50000;

	/**
	 * Return the virtual address of the page's first replica in the specified
	 * Locality group. All parents of the specified Locality group will be
	 * searched for a replica of the page. The page is returned if no replica
	 * is found.
	 */
	int MEMINFO_VREPL_LGRP = 0x60000;

	/**
	 * Return the physical locality group handle, for the physical address of
	 * the page.
	 */
	int MEMINFO_PLGRP = 0x70000;

	/**
	 * Pages can be read
	 */
	int PROT_READ = 1;
	/**
	 * Pages can be written
	 */
	int PROT_WRITE = 2;
	/**
	 * Pages can be executed
	 */
	int PROT_EXEC = 4;
	int PROT_USER = 8;

	/**
	 * Both equal 1|2|4|8 = 15.
	 */
	int PROT_ZFOD = (PROT_READ | PROT_WRITE | PROT_EXEC | PROT_USER);
	int PROT_ALL = (PROT_READ | PROT_WRITE | PROT_EXEC | PROT_USER);
	int PROT_NONE = 0;

	/* Sharing types - choose one */
	int MAP_SHARED = 1; /* Share changes */
	int MAP_PRIVATE = 2; /* Changes are private */
	/**
	 * Mask that isolates the sharing type; exactly one of MAP_SHARED or MAP_PRIVATE goes in these
	 * bits.
	 */
	int MAP_TYPE = 0xf; /* Mask for type of mapping */

	/* Other flags */
	int MAP_FIXED = 0x10; /* User assigns address */
	int MAP_NORESERVE = 0x40; /* User wants to manage swap space */
	int MAP_ANON = 0x100; /* anonymous memory */
	int MAP_ANONYMOUS = MAP_ANON;
	int MAP_ALIGN = 0x200; /* addr specifies alignment */
	int MAP_TEXT = 0x400; /* give hint for text placement */
	int MAP_INITDATA = 0x800; /* give hint for init data placement */

	/**
	 * mmap returns a long; this int widens to -1L, so it compares equal to a failed result.
	 */
	int MAP_FAILED = -1; /* If mmap() fails */

	int MADV_NORMAL = 0; /* normal page reference pattern */
	int MADV_RANDOM = 1; /* random page reference pattern */
	int MADV_SEQUENTIAL = 2; /* sequential page reference pattern */
	int MADV_WILLNEED = 3; /* will need these pages */
	int MADV_DONTNEED = 4; /* dont need these pages */
	int MADV_FREE = 5; /* contents can be freed */
	int MADV_ACCESS_DEFAULT = 6; /* default access */
	int MADV_ACCESS_LWP = 7; /* next LWP to access heavily */
	int MADV_ACCESS_MANY = 8; /* many processes to access heavily */

	int MC_SYNC = 1;
	int MC_LOCK = 2;
	int MC_UNLOCK = 3;
	int MC_ADVISE = 4;
	int MC_LOCKAS = 5;
	int MC_UNLOCKAS = 6;
	int MC_HAT_ADVISE = 7;

	int MC_LOCK_GRANULE = 8;
	int MC_UNLOCK_GRANULE = 9;

	/*
	 * Page size flags
	 * MHA_MAPSIZE_VA: if segment attempted "large page", set VA to this
	 * MHA_MAPSIZE_BSSBRK: sets pagesize and initial alignment of bss and brk
	 * MHA_MAPSIZE_STACK: sets pagesize and initial alignment of stack
	 */
	int MHA_MAPSIZE_VA = 0x1;
	int MHA_MAPSIZE_BSSBRK = 0x2;
	int MHA_MAPSIZE_STACK = 0x4;

	String LIBRARY_NAME = "c";

	/**
	 * Field names and order must match the C struct layout exactly: JNA lays memory out in
	 * getFieldOrder order, and mha_pagesize takes 8 bytes as a long.
	 */
	class memcntl_mha extends Structure
	{
		public int mha_cmd; /* command(s) */
		public int mha_flags; /* how to apply */
		public long mha_pagesize; /* page size to be used */

		@Override
		protected List getFieldOrder()
		{
			return Arrays.asList(new String[] { "mha_cmd", "mha_flags", "mha_pagesize" });
		}
	}

	class rlimit extends Structure
	{
        public long rlim_cur;		/* current (soft) limit */
        public long rlim_max;		/* hard limit */
        
        @Override
        protected List getFieldOrder()
        {
            return Arrays.asList(new String[] { "rlim_cur", "rlim_max" });
        }
    }
    /*
     * Options for getrlimit/setrlimit
     */
    int RLIMIT_CPU = 0;		/* cpu time */
    int RLIMIT_FSIZE = 1;	/* maximum file size */
    int RLIMIT_DATA = 2;	/* data size */
    int RLIMIT_STACK = 3;	/* stack size */
    int RLIMIT_CORE = 4;	/* core file size */
    int RLIMIT_NOFILE = 5;	/* file descriptors */
    int RLIMIT_VMEM = 6;		/* maximum mapped memory */
    /**
     * Alias of RLIMIT_VMEM; both are index 6.
     */
    int RLIMIT_AS = RLIMIT_VMEM;	/* POSIX compatible name */
    /**
     * One past the last resource index, so valid indexes are 0..6.
     */
    int RLIM_NLIMITS = 7;	/* number of resource limits */
    /**
     * Negative sentinels for rlim_cur and rlim_max; widened to long they match a returned -3L, -2L
     * or -1L.
     */
    int RLIM_INFINITY = -3;	/* no limit */
    /* 
     * save current value, change maximum
     * limit to current value.
     */
    int RLIM_SAVED_MAX = -2;		
    /*
     * save current value, leave maximum
     * limit unchanged
     */
    int RLIM_SAVED_CUR = -1;

}
