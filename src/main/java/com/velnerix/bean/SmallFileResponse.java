/*
 * Response whose data holds a target id, a type and a URL for a file.
 */
package com.velnerix.bean;

public class SmallFileResponse extends BaseResponse{
    public Data data;
    public class Data{
        public String target_id;
        public String type;
        public String url;
    }
}
