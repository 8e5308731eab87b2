/*
 * Mutable record of one news article: headline, summary, source, author, category, language,
 * region, tag, link and image addresses, plus int rank and priority. It can be filled in one go by
 * the sixteen-argument constructor, or built empty and filled through setters. Getters return
 * fields unchanged, and publishedAt stays a String with no date parsing.
 */
package in.torririx.yagi.h0;

public class Article {
    /**
     * Public and without a getter or setter, id is set only by the full constructor or by direct
     * assignment, and it reads 0 on an Article built empty.
     */
    public int id;

    private String headline;
    private String tag;
    private String region;
    private String publishedAt;
    private int rank;
    private int priority;
    private String thumbnail;
    private String category;
    private String language;
    private String summary;
    private String source;
    private String url;
    private String imageUrl;
    private String slug;
    private String author;

    /**
     * Arguments come in a different order from the field declarations, and thirteen of them are
     * Strings, so swapping two of them, for example headline and url, still compiles and silently
     * stores each value in the other's field.
     */
    public Article (int id, int priority, int rank, String author, String summary, String source, String category,
                    String slug, String thumbnail, String publishedAt, String language, String region, String tag,
                    String headline, String url, String imageUrl) {
        this.id = id;
        this.priority = priority;
        this.rank = rank;
        this.author = author;
        this.summary = summary;
        this.source = source;
        this.category = category;
        this.slug = slug;
        this.thumbnail = thumbnail;
        this.publishedAt = publishedAt;
        this.language = language;
        this.region = region;
        this.tag = tag;
        this.headline = headline;
        this.url = url;
        this.imageUrl = imageUrl;
    }

    /**
     * Leaves every String null and id, rank and priority at 0 until setters or direct assignment
     * fill them.
     */
    public Article() {

    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setTimestamp(Long timestamp) {
        // value is not kept
    }

    public String getHeadline() {
        return headline;
    }

    public String getTag() {
        return tag;
    }

    public String getRegion() {
        return region;
    }

    /**
     * Returned exactly as stored, so any format check or conversion to a date must happen in the
     * caller.
     */
    public String getPublishedAt() {
        return publishedAt;
    }

    /**
     * rank and priority are separate ints, and neither one constrains or orders the other here.
     */
    public int getRank() {
        return rank;
    }

    public String getCategory() {
        return category;
    }

    public String getLanguage() {
        return language;
    }

    public String getSummary() {
        return summary;
    }

    public String getSource() {
        return source;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSlug() {
        return slug;
    }

    public String getAuthor() {
        return author;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public int getPriority() {
        return priority;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setPublishedAt(String publishedAt) {
        this.publishedAt = publishedAt;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

}
