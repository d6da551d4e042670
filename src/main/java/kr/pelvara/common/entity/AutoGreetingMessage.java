/*
 * Plain greenDAO entity for one greeting text. id stays null until AutoGreetingMessageDao inserts
 * the row and writes the new row id back. The DAO builds rows it reads through the two-argument
 * constructor.
 */
package kr.pelvara.common.entity;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A saved greeting text (table AUTO_GREETING_MESSAGE).
 */
@Entity
public class AutoGreetingMessage {
    @Id(autoincrement = true)
    private Long id;
    private String message;

    public AutoGreetingMessage() {
    }

    public AutoGreetingMessage(Long id, String message) {
        this.id = id;
        this.message = message;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
