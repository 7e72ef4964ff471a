/*
 * Represents another user as seen by the current account: name, avatar, reputation, relationship
 * flags and public vote statistics. It is the author object nested inside Comment and Picla. A
 * user is created from a JSON object, from a Parcel or by hand, and the flag setters change
 * relationship state in place. Unlike Profile, it carries no id, email or vote total.
 */
package la.pic.entities;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable, JSONParsable<User> {
    public static String TAG = User.class.getSimpleName();

    protected String _username;
    protected String _avatar;
    protected float _reputation;
    protected String _displayName;

    private boolean _isFriend;
    private boolean _isFriendRequest;
    private boolean _isBlocked;
    private boolean _isReported;
    private int _votesPopularPercentage;
    private int _votesRebelPercentage;
    private int _piclasTotal;

    public String getUsername() { return _username; }
    public String getUsernameEncoded() {
        // Percent-encodes the username with Uri.encode so that it can be placed inside a URL path
        // or query.
        return Uri.encode(_username);
    }
    public String getDisplayName() { return _displayName; }
    public String getAvatar() { return _avatar; }
    public float getReputation() { return _reputation; }

    public boolean isFriend() { return _isFriend; }
    public boolean isFriendRequest() { return _isFriendRequest; }
    public boolean isBlocked() { return _isBlocked; }
    public boolean isReported() { return _isReported; }
    public int getPiclasTotal() { return _piclasTotal; }
    public int getVotesPopularPercentage() { return _votesPopularPercentage; }
    public int getVotesRebelPercentage() { return _votesRebelPercentage; }

    public void isFriend(boolean value) { _isFriend = value; }
    public void isFriendRequest(boolean value) { _isFriendRequest = value; }
    public void isBlocked(boolean value) { _isBlocked = value; }
    public void isReported(boolean value) { _isReported = value; }

    public User() {
    }

    /**
     * Reputation and percentages stay zero, and all four relationship flags stay false.
     */
    public User(String username, String displayName, String avatar, int piclasTotal) {
        _username = username;
        _displayName = displayName;
        _avatar = avatar;
        _piclasTotal = piclasTotal;
    }

    public User(JSONObject jObject) throws JSONException {
        _username = jObject.getString("Username");
        // An explicit JSON null for Avatar becomes a Java null instead of being read as a string.
        _avatar = jObject.isNull("Avatar") ? null : jObject.getString("Avatar");
        // Narrowed from double to float, which can drop precision.
        _reputation = (float) jObject.getDouble("Reputation");
        _displayName = jObject.getString("DisplayName");

        // All four relationship flags are required booleans; a missing key throws JSONException
        // and stops construction.
        _isFriend = jObject.getBoolean("IsFriend");
        _isFriendRequest= jObject.getBoolean("IsFriendRequest");
        _isBlocked = jObject.getBoolean("IsBlocked");
        _isReported = jObject.getBoolean("IsReported");
        // The JSON read order here differs from the parcel order; the two formats are independent.
        _piclasTotal = jObject.getInt("PiclasTotal");
        _votesPopularPercentage = jObject.getInt("VotesPopularPercentage");
        _votesRebelPercentage = jObject.getInt("VotesRebelPercentage");
    }

    ////////////////////////////////////////////////
    /// parsable interface implementation...
    ////////////////////////////////////////////////

    @Override
    public User Parse(JSONObject jObject) throws JSONException {
        return new User(jObject);
    }


    ////////////////////////////////////////////////
    /// parcelable interface implementation...
    ////////////////////////////////////////////////

    private User(Parcel in) {
        // Reads in the same order writeToParcel writes; adding a field to one side needs the same
        // change on the other.
        _username = in.readString();
        _avatar = in.readString();
        _reputation = in.readFloat();
        _displayName = in.readString();

        // Each flag is one byte, 1 meaning true; any other byte value reads as false.
        _isFriend = in.readByte() == 1;
        _isFriendRequest= in.readByte() == 1;
        _isBlocked = in.readByte() == 1;
        _isReported = in.readByte() == 1;
        // Percentages are read before the post total, matching the write order.
        _votesPopularPercentage =  in.readInt();
        _votesRebelPercentage = in.readInt();
        _piclasTotal = in.readInt();
    }

    public static final Parcelable.Creator<User> CREATOR
        = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order defines the parcel layout that the private constructor reads back,
        // including for users nested inside Comment and Picla parcels.
        out.writeString(_username);
        out.writeString(_avatar);
        out.writeFloat(_reputation);
        out.writeString(_displayName);

        out.writeByte((byte) (_isFriend ? 1 : 0));
        out.writeByte((byte) (_isFriendRequest ? 1 : 0));
        out.writeByte((byte) (_isBlocked ? 1 : 0));
        out.writeByte((byte) (_isReported ? 1 : 0));
        out.writeInt(_votesPopularPercentage);
        out.writeInt(_votesRebelPercentage);
        out.writeInt(_piclasTotal);
    }
}
