package com.calvibex.frasesdemujerfuerte;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/** Puts the given spacing, in dp, between tiles: half of it on each side of every tile. */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
  private final int halfSpacing;

  public SpacingItemDecoration(Context context, float spacing) {
    halfSpacing = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacing,
        context.getResources().getDisplayMetrics()) / 2);
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
  }
}
