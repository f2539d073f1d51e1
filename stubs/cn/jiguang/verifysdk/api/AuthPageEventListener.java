// Stand-in for the one-key sign-in SDK's auth page event listener.
package cn.jiguang.verifysdk.api;

public interface AuthPageEventListener {
    void onEvent(int code, String msg);
}
