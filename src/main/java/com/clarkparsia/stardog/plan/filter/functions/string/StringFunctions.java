/*
 * Guice module that adds sixteen string functions to the multibound set of Function
 * implementations, so anything that injects that set sees them along with functions bound by other
 * modules. Each newSetBinder call with the same Function key adds to one shared set rather than
 * making a new one. Every binding is scoped as a singleton, so one instance of each function
 * serves all evaluations within an injector.
 */
package com.clarkparsia.stardog.plan.filter.functions.string;

import com.clarkparsia.stardog.plan.filter.functions.Function;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

public final class StringFunctions extends AbstractModule{
    @Override protected void configure() {
        //SPARQL functions
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Concat.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Contains.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(ContainsIgnoreCase.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(EncodeForURI.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(EndsWith.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(EqualsIgnoreCase.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(LowerCase.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(NormalizeSpace.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Replace.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(StartsWith.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(StrAfter.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(StrBefore.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(StrLen.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Substring.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Translate.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(UpperCase.class).in(Singleton.class);
    }
}
