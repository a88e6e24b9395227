package com.velnerix.ui.base;

/**
 * Base fragment of the app: the base library's BaseFragment (toasts skipped while detached, key
 * events from BaseAty).
 */
public class BaseFragment extends com.velnerix.base.ui.base.BaseFragment {
}
