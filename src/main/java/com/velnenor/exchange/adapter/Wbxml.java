package com.velnenor.exchange.adapter;

/**
 * WBXML 1.3 global tokens and the tag layout shared by {@link Parser} and {@link Serializer}: a
 * tag is its code page shifted left by {@link #PAGE_SHIFT} plus its token within the page.
 */
public interface Wbxml {
    int SWITCH_PAGE = 0x00;
    int END = 0x01;
    int ENTITY = 0x02;
    int STR_I = 0x03;
    int LITERAL = 0x04;
    int EXT_I_0 = 0x40;
    int EXT_I_1 = 0x41;
    int EXT_I_2 = 0x42;
    int PI = 0x43;
    int EXT_T_0 = 0x80;
    int EXT_T_1 = 0x81;
    int EXT_T_2 = 0x82;
    int STR_T = 0x83;
    int EXT_0 = 0xC0;
    int EXT_1 = 0xC1;
    int EXT_2 = 0xC2;
    int OPAQUE = 0xC3;

    /** Bit set on a tag token that has content (an END follows). */
    int WITH_CONTENT = 0x40;
    /** Bit set on a tag token that has attributes. */
    int WITH_ATTRIBUTES = 0x80;
    int TAG_MASK = 0x3F;
    int PAGE_SHIFT = 6;

    /** Header values written by the serializer: version 1.3, unknown public id, UTF-8. */
    int VERSION = 0x03;
    int PUBLIC_ID_UNKNOWN = 0x01;
    int CHARSET_UTF8 = 0x6A;
}
