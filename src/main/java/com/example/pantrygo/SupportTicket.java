package com.example.pantrygo;

/** A help request or feedback message the user sent, as listed by GET /api/support/my. */
public class SupportTicket {
    /** "Help Request" or "Feedback". */
    public final String ticketType;
    /** Null when the ticket has no category. */
    public final String category;
    public final String subject;
    public final String message;
    /** e.g. "Open", "In Progress", "Resolved". */
    public final String status;
    /** The administrator's answer, or null while there is none. */
    public final String adminReply;
    public final String createdAt;

    public SupportTicket(String ticketType, String category, String subject, String message,
                         String status, String adminReply, String createdAt) {
        this.ticketType = ticketType;
        this.category = category;
        this.subject = subject;
        this.message = message;
        this.status = status;
        this.adminReply = adminReply;
        this.createdAt = createdAt;
    }
}
