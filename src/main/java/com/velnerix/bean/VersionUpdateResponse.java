/*
 * Response describing an available app update: download URL and size, version code and name, a
 * minimum OS value, a list of change notes, a second URL and a forced-update flag.
 */
package com.velnerix.bean;

import java.util.List;

public class VersionUpdateResponse extends BaseResponse{
    public Data data;

    public class Data{
        public String apk_url;
        public String apk_size;
        public int version_code;
        public String version_name;
        public int support_os_version;
        public List<String> version_content;
        public String ver_url;
        public boolean isForcibleUpdate;
    }
}
