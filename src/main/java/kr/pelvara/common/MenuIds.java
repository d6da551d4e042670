/*
 * Five menu ids with names mixing snake_case and camelCase as the menu files do; menu_message and
 * menu_message_me are separate menus with separate ids.
 */
package kr.pelvara.common;

/**
 * Every field is a compile-time int constant equal to the R value of the same name (menu resource ids).
 * Code that reads one holds a copy of the number, so callers must be recompiled when R changes.
 */
public final class MenuIds {
    public static final int blockedUserMenu = R.menu.blockedUserMenu;
    public static final int matchingMenu = R.menu.matchingMenu;
    public static final int menu_message = R.menu.menu_message;
    public static final int menu_message_me = R.menu.menu_message_me;
    public static final int otherUser = R.menu.otherUser;
}
