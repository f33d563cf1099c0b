package app.core;

import android.text.method.PasswordTransformationMethod;

/**
 * Masks each typed character of a PIN.
 */
public class PasswordMaskTransformation extends PasswordTransformationMethod {
}
