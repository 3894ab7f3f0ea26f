/*
 * Stand-in for Tencent XG push's XGPushShowedResult: a shown notification. The app only names the
 * type in a callback it leaves empty; the stand-in shows no notifications.
 */
package com.tencent.android.tpush;

/**
 * Empty, unlike XG's class, which carries the shown notification's title and content.
 */
public class XGPushShowedResult {
}
