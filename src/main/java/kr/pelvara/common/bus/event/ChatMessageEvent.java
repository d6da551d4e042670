package kr.pelvara.common.bus.event;

/** Pushes that change the user's points or premium (PointUpdateFcmDto, PremiumFcmDto), posted as they are. */
public interface ChatMessageEvent {
}
