/*
 * Checks what ArityFunction gives a subclass that also implements Function2: an arity of 2, and a
 * toString that depends on whether InitParams were passed.
 */
package function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import kotlin.jvm.functions.Function2;

import org.junit.Test;

import params.InitParams;

public class ArityFunctionTest {
    static final class Join extends ArityFunction implements Function2<String, Integer, String> {
        Join(InitParams initParams) {
            super(initParams);
        }

        @Override
        public String invoke(String text, Integer times) {
            return text.repeat(times);
        }
    }

    @Test
    public void arityIsTwoAndToStringNamesTheFunctionTypeWithoutInitParams() {
        Join plain = new Join(null);
        assertEquals(2, plain.getArity());
        assertEquals("Function2<java.lang.String, java.lang.Integer, java.lang.String>", plain.toString());

        // With InitParams present, toString falls back to Object's form of class name, @ and hash.
        Join made = new Join(new InitParams());
        assertTrue(made.toString().startsWith(Join.class.getName() + "@"));
    }
}
