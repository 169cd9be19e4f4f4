package com.selsaren.platform.solaris;

import com.selsaren.jna.impl.EnumTypeMapper;

/**
 * lgrp_view_t of sys/lgrp_user.h: the view of the lgroup hierarchy asked of lgrp_init.
 */
public enum lgrp_view implements EnumTypeMapper.CEnum {
    /** LGRP_VIEW_OS: the whole hierarchy as the operating system sees it. */
    OS(1);

    private final int value;

    lgrp_view(int value) {
        this.value = value;
    }

    @Override
    public int getCValue() {
        return value;
    }
}
