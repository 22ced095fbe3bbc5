/*
 * Loads province and city lists from XML files in the app's assets, keyed by each item's numeric
 * id attribute. getProvinses parses location/province.xml into the static msProvinses the first
 * time it is called, and reuses that array afterwards. getCitys looks up the given index in
 * msAllCitys, and otherwise parses location/citys/<index>.xml into a fresh SparseArray. Both
 * methods copy values into a new ArrayList in ascending id order, because SparseArray keeps its
 * keys sorted. The Provinces, Citys and Item classes carry easyxml annotations, but the parsing
 * here is done by hand with an XmlPullParser through the Item constructor.
 */
package com.duowan.pad.base;

import android.content.Context;
import android.util.SparseArray;
import android.util.Xml;

import com.duowan.ark.easyxml.EasyAttribute;
import com.duowan.ark.easyxml.EasyElementList;
import com.duowan.ark.easyxml.EasyRoot;
import com.yy.androidlib.util.logging.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class CityManager {

	@EasyRoot(name = "provinces")
	public static class Provinces {
		@EasyElementList(inline = true, type = Item.class)
		private List<Item> list;

		public List<Item> getItems() {
			return list;
		}
	}
	@EasyRoot(name = "citys")
	public static class Citys {
		@EasyElementList(inline = true, type = Item.class)
		private List<Item> list;

		public List<Item> getItems() {
			return list;
		}
	}
	@EasyRoot(name = "item")
	public static class Item {

		@EasyAttribute(name = "id")
		private int id;
		@EasyAttribute(name = "name")
		private String name;
		public Item(int id, String name) {
			super();
			this.id = id;
			this.name = name;
		}
		public int getId() {
			return id;
		}
		public String getName() {
			return name;
		}
		@Override
		public String toString() {
			return name;
		}

	}

	/**
	 * Null until the first getProvinses call, then holds every parsed province keyed by id; if
	 * parsing throws partway, the items read so far stay and are never reloaded.
	 */
	private static SparseArray<Item> msProvinses;

	private static SparseArray<SparseArray<Item>> msAllCitys;

	/**
	 * Result follows ascending id, not file order: ids 31, 11, 44 in the XML come back as 11, 31,
	 * 44.
	 */
	public static   ArrayList<Item> getProvinses(Context c) {
		loadProvinses(c);

		ArrayList<Item> provinses = new ArrayList<Item>();

		int size = msProvinses.size();
		for (int i = 0; i < size; i++) {
			provinses.add(msProvinses.valueAt(i));
		}
		return provinses;
	}

	/**
	 * provinseIndex serves both as the msAllCitys key and as the file name under location/citys/,
	 * so it must equal a province id; a missing or unreadable file yields an empty list rather
	 * than null.
	 */
	public static   ArrayList<Item> getCitys(Context c, int provinseIndex) {

		if (msAllCitys == null) {
			msAllCitys = new SparseArray<SparseArray<Item>>();
		}
		SparseArray<Item> cityArray = msAllCitys.get(provinseIndex);
		if (cityArray == null) {
			cityArray = loadCitys(c,provinseIndex);
		}

		ArrayList<Item> citys = new ArrayList<Item>();
		int size = cityArray.size();
		for (int i = 0; i < size; i++) {
			citys.add(cityArray.valueAt(i));
		}
		return citys;
	}

	private static void loadProvinses(Context c) {
		// The array is assigned before parsing, so a later call skips loading even when the first
		// parse failed.
		if (msProvinses == null) {
			msProvinses = new SparseArray<Item>();
			realLoadProvinses(c);
		}
	}

	private static void realLoadProvinses(Context c) {
		try {
			InputStream is = c.getAssets().open("location/province.xml");
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(is, "UTF-8");
			// Walks every event to END_DOCUMENT and reads only start tags named item; with
			// duplicate ids the last item wins, because put overwrites.
			for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {

				if (isItemLocation(xpp, event)) {
					// A missing or non-numeric id makes Integer.valueOf throw
					// NumberFormatException; the catch below logs it and parsing stops, keeping
					// the earlier items.
					int id = Integer.valueOf(xpp.getAttributeValue(null, "id"));
					String name = xpp.getAttributeValue(null, "name");
					msProvinses.put(id, new Item(id, name));
				}
			}

			is.close();
		} catch (Exception e) {
			Logger.error(c, "realLoadProvinses | %s | %s", e);
		}
	}

	private static SparseArray<Item> loadCitys(Context c, int provinseIndex) {
		SparseArray<Item> citys = new SparseArray<Item>();
		try {
			InputStream is = c.getAssets().open("location/citys/"+provinseIndex+".xml");
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(is, "UTF-8");
			for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {

				if (isItemLocation(xpp, event)) {
					int id = Integer.valueOf(xpp.getAttributeValue(null, "id"));
					String name = xpp.getAttributeValue(null, "name");
					// Same per-item rules as the province parse, but the items go into a local
					// array that is returned even when an exception cut parsing short.
					citys.put(id, new Item(id, name));
				}
			}

			is.close();
		} catch (Exception e) {
			Logger.error(c, "realLoadProvinses | %s | %s", e);
		}
		return citys;
	}
	/**
	 * getName is only called for START_TAG events, where the parser always has an element name, so
	 * no null check is needed.
	 */
	private static boolean isItemLocation(XmlPullParser xpp, int event) {
		return (event == XmlPullParser.START_TAG && xpp.getName().equals("item"));
	}
}
