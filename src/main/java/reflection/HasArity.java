/*
 * Reports a function object's arity; a two-parameter Function2 gives 2.
 */
package reflection;

public interface HasArity {
    int getArity();
}
