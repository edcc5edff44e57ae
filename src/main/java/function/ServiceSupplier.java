package function;

import kotlin.jvm.functions.Function0;

/**
 * A supplier that Kotlin's lazy takes as its initializer.
 */
public interface ServiceSupplier extends Function0<Object> {
}
