/*
 * Declares an empty public class with no fields or methods.
 */
package zalvirex.model.d3;

public class Preloader {
}
