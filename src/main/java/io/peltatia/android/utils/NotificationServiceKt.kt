package io.peltatia.android.utils

/**
 * Event names for NotificationService. Pass these constants, because register compares by
 * reference.
 */
const val PROXY_STATE_CHANGED = "PROXY_STATE_CHANGED"
const val SERVER_LOADED = "SERVER_LOADED"
const val PING_SERVER = "PING_SERVER"

const val OPEN_DRAWER = "OPEN_DRAWER"
const val SERVER_SELECTED = "SERVER_SELECTED"

const val AFTER_USER_LOGIN = "AFTER_USER_LOGIN"
const val AFTER_USER_LOGOUT = "AFTER_USER_LOGOUT"
const val AFTER_ORDER_CREATED = "AFTER_ORDER_CREATED"

const val AD_REWARDED = "AD_REWARDED"
const val AD_LOADED = "AD_LOADED"
