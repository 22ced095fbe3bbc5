/*
 * Empty start and stop hooks for models to override.
 */
package com.duowan.biz.ui;

public class BizModel {
    public void start() {
    }

    public void stop() {
    }
}
