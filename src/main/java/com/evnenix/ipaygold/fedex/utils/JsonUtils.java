package com.evnenix.ipaygold.fedex.utils;

import com.evnenix.ipaygold.fedex.listitems.BaseItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON conversion for the app, on top of the myvolley toolbox JsonUtils.
 */
public class JsonUtils {

	/**
	 * An object root gives a HashMap and an array root an ArrayList (nested the same way); JSON
	 * null becomes null.
	 *
	 * @throws JSONException if the text is neither a JSON object nor a JSON array
	 */
	public static Object fromJsonString(String json) throws JSONException {
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(json);
		} catch (JSONException e) {
			return com.telvinex.android.myvolley.toolbox.JsonUtils.toList(new JSONArray(json));
		}
		return com.telvinex.android.myvolley.toolbox.JsonUtils.toMap(jsonObj);
	}

	/**
	 * BaseItem elements of a collection are written as their getMap().
	 */
	public static String toJSON(Object object) throws JSONException {
		if (object instanceof Collection) {
			List<Object> list = new ArrayList<Object>();
			for (Object element : (Collection<?>) object) {
				list.add(element instanceof BaseItem ? ((BaseItem) element).getMap() : element);
			}
			object = list;
		}
		return com.telvinex.android.myvolley.toolbox.JsonUtils.toJSON(object);
	}
}
