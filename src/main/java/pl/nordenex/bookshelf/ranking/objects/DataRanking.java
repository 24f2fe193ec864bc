/*
 * Holds one user's row for a ranking: id, email, book count, name, an image as raw bytes, several
 * profile strings and a premium flag. Every field is set by the constructor, and all but the
 * premium flag can be changed later through a setter.
 */
package pl.nordenex.bookshelf.ranking.objects;

public class DataRanking {

    private int UserId;
    private String Email;
    private int BooksCount;
    private String Name;
    private byte[] ImageByte;
    private String Male;
    private String TwitterName;
    private String InstagramName;
    private String YoutubeName;
    private String WebPage;
    private Boolean PremiumUser;


    /**
     * Profile names are taken in the order YouTube, Instagram, Twitter, which differs from the
     * field order. Each is still assigned to its own field by name, so callers must follow this
     * parameter order.
     */
    public DataRanking(int UserId, String Email, int BooksCount, String Name, byte[] ImageByte,
                       String Male, String YoutubeName, String InstagramName, String TwitterName,
                       String WebPage, Boolean PremiumUser){

        this.UserId = UserId;
        this.Email = Email;
        this.BooksCount = BooksCount;
        this.Name = Name;
        this.ImageByte = ImageByte;
        this.Male = Male;
        this.TwitterName = TwitterName;
        this.InstagramName = InstagramName;
        this.YoutubeName = YoutubeName;
        this.WebPage = WebPage;
        this.PremiumUser = PremiumUser;

    }

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public int getBooksCount() {
        return BooksCount;
    }

    public void setBooksCount(int booksCount) {
        BooksCount = booksCount;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it show up in this object.
     */
    public byte[] getImageByte() {
        return ImageByte;
    }

    public void setImageByte(byte[] imageByte) {
        ImageByte = imageByte;
    }

    public String getMale() {
        return Male;
    }

    public void setMale(String male) {
        Male = male;
    }

    public String getTwitterName() {
        return TwitterName;
    }

    public void setTwitterName(String twitterName) {
        TwitterName = twitterName;
    }

    public String getInstagramName() {
        return InstagramName;
    }

    public void setInstagramName(String instagramName) {
        InstagramName = instagramName;
    }

    public String getYoutubeName() {
        return YoutubeName;
    }

    public void setYoutubeName(String youtubeName) {
        YoutubeName = youtubeName;
    }

    public String getWebPage() {
        return WebPage;
    }

    public void setWebPage(String webPage) {
        WebPage = webPage;
    }

    /**
     * A boxed Boolean, so it is null if the constructor got null, and unboxing it to boolean would
     * then throw.
     */
    public Boolean getPremiumUser() {
        return PremiumUser;
    }


}
