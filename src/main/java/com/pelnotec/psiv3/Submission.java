package com.pelnotec.psiv3;

import java.util.ArrayList;
import java.util.Date;

/**
 * The body of the Submission calls: Submit sends the request details and the forms' items,
 * CheckStatus, CheckIn and Complete name the submission by id (and the user by email).
 */
public class Submission {
    private int id;
    private String email;
    private String client;
    private String address;
    private String reason;
    private String ccEmail;
    private ArrayList<FormItem> items;
    private Date checkedDateTime;
    private Date completedDateTime;

    public void setId(int id) {
        this.id = id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setCcEmail(String ccEmail) {
        this.ccEmail = ccEmail;
    }

    public void setItems(ArrayList<FormItem> items) {
        this.items = items;
    }

    public void setCheckedDateTime(Date checkedDateTime) {
        this.checkedDateTime = checkedDateTime;
    }

    public void setCompletedDateTime(Date completedDateTime) {
        this.completedDateTime = completedDateTime;
    }
}
