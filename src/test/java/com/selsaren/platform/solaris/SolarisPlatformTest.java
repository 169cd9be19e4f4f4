/*
 * Tests the Solaris platform against a described machine of two nodes with one cpu each. It does
 * so both directly and through the virtual platform that the configured node list makes current.
 * It covers topology and distances, and the fallback when liblgrp cannot be loaded. It also places
 * the thread on virtual node 0 (real node 1) and undoes it, exercises anonymous and reserved
 * memory with huge page advice, and checks the order of page sizes.
 */
package com.selsaren.platform.solaris;

import com.selsaren.platform.IPlatform;
import com.selsaren.platform.share.PlatformHelper;
import com.selsaren.platform.share.SharePlatform;
import com.selsaren.platform.share.VirtualPlatform;
import com.sun.jna.Pointer;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs in the JVM of the surefire execution "solaris": JNA takes it for Solaris and loads the
 * stand-in of stubs/solaris, which reads two nodes (cpu 0 on node 0, cpu 1 on node 1, distance
 * 20 across), and qfs.pool.nodes is 1.
 */
class SolarisPlatformTest {

    private final SolarisPlatform solaris = SolarisPlatform.getInstance();

    @Test
    void restrictsTheSolarisPlatformToNode1() {
        // The cast holds because the configured node list makes the current platform virtual.
        final VirtualPlatform virtual = (VirtualPlatform) PlatformHelper.CURRENT_PLATFORM;
        assertSame(solaris, virtual.getUnderlying());
        assertEquals(1, virtual.getNUMANodeCount());
        // Real cpu 1 sits on the only kept node, which becomes node 0; cpu 0 has no virtual node.
        assertEquals(0, virtual.getNumaNode(1));
        assertEquals(-1, virtual.getNumaNode(0));
    }

    @Test
    void readsTheTopologyOfTheNodeDescription() {
        assertEquals(2, solaris.getNUMANodeCount());
        assertEquals(2, solaris.getProcessorCount());
        assertTrue(solaris.isNumaAvailable());
        assertEquals(0, solaris.getNumaNode(0));
        assertEquals(1, solaris.getNumaNode(1));
        // 10 within a node, 20 between the two.
        assertEquals(10, solaris.numaDistance(1, 1));
        assertEquals(20, solaris.numaDistance(0, 1));
        // Only cpus 0 and 1 exist.
        assertThrows(IllegalArgumentException.class, () -> solaris.getNumaNode(2));
    }

    @Test
    void countsTheProcessorsWithoutTheLgrpLibrary() {
        final String path = System.getProperty("jna.library.path");
        // A path with no libraries makes loading liblgrp fail inside the constructor.
        System.setProperty("jna.library.path", "/nonexistent");
        final SolarisPlatform withoutLgrp;
        try {
            withoutLgrp = new SolarisPlatform();
        } finally {
            // Restored in finally so later platforms still find their libraries.
            System.setProperty("jna.library.path", path);
        }
        assertFalse(withoutLgrp.isNumaAvailable());
        // Without liblgrp the count comes from the JVM.
        assertEquals(Runtime.getRuntime().availableProcessors(), withoutLgrp.getProcessorCount());
    }

    @Test
    void placesTheThreadOnANodeAndUndoesIt() throws Exception {
        final IPlatform virtual = PlatformHelper.CURRENT_PLATFORM;
        // The whole line, label included, is compared, which is enough to see the placement
        // undone.
        final String allowed = allowedCpus();
        virtual.setNumaNode(0);
        try {
            // Virtual node 0 is real node 1, whose only cpu is 1.
            assertEquals(1, solaris.getCurrentNumaNode());
            assertEquals(1, solaris.getCurrentProcessorId());
            assertEquals(0, virtual.getCurrentNumaNode());
        } finally {
            virtual.setNumaNode(-1);
        }
        assertEquals(allowed, allowedCpus());
    }

    private static String allowedCpus() throws Exception {
        return Files.readAllLines(Path.of("/proc/thread-self/status")).stream()
                .filter(line -> line.startsWith("Cpus_allowed_list:")).findFirst().get();
    }

    @Test
    void mapsWritesAndUnmapsMemory() {
        final long size = solaris.getSupportedPageSizes()[0];
        final long ptr = solaris.mmapAnon(size);
        new Pointer(ptr).setLong(size - 8, 42);
        assertEquals(42, new Pointer(ptr).getLong(size - 8));
        final int node = solaris.getPointerNode(ptr);
        // Either node may hold the page, so only the range is checked.
        assertTrue(node == 0 || node == 1);
        solaris.munmap(ptr, size);

        // With an unaligned address munmap fails and throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> solaris.munmap(ptr + 1, size));
    }

    @Test
    void reservesCommitsWithHugePagesAndDecommitsMemory() {
        final long size = 2L << 20;
        final long ptr = solaris.virtualAlloc(size, true);
        // Huge page advice is asked for over the 2 MiB range.
        solaris.commit(ptr, size, true);
        new Pointer(ptr).setLong(size - 8, 42);
        assertEquals(42, new Pointer(ptr).getLong(size - 8));
        solaris.decommit(ptr, size);
        solaris.munmap(ptr, size);
    }

    @Test
    void listsPageSizesAscendingFromTheBasePage() {
        final long[] sizes = solaris.getSupportedPageSizes();
        // The base page matches the JVM's page size and comes first.
        assertEquals(SharePlatform.getInstance().getSupportedPageSizes()[0], sizes[0]);
        for (int i = 1; i < sizes.length; i++) {
            assertTrue(sizes[i - 1] < sizes[i]);
        }
    }
}
