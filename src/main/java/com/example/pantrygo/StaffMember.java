package com.example.pantrygo;

/** One account of the store as listed on the staff users screen (GET /api/auth/staff). */
public class StaffMember {
    public final int id;
    public final String username;
    public final String email;
    /** "Admin", "Clerk" or "Stockroom", as the server sends it. */
    public final String role;
    /** True for the signed-in account's own row, which can't be removed. */
    public final boolean isYou;

    public StaffMember(int id, String username, String email, String role, boolean isYou) {
        this.id = id;
        this.username = username;
        this.email = email;
        this.role = role;
        this.isYou = isYou;
    }
}
