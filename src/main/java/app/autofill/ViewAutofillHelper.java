package app.autofill;

import android.view.ViewStructure;
import android.view.autofill.AutofillId;

/**
 * Helper that invokes {@link ViewStructure#setAutofillId}.
 */
public final class ViewAutofillHelper {

    /**
     * Applies the given AutofillId to the given ViewStructure.
     *
     * @param structure ViewStructure provided by the platform
     * @param autofillId AutofillId to set
     */
    public static void applyAutofillId(ViewStructure structure, AutofillId autofillId) {
        // Delegates with no checks, so whatever id the caller passes reaches the platform
        // structure unchanged.
        structure.setAutofillId(autofillId);
    }
}
