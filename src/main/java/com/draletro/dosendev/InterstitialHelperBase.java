/*
 * Base class for interstitial ad helpers. It runs a caller's completion callback at the one point
 * a subclass picks through getCallbackTiming: before the ad is shown, after it is shown, on hidden
 * or on close. Static state, shared by every helper, holds an app context and the current audio
 * item. A single broadcast receiver refreshes that item from playback-state broadcasts while
 * pendingItemUpdate is set.
 */
package com.draletro.dosendev;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public abstract class InterstitialHelperBase {
  static boolean showing = false;
  static boolean pendingItemUpdate = false;
  static Context appContext;
  static AudioItem currentItem;
  private static AudioServiceReceiver stateReceiver;

  /**
   * The static field makes repeat calls no-ops until unregisterStateReceiver clears it. From API
   * 33 the receiver is registered as not exported, so broadcasts from other apps do not reach it.
   */
  static void registerStateReceiver(Context context) {
    if (stateReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.draletro.dosendev.broadcast.STATE_CHANGED");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      stateReceiver = new AudioServiceReceiver();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(stateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        context.registerReceiver(stateReceiver, intentFilter);
      }
    }
  }

  static void unregisterStateReceiver(Context context) {
    if (stateReceiver != null) {
      try {
        context.unregisterReceiver(stateReceiver);
      } catch (IllegalArgumentException e) {
        new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
        e.printStackTrace();
      }
      // Cleared even when unregistering throws, so a later registerStateReceiver creates and
      // registers a new receiver.
      stateReceiver = null;
    }
  }

  protected abstract int getCallbackTiming();

  boolean enabled = true;

  // Returns true if ad was displayed successfully.
  // Calls onComplete if no ad is displayed.

  private Runnable onComplete;

  /**
   * Nulling the field after running makes further calls no-ops, which keeps each callback to one
   * run per show.
   */
  private void runPendingCallback() {
    if (onComplete != null) {
      onComplete.run();
      onComplete = null;
    }
  }

  /**
   * The callback runs at most once per show, at the point the subclass's getCallbackTiming selects.
   */
  public final boolean show(Activity activity, Runnable onComplete) {
    this.onComplete = onComplete;
    // With BEFORE_SHOW the callback has already run and been cleared by the time showAd returns. A
    // failed show then reaches the runPendingCallback call below with nothing left to run.
    if (getCallbackTiming() == CallbackTiming.BEFORE_SHOW) {
      runPendingCallback();
      AdManager.onInterstitialFinished();
    }
    boolean shown = showAd(activity);
    // A failed show always completes the callback here, since no hidden or dismissed event will
    // come. AFTER_SHOW completes it here even when the ad did appear.
    if (!shown || getCallbackTiming() == CallbackTiming.AFTER_SHOW) {
      runPendingCallback();
      AdManager.onInterstitialFinished();
    }
    return shown;
  }

  // Shows the interstitial ad; returns true if it was displayed.
  protected abstract boolean showAd(Activity activity);
  protected abstract boolean isReady();
  protected abstract boolean isAdLoaded(Activity activity);
  protected void onAdShown(Activity activity) {}
  // Call when ad is hidden
  protected final void onAdHidden() {
    // With ON_CLOSE the callback runs on whichever of hidden or dismissed comes first. The later
    // event finds the callback already cleared.
    if (getCallbackTiming() == CallbackTiming.ON_HIDDEN || getCallbackTiming() == CallbackTiming.ON_CLOSE) {
      runPendingCallback();
    }
    AdManager.onInterstitialFinished();
  }
  protected final void onAdDismissed() {
    if (getCallbackTiming() == CallbackTiming.ON_CLOSE) {
      runPendingCallback();
    }
    AdManager.onInterstitialFinished();
  }

  // Receiver that listens to AudioService's state broadcast intents.
  public static class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Intents with a missing or unknown state string are ignored.
      if (intent != null && "com.draletro.dosendev.broadcast.STATE_CHANGED".equals(intent.getAction())) {
        String stateStr = intent.getStringExtra("com.draletro.dosendev.extra.STATE");
        if (stateStr == null) {
          return;
        }
        AudioService.PlaybackState state;
        try {
          state = AudioService.PlaybackState.valueOf(stateStr);
        } catch (IllegalArgumentException e) {
          return;
        }
        switch (state) {
          case Paused:
            // Only a Paused broadcast with an update pending changes the stored item. If the extra
            // is not an AudioItem, the flag stays set, so a later Paused broadcast can fill it in.
            if (InterstitialHelperBase.pendingItemUpdate) {
              Object item;
              try {
                item = intent.getParcelableExtra("com.draletro.dosendev.extra.CURRENT_ITEM");
              } catch (RuntimeException e) {
                return;
              }
              if (item instanceof AudioItem) {
                InterstitialHelperBase.currentItem = (AudioItem) item;
                InterstitialHelperBase.pendingItemUpdate = false;
              }
            }
            break;
        }
      }
    }
  }

}
