/*
 * Subclass of MenuListFragment that adds nothing and behaves identically.
 */
package app.home;

public class PrepaidMenuFragment extends MenuListFragment {

}
