/*
 * Static wrappers for a ClassValue lookup and for creating a SurfaceControl transaction.
 */
package org.webrtc;

import android.view.SurfaceControl;

/** Outlined API calls used by RenderSynchronizer. */
public final class RenderSynchronizerApiHelper {
  public static Object getCachedInstance(
      ClassValue cache, Class type) {
    // The first get for a type computes the value, and later calls return the cached one.
    return cache.get(type);
  }

  public static SurfaceControl.Transaction newTransaction() {
    return new SurfaceControl.Transaction();
  }
}
