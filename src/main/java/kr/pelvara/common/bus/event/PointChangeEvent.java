/*
 * Immutable: the balance is fixed at construction, and no range is checked.
 */
package kr.pelvara.common.bus.event;

/**
 * The user's new point balance.
 */
public class PointChangeEvent {
    private final int point;

    public PointChangeEvent(int point) {
        this.point = point;
    }

    public int getPoint() {
        return point;
    }
}
