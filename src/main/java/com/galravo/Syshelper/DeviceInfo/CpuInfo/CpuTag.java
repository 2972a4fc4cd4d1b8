package com.galravo.Syshelper.DeviceInfo.CpuInfo;

/**
 * CPU Time
 */

public enum CpuTag {
    /**
     * index is the value's position after the cpu label; bitwise is 1 << index, so tags OR
     * together without overlap.
     */
    USER(0, 1),
    NICE(1, 2),
    SYSTEM(2, 4),
    IDLE(3, 8),
    IO_WAIT(4, 16),
    IRQ(5, 32),
    SOFT_IRQ(6, 64),
    STEAL(7, 128),
    GUEST(8, 256),
    GUEST_NICE(9, 512),;

    public final int index; // index in CPU_TIME entry
    public final int bitwise; // bitmask for bit operation

    private CpuTag(int index, int bitwise) {
        this.index = index;
        this.bitwise = bitwise;
    }
}
