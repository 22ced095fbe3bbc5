/*
 * Builds a DOM from the string and fills a new object from its root element. Each annotated field
 * is filled recursively: attributes go through convert, and mapped elements and list items go back
 * through read.
 */
package com.duowan.ark.easyxml;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Maps an XML document onto a class by its Easy* annotations: attributes into fields of simple
 * types, child elements into fields of mapped classes, and element lists into Lists. What the
 * document lacks leaves the field at its default.
 */
public class EasyXml {

    public static <T> T parse(Class<T> clazz, String xml) throws Exception {
        // Trimming lets text with leading whitespace parse, since an XML declaration must come
        // first in the document.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.trim().getBytes("UTF-8"))).getDocumentElement();
        return read(clazz, root);
    }

    private static <T> T read(Class<T> clazz, Element e) throws Exception {
        // Needs a no-argument constructor, which may be private.
        Constructor<T> ctor = clazz.getDeclaredConstructor();
        ctor.setAccessible(true);
        T obj = ctor.newInstance();
        // Walks up the superclasses so that inherited annotated fields are filled too.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                fill(obj, f, e);
            }
        }
        return obj;
    }

    private static void fill(Object obj, Field f, Element e) throws Exception {
        EasyAttribute attr = f.getAnnotation(EasyAttribute.class);
        EasyElement elem = f.getAnnotation(EasyElement.class);
        EasyElementList list = f.getAnnotation(EasyElementList.class);
        f.setAccessible(true);
        // When a field has several annotations, only the first of attribute, element or list
        // counts.
        if (attr != null) {
            String name = attr.name().length() > 0 ? attr.name() : f.getName();
            if (e.hasAttribute(name)) {
                f.set(obj, convert(f.getType(), e.getAttribute(name)));
            }
        } else if (elem != null) {
            Element child = firstChild(e, elem.name().length() > 0 ? elem.name() : f.getName());
            if (child != null) {
                f.set(obj, read(f.getType(), child));
            }
        } else if (list != null) {
            Element parent = e;
            String itemName = list.name();
            // If not inline, list.name() names a wrapper element and the item name comes from the
            // type's EasyRoot. For example, name "items" with Item as @EasyRoot("item") reads
            // <items><item/><item/></items>.
            if (!list.inline()) {
                parent = firstChild(e, list.name().length() > 0 ? list.name() : f.getName());
                itemName = "";
            }
            if (itemName.length() == 0) {
                EasyRoot root = list.type().getAnnotation(EasyRoot.class);
                // If the type has no EasyRoot, the name is empty, so every child element becomes
                // an item.
                itemName = root != null ? root.name() : "";
            }
            // A missing wrapper leaves the field untouched, while a wrapper with no items gives an
            // empty list.
            if (parent != null) {
                List<Object> items = new ArrayList<Object>();
                for (Element child : children(parent, itemName)) {
                    items.add(read(list.type(), child));
                }
                f.set(obj, items);
            }
        }
    }

    /**
     * The element's child elements with the name (all of them for an empty name).
     */
    private static List<Element> children(Element e, String name) {
        List<Element> out = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only element nodes count, so text and comments between children are skipped.
            if (n instanceof Element && (name.length() == 0 || name.equals(n.getNodeName()))) {
                out.add((Element) n);
            }
        }
        return out;
    }

    private static Element firstChild(Element e, String name) {
        List<Element> c = children(e, name);
        // Takes the first match in document order; any later elements with the same name are
        // ignored.
        return c.isEmpty() ? null : c.get(0);
    }

    private static Object convert(Class<?> type, String s) {
        String v = s.trim();
        // Numbers are parsed from the trimmed value, and a value that is not a number throws
        // NumberFormatException out of parse.
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(v);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(v);
        } else if (type == boolean.class || type == Boolean.class) {
            // Any value other than "true", in any case, gives false.
            return Boolean.valueOf(v);
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(v);
        } else if (type == float.class || type == Float.class) {
            return Float.valueOf(v);
        }
        // Other types get the untrimmed string, so a field that is not a String fails in f.set.
        return s;
    }
}
