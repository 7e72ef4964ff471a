/*
 * Holds one comment: its message, its sending date and its author. A comment can be built from a
 * server JSON object, by hand from a message and a user, or from an Android Parcel. Parse lets
 * generic code create instances through the JSONParsable interface.
 */
package la.pic.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Parcelable, JSONParsable<Comment> {
    public static String TAG = Comment.class.getSimpleName();

    private String _message;
    private String _dateSent;
    private User _user;

    public String getMessage() { return _message; }
    public String getDateSent() { return _dateSent; }
    public User getUser() { return _user; }

    public void setDateSent(String value) { _dateSent = value; }

    public Comment() {
    }

    /**
     * The sending date stays null until setDateSent is called.
     */
    public Comment(String message, User user) {
        _message = message;
        _user = user;
    }

    /**
     * Message, DateSent and User are all required; a missing key makes getString or getJSONObject
     * throw JSONException to the caller.
     */
    public Comment(JSONObject jObject) throws JSONException {
        _message = jObject.getString("Message");
        _dateSent = jObject.getString("DateSent");

        _user = new User(jObject.getJSONObject("User"));
    }

    ////////////////////////////////////////////////
    /// parsable interface implementation...
    ////////////////////////////////////////////////

    @Override
    public Comment Parse(JSONObject jObject) throws JSONException {
        // Uses nothing from the receiver, so any instance, even an empty one, can act as a
        // factory.
        return new Comment(jObject);
    }


    ////////////////////////////////////////////////
    /// parcelable interface implementation...
    ////////////////////////////////////////////////

    private Comment(Parcel in) {
        // Fields are read in the exact order writeToParcel writes them; changing one side without
        // the other puts values into the wrong fields.
        _message = in.readString();
        _dateSent = in.readString();
        // Passing User's class loader lets the nested Parcelable be found when unmarshalling.
        _user = in.readParcelable(User.class.getClassLoader());
    }

    public static final Parcelable.Creator<Comment> CREATOR
        = new Parcelable.Creator<Comment>() {
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(_message);
        out.writeString(_dateSent);
        out.writeParcelable(_user, flags);
    }
}
