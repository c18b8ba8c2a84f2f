package com.sms.billing;

public final class PaymentInfo
{
    public int price;
    public String description;
    public String address;
    public String content;
    public String altAddress;
    public String altContent;
}
