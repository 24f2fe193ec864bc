/*
 * Immutable pair of a social network type code, one of the four integer constants below, and the
 * user name that the list adapter shows for it.
 */
package pl.nordenex.bookshelf.debugrank.userprofile.lastsocial;

public class DataLastSocial {
    public static final int SOCIAL_TYPE_INSTAGRAM = 1;
    public static final int SOCIAL_TYPE_TWITTER = 2;
    public static final int SOCIAL_TYPE_WEBPAGE = 3;
    public static final int SOCIAL_TYPE_YOUTUBE = 4;

    private int SocialType;
    private String UserName;

    public DataLastSocial(int socialType, String userName) {
        SocialType = socialType;
        UserName = userName;
    }

    public int getSocialType() {
        return SocialType;
    }

    public String getUserName() {
        return UserName;
    }
}
