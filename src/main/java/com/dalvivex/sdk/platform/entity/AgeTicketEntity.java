/*
 * Holds the age-gate ticket that Gson fills from the account server's answer. The getters and
 * setters only read and write the fields, and toString lists all five.
 */
package com.dalvivex.sdk.platform.entity;

import com.google.gson.annotations.SerializedName;

/** Age-gate ticket from the account server: its id, the parent's email and cooldown, and its status (1 date needed, 2 passed, 3/4/10/11 restricted). */
public class AgeTicketEntity {
    @SerializedName("ticket_id")
    private String ticketId;
    /**
     * Boxed, so a missing "status" key stays null rather than reading as 0, which is not one of
     * the listed statuses.
     */
    @SerializedName("status")
    private Integer status;
    @SerializedName("parent_email")
    private String parentEmail;
    /**
     * Also boxed, so it is null when the server sends no cooldown.
     */
    @SerializedName("email_cooldown")
    private Integer coolDown;
    /**
     * Kept as the raw string the server sends and not parsed to a boolean.
     */
    @SerializedName("parent_email_un_editable")
    private String parentEmailUnEditable;

    public String getTicketId() { return ticketId; }
    public void setTicketId(String ticketId) { this.ticketId = ticketId; }
    public Integer getStatus() { return status; }
    public void setStatus(Integer status) { this.status = status; }
    public String getParentEmail() { return parentEmail; }
    public void setParentEmail(String parentEmail) { this.parentEmail = parentEmail; }
    public Integer getCoolDown() { return coolDown; }
    public void setCoolDown(Integer coolDown) { this.coolDown = coolDown; }
    public String getParentEmailUnEditable() { return parentEmailUnEditable; }
    public void setParentEmailUnEditable(String parentEmailUnEditable) { this.parentEmailUnEditable = parentEmailUnEditable; }

    @Override
    public String toString() { return "AgeTicketEntity(" + "ticketId=" + ticketId + ", " + "status=" + status + ", " + "parentEmail=" + parentEmail + ", " + "coolDown=" + coolDown + ", " + "parentEmailUnEditable=" + parentEmailUnEditable + ")"; }
}
