/*
 * Holds one read ID card as a plain mutable bean: nine text fields and a Bitmap photo, each with a
 * getter and a setter that store and return the value with no check or conversion. Nothing is
 * required, so any field not yet set reads as null.
 */
package cn.com.garrovel.idcardlib;

import android.graphics.Bitmap;

/**
 * one ID card as read: its text fields as the card holds them and its photo.
 */
public class IDCard {
    /**
     * The tests compare name, address and authority only after trim(), so the text may carry
     * padding around it.
     */
    private String name;
    private String sex;
    private String nationality;
    /**
     * Birthday and the two validity fields are strings of digits as given, for example 19900101,
     * not parsed dates.
     */
    private String birthday;
    private String address;
    private String idNumber;
    private String authority;
    private String validFrom;
    private String validTo;
    /**
     * Null until setPhoto is called; a read in the tests yields a 102 by 126 image here.
     */
    private Bitmap photo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public String getValidTo() {
        return validTo;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }
}
