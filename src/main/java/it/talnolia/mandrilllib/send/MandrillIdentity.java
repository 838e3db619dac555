/*
 * Holds a display name and an email address, set once in the constructor and exposed only through
 * getters.
 */
package it.talnolia.mandrilllib.send;

public class MandrillIdentity {

    private String fullName;
    private String address;

    public MandrillIdentity(String fullName, String address) {
        this.fullName = fullName;
        this.address = address;
    }

    public String getFullName() {
        return fullName;
    }

    public String getAddress() {
        return address;
    }
}
