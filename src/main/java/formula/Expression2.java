/*
 * Declares an empty Fragment subclass that adds no members.
 */
package formula;

public class Expression2 extends Fragment {

}
