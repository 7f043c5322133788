/*
 * Holds the server's bookable activity slots. data is a list for a slot listing, SlotOneResponse
 * wraps a single slot, and times are strings here.
 */
package com.synera.cards.client.models;

import java.util.List;

public class BookingSlotResponse {
    public List<DataModel> data;

    public static class DataModel {
        public String activity_name;
        public String description;
        public String image;
        public String card_id;
        public String slot_id;
        public String start_time;
        public String end_time;
        public String duration;
        public String weekdays;
    }

    public static class SlotOneResponse {
        public DataModel data;
    }
}
