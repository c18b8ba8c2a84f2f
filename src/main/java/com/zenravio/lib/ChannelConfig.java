package com.zenravio.lib;

import com.sms.billing.PaymentInfo;

public class ChannelConfig
{
    String name;
    int levelCount;
    String code;
    String title;
    String description;
    int[] levels;
    int price;
    int timeout;
    int count;
    int limit;
    PaymentInfo cipher;
    String keySeed = "207";

    public int getLevel(int index)
    {
        return levels[index];
    }
}
