package com.telvinex.android.myvolley.toolbox;

import android.annotation.TargetApi;
import android.os.Build;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * @param object
     * @return the JSON string, "[]" if an array couldn't be converted, or the object's toString() otherwise
     */
    public static String toJSON(Object object){
        String json;
        if(object instanceof Map) {
            // Map values go to JSONObject as they are, so nested types that org.json cannot
            // represent are not converted here.
            final JSONObject jsonObj = new JSONObject( (Map) object); //TODO make sure all values are json-supported
            json = jsonObj.toString();

        } else if( object instanceof Collection) {
            final JSONArray jsonArray;

            //create json parser
            if( Utilities.isNewAPI(Build.VERSION_CODES.KITKAT)) {
                jsonArray = new JSONArray((Collection) object); //build array

            } else {
                // Before KitKat there is no collection constructor, so each item is added through
                // jsonObjectWrap, which turns unsupported items into null.
                jsonArray = new JSONArray(); //json parser

                Iterator<Object> iter = ((Collection) object).iterator(); //iterate items in data array
                while(iter.hasNext()){
                    jsonArray.put(jsonObjectWrap(iter.next()));
                }
            }

            json = jsonArray.toString();

        } else if(object.getClass().isArray()) {

            try {
                //TODO make sure all values are json-supported
                final JSONArray jsonArray = new JSONArray(); //build array, element by element (primitive arrays too)
                for(int i = 0; i < Array.getLength(object); i++) {
                    jsonArray.put(i, jsonObjectWrap(Array.get(object, i)));
                }

                json = jsonArray.toString();

            } catch (JSONException e) {
                e.printStackTrace();
                json = "[]"; //failed to interpret as array
            }

        } else if(object instanceof Iterable) { //by design treat other iterable (non-collections) as raw objects
            //hard way... iterate and add to new JSONArray
            final JSONArray iterableArray = new JSONArray();
            Iterator<?> iter = ((Iterable<?>) object).iterator();

            while(iter.hasNext()){
                iterableArray.put( jsonObjectWrap(iter.next()));
            }

            return iterableArray.toString();

        } else {
            // A plain String is returned as it is, without JSON quoting.
            json = object.toString(); //TODO issue: what if we are trying to turn a string into json...
        }

        return json;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static Object jsonObjectWrap(Object value){
        Object wrappedValue;

       if(value == null) {
            wrappedValue = null; //equivalent

        //already  supported protocol
        } else if(value instanceof JSONArray
                || value instanceof JSONObject
                || value.equals(null)){  //equivalent
            wrappedValue = value;

        } else try {
            if(value instanceof Collection) {
                wrappedValue = new JSONArray((Collection) value);

            } else if( value.getClass().isArray()) {
                if(Utilities.isNewAPI(Build.VERSION_CODES.KITKAT)) {
                    wrappedValue = new JSONArray(value);
                } else {
                    wrappedValue = new JSONArray(toJSON(value));
                }

            } else if(value instanceof Map) {
                wrappedValue = new JSONObject((Map) value);


            } else if(value instanceof Boolean
                    || value instanceof Byte
                    || value instanceof Character
                    || value instanceof Double
                    || value instanceof Float
                    || value instanceof Integer
                    || value instanceof Long
                    || value instanceof Short
                    || value instanceof String) {
                wrappedValue = value;

            } else if(value.getClass().getPackage().getName().startsWith("java.")) { //see if it is some object from java.*
                wrappedValue = value.toString();

            } else {
                wrappedValue = null;
            }

        } catch(Exception e) {
            wrappedValue = null;
        }

        return wrappedValue;
    }


    /**
     * Transforms a {@link JSONObject} to a {@link Map} and convert values from JSON objects types (JSONObject/JSONArray) to other types
     * @param obj
     * @return
     * @throws JSONException
     */
    public static Map<String, Object> toMap(JSONObject obj) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        final Iterator<String> keysItr = obj.keys();

        while (keysItr.hasNext()) {
            final String key = keysItr.next();
            Object value = obj.get(key);

            map.put(key, fromJsonObject(value));
        }
        return map;
    }

    /**
     * Transforms a {@link JSONArray} to a {@link List} and convert values from JSON objects types (JSONObject/JSONArray) to other types
     * @param array
     * @return
     * @throws JSONException
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();

        for (int i = 0; i < array.length(); i++) {
            // Unlike toMap, a string element holding JSON text is parsed and expanded; non-strings
            // throw ClassCastException and go through fromJsonObject.
            try {  //try as a string first
                list.add(fromJsonString((String) array.get(i)));

            } catch (ClassCastException e) {
                list.add(fromJsonObject(array.get(i)));
            }
        }

        return list;
    }

    /**
     * Tries an object first, then an array; if neither parses, the input string is returned
     * unchanged.
     */
    public static Object fromJsonString(String json){
        Object object = json;  //if it's not a json string/array, return the raw input

        try{
            JSONObject jsonObj = new JSONObject(json);
            object = fromJsonObject(jsonObj);
        } catch (JSONException e) {
            try{
                JSONArray jsonArray = new JSONArray(json);

                object = fromJsonObject(jsonArray);

            } catch (JSONException e1) {
                //not json object initialization
            }
        }

        return object;
    }

    public static Object get(String json, String path) {
        return null; //TODO implement
    }

    /**
     * Transforms the actual data (any JSONObject/JSONArray inner of the {@link JSONObject}/{@link JSONArray})
     * to a native object (ie. {@link Map}, {@link Iterable}, {@link Integer}, {@link String} etc.)
     * @param value
     * @return
     * @throws JSONException
     */
    private static Object fromJsonObject(Object value) throws JSONException {
        // Identity check against the JSONObject.NULL sentinel, the value org.json stores for JSON
        // null.
        if (value == JSONObject.NULL) {
            value = null;
        } else if (value instanceof JSONObject) {
            value = toMap((JSONObject) value);

        } else if (value instanceof JSONArray) {
            value = toList((JSONArray) value);
        }

        return value;
    }


}
