/*
 * Property reference to RanchatUserDto's premium flag; RoomAdder invokes it to turn a fetched user
 * into the emitted Boolean.
 */
package kr.pelvara.common.util;

import kotlin.jvm.internal.PropertyReference1Impl;

import kr.pelvara.common.ranchatuser.RanchatUserDto;

final class PremiumGetter extends PropertyReference1Impl {
    public static final PremiumGetter INSTANCE = new PremiumGetter();

    PremiumGetter() {
        super(RanchatUserDto.class, "premium", "getPremium()Z", 0);
    }

    @Override
    public Object get(Object receiver) {
        return ((RanchatUserDto)receiver).getPremium();
    }
}
