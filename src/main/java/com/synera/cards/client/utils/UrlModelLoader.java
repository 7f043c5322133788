package com.synera.cards.client.utils;

import androidx.annotation.Nullable;

import f.h_2;

import java.io.InputStream;

import m.g_2;
import m.n_2;
import m.o_2;
import m.r_2;

import ya.b0_2;

public class UrlModelLoader implements n_2<g_2, InputStream> {

  private final b0_2 client;

  public UrlModelLoader(b0_2 client) {
    this.client = client;
  }

  @Override
  public boolean a(g_2 url) {
    return true;
  }

  @Nullable
  @Override
  public n_2.a_2<InputStream> b(g_2 url, int i, int i1, h_2 options) {
    return new n_2.a_2<>(url, new e.a_2(client, url));
  }

  public static class UrlModelLoaderFactory implements o_2<g_2, InputStream> {

    private b0_2 client;

    public UrlModelLoaderFactory(b0_2 client) {
      this.client = client;
    }

    @Override
    public n_2<g_2, InputStream> c(r_2 multiFactory) {
      return new UrlModelLoader(client);
    }

    @Override
    public void a() {
      // Do nothing.
    }
  }



}
