/*
 * An empty Glide app module that registers nothing and changes no options.
 */
package com.synera.cards.client.utils;

import com.bumptech.glide.module.AppGlideModule;

public class HttpCacheModule extends AppGlideModule {
}
