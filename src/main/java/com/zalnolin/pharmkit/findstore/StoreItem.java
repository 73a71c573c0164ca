package com.zalnolin.pharmkit.findstore;

/**
 * One store of the older pharmacy list: its texts and its distance in meters (-1 when unknown).
 */
public class StoreItem {
    private String storeId;
    private String desc;
    private String address;
    private String phone;
    private double distance;

    public StoreItem(String storeId, String desc, String address, String phone, double distance) {
        this.storeId = storeId;
        this.desc = desc;
        this.address = address;
        this.phone = phone;
        this.distance = distance;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getDesc() {
        return desc;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public double getDistance() {
        return distance;
    }
}
