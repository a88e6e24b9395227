/*
 * Plain holder for a shared link's title, image and address.
 */
package com.velnerix.share;

public class UrlBean {
    public String title;
    public String imageUrl="http://media.example/image/logo.png";
    public String url;
}
