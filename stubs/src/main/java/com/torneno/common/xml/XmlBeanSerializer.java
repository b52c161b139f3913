// Stand-in for the host: fills a bean's properties from an XML document (e.g. report definitions).
package com.torneno.common.xml;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The bean's element is the root's child named after the bean's class with a lower-case initial
 * ({@code <reportData>} for ReportData), else the root itself. Each child element of it sets the
 * property of its name through the setter: text for strings, numbers, booleans and enums; one
 * child element per item (filled the same way) for an array of beans.
 */
public class XmlBeanSerializer {

	private XmlBeanSerializer() {
	}

	public static void populateObject(Object bean, Document doc) throws Exception {
		Element root = doc.getDocumentElement();
		String name = bean.getClass().getSimpleName();
		Element own = child(root, Character.toLowerCase(name.charAt(0)) + name.substring(1));
		populate(bean, own != null ? own : root);
	}

	private static void populate(Object bean, Element element) throws Exception {
		for (Method setter : bean.getClass().getMethods()) {
			if (!setter.getName().startsWith("set") || setter.getParameterCount() != 1 || setter.getName().length() < 4) {
				continue;
			}
			String property = Character.toLowerCase(setter.getName().charAt(3)) + setter.getName().substring(4);
			Element value = child(element, property);
			if (value != null) {
				setter.invoke(bean, convert(value, setter.getParameterTypes()[0]));
			}
		}
	}

	private static Object convert(Element value, Class<?> type) throws Exception {
		if (type.isArray() && type != char[].class) {
			List<Element> items = children(value);
			Object array = Array.newInstance(type.getComponentType(), items.size());
			for (int i = 0; i < items.size(); i++) {
				Array.set(array, i, convert(items.get(i), type.getComponentType()));
			}
			return array;
		}
		String text = value.getTextContent().trim();
		if (type == String.class || type == Object.class) {
			return text;
		}
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(text);
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(text);
		}
		if (type == double.class || type == Double.class) {
			return Double.valueOf(text);
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(text);
		}
		if (type.isEnum()) {
			for (Object constant : type.getEnumConstants()) {
				if (((Enum<?>) constant).name().equals(text)) {
					return constant;
				}
			}
			throw new IllegalArgumentException(text + " is no " + type.getSimpleName());
		}
		Object bean = type.getDeclaredConstructor().newInstance();
		populate(bean, value);
		return bean;
	}

	private static Element child(Element parent, String name) {
		for (Element e : children(parent)) {
			if (e.getTagName().equals(name)) {
				return e;
			}
		}
		return null;
	}

	private static List<Element> children(Element parent) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				result.add((Element) n);
			}
		}
		return result;
	}
}
