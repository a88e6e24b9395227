package com.velnerix.bean;

import java.io.Serializable;

/**
 * Whether each login type is bound to the account.
 */
public class BindingBean implements Serializable{

    /**
     *     qq; bool true(已绑定)/false(未绑定)
     weixin; bool true(已绑定)/false(未绑定)
     phone; bool true(已绑定)/false(未绑定)
     */

    public boolean qq;
    public boolean weixin;
    public boolean phone;

}
