// Stand-in for the ad SDK's proto ValueSet: values read by slot index.
package com.bykv.vk.openvk.api.proto;

public interface ValueSet {
    boolean booleanValue(int index);

    int intValue(int index);

    <T> T objectValue(int index, Class<T> type);
}
