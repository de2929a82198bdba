package ir.garbevia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

/**
 * App lock: an optional add-on. When enabled, the app asks for the device's
 * own authentication (fingerprint / face / screen PIN) before it can be used,
 * and whenever it returns from the background after a grace period.
 *
 * Implemented with the official androidx.biometric API so the system prompt is
 * the familiar, trusted sheet. The lock state and its on/off switch live in the
 * native side; the page only reads the state and asks to toggle it.
 *
 * When locked, a native overlay is drawn above the WebView, so nothing underneath
 * is visible or reachable until the user authenticates.
 */
public final class AppLock {
  private static final String PREFS = "garbevia_lock";
  /**
   * Time away at or above this re-locks on resume: 60,000 ms away covers the app, 59,999 ms does
   * not.
   */
  private static final long GRACE_MS = 60_000; // re-lock after a minute away
  // What we accept: any biometric, or the device's screen lock.
  private static final int AUTH = BiometricManager.Authenticators.BIOMETRIC_WEAK
      | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

  private final MainActivity activity;
  private View overlay;
  private boolean prompting = false;
  /**
   * 0 means no pause has been seen since the last resume. Uses elapsedRealtime so wall-clock
   * changes cannot shorten or stretch the time away.
   */
  private long backgroundAt = 0;
  /**
   * True until the first onResume, which always covers the app, whether or not that resume is
   * exempt.
   */
  private boolean coldStart = true;

  public AppLock(MainActivity activity) {
    this.activity = activity;
  }

  private SharedPreferences prefs() {
    return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  public boolean available() {
    BiometricManager bm = BiometricManager.from(activity);
    return bm.canAuthenticate(AUTH) == BiometricManager.BIOMETRIC_SUCCESS;
  }

  public boolean enabled() {
    // Needs available() as well, so if the device loses its biometrics and screen lock, the lock
    // reads as off and no overlay is shown that could not be dismissed.
    return prefs().getBoolean("on", false) && available();
  }

  /** "on" when enabled and usable, "off" when disabled, "unavailable" when the
   *  device can't authenticate at all (so the UI can explain instead of toggle). */
  public String state() {
    if (!available()) return "unavailable";
    return enabled() ? "on" : "off";
  }

  /** Turn the lock on or off. Turning it on requires an immediate authentication,
   *  so it can never be enabled on a device that couldn't be locked again. */
  public void change(boolean on) {
    // Nothing to prompt with: report the current state so the page's toggle returns to match.
    if (!available()) { report(); return; }
    authenticate(on ? "روشن کردن قفل میناب" : "خاموش کردن قفل میناب",
        () -> { prefs().edit().putBoolean("on", on).apply(); report(); },
        this::report);
  }

  /** Report the state back to the page so it can flip its toggle. */
  private void report() {
    // state() returns only one of three fixed words, so quoting it directly keeps the script
    // well-formed. The check on window.garbeviaLockChanged skips the call when the page defines no
    // handler.
    activity.runJs("window.garbeviaLockChanged && window.garbeviaLockChanged('" + state() + "')");
  }

  public void onPause() {
    backgroundAt = SystemClock.elapsedRealtime();
  }

  /** @param exempt true when this resume should not re-lock the app; a cold
   *               start is still covered, and so is an overlay already showing. */
  public void onResume(boolean exempt) {
    // Clearing coldStart here means that turning the lock on later does not make the next resume
    // count as a cold start.
    if (!enabled()) { coldStart = false; hideOverlay(); return; }
    // With no recorded pause, away stays 0 and can never reach the grace period.
    long away = backgroundAt > 0 ? SystemClock.elapsedRealtime() - backgroundAt : 0;
    backgroundAt = 0;

    boolean cover = coldStart || (!exempt && away >= GRACE_MS);
    coldStart = false;

    // An overlay that is still present means the app was never unlocked. It stays up and the
    // prompt is asked again, even on an exempt resume.
    if (overlay == null && !cover) return; // no re-auth needed
    showOverlay();
  }

  private void showOverlay() {
    if (overlay == null) {
      overlay = buildOverlay();
      activity.addContentView(overlay, new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    overlay.setVisibility(View.VISIBLE);
    // If a prompt is already open, this does nothing because of the prompting guard.
    unlock(); // overlay is up — ask for authentication immediately
  }

  private void hideOverlay() {
    if (overlay == null) return;
    ViewGroup parent = (ViewGroup) overlay.getParent();
    if (parent != null) parent.removeView(overlay);
    // overlay is nulled so the next lock builds a fresh view. onResume treats a non-null overlay
    // as "still locked".
    overlay = null;
  }

  private void unlock() {
    // No failure handler: an error leaves the overlay up, and its button retries.
    authenticate("باز کردن میناب", this::hideOverlay, null);
  }

  /** Show the system prompt. Any failed/cancelled attempt leaves the overlay up
   *  and the UI available, so the user can simply try again. */
  private void authenticate(String title, Runnable onSuccess, Runnable onFail) {
    // Keeps a second prompt from stacking on top of an open one. The flag is cleared on success,
    // on error, or when authenticate throws. A single rejected attempt does not clear it, because
    // the prompt stays open.
    if (prompting) return;
    prompting = true;

    BiometricPrompt prompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
        new BiometricPrompt.AuthenticationCallback() {
          @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
            prompting = false;
            onSuccess.run();
          }

          @Override public void onAuthenticationError(int code, CharSequence msg) {
            prompting = false;
            if (onFail != null) onFail.run();
          }
        });

    BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
        .setTitle(title)
        .setSubtitle("با اثر انگشت، چهره یا قفل گوشی")
        .setAllowedAuthenticators(AUTH)
        .build();

    // If authenticate throws, the flag must be cleared or every later prompt would be skipped.
    try { prompt.authenticate(info); }
    catch (RuntimeException e) { prompting = false; if (onFail != null) onFail.run(); }
  }

  private View buildOverlay() {
    LinearLayout box = new LinearLayout(activity);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setGravity(Gravity.CENTER);
    box.setBackgroundColor(Color.parseColor("#F3F6FB"));
    box.setClickable(true); // swallow touches so nothing underneath reacts
    int pad = dp(32);
    box.setPadding(pad, pad, pad, pad);

    ImageView icon = new ImageView(activity);
    icon.setImageResource(R.mipmap.ic_launcher);
    box.addView(icon, new LinearLayout.LayoutParams(dp(88), dp(88)));

    TextView title = new TextView(activity);
    title.setText("میناب قفل است");
    title.setTextColor(Color.parseColor("#1B2333"));
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setGravity(Gravity.CENTER);
    title.setPadding(0, dp(20), 0, dp(6));
    box.addView(title);

    TextView sub = new TextView(activity);
    sub.setText("برای باز کردن، اثر انگشت یا قفل گوشی را بزنید.");
    sub.setTextColor(Color.parseColor("#6B7487"));
    sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    sub.setGravity(Gravity.CENTER);
    box.addView(sub);

    Button btn = new Button(activity);
    btn.setText("باز کردن");
    btn.setAllCaps(false);
    btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
    btn.setTextColor(Color.WHITE);
    btn.setBackgroundColor(Color.parseColor("#2F5BD3"));
    btn.setOnClickListener(v -> unlock());
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
    lp.topMargin = dp(28);
    box.addView(btn, lp);

    return box;
  }

  /**
   * Converts dp to pixels, e.g. at density 2.75, dp(32) = 88 px.
   */
  private int dp(int v) { return Math.round(v * activity.getResources().getDisplayMetrics().density); }
}
