/*
 * Keeps a moving average of the last mAvgSize ints in a ring buffer, with a running sum so each
 * push takes constant time; avg() is -1 before the first push and after reset.
 */
package com.lorlator.mobile.video.stat;

public class IntAverage {

  private int[] mHistory = null ;
  private int mSum = 0 ;
  private int mAvg = -1 ;
  private int mLast = -1;
  private int mPos = 0 ;
  private boolean mFull = false;
  private final int mAvgSize;

  public IntAverage(int size) {
    mAvgSize = size;
    mHistory = new int[size] ;
  }

  public void push(int a) {
    if(mFull){
      mSum -= mHistory[mPos] ;
    }
    mHistory[mPos] = a;
    mSum = mSum + a;
    mLast = a;
    mPos = (mPos + 1) % mAvgSize;

    if (mFull == false && mPos == 0) {
      mFull = true;
    }

    // Integer division over the values held: with size 3, pushing 4 and then 5 gives 9/2 = 4.
    if(mFull)
      mAvg = mSum / mAvgSize;
    else
      mAvg = mSum / mPos ;
  }

  public boolean isFull() {
    return mFull;
  }
  
  public boolean isEmpty() {
    return !mFull && mPos == 0;
  }

  public int avg() {
    return mAvg;
  }

  public int sum() {
    return mSum;
  }

  public int last() {
    return mLast;
  }

  public void reset() {
    mFull = false;
    mPos = 0;
    mSum = 0;
    mAvg = -1;
  }
}
