/*
 * Tests the Linux platform against what the kernel exposes under /sys and /proc: node count,
 * processor ids, distances and rejected ids. Pinning to node 0 is judged by the thread's allowed
 * cpu list before, during and after. Memory tests write the last long of a base page and of a 2
 * MiB reservation. They also check how impossible sizes and unaligned addresses are reported. The
 * page size list is compared with the hugepages folder and with the JVM's own page size.
 */
package com.selsaren.platform.linux;

import com.selsaren.platform.IPlatform;
import com.selsaren.platform.share.PlatformHelper;
import com.selsaren.platform.share.SharePlatform;
import com.sun.jna.Pointer;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The platform on Linux, through {@link PlatformHelper} as a caller gets it.
 */
class LinuxPlatformTest {

    private final IPlatform platform = PlatformHelper.CURRENT_PLATFORM;

    @Test
    void readsTheTopologyOfTheMachine() {
        // One directory nodeN per node; the name pattern filters out other entries of the folder.
        final int nodes = new File("/sys/devices/system/node").list((dir, name) -> name.matches("node\\d+")).length;
        assertEquals(nodes, platform.getNUMANodeCount());
        assertTrue(platform.isNumaAvailable());
        // At least, since configured cpus may outnumber those the JVM may use.
        assertTrue(platform.getProcessorCount() >= Runtime.getRuntime().availableProcessors());
        final int cpu = platform.getCurrentProcessorId();
        assertTrue(cpu >= 0 && cpu < platform.getProcessorCount());
        assertEquals(platform.getNumaNode(cpu), platform.getCurrentNumaNode());
        assertEquals(10, platform.numaDistance(0, 0));
        // nodes is one past the last valid index.
        assertThrows(IllegalArgumentException.class, () -> platform.numaDistance(0, nodes));
        assertThrows(IllegalArgumentException.class, () -> platform.getNumaNode(-1));
    }

    @Test
    void placesTheThreadOnANodeAndUndoesIt() throws Exception {
        // Taken before pinning so the release back to -1 can be checked against it.
        final String allowed = allowedCpus();
        platform.setNumaNode(0);
        try {
            assertEquals(0, platform.getCurrentNumaNode());
            // While pinned, the thread's allowed list equals the cpu list of node 0, both in the
            // kernel's range format.
            assertEquals(Files.readString(Path.of("/sys/devices/system/node/node0/cpulist")).trim(), allowedCpus());
        } finally {
            platform.setNumaNode(-1);
        }
        assertEquals(allowed, allowedCpus());
        // One past the last node makes numa_run_on_node fail, reported as IllegalStateException.
        assertThrows(IllegalStateException.class, () -> platform.setNumaNode(platform.getNUMANodeCount()));
    }

    private static String allowedCpus() throws Exception {
        // The value follows the colon of the Cpus_allowed_list line.
        return Files.readAllLines(Path.of("/proc/thread-self/status")).stream()
                .filter(line -> line.startsWith("Cpus_allowed_list:")).findFirst().get().split(":")[1].trim();
    }

    @Test
    void mapsWritesAndUnmapsMemory() {
        final long size = platform.getSupportedPageSizes()[0];
        final long ptr = platform.mmapAnon(size);
        new Pointer(ptr).setLong(size - 8, 42);
        assertEquals(42, new Pointer(ptr).getLong(size - 8));
        // The page was first touched on this thread, so under local allocation its node is the
        // current one.
        assertEquals(platform.getCurrentNumaNode(), platform.getPointerNode(ptr));
        platform.munmap(ptr, size);

        // Long.MAX_VALUE fails with ENOMEM, hence OutOfMemoryError rather than
        // IllegalStateException.
        assertThrows(OutOfMemoryError.class, () -> platform.mmapAnon(Long.MAX_VALUE));
        // An address one byte off a page boundary makes munmap fail.
        assertThrows(IllegalStateException.class, () -> platform.munmap(ptr + 1, size));
    }

    @Test
    void reservesCommitsAndDecommitsMemory() {
        // 2L << 20 is 2097152 bytes, 2 MiB.
        final long size = 2L << 20;
        final long ptr = platform.virtualAlloc(size, true);
        platform.commit(ptr, size, true);
        new Pointer(ptr).setLong(size - 8, 42);
        assertEquals(42, new Pointer(ptr).getLong(size - 8));
        platform.decommit(ptr, size);
        // The range stays mapped, with its pages given back: they read as zero again.
        assertEquals(0, new Pointer(ptr).getLong(size - 8));
        platform.munmap(ptr, size);
    }

    @Test
    void listsPageSizesAscendingFromTheBasePage() {
        final long[] sizes = platform.getSupportedPageSizes();
        assertEquals(1 + new File("/sys/kernel/mm/hugepages").list().length, sizes.length);
        // The first entry is the base page, which must equal the page size the JVM reports.
        assertEquals(SharePlatform.getInstance().getSupportedPageSizes()[0], sizes[0]);
        for (int i = 1; i < sizes.length; i++) {
            // Strictly ascending, so no size appears twice.
            assertTrue(sizes[i - 1] < sizes[i]);
        }
        assertTrue(platform.getAvailableVirtualMemory() > 0);
    }
}
