// Stand-in for the ad SDK's proto Bridge: one call() by event code, with a value set.
package com.bykv.vk.openvk.api.proto;

public interface Bridge {
    <T> T call(int type, ValueSet valueSet, Class<T> returnClass);

    ValueSet values();
}
