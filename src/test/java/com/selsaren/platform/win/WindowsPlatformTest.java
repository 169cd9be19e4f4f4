package com.selsaren.platform.win;

import com.sun.jna.Memory;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Windows cannot run here; this decodes a SYSTEM_LOGICAL_PROCESSOR_INFORMATION buffer filled
 * as GetLogicalProcessorInformation would (64-bit layout: mask, relationship, 16-byte union).
 */
class WindowsPlatformTest
{
  @Test
  void decodesLogicalProcessorInformation()
  {
    int size = WindowsPlatform.ProcessorInformationWrapper.SIZE;
    Memory buffer = new Memory(2 * size);
    buffer.clear();
    // A NUMA node record: node 3 holds processors 1 and 3.
    buffer.setLong(0, 0b1010);
    buffer.setInt(8, 1);
    buffer.setInt(16, 3);
    // A cache record: L2, 8 ways, 64-byte lines, 256 KiB, data.
    buffer.setLong(size, 0b1);
    buffer.setInt(size + 8, 2);
    buffer.setByte(size + 16, (byte) 2);
    buffer.setByte(size + 17, (byte) 8);
    buffer.setShort(size + 18, (short) 64);
    buffer.setInt(size + 20, 256 * 1024);
    buffer.setInt(size + 24, 2);

    WindowsPlatform.ProcessorInformationWrapper node = new WindowsPlatform.ProcessorInformationWrapper(buffer, 0);
    assertEquals(Arrays.asList(1, 3), node.getProcessors().stream().toList());
    assertEquals("RelationNumaNode", node.getRelationship());
    assertEquals("RelationNumaNode: processors=[1, 3], NUMA node: 3", node.toString());

    WindowsPlatform.ProcessorInformationWrapper cache = new WindowsPlatform.ProcessorInformationWrapper(buffer, size);
    assertEquals("RelationCache: processors=[0], cache: level=L2, type=CacheData, lineSize=64, cacheSize=262144",
        cache.toString());
  }
}
