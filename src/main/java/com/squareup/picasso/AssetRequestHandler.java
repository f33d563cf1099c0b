/*
 * Lets Picasso load images from the app's bundled assets. canHandleRequest accepts file URIs whose
 * first path segment is android_asset. load strips that prefix to get the asset path and opens it
 * through an AssetManager that is fetched once. The result is reported as loaded from disk.
 */
package com.squareup.picasso;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;

import okio.Okio;
import okio.Source;

class AssetRequestHandler extends RequestHandler {
  protected static final String ANDROID_ASSET = "android_asset";
  private static final int ASSET_PREFIX_LENGTH =
          (ContentResolver.SCHEME_FILE + ":///" + ANDROID_ASSET + '/').length();

  private final Context context;
  private final Object lock = new Object();

  private AssetManager assetManager;

  AssetRequestHandler(Context context) {
    this.context = context;
  }

  @Override
  public boolean canHandleRequest(Request data) {
    Uri uri = data.uri;
    return (ContentResolver.SCHEME_FILE.equals(uri.getScheme())
            && !uri.getPathSegments().isEmpty()
            && ANDROID_ASSET.equals(uri.getPathSegments().get(0)));
  }

  @Override
  public Result load(Request request, int networkPolicy) throws IOException {
    // Double-checked initialization: the lock makes concurrent first loads fetch the AssetManager
    // only once, and later calls skip the lock.
    if (assetManager == null) {
      synchronized (lock) {
        if (assetManager == null) {
          assetManager = context.getAssets();
        }
      }
    }
    Source source = Okio.source(assetManager.open(getAssetPath(request)));
    return new Result(source, Picasso.LoadedFrom.DISK);
  }

  static String getAssetPath(Request request) {
    return request.uri.toString().substring(ASSET_PREFIX_LENGTH);
  }
}
