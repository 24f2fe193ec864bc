/*
 * Holds one ranking entry for AdapterRanking. The rank value is kept as text and parsed to a
 * number only for display, and the email is passed on to the profile screen. An empty picture byte
 * array makes the adapter fall back to a gender-based avatar. The array is stored and returned as
 * the same reference, with no copy made.
 */
package pl.nordenex.bookshelf.debugrank;

public class DataRanking {

    private String RankValue;
    private String NickName;
    private String Name;
    private String Email;
    private byte[] ImageProfile;
    private boolean isFemale;

    public DataRanking(String rankValue, String nickName, String name, String email, byte[] imageProfile,boolean isFemale) {
        RankValue = rankValue;
        NickName = nickName;
        Name = name;
        Email = email;
        ImageProfile = imageProfile;
        this.isFemale = isFemale;
    }

    public String getRankValue() {
        return RankValue;
    }

    public String getNickName() {
        return NickName;
    }

    public String getName() {
        return Name;
    }

    public String getEmail() {
        return Email;
    }

    public byte[] getImageProfile() {
        return ImageProfile;
    }

    public boolean isFemale() {
        return isFemale;
    }

}
