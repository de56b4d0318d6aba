/*
 * Abstract base that keeps the InitParams it was given for subclasses.
 */
package function;

import params.InitParams;

public abstract class LambdaBase {
    public final InitParams initParams;

    public LambdaBase(InitParams initParams) {
        this.initParams = initParams;
    }
}
