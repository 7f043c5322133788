/*
 * Configures Glide for the whole app. Image URL loading goes through UrlModelLoader, backed by an
 * OkHttpClient built with default settings. Default request options decode both bitmaps and GIF
 * frames as ARGB_8888 and disallow hardware bitmaps.
 */
package com.synera.cards.client.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.gif.GifOptions;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.BaseRequestOptions;

import java.io.InputStream;

import com.bumptech.glide.load.model.GlideUrl;

import com.bumptech.glide.load.resource.bitmap.Downsampler;

import com.bumptech.glide.request.RequestOptions;

import okhttp3.OkHttpClient;

@GlideModule
public class GlideConfig extends AppGlideModule {
  @Override
  public void registerComponents(Context context, Glide glide, Registry registry) {
      OkHttpClient.Builder builder = new OkHttpClient.Builder();
      OkHttpClient client = builder.build();
      UrlModelLoader.UrlModelLoaderFactory factory = new UrlModelLoader.UrlModelLoaderFactory(client);
      // replace drops the loaders already registered for GlideUrl to InputStream, so every URL
      // load uses this factory and its single client.
      glide.getRegistry().replace(GlideUrl.class, InputStream.class, factory);
  }

  @Override
  public void applyOptions(Context context, GlideBuilder builder) {
    BaseRequestOptions<?> requestOptions = new RequestOptions();
    DecodeFormat format = DecodeFormat.PREFER_ARGB_8888;
    requestOptions = requestOptions.set(Downsampler.DECODE_FORMAT, format);
    requestOptions = requestOptions.set(GifOptions.DECODE_FORMAT, format);
    // The cast holds because the object was created as RequestOptions and set returns the same
    // options type. Disallowing hardware config keeps decoded pixels in ordinary memory, where
    // they can be read or drawn on a software canvas.
    builder.setDefaultRequestOptions(((RequestOptions)requestOptions).disallowHardwareConfig());
  }
}
