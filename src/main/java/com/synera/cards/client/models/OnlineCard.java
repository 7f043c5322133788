package com.synera.cards.client.models;

public class OnlineCard {
    public int onlineStatus;
}
