/*
 * Plain data for a card offered online: its id, status, name, whole-number price and whether the
 * account has subscribed.
 */
package com.synera.cards.client.models;

public class OnlineCard {
    public String id;
    public int onlineStatus;
    public String name;
    public int price;
    public boolean isSubscribed;
}
