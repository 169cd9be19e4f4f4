package com.selsaren.platform.solaris;

import com.selsaren.jna.impl.EnumTypeMapper;

/**
 * lgrp_content_t of sys/lgrp_user.h: which resources of an lgroup are counted.
 */
public enum lgrp_content implements EnumTypeMapper.CEnum {
    /** LGRP_CONTENT_ALL: the lgroup and all its descendants. */
    ALL(0),
    /** LGRP_CONTENT_DIRECT: the lgroup alone. */
    DIRECT(1);

    private final int value;

    lgrp_content(int value) {
        this.value = value;
    }

    @Override
    public int getCValue() {
        return value;
    }
}
