/*
 * A Glide ModelLoader that fetches every GlideUrl as an InputStream through OkHttpStreamFetcher.
 * The factory hands the same OkHttpClient to every loader it builds, so all image requests share
 * one client.
 */
package com.synera.cards.client.utils;

import androidx.annotation.Nullable;

import com.bumptech.glide.integration.okhttp3.OkHttpStreamFetcher;
import com.bumptech.glide.load.Options;

import java.io.InputStream;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import okhttp3.OkHttpClient;

public class UrlModelLoader implements ModelLoader<GlideUrl, InputStream> {

  private final OkHttpClient client;

  public UrlModelLoader(OkHttpClient client) {
    this.client = client;
  }

  @Override
  public boolean handles(GlideUrl url) {
    // Returning true claims every URL, so no other loader for this model and data pair is
    // consulted.
    return true;
  }

  @Nullable
  @Override
  public ModelLoader.LoadData<InputStream> buildLoadData(GlideUrl url, int i, int i1, Options options) {
    // The URL itself is the cache key. The requested width, height and options do not affect the
    // fetch.
    return new ModelLoader.LoadData<>(url, new OkHttpStreamFetcher(client, url));
  }

  public static class UrlModelLoaderFactory implements ModelLoaderFactory<GlideUrl, InputStream> {

    private OkHttpClient client;

    public UrlModelLoaderFactory(OkHttpClient client) {
      this.client = client;
    }

    @Override
    public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
      return new UrlModelLoader(client);
    }

    @Override
    public void teardown() {
      // Do nothing.
    }
  }



}
