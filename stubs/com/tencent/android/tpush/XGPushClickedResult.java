/*
 * Stand-in for Tencent XG push's XGPushClickedResult: a notification click. The app only names
 * the type in a callback it leaves empty; the stand-in shows no notifications.
 */
package com.tencent.android.tpush;

/**
 * Empty, unlike XG's class, which carries the clicked notification's title and content.
 */
public class XGPushClickedResult {
}
