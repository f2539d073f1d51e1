// Stand-in for the APM log SDK's network client type.
package com.apm.applog.network;

import java.util.Map;

public interface INetworkClient {
    byte[] post(String url, byte[] data, Map<String, String> headers) throws Exception;
}
