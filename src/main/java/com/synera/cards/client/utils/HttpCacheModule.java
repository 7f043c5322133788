package com.synera.cards.client.utils;

public class HttpCacheModule extends w.a_2 {
}
