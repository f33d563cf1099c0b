package app.home;

/**
 * Takes all of its behaviour from MenuListFragment.
 */
public class BillMenuFragment extends MenuListFragment {

}
