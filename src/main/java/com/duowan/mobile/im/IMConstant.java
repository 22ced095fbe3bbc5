/*
 * Defines one shared char constant, U+2029, for IM text.
 */
package com.duowan.mobile.im;

public class IMConstant {
    public static final char Character_Paragraph_Separator = 0x2029;//段落分隔符，加在换行处，但是为透明字符,不显示,作用是保留段落代替\n
}
