package in.torririx.yagi.h0;

/**
 * Holder for one ad creative. The int fields default to 0 and expiry to null, so a 0 rating,
 * width, votes or position looks the same as an unset one.
 */
public class Creative {
    private String headline;
    private String body;
    private int rating;
    private String imageUrl;
    private int width;
    private int votes;
    private int position;
    private Long expiry;

    public String getImageUrl() {
        return imageUrl;
    }

    public int getRating() {
        return rating;
    }

    public int getWidth() {
        return width;
    }

    public int getVotes() {
        return votes;
    }

    public int getPosition() {
        return position;
    }

    public Long getExpiry() {
        return expiry;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setVotes(int votes) {
        this.votes = votes;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setExpiry(Long expiry) {
        this.expiry = expiry;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public void setBody(String body) {
        this.body = body;
    }

}
