/*
 * Orders entries by date alone. Priority plays no part in compareTo, so entries with equal dates
 * compare as 0.
 */
package seltato;

import java.util.Date;

class TimedEntry implements Comparable<TimedEntry> {
  private int priority;
  private Date date;
  public int compareTo(TimedEntry other) {
    return date.compareTo(other.date);
  }
  public int getPriority() {
    return priority;
  }
  public Date getDate() {
    return date;
  }
}
