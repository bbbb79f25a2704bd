/*
 * Pairs an int style with an untyped image object; both fields stay public and mutable.
 */
package com.dordevo;

public class ImageStyle {
    public int Style=0;
    public Object Image;
    public ImageStyle(int st,Object image)
    {
        Style=st;
        Image=image;
    }
}
