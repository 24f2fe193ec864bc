// Stand-in for Google Mobile Ads (not rebuilt): no reward is ever granted, so none is ever made.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
