/*
 * Checks EasyXml.parse, which maps an XML string onto a tree of target classes. It is run on the
 * app's own ark.config asset, on XmlDef config types with wrapped and unwrapped item lists, and on
 * a number attribute that cannot be parsed. Each parse is driven only by the target class and the
 * text, so no state is shared between tests.
 */
package com.duowan.ark.easyxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.duowan.ark.app.ArkConfig;
import com.duowan.sdk.def.XmlDef;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class EasyXmlTest {

    @Test
    public void readsTheAppsArkConfig() throws Exception {
        // The path is relative to the directory the test runs in, so the test reads the asset file
        // as shipped.
        String xml = new String(Files.readAllBytes(Paths.get("src/main/assets/ark.config")), "UTF-8");
        ArkConfig config = EasyXml.parse(ArkConfig.class, xml);
        assertEquals("yyliveshow", config.common.path);
        assertEquals("yyliveshow", config.log.tag);
        assertTrue(config.httpd.filePort > 0);
        // The debug and file servers are reached on different ports, so both must be set and must
        // differ.
        assertTrue(config.httpd.debugPort > 0 && config.httpd.debugPort != config.httpd.filePort);
    }

    @Test
    public void mapsNamedAndInlineListsNestedElementsAndLeavesWhatIsMissing() throws Exception {
        XmlDef.ConfigDataV4 v4 = EasyXml.parse(XmlDef.ConfigDataV4.class,
                "<configData><get><item GET_PROPS_TYPE='3' GET_PROPS_ICON='a.png'/><item GET_PROPS_NUM='2'/></get>"
                        + "<free><item FREE_PROPS_NAME='rose'/></free></configData>");
        assertEquals(2, v4.get.size());
        assertEquals(Integer.valueOf(3), v4.get.get(0).type);
        assertEquals("a.png", v4.get.get(0).icon);
        // An attribute that is absent from an element leaves its Integer field null rather than
        // zero.
        assertNull(v4.get.get(1).type);
        assertEquals("rose", v4.free.get(0).name);
        // The text has no paid element, so that list field stays null, not empty.
        assertNull(v4.paid);

        XmlDef.PaidConfigDataV5 v5 = EasyXml.parse(XmlDef.PaidConfigDataV5.class,
                "<configData><item PAID_PROPS_NAME='car' DWB_PROPS_PRICE='10'/><other/><item PAID_PROPS_NAME='boat'/></configData>");
        assertEquals(2, v5.list.size());
        assertEquals(Integer.valueOf(10), v5.list.get(0).price);
        assertEquals("boat", v5.list.get(1).name);

        XmlDef.PubTextExMsg msg = EasyXml.parse(XmlDef.PubTextExMsg.class,
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><msg><txt data=\" hello \"/></msg>");
        // The XML declaration is accepted, and attribute whitespace is kept as written.
        assertEquals(" hello ", msg.txt.data);
    }

    @Test(expected = Exception.class)
    public void aBadNumberFailsTheParse() throws Exception {
        // 'many' cannot become a number, so parse throws instead of leaving the field unset.
        EasyXml.parse(XmlDef.FreeItemV5.class, "<item FREE_PROPS_NUM='many'/>");
    }
}
