/*
 * Models a two-image poll post: title, two image references, a vote count for each image, the
 * current user's vote, author, comments and flags. A post is built from a server JSON object,
 * refreshed in place by update from a newer copy, and passed between Android components as a
 * Parcel. Display values such as vote percentages, the shortened total and the share text are
 * computed on each call from the stored counts. As a result, setUserVote and update change them at
 * once.
 */
package la.pic.entities;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import la.pic.data.AppData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Picla implements Parcelable, JSONParsable<Picla> {
    public static String TAG = Picla.class.getSimpleName();

    private String _id;
    private String _title;
    private String _image1;
    private String _image2;
    private String _datePublished;
    private int _votes1;
    private int _votes2;
    private int _userVote; //0 = user hasen't voted, 1 = user has voted for image 1, 2 = user has voted for image 2.
    private String _dateVoted;

    /**
     * Taken from CommentCount when present, otherwise from the size of the embedded Comments
     * array, otherwise 0; it can exceed the number of comments held.
     */
    private int _commentCount;
    private User _user;
    private ArrayList<Comment> _comments;
    /**
     * Set true by JSON parsing; afterwards only the setter or a parcel changes it.
     */
    private boolean _isNew;
    private boolean _showPickers;
    private boolean _privacy;

    public String getID() { return _id; }
    public String getTitle() { return _title; }
    public String getImage1() { return _image1; }
    public String getImage2() { return _image2; }
    public int getVotes1() { return _votes1; }
    public int getVotes2() { return _votes2; }
    public String getDatePublished() { return _datePublished; }
    public String getDateVoted() { return _dateVoted; }
    public User getUser() { return _user; }
    public ArrayList<Comment> getComments() { return _comments; }
    public int getUserVote() { return _userVote; }
    /**
     * Any positive vote value counts as having voted.
     */
    public boolean hasVoted() { return _userVote > 0; }
    public int getCommentCount() { return _commentCount; }
    public boolean isPrivate() { return _privacy; }

    public String getTotalVoteCountFormatted() {
        return AppData.getShortNumber(_votes1 + _votes2);
    }

    public boolean showPickers() { return true; }
    public void showPickers(boolean value) { _showPickers = value; }

    public boolean isNew() { return _isNew; }
    public void isNew(boolean value) { _isNew = value; }

    /**
     * Null when the list is null or empty, so callers must check before use.
     */
    public Comment getFirstComment() {
        return _comments != null && _comments.size() > 0 ? _comments.get(0) : null;
    }

    /**
     * Adds one to the chosen image's count; values other than 1 and 2 only store the vote.
     * Repeated calls keep adding: two calls with 1 raise votes1 by 2.
     */
    public void setUserVote(int value) {
        _userVote = value;
        if(_userVote == 1) _votes1 ++;
        else if(_userVote == 2) _votes2 ++;
    }

    public void share(Context context) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getTitle());

        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getShareContent());

        // This second setType replaces message/rfc822, so the intent reaches the chooser as
        // text/plain.
        emailIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(emailIntent, "Share Picla..."));
    }

    public String getShareContent() {
        // Title, a blank line made of two CRLF pairs, then a web link whose query ends with this
        // post's id.
        return _title + "\r\n\r\n" + "http://photovote.example/?picla=" + _id;
    }

    private int getVote1Percentage() {
        // Integer division truncates before Math.round sees the value: votes1=1, votes2=2 gives
        // 100/3 = 33. With no votes at all, each image shows 50%.
        return (_votes1 + _votes2) > 0 ? Math.round(_votes1 * 100 / (_votes1 + _votes2)) : 50;
    }

    public String getVotes1Formatted() {return String.valueOf(getVote1Percentage()) + "%"; }
    public String getVotes2Formatted() {
        // Taken as the complement, so the two shown percentages always add up to 100 (33% and 67%
        // above).
        return String.valueOf(100 - getVote1Percentage()) + "%";
    }

    public Picla() {
    }

    public Picla(JSONObject jObject) throws JSONException {
        _id = jObject.getString("Id");
        // Title is trimmed. Id, images, date, counts, UserVote, User and Privacy are required and
        // throw JSONException when absent, while DateVoted falls back to an empty string.
        _title = jObject.getString("Title").trim();
        _image1 = jObject.getString("Image1");
        _image2 = jObject.getString("Image2");
        _datePublished = jObject.getString("DatePublished");
        _votes1 = jObject.getInt("Votes1");
        _votes2 = jObject.getInt("Votes2");
        _userVote = jObject.getInt("UserVote");
        _dateVoted = jObject.optString("DateVoted");

        _user = new User(jObject.getJSONObject("User"));
        // The list is always created, so getComments is non-null after JSON parsing even without a
        // Comments key.
        _comments = new ArrayList<Comment>();
        if(jObject.has("Comments")) {
            JSONArray comments = jObject.getJSONArray("Comments");
            for (int i = 0; i < comments.length(); i++) {
                _comments.add(new Comment(comments.getJSONObject(i)));
            }
            _commentCount = _comments.size();
        }
        // Overrides the array-based count: 3 embedded comments with CommentCount 12 leave 12.
        if(jObject.has("CommentCount"))
            _commentCount = jObject.getInt("CommentCount");

        _privacy = jObject.getBoolean("Privacy");
        _isNew = true;
    }

    public void update(Picla picla) {
        _votes1 = picla.getVotes1();
        _votes2 = picla.getVotes2();
        // A vote already held here wins over the incoming one, so a local vote from setUserVote
        // survives a refresh. Title, images, author and privacy are left unchanged.
        _userVote = _userVote > 0 ? _userVote : picla.getUserVote();
        // The list object is shared with the other post, not copied.
        _comments = picla.getComments();
        _commentCount = picla.getCommentCount();
    }

    ////////////////////////////////////////////////
    /// parsable interface implementation...
    ////////////////////////////////////////////////

    @Override
    public Picla Parse(JSONObject jObject) throws JSONException {
        return new Picla(jObject);
    }


    ////////////////////////////////////////////////
    /// parcelable interface implementation...
    ////////////////////////////////////////////////

    private Picla(Parcel in) {
        // Reads in the same order writeToParcel writes; both sides must change together.
        _id = in.readString();
        _title = in.readString();
        _image1 = in.readString();
        _image2 = in.readString();
        _datePublished = in.readString();
        _votes1 = in.readInt();
        _votes2 = in.readInt();
        _userVote = in.readInt();
        _dateVoted = in.readString();

        _commentCount = in.readInt();
        _user = in.readParcelable(User.class.getClassLoader());
        // Starts with an empty list because readTypedList fills an existing list.
        _comments = new ArrayList<Comment>();
        in.readTypedList(_comments, Comment.CREATOR);

        // Each boolean travels as one byte, with 1 meaning true.
        _isNew = in.readByte() == 1;
        _showPickers = in.readByte() == 1;
        _privacy = in.readByte() == 1;
    }

    public static final Parcelable.Creator<Picla> CREATOR
        = new Parcelable.Creator<Picla>() {
        public Picla createFromParcel(Parcel in) {
            return new Picla(in);
        }

        public Picla[] newArray(int size) {
            return new Picla[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(_id);
        out.writeString(_title);
        out.writeString(_image1);
        out.writeString(_image2);
        out.writeString(_datePublished);
        out.writeInt(_votes1);
        out.writeInt(_votes2);
        out.writeInt(_userVote);
        out.writeString(_dateVoted);

        out.writeInt(_commentCount);
        out.writeParcelable(_user, flags);
        out.writeTypedList(_comments);
        out.writeByte((byte) (_isNew ? 1 : 0));
        out.writeByte((byte) (_showPickers ? 1 : 0));
        out.writeByte((byte) (_privacy ? 1 : 0));
    }
}
