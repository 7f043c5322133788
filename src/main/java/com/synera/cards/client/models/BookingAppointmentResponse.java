/*
 * Holds the server's list of booked appointments, each with its slot, card, activity, times,
 * contact, remark and status; the times here are numbers.
 */
package com.synera.cards.client.models;

import java.util.List;

public class BookingAppointmentResponse {
    public List<DataModel> data;

    public static class DataModel {
        public String appointment_id;
        public String slot_id;
        public String card_id;
        public String activity_name;
        public long start_time;
        public long end_time;
        public String duration;
        public String contact;
        public String remark;
        public String image;
        public String weekdays;
        public String status;
    }
}
