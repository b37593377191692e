/* Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves whole: only what
 * adskit's AdMobManager calls. No ad network is reached; README.md names it. */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** A banner that "loads" after a post and shows a plain placeholder: one grey bar with the word Ad. */
public class AdView extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private AdSize size = AdSize.BANNER;
  private String adUnitId;
  private AdListener adListener;
  private boolean destroyed;

  public AdView(Context context) {
    super(context);
  }

  public void setAdSize(AdSize value) {
    size = value;
  }

  public String getAdUnitId() {
    return adUnitId;
  }

  public void setAdUnitId(String value) {
    adUnitId = value;
  }

  public AdListener getAdListener() {
    return adListener;
  }

  public void setAdListener(AdListener value) {
    adListener = value;
  }

  public void loadAd(AdRequest request) {
    StandIn.post(() -> {
      if (!destroyed && adListener != null) adListener.onAdLoaded();
    });
  }

  public void destroy() {
    destroyed = true;
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    float density = getResources().getDisplayMetrics().density;
    setMeasuredDimension((int) (size.width * density), (int) (size.height * density));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    paint.setColor(0xFF5F6368);
    canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    paint.setColor(Color.WHITE);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTextSize(getHeight() * .5f);
    canvas.drawText("Ad", getWidth() / 2f, getHeight() * .68f, paint);
  }
}
