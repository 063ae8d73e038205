// Stand-in for OkGo (com.lzy.okgo): cache modes; this app only uses NO_CACHE and nothing is cached.
package com.lzy.okgo.cache;

public enum CacheMode {
    NO_CACHE
}
