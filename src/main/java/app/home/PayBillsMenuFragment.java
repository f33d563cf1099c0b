/*
 * Reuses MenuListFragment unchanged under its own class name.
 */
package app.home;

public class PayBillsMenuFragment extends MenuListFragment   {


}
