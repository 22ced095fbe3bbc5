/*
 * Turns JSON text into plain Java values. Objects become HashMap, arrays become ArrayList, strings
 * and numbers become String, booleans become Boolean, and JSON null becomes null.
 * analysisJsonReader picks a branch from the next token and recurses through analysisObject and
 * analysisArray, each of which consumes exactly one value. asyncAnalysis runs the same parse on an
 * AsyncTask and delivers the result on the main thread.
 */
package com.duowan.utils;

import android.os.AsyncTask;
import android.util.JsonReader;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

public final class JsonProcessor {

    /**
     * json 解析完毕的回调接口
     * 如果解析错误，返回的Object为null
     */
    public static interface OnJsonTaskListener {

        public void onFinished(Object object);
    }

    /**
     * The listener must be non-null because onPostExecute calls it without a check.
     */
    private static class JsonProcessorTask extends AsyncTask<String, Integer, Object> {

        private OnJsonTaskListener mOnJsonTaskListener;

        public JsonProcessorTask(OnJsonTaskListener listener) {
            mOnJsonTaskListener = listener;
        }

        @Override
        protected Object doInBackground(String... data) {
            // Only the first argument is parsed.
            return JsonProcessor.analysis(data[0]);
        }

        @Override
        protected void onPostExecute(Object object) {
            mOnJsonTaskListener.onFinished(object);
        }
    }

    public static void asyncAnalysis(String data, OnJsonTaskListener listener) {
        JsonProcessorTask jsonProcessorTask = new JsonProcessorTask(listener);
        jsonProcessorTask.execute(data);
    }

    /**
     * The bytes are decoded with the platform default charset.
     */
    public static Object analysis(byte[] data) {
        return analysis(new String(data));
    }

    /**
     * Returns null for null or empty input and for malformed JSON, because the IOException is
     * swallowed. Only the first top-level value is read.
     */
    public static Object analysis(String data) {
        if (null == data || 0 == data.length()) {
            return null;
        }
        Object object = null;
        Reader inStream = new StringReader(data);
        JsonReader jsonReader = new JsonReader(inStream);
        try {
            object = analysisJsonReader(jsonReader);
        } catch (IOException e) {
        }

        try {
            jsonReader.close();
        } catch (IOException e) {
        }
        return object;
    }

    private static Object analysisJsonReader(JsonReader jsonReader) throws IOException {
        Object object = null;
        // Numbers keep their exact text, so 1.50 stays "1.50". Tokens not listed here leave the
        // result null.
        switch (jsonReader.peek()) {
        case BEGIN_ARRAY:
            object = analysisArray(jsonReader);
            break;
        case BEGIN_OBJECT:
            object = analysisObject(jsonReader);
            break;
        case STRING:
        case NUMBER:
            object = jsonReader.nextString();
            break;
        case BOOLEAN:
            object = jsonReader.nextBoolean();
            break;
        case NULL:
            jsonReader.nextNull();
            break;
        }
        return object;
    }

    private static HashMap<String, Object> analysisObject(JsonReader jsonReader) throws IOException {
        HashMap<String, Object> jsonObject = new HashMap<String, Object>();
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            // If a key appears twice, the later value replaces the earlier one in the map.
            jsonObject.put(name, analysisJsonReader(jsonReader));
        }
        jsonReader.endObject();
        return jsonObject;
    }

    private static ArrayList<Object> analysisArray(JsonReader jsonReader) throws IOException {
        ArrayList<Object> jsonArray = new ArrayList<Object>();
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            jsonArray.add(analysisJsonReader(jsonReader));
        }
        jsonReader.endArray();
        return jsonArray;
    }
}
