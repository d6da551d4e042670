/*
 * Property reference to RoomCountDto's room count; RoomAdder invokes it to map the count response
 * to a Long.
 */
package kr.pelvara.common.util;

import kotlin.jvm.internal.PropertyReference1Impl;

import kr.pelvara.common.room.RoomCountDto;

final class RoomCountGetter extends PropertyReference1Impl {
    public static final RoomCountGetter INSTANCE = new RoomCountGetter();

    RoomCountGetter() {
        super(RoomCountDto.class, "roomCount", "getRoomCount()J", 0);
    }

    @Override
    public Object get(Object receiver) {
        return ((RoomCountDto)receiver).getRoomCount();
    }
}
