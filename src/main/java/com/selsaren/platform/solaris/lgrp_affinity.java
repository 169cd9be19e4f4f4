package com.selsaren.platform.solaris;

import com.selsaren.jna.impl.EnumTypeMapper;

/**
 * lgrp_affinity_t of sys/lgrp_user.h: the affinity of a thread for an lgroup.
 */
public enum lgrp_affinity implements EnumTypeMapper.CEnum {
    /** LGRP_AFF_NONE */
    NONE(0),
    /** LGRP_AFF_STRONG */
    STRONG(0x100);

    private final int value;

    lgrp_affinity(int value) {
        this.value = value;
    }

    @Override
    public int getCValue() {
        return value;
    }
}
