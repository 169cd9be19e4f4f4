/*
 * Extends the JNA kernel32 binding with the extra calls and flags the Windows platform class
 * needs: the current processor number, a processor's NUMA node, reserving, committing, freeing and
 * querying virtual memory, and the large-page minimum.
 */
package com.selsaren.platform.win;

import com.sun.jna.LastErrorException;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.ByteByReference;

public interface Kernel32 extends com.sun.jna.platform.win32.Kernel32 {
    public static final String LIBRARY_NAME = "kernel32";

    public static final int MEM_RELEASE = 0x8000;
    public static final int MEM_DECOMMIT = 0x4000;
    public static final int MEM_LARGE_PAGES = 0x20000000;

    /**
     * DWORD-wrapped forms of the memory flags, so they can be passed straight to VirtualAlloc and
     * VirtualFree without building a new wrapper on each call.
     */
    public static final DWORD DWORD_MEM_COMMIT = new DWORD(WinNT.MEM_COMMIT);
    public static final DWORD DWORD_MEM_DECOMMIT = new DWORD(MEM_DECOMMIT);
    public static final DWORD DWORD_MEM_RELEASE = new DWORD(MEM_RELEASE);

    /**
     * @return Identifier of the current processor
     */
    public abstract int GetCurrentProcessorNumber() throws LastErrorException ;

    /**
     * @param processor the processor number
     * @param node receives the NUMA node of the processor
     * @return whether the call succeeded
     */
    public abstract boolean GetNumaProcessorNode(byte processor, ByteByReference node);

    /**
     * Declaring LastErrorException makes JNA throw it with the Windows error code when the call
     * leaves a last error set.
     */
    public LPVOID VirtualAlloc(LPVOID ptr, SIZE_T size, DWORD memType, DWORD protection) throws LastErrorException ;

    public BOOL VirtualFree(LPVOID ptr, SIZE_T size, DWORD memType) throws LastErrorException ;
    
    public SIZE_T VirtualQuery(LPVOID ptr, MEMORY_BASIC_INFORMATION buffer, SIZE_T length) throws LastErrorException ;

    /**
     * Returns zero when the system has no large-page support; the platform class uses that to
     * leave large pages out of its page-size list.
     */
    public SIZE_T GetLargePageMinimum() ;
}
