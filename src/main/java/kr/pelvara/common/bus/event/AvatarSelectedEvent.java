/*
 * Immutable: the link is set once in the constructor and is only read afterwards.
 */
package kr.pelvara.common.bus.event;

/**
 * The link of the avatar the user chose.
 */
public class AvatarSelectedEvent {
    private final String link;

    public AvatarSelectedEvent(String link) {
        this.link = link;
    }

    public String getLink() {
        return link;
    }
}
