/*
 * Text field that masks what is typed: after the parent constructor applies the XML attributes,
 * the input type is reset to plain text with the password variation.
 */
package com.velnerix.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

import com.velnerix.widget.materialedittext.MaterialEditText;

/**
 * MaterialEditText whose text is hidden as a password.
 */
public class PasswordInput extends MaterialEditText {

    public PasswordInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }
}
