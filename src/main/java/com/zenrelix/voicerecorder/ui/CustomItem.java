/*
 * Mutable pair of a count and a float amount that CustomAdapter shows as one row.
 */
package com.zenrelix.voicerecorder.ui;

public class CustomItem {
  public int count;
  public float amount;

  public CustomItem(int count, float amount) {
    this.count = count;
    this.amount = amount;
  }
}
