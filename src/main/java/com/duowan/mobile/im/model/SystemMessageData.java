/*
 * Plain holder for a system message's type, id, logo, text, title, aName, base id and base type;
 * toString leaves out baseId and baseType.
 */
package com.duowan.mobile.im.model;

public class SystemMessageData {
    
    public String type;

    public int messageId;

    public String logo;

    public String message;

    public String title;

    public String aName;

    public int baseId;
    
    public int baseType;
    
    @Override
    public String toString() {
        return String.format("type = %s,  message id = %d, logo = %s, message = %s, title = %s, aName = %s ", type, messageId, logo, message, title, aName);
    }
}
