/*
 * Built by DaoMaster.newSession from the master's per-DAO configs. Each config is cloned so that
 * this session's identity scope stays apart from other sessions'. A DAO is then made from the
 * clone and registered under its entity class.
 */
package kr.pelvara.common.entity;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Holds one DAO per entity, sharing the session's identity scope.
 */
public class DaoSession extends AbstractDaoSession {
    private final RoomMessageDao roomMessageDao;
    private final AutoGreetingMessageDao autoGreetingMessageDao;

    public DaoSession(Database db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // get returns null, and this line throws, if DaoMaster did not register RoomMessageDao.
        DaoConfig roomMessageDaoConfig = daoConfigMap.get(RoomMessageDao.class).clone();
        roomMessageDaoConfig.initIdentityScope(type);
        DaoConfig autoGreetingMessageDaoConfig = daoConfigMap.get(AutoGreetingMessageDao.class).clone();
        autoGreetingMessageDaoConfig.initIdentityScope(type);
        roomMessageDao = new RoomMessageDao(roomMessageDaoConfig, this);
        autoGreetingMessageDao = new AutoGreetingMessageDao(autoGreetingMessageDaoConfig, this);
        // Registering by entity class lets the base session's generic insert, update and load
        // calls find the right DAO.
        registerDao(RoomMessage.class, roomMessageDao);
        registerDao(AutoGreetingMessage.class, autoGreetingMessageDao);
    }

    public RoomMessageDao getRoomMessageDao() {
        return roomMessageDao;
    }

    public AutoGreetingMessageDao getAutoGreetingMessageDao() {
        return autoGreetingMessageDao;
    }
}
