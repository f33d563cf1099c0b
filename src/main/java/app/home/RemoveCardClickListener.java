/*
 * Handles the card removal confirmation: only the positive button starts a new RemoveCardTask on
 * the fragment.
 */
package app.home;

import android.content.DialogInterface;

class RemoveCardClickListener implements DialogInterface.OnClickListener {

    final CardListFragment fragment;

    RemoveCardClickListener(CardListFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            fragment.new RemoveCardTask().execute();
        }
    }
}
