/*
 * Base for function objects whose arity the constructor always sets to 2. When no init params were
 * given, toString reports the first generic interface.
 */
package function;

import params.InitParams;
import reflection.HasArity;

public abstract class ArityFunction extends LambdaBase implements HasArity {

    public final int arity;

    public ArityFunction(InitParams initParams) {
        super(initParams);

        arity = 2;
    }

    @Override
    public final int getArity() {
        return this.arity;
    }

    @Override
    public final String toString() {
        if (initParams == null) {
            String genericString = getClass().getGenericInterfaces()[0].toString();
            String kotlinFunctionPrefix = "kotlin.jvm.functions.";
            boolean startsWithKotlinFunctionPrefix = genericString.startsWith(kotlinFunctionPrefix);
            if (startsWithKotlinFunctionPrefix) {
                // Strips the Kotlin function-type package, e.g.
                // "kotlin.jvm.functions.Function2<...>" becomes "Function2<...>".
                return genericString.substring(kotlinFunctionPrefix.length());
            }
            return genericString;
        }
        return super.toString();
    }
}
