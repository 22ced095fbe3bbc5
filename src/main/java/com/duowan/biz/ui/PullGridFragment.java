/*
 * Adds nothing to PullFragment; subclasses inherit all list, refresh and network handling.
 */
package com.duowan.biz.ui;

public abstract class PullGridFragment<T> extends PullFragment<T> {
}
