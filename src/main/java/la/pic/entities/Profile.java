/*
 * Holds an account's own profile: identity, email, reputation, vote statistics, post total and a
 * setting for accepting friends automatically. A profile is filled from a server JSON object or
 * from a Parcel, and is written back to a Parcel in the same field order. The three-argument
 * constructor fills only the username, avatar and post total.
 */
package la.pic.entities;

import android.os.Parcel;
import android.os.Parcelable;

import la.pic.data.AppData;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile implements Parcelable, JSONParsable<Profile> {
    public static String TAG = Profile.class.getSimpleName();

    private String _id;
    protected String _username;
    protected String _avatar;
    protected float _reputation;
    protected String _displayName;
    private String _email;

    private int _votesTotal;
    /**
     * Both percentages are stored as received; nothing here checks that they add up to 100.
     */
    private int _votesPopularPercentage;
    private int _votesRebelPercentage;
    private int _piclasTotal;
    private boolean _autoAccept;

    public String getId() { return _id; }
    public String getUsername() { return _username; }
    public String getDisplayName() { return _displayName; }
    public String getAvatar() { return _avatar; }
    public float getReputation() { return _reputation; }
    public String getEmail() { return _email; }

    public int getVotesTotal() { return _votesTotal; }
    public int getVotesPopularPercentage() { return _votesPopularPercentage; }
    public int getVotesRebelPercentage() { return _votesRebelPercentage; }
    public String getTotalVoteCountFormatted() {
        // Shortens the single stored total through AppData.getShortNumber; no counts are summed
        // here.
        return AppData.getShortNumber(_votesTotal);
    }
    public int getPiclasTotal() { return _piclasTotal; }
    /**
     * Backed by the optional AutoAccept key, so false when the server omits it.
     */
    public boolean AutoAcceptFriends() { return _autoAccept; }

    public Profile() {
    }

    /**
     * Id, email, display name, reputation and statistics keep their defaults of null or zero.
     */
    public Profile(String username, String avatar, int piclasTotal) {
        _username = username;
        _avatar = avatar;
        _piclasTotal = piclasTotal;
    }

    public Profile(JSONObject jObject) throws JSONException {
        _id = jObject.getString("Id");
        _username = jObject.getString("Username");
        // An explicit JSON null for Avatar is stored as a Java null rather than passed to
        // getString.
        _avatar = jObject.isNull("Avatar") ? null : jObject.getString("Avatar");
        // Read as a double and narrowed to float, so the value keeps less precision than the JSON
        // carries.
        _reputation = (float) jObject.getDouble("Reputation");
        _displayName = jObject.getString("DisplayName");
        _email = jObject.getString("Email");

        _votesTotal = jObject.getInt("VotesTotal");
        _piclasTotal = jObject.getInt("PiclasTotal");
        _votesPopularPercentage = jObject.getInt("VotesPopularPercentage");
        _votesRebelPercentage = jObject.getInt("VotesRebelPercentage");
        // optBoolean gives false when AutoAccept is missing; every other key read here is required
        // and throws JSONException when absent.
        _autoAccept = jObject.optBoolean("AutoAccept");
    }

    ////////////////////////////////////////////////
    /// parsable interface implementation...
    ////////////////////////////////////////////////

    @Override
    public Profile Parse(JSONObject jObject) throws JSONException {
        return new Profile(jObject);
    }


    ////////////////////////////////////////////////
    /// parcelable interface implementation...
    ////////////////////////////////////////////////

    private Profile(Parcel in) {
        // Mirrors writeToParcel field by field. The percentages come before the post total here,
        // matching the write order rather than the JSON read order.
        _id= in.readString();
        _username= in.readString();
        _avatar= in.readString();
        _reputation= in.readFloat();
        _displayName= in.readString();
        _email= in.readString();
        _votesTotal = in.readInt();
        _votesPopularPercentage = in.readInt();
        _votesRebelPercentage = in.readInt();
        _piclasTotal = in.readInt();

        // One byte for the boolean, with 1 meaning true.
        _autoAccept = in.readByte() == 1;
    }

    public static final Parcelable.Creator<Profile> CREATOR
        = new Parcelable.Creator<Profile>() {
        public Profile createFromParcel(Parcel in) {
            return new Profile(in);
        }

        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because none of the fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(_id);
        out.writeString(_username);
        out.writeString(_avatar);
        out.writeFloat(_reputation);
        out.writeString(_displayName);
        out.writeString(_email);
        out.writeInt(_votesTotal);
        out.writeInt(_votesPopularPercentage);
        out.writeInt(_votesRebelPercentage);
        out.writeInt(_piclasTotal);

        // Written last, so the private constructor must also read it last.
        out.writeByte((byte) (_autoAccept ? 1 : 0));
    }


}
