/*
 * Plain record of one message: the sender's names, the text and a long date.
 */
package com.norvaro.pica.ui.plusfriend.datamodel;

public class PlusFriendMessageItem
{
    public String userName;
    public String nickName;
    public String message;
    public long date;

    public PlusFriendMessageItem()
    {

    }    
}
