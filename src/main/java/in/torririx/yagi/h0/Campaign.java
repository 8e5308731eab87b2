/*
 * Mutable holder for one campaign's name, budget, score, impression and click counts, and start
 * and end dates. These are exposed through getter and setter pairs with no checks between fields.
 */
package in.torririx.yagi.h0;

public class Campaign {
    private String name;
    private int budget;
    private int score;
    /**
     * Plain int counters that start at 0 until their setters are called; no rate is derived from
     * them here.
     */
    private int impressions;
    private int clicks;
    /**
     * Dates are Long, so each stays null until it is set, and the unit of the value is left to the
     * callers.
     */
    private Long startDate;
    private Long endDate;

    public Long getEndDate() {
        return endDate;
    }

    public Long getStartDate() {
        return startDate;
    }

    public int getClicks() {
        return clicks;
    }

    public int getImpressions() {
        return impressions;
    }

    public int getBudget() {
        return budget;
    }

    public int getScore() {
        return score;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public void setClicks(int clicks) {
        this.clicks = clicks;
    }

    public void setImpressions(int impressions) {
        this.impressions = impressions;
    }

    public void setBudget(int budget) {
        this.budget = budget;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setTimestamp(Long timestamp) {
        // value is not kept
    }

}
