package io.peltatia.android.aidl;

import io.peltatia.android.aidl.IShadowsocksServiceCallback;

interface IShadowsocksService {
    int getState();
    oneway void registerCallback(IShadowsocksServiceCallback cb);
    oneway void unregisterCallback(IShadowsocksServiceCallback cb);
}
