/*
 * Contract for building a T from a JSON object, throwing JSONException.
 */
package la.pic.entities;

import org.json.JSONException;
import org.json.JSONObject;

public interface JSONParsable<T> {
    public T Parse(JSONObject jObject) throws JSONException;
}
