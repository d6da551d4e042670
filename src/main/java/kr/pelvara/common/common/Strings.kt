package kr.pelvara.common.common

/** The app's text for a string resource id; needs AppContextHolder to hold a context. */
fun string(id: Int): String = AppContextHolder.getString(id)
