package com.example.pantrygo;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * Show/hide toggle for a password field. The eye icon is "selected" while the password is
 * shown, so a state-list drawable can tell the two states apart.
 */
public final class PasswordFieldHelper {

    private PasswordFieldHelper() {
    }

    /** Starts hidden; each tap on {@code toggle} flips between shown and hidden. */
    public static void attachToggle(EditText field, ImageView toggle) {
        setShown(field, toggle, false);
        toggle.setOnClickListener(v -> setShown(field, toggle, !toggle.isSelected()));
    }

    private static void setShown(EditText field, ImageView toggle, boolean shown) {
        // A transformation method is swapped rather than the input type, so the field keeps its
        // typeface and keyboard.
        field.setTransformationMethod(shown
                ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
        // Changing the transformation resets the cursor; it goes back to the end of the text.
        field.setSelection(field.length());
        toggle.setSelected(shown);
        toggle.setContentDescription(shown ? "Hide password" : "Show password");
    }
}
