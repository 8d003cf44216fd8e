package com.calvibex.frasesdemujerfuerte;

/** Told when a list entry is tapped. */
public interface ItemClickListener {
  void openDetail(int position);
}
