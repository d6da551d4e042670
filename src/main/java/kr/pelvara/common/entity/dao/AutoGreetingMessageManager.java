/*
 * Stores and reads auto-greeting rows through a greenDAO DAO held in a static field. initialize
 * must run first; after that, greetings can be listed in ascending id order, added from plain
 * text, or deleted by key.
 */
package kr.pelvara.common.entity.dao;

import java.util.List;

import kr.pelvara.common.entity.AutoGreetingMessage;
import kr.pelvara.common.entity.AutoGreetingMessageDao;
import kr.pelvara.common.entity.DaoSession;

public final class AutoGreetingMessageManager {
    public static final AutoGreetingMessageManager INSTANCE = new AutoGreetingMessageManager();
    /**
     * Null until initialize runs, so any other method called earlier throws NullPointerException.
     */
    private static AutoGreetingMessageDao autoGreetingMessageDao;

    private AutoGreetingMessageManager() {

    }

    public final void initialize(DaoSession daoSession) {
        autoGreetingMessageDao = daoSession.getAutoGreetingMessageDao();
    }

    public final List<AutoGreetingMessage> getAllMessages() {
        return autoGreetingMessageDao.queryBuilder().orderAsc(AutoGreetingMessageDao.Properties.Id).list();
    }



    public final void deleteMessage(final long id) {
        autoGreetingMessageDao.deleteByKey(id);
    }

    public final void addMessage(String message) {
        final AutoGreetingMessage greeting = new AutoGreetingMessage();
        greeting.setMessage(message);
        autoGreetingMessageDao.insert(greeting);
    }
}
