/*
 * Plain data holder for one login account, with public mutable fields that the login manager
 * stores as JSON and the account screens read; toString prints every field, phone number included.
 */
package com.meltabex.mydaynewv.multilogin;

public class Account {

    public String driverCode;
    public String id;
    public String imageUrl;
    public String phoneNumber;
    public String clientCode;
    public String companyName;

    @Override
    public String toString() {
        return "Account{" +
                "driverCode='" + driverCode + '\'' +
                ", id='" + id + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", clientCode='" + clientCode + '\'' +
                ", companyName='" + companyName + '\'' +
                '}';
    }
}
