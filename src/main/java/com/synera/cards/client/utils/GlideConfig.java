package com.synera.cards.client.utils;

import android.content.Context;

import com.bumptech.glide.c_2;
import com.bumptech.glide.d_2;
import com.bumptech.glide.i_2;

import java.io.InputStream;

import m.g_2;

import p.m_2;

import y.e_2;

import ya.b0_2;

public class GlideConfig extends w.a_2 {
  @Override
  public void a(Context context, c_2 glide, i_2 registry) {
      b0_2.a_2 builder = new b0_2.a_2();
      b0_2 client = new b0_2(builder);
      UrlModelLoader.UrlModelLoaderFactory factory = new UrlModelLoader.UrlModelLoaderFactory(client);
      glide.h().q(g_2.class, InputStream.class, factory);
  }

  @Override
  public void b(Context context, d_2 builder) {
    y.a_2 requestOptions = new e_2();
    f.b_2 format = f.b_2.PREFER_ARGB_8888;
    requestOptions = requestOptions.U(m_2.f_4, format);
    requestOptions = requestOptions.U(t.i_2.a, format);
    builder.b(((e_2)requestOptions).f());
  }
}
