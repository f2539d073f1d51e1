// Stand-in for the voice ad SDK's reward shown to the user.
package com.xlx.speech.voicereadsdk.bean;

public class AdReward {
    private String rewardName;
    private int rewardCount;

    public String getRewardName() { return rewardName; }
    public void setRewardName(String name) { rewardName = name; }
    public int getRewardCount() { return rewardCount; }
    public void setRewardCount(int count) { rewardCount = count; }
}
