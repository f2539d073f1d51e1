// Stand-in for the APM log SDK: holds the network client the app registers.
package com.apm.applog;

import com.apm.applog.network.INetworkClient;

public final class AppLog {
    private static INetworkClient client;

    public static void setNetworkClient(INetworkClient c) {
        client = c;
    }

    public static INetworkClient getNetClient() {
        return client;
    }
}
