package com.velnerix.widget.materialedittext.validation;

/**
 * The Class METLengthChecker.
 */
public abstract class METLengthChecker {

    /**
     * Return or compute the relevant length here.
     */
    public abstract int getLength(CharSequence text);
}
