/*
 * Integer codes stored in SRVideo.status; Upload_Cancel is 256, outside the 0 to 3 range.
 */
package com.velnerix.lfupload.pojo;

public class SRVideoStatus {
    public static final int NotUpload = 0;
    public static final int HasUploaded = 1;
    public static final int Uploading = 2;
    public static final int Upload_Cancel=256;//主动取消
    public static final int Deleted = 3;
}
