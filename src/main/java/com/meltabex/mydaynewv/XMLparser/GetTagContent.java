/*
 * Callback that receives each tag name with its text content during XML parsing.
 */
package com.meltabex.mydaynewv.XMLparser;

public interface GetTagContent {
    public void getTagContent(String tag, String str);

}
