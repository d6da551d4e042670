/*
 * Carries no data; only its class tells observers what happened.
 */
package kr.pelvara.common.bus.event;

public class RoomExitEvent {
}
