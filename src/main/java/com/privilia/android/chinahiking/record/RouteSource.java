package com.privilia.android.chinahiking.record;

/**
 * 路线源：来自手机和服务器两种情况
 */
public enum RouteSource {
  /** 没有路线. */
  NONE,
  /** 手机本地路线. */
  LOCAL,
  /** 服务器路线. */
  SHARED,
}
