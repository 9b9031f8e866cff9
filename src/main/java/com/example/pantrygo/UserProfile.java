/*
 * Holds one user's profile and store details as final fields set once in the constructor, and
 * builds a display name from them.
 */
package com.example.pantrygo;

public class UserProfile {
    public final String storeId;
    public final String storeName;
    public final String email;
    public final String username;
    public final String firstName;
    public final String lastName;
    public final String role;
    public final String address;
    public final String phone;
    public final String hours;
    public final String tin;

    public UserProfile(String storeId, String storeName, String email,
                       String username, String firstName, String lastName,
                       String role, String address, String phone,
                       String hours, String tin) {
        this.storeId = storeId;
        this.storeName = storeName;
        this.email = email;
        this.username = username;
        this.firstName = firstName;
        this.lastName = lastName;
        this.role = role;
        this.address = address;
        this.phone = phone;
        this.hours = hours;
        this.tin = tin;
    }

    /** Prefer the first and last name; fall back to username when both are missing or empty. */
    public String displayName() {
        // Nulls become empty strings before joining. First name "Ana" with a null last name gives
        // "Ana ", trimmed to "Ana". If both are null or empty the result is "", and the username
        // is returned instead, which may itself be null.
        String full = ((firstName != null ? firstName : "") + " "
                + (lastName != null ? lastName : "")).trim();
        return full.isEmpty() ? username : full;
    }
}
