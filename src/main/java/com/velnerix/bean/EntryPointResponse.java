/*
 * Reply envelope whose data pairs a danmu string with an entrypoint string. Per the field note,
 * the entrypoint is the push address.
 */
package com.velnerix.bean;

public class EntryPointResponse extends BaseResponse {
    public EntryPointData data;

    public static class EntryPointData {

        /*
        data; danmu
        entrypoint promo(推流地址)
     */
        public String danmu;
        public String entrypoint;
    }
}
