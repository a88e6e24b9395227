package com.velnerix.bean;

/**
 * A gift the user owns: the product plus how many of it.
 */
public class GiftBean extends BaseProductBean {
    public int gift_id;
    public long num;
}
