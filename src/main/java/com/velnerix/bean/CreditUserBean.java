/*
 * Holds a user's gold and gem balances as long counts.
 */
package com.velnerix.bean;

public class CreditUserBean {

    public long gold;
    public long gem;
}
