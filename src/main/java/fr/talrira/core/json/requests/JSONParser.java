package fr.talrira.core.json.requests;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a request's JSON answer.
 */
public interface JSONParser<T> {
  T parse(JSONObject json, int id) throws JSONException;
}
