/*
 * Immutable; the boxed Long lets a missing room id travel as null.
 */
package kr.pelvara.common.bus.event;

/**
 * The partner allowed the 1:1 room with this id; the id may be null.
 */
public class RoomAllowEvent {
    private final Long roomId;

    public RoomAllowEvent(Long roomId) {
        this.roomId = roomId;
    }

    public Long getRoomId() {
        return roomId;
    }
}
