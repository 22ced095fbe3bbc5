/*
 * Declares the mapping classes that the easyxml library fills from XML text. Gift configuration
 * comes in two shapes. ConfigDataV4 holds get, free and paid item lists inside one configData
 * root. FreeConfigDataV5 and PaidConfigDataV5 each read a configData root with a single list of
 * items. PubTextExMsg reads a msg element whose nested txt element carries its text in the data
 * attribute. Each field's annotation names the XML attribute or element it comes from, so renaming
 * a Java field is harmless, but changing the name string in the annotation changes what gets read.
 */
package com.duowan.sdk.def;

import com.duowan.ark.easyxml.EasyAttribute;
import com.duowan.ark.easyxml.EasyElement;
import com.duowan.ark.easyxml.EasyElementList;
import com.duowan.ark.easyxml.EasyRoot;

import java.util.List;

public interface XmlDef {
    // ==================== 礼物 ====================
    @EasyRoot(name = "configData")
    public class ConfigDataV4 {
        /**
         * Elements named get are read into GetItemV4 objects; free and paid below follow the same
         * pattern with their own element names and item classes.
         */
        @EasyElementList(type = GetItemV4.class, name = "get")
        public List<GetItemV4> get;
        @EasyElementList(type = FreeItemV4.class, name = "free")
        public List<FreeItemV4> free;
        @EasyElementList(type = PaidItemV4.class, name = "paid")
        public List<PaidItemV4> paid;
    }

    /**
     * All item classes share the root name item; the type given in the enclosing list annotation
     * decides which class an item becomes.
     */
    @EasyRoot(name = "item")
    public class GetItemV4 {
        /**
         * Numeric attributes are boxed Integer fields, so they can hold null, unlike a primitive
         * int.
         */
        @EasyAttribute(name = "GET_PROPS_TYPE")
        public Integer type;
        @EasyAttribute(name = "GET_PROPS_NUM")
        public Integer num;
        @EasyAttribute(name = "GET_PROPS_ICON")
        public String icon;
        @EasyAttribute(name = "GET_PROPS_DESCRIPTION")
        public String desc;
        @EasyAttribute(name = "GAME_CODE")
        public String gameCode;
        @EasyAttribute(name = "JUMP_FROM")
        public String jumpFrom;
        @EasyAttribute(name = "GET_PROPS_TOGET_URL")
        public String togetUrl;
    }

    @EasyRoot(name = "item")
    public class FreeItemV4 {
        @EasyAttribute(name = "FREE_PROPS_TYPE")
        public Integer type;
        @EasyAttribute(name = "FREE_PROPS_NAME")
        public String name;
        @EasyAttribute(name = "FREE_PROPS_DESCRIPTION")
        public String desc;
        @EasyAttribute(name = "FREE_PROPS_NUM")
        public Integer num;
        @EasyAttribute(name = "FREE_PROPS_ICON")
        public String icon;
        /**
         * The V4 free item carries second icon and image attributes, icon2 and image2, that
         * FreeItemV5 does not declare.
         */
        @EasyAttribute(name = "FREE_PROPS_ICON2")
        public String icon2;
        @EasyAttribute(name = "FREE_PROPS_IMAGE")
        public String image;
        @EasyAttribute(name = "FREE_PROPS_IMAGE2")
        public String image2;
        @EasyAttribute(name = "FREE_PROPS_GRADE")
        public Integer grade;
    }

    @EasyRoot(name = "item")
    public class PaidItemV4 {
        /**
         * class2 has no counterpart in PaidItemV5.
         */
        @EasyAttribute(name = "PAID_PROPS_CLASS2")
        public Integer class2;
        @EasyAttribute(name = "PAID_PROPS_TYPE")
        public Integer type;
        @EasyAttribute(name = "PAID_PROPS_NAME")
        public String name;
        @EasyAttribute(name = "PAID_PROPS_DESCRIPTION")
        public String desc;
        /**
         * The price attribute uses the DWB_PROPS prefix, unlike the PAID_PROPS prefix of the other
         * paid attributes; PaidItemV5 reads the same name.
         */
        @EasyAttribute(name = "DWB_PROPS_PRICE")
        public Integer price;
        @EasyAttribute(name = "PAID_PROPS_GRADE")
        public Integer grade;
        @EasyAttribute(name = "PAID_PROPS_GIF_PATH")
        public String gifPath;
        @EasyAttribute(name = "PAID_PROPS_GIF_PATH2")
        public String gifPath2;
        @EasyAttribute(name = "PAID_PROPS_ICON_PATH")
        public String iconPath;
        @EasyAttribute(name = "PAID_PROPS_ICON_PATH2")
        public String iconPath2;
    }

    @EasyRoot(name = "configData")
    public class FreeConfigDataV5 {
        /**
         * Unlike ConfigDataV4, this list has no element name and is marked inline.
         */
        @EasyElementList(type = FreeItemV5.class, inline = true)
        public List<FreeItemV5> list;
    }

    @EasyRoot(name = "item")
    public class FreeItemV5 {
        @EasyAttribute(name = "FREE_PROPS_TYPE")
        public Integer type;
        @EasyAttribute(name = "FREE_PROPS_NAME")
        public String name;
        @EasyAttribute(name = "FREE_PROPS_DESCRIPTION")
        public String desc;
        @EasyAttribute(name = "FREE_PROPS_NUM")
        public Integer num;
        @EasyAttribute(name = "FREE_PROPS_ICON")
        public String icon;
        @EasyAttribute(name = "FREE_PROPS_IMAGE")
        public String image;
        @EasyAttribute(name = "FREE_PROPS_GRADE")
        public Integer grade;
    }

    @EasyRoot(name = "configData")
    public class PaidConfigDataV5 {
        @EasyElementList(type = PaidItemV5.class, inline = true)
        public List<PaidItemV5> list;
    }

    /**
     * Declares the same attribute names as PaidItemV4 but without class2 and the second gif and
     * icon paths, in a different field order.
     */
    @EasyRoot(name = "item")
    public class PaidItemV5 {
        @EasyAttribute(name = "PAID_PROPS_NAME")
        public String name;
        @EasyAttribute(name = "PAID_PROPS_DESCRIPTION")
        public String desc;
        @EasyAttribute(name = "PAID_PROPS_TYPE")
        public Integer type;
        @EasyAttribute(name = "DWB_PROPS_PRICE")
        public Integer price;
        @EasyAttribute(name = "PAID_PROPS_GRADE")
        public Integer grade;
        @EasyAttribute(name = "PAID_PROPS_GIF_PATH")
        public String gifPath;
        @EasyAttribute(name = "PAID_PROPS_ICON_PATH")
        public String iconPath;
    }

    // ==================== 弹幕 ====================
    @EasyRoot(name = "msg")
    public class PubTextExMsg {
        /**
         * The nested txt element is read as a PubTextExTxt object.
         */
        @EasyElement(name = "txt")
        public PubTextExTxt txt;
    }

    @EasyRoot(name = "txt")
    public class PubTextExTxt {
        /**
         * The text comes from the data attribute of txt, not from the element body.
         */
        @EasyAttribute(name = "data")
        public String data;
    }
}
