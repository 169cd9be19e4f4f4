package com.selsaren.jna.impl;

import com.sun.jna.DefaultTypeMapper;
import com.sun.jna.ToNativeContext;
import com.sun.jna.ToNativeConverter;

/**
 * Passes the enums that implement {@link CEnum} to native code as their C int value.
 */
public class EnumTypeMapper extends DefaultTypeMapper {

    /** An enum whose constants stand for C int values. */
    public interface CEnum {
        int getCValue();
    }

    public EnumTypeMapper() {
        addToNativeConverter(CEnum.class, new ToNativeConverter() {
            @Override
            public Object toNative(Object value, ToNativeContext context) {
                return ((CEnum) value).getCValue();
            }

            @Override
            public Class<?> nativeType() {
                return Integer.class;
            }
        });
    }
}
