package com.dalvivex.sdk.platform.entity;

import com.google.gson.annotations.SerializedName;

/** Answer to a pre-grant: the ticket the grant step sends back with the code. */
public class PreGrantTicketEntity {
    @SerializedName("ticket")
    private String ticket;

    public String getTicket() { return ticket; }
    public void setTicket(String ticket) { this.ticket = ticket; }

    @Override
    public String toString() { return "PreGrantTicketEntity(" + "ticket=" + ticket + ")"; }
}
