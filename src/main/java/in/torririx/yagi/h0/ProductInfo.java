package in.torririx.yagi.h0;

/**
 * count and size are Strings while brand and weight are ints, so count must be parsed before any
 * numeric comparison.
 */
public class ProductInfo {
    private String count;
    private int brand;
    private String model;
    private String size;
    private int weight;
    private String color;
    private Long updated;

    public String getCount() {
        return count;
    }

    public int getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public String getSize() {
        return size;
    }

    public int getWeight() {
        return weight;
    }

    public String getColor() {
        return color;
    }

    /**
     * updated stays null until setUpdated runs, so check for null before unboxing.
     */
    public Long getUpdated() {
        return updated;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public void setId(int id) {
        // value is not kept
    }

    public void setBrand(int brand) {
        this.brand = brand;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setStatus(int status) {
        // value is not kept
    }

    public void setUpdated(Long updated) {
        this.updated = updated;
    }

}
