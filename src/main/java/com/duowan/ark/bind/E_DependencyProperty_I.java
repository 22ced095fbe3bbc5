package com.duowan.ark.bind;

/**
 * Names a property that bindings follow.
 */
public interface E_DependencyProperty_I {
    IDependencyProperty prop();
}
