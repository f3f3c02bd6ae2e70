package com.dalvivex.sdk.platform.entity;

import com.google.gson.annotations.SerializedName;

/** Action ticket that the account server hands out for a bind or verify action. */
public class TicketEntity {
    @SerializedName("ticket")
    private String ticket;

    public String getTicket() { return ticket; }
    public void setTicket(String ticket) { this.ticket = ticket; }

    @Override
    public String toString() { return "TicketEntity(" + "ticket=" + ticket + ")"; }
}
